/*
 * Conference event for a token give, please or release indication. It carries the indication code,
 * the token involved and, once set, the id of the giving user; deliver hands the event to a
 * listener's handleTokenEvent.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.STToken;

import java.util.EventListener;
import java.util.Vector;

// Referenced classes of package com.pelrara.sametime.conference.event:
//            STConfletEvent, STTokenListener

public class STTokenEvent extends STConfletEvent
{

    public static final int EVENT_TOKEN_GIVE_INDICATION = 400;
    public static final int EVENT_TOKEN_PLEASE_INDICATION = 401;
    public static final int EVENT_TOKEN_RELEASE_INDICATION = 402;
    private int Event_Type;
    private STToken Token;
    /**
     * Stays 0 unless setGiverId is called after construction.
     */
    private int Giver_Id;

    public STTokenEvent(int i, STToken stToken, Vector vector)
    {
        super(vector);
        Event_Type = 0;
        Token = null;
        Giver_Id = 0;
        Event_Type = i;
        Token = stToken;
    }

    public int getEventType()
    {
        return Event_Type;
    }

    public void setGiverId(int i)
    {
        Giver_Id = i;
    }

    public int getGiverId()
    {
        return Giver_Id;
    }

    /**
     * The listener must implement STTokenListener, or the cast throws ClassCastException.
     */
    public void deliver(EventListener eventListener)
    {
        ((STTokenListener)eventListener).handleTokenEvent(this);
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer("TokenEvent: ");
        buff.append("Event_Type[");
        buff.append(Event_Type);
        buff.append("]");
        return buff.toString();
    }
}
