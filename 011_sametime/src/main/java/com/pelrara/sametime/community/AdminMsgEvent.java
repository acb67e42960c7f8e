package com.pelrara.sametime.community;

import com.pelrara.sametime.core.util.Debug;

/**
 *  Administration message event.
 *
 *  @see com.pelrara.sametime.community.AdminMsgListener
 */
public class AdminMsgEvent extends CommunityEvent
{
    /**
     * Set only by the constructor; a MSG_RECEIVED event carries just this text and the id.
     */
    private String msgText;

    /**
     *  An administration message was received.
     *  @see #getMsgText
     */
    public static final int MSG_RECEIVED = 0x80000001;

    /**
     *  Get the text of the administration message.
     *  @return The message.
     */
    public String getMsgText()  { return msgText; }

    /**
     *  Constructs a new AdminMsgEvent.
     *  @param source May be anything.
     *  @param id Must be MSG_RECEIVED
     *  @param msgText For MSG_RECEIVED the text message from an administrator.
     *  @see #MSG_RECEIVED
     */
    AdminMsgEvent(Object source, int id, String msgText)
    {
        super(source, id);
        // This event has a single valid id, so any other value is rejected in debug builds.
        Debug.assert_(id == MSG_RECEIVED);
        this.msgText = msgText;
    }
}
