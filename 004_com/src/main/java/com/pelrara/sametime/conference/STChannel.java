package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.connection.MCSInterface;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Vector;

/** The channel represents a communication path between participants in a
conferencing session. A channel has a name (channel id) and allows its members
to send/receive data.
 */
public class STChannel extends STConferenceObject {

    private static STDiagnostics   Diagnostics = STDiagnostics.createDiagnostics("Channel");

    // Channel priorities
    public static final byte       CHANNEL_PRIORITY_HIGH   = 0x01;
    public static final byte       CHANNEL_PRIORITY_MEDIUM = 0x02;
    public static final byte       CHANNEL_PRIORITY_LOW    = 0x03;


    // Join states
    public static final int        IS_UNJOINED     = 0;
    public static final int        IS_JOINING      = 1;
    public static final int        IS_JOINED       = 2;
    public static final int        JOIN_FAILED     = 3;

    // Channel identifier
    private int                    Channel_Id = 0;

    private int                    Join_State = IS_UNJOINED;
    private Vector                 Channel_Listener_List = null;
    private MCSInterface           MCS_Interface = null;

    /**
     * Channel id 0 leaves the channel not yet valid. It becomes valid when channelJoinConfirm
     * supplies an id.
     */
    protected STChannel(int channel_id, MCSInterface mcs_interface) {
        setChannelId(channel_id);
        MCS_Interface = mcs_interface;

        if (channel_id != 0) {
            setValidityState(IS_VALID);
        }
    }


    /** Joins the channel.
     * There is a one-to-one relationship between this STChannel instance and
     * its channel id.
     */
    public synchronized void join() throws STExceptionChannelJoinFailed {
        if (Join_State != IS_JOINED) {
            if (Join_State != IS_JOINING) {
                Join_State = IS_JOINING;
                try {
                    getMCSInterface().channelJoinRequest(getChannelID());
                } catch (Exception e) {
                    Join_State = JOIN_FAILED;
                    throw new STExceptionChannelJoinFailed(e.getMessage());
                }
                // The lock is released inside wait(), which lets channelJoinConfirm run and wake
                // this thread.
                waitForChannelJoinConfirm();
                if (Join_State == JOIN_FAILED) {
                    throw new STExceptionChannelJoinFailed("Channel join failed");
                }
            }
        }
    }


    /** Leaves the channel.
     */
    public synchronized void leave() throws STExceptionInvalidObject {
        if (getValidityState() != IS_VALID) {
            throw new STExceptionInvalidObject("Channel is invalid.");
        }
        if (Join_State == IS_JOINED) {
            Join_State = IS_UNJOINED;
            try {
                getMCSInterface().channelLeaveRequest(getChannelID());
            } catch (Exception e) {
                throw new STExceptionInvalidObject(e.getMessage());
            }
        }
    }

    /** Sends data to other members of the channel.
     * @param priority the priority of the data.
     * @param data the byte array to send.
     */
    public void sendData(byte priority, byte[] data) throws STExceptionInvalidObject {
        sendData(priority, data, 0, 0);
    }

    /** Sends data to other members of the channel.
     * @param priority the priority of the data.
     * @param data the byte array to send.
     * @param offset the offset in the array where the desired data begins.
     * @param length the length of the data beginning at the offset.
     */
    public void sendData(byte priority, byte[] data, int offset, int length) throws STExceptionInvalidObject {
        if (getValidityState() != IS_VALID) {
            throw new STExceptionInvalidObject("Channel is invalid.");
        }
        try {
            getMCSInterface().sendDataRequest(getChannelID(), priority, data, offset, length);
        } catch (Exception e) {
            throw new STExceptionInvalidObject("Channel is invalid");
        }
    }

    /** Sends data uniformly to other members of the channel.
     *
     * @param priority the priority of the data.
     * @param data the byte array to send.
     */
    public void sendDataUniform(byte priority, byte[] data) throws STExceptionInvalidObject {
        if (getValidityState() != IS_VALID) {
            throw new STExceptionInvalidObject("Channel is invalid.");
        }
        try {
            getMCSInterface().uniformSendDataRequest(getChannelID(), priority, data);
        } catch (Exception e) {
            throw new STExceptionInvalidObject("Conference is invalid");
        }
    }

    /**
     * Data is dropped when there are no listeners. The event carries the live listener list.
     */
    protected void receiveData(byte[] data, byte priority, int sender_session_id) {
        if (listenerCount() > 0) {
            STChannelData channel_data = new STChannelData(this, data, priority, sender_session_id);
            STChannelEvent event = new STChannelEvent(303, this, channel_data, getChannelListenerList());
            event.post();
        }
    }

    /**
     * Takes the id assigned by the server, marks the channel valid whatever the result, and wakes
     * threads waiting in join().
     */
    protected synchronized void channelJoinConfirm(boolean success, int channel_id) {
        Diagnostics.notifyOutput("channelJoinConfirm: " + getChannelID() + " " + channel_id + " " + success);
        setChannelId(channel_id);
        STChannelEvent event = null;
        if (success) {
            Join_State = IS_JOINED;
        } else {
            Join_State = JOIN_FAILED;
        }
        if (listenerCount() > 0) {
            if (success) {
                event = new STChannelEvent(300, this, getChannelListenerList());
            } else {
                event = new STChannelEvent(301, this, getChannelListenerList());
            }
            event.post();
        }
        setValidityState(IS_VALID);
        notifyAll();
    }

    protected synchronized void channelLeaveIndication(byte reason) {
        Diagnostics.notifyOutput("Channel leave indication for " + getChannelID());
        if (listenerCount() > 0) {
            STChannelEvent event = new STChannelEvent(302, this, getChannelListenerList());
            event.post();
        }
    }

    /**
     * Loops so that an interrupted or spurious wakeup waits again until the state leaves
     * IS_JOINING.
     */
    protected synchronized void waitForChannelJoinConfirm() {
        while (Join_State == IS_JOINING) {
            try {
                wait();
            } catch (Exception e) {
                Diagnostics.exceptionOutput("waitForChannelJoinConfirm", e);
            }
        }
    }


    public int getChannelID() {
        return Channel_Id;
    }

    protected void setChannelId(int channel_id) {
        Channel_Id = channel_id;
    }


    protected MCSInterface getMCSInterface() {
        return MCS_Interface;
    }


    protected synchronized Vector getChannelListenerList() {
        if (Channel_Listener_List == null) {
            Channel_Listener_List = new Vector();
        }
        return Channel_Listener_List;
    }


    public void addChannelListener(STChannelListener listener) {
        getChannelListenerList().addElement(listener);
    }


    public void removeChannelListener(STChannelListener listener) {
        getChannelListenerList().removeElement(listener);
    }


    public int listenerCount() {
        return getChannelListenerList().size();
    }

}
