package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.Conference;
import com.pelrara.sametime.logging.DebugLogger;

import java.util.Date;
import java.util.EventListener;
import java.util.Vector;

/**
 * Conference event class. Conference event codes are in the 200 range.
 */

public class ConferenceEvent extends ConfletEvent {
    /**
     * Logger object.
     */
    private static DebugLogger logger3 = DebugLogger.getLogger( "STConferenceEvent" );

    /**
     * Status code on which the event is based.
     */
    private int status = 0;

    /**
     * Reason code on which the event is based.
     */
    private int reason = 0;

    /**
     * Count carried by the event.
     */
    private int count = 0;

    /**
     * Boolean flag indicating whether or not this event is active.
     */
    private boolean active;

    /**
     * Local reference to generating conference.
     */
    private Conference conference;

    /**
     * Description of related detail.
     */
    private String description;

    /**
     * Timestamp of event creation.
     */
    private Date timestamp;

    /**
     * Type of event.
     */
    private int type = 0;

    /**
     * Conference event codes are 200 to 208.
     */
    public final static int EVENT_CONFERENCE_208 = 208;

    public final static int EVENT_CONFERENCE_207 = 207;

    public final static int EVENT_CONFERENCE_206 = 206;

    public final static int EVENT_CONFERENCE_205 = 205;

    public final static int EVENT_CONFERENCE_204 = 204;

    public final static int EVENT_CONFERENCE_203 = 203;

    public final static int EVENT_CONFERENCE_202 = 202;

    public final static int EVENT_CONFERENCE_201 = 201;

    public final static int EVENT_CONFERENCE_200 = 200;

    /**
     * A listener that is not a ConferenceEventListener throws ClassCastException, which
     * deliverEvent logs.
     */
    public void deliver( EventListener listener ) {
        ( ( ConferenceEventListener ) listener ).handleConferenceEvent( this );
    }

    /**
     * Fields are joined with tabs and one newline. Type 201 with count 3 and no description gives
     * "201", a tab, the date, a newline and a tab, then "null", a tab and "3".
     */
    public String toString() {
        return ( type + "\t" + timestamp + "\n\t" + description + "\t" + count );
    }

    public void setActive( boolean value ) {
        active = value;
    }

    /**
     * Returns active flag.
     * @return active flag
     */
    public boolean isActive() {
        return active;
    }

    public void setStatus( int value ) {
        status = value;
    }

    /**
     * Returns status code.
     * @return status code
     */
    public int getStatus() {
        return ( status );
    }

    public void setReason( int value ) {
        reason = value;
    }

    /**
     * Returns reason code.
     * @return reason code
     */
    public int getReason() {
        return ( reason );
    }

    public void setCount( int value ) {
        count = value;
    }

    /**
     * Returns count.
     * @return count
     */
    public int getCount() {
        return ( count );
    }

    public void setConference( Conference conference ) {
        this.conference = conference;
    }

    /**
     * Returns generating conference.
     * @return conference
     */
    public Conference getConference() {
        return conference;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Returns event description.
     * @return description
     */
    public String getDescription() {
        return description;
    }

    public void setTimestamp( Date timestamp ) {
        this.timestamp = timestamp;
    }

    /**
     * Returns timestamp.
     * @return timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setType( int type ) {
        this.type = type;
    }

    /**
     * Returns type code.
     * @return type code
     */
    public int getType() {
        return type;
    }

    /**
     * The timestamp is taken when the event is built, not when it is delivered. Status, reason and
     * count start at 0, description is null and active is false.
     */
    public ConferenceEvent( int type, Conference conference, Vector listeners ) {
        super( listeners );
        setType( type );
        setConference( conference );
        setTimestamp( new Date() );
    }
}
