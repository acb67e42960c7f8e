package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Listens for administration messages.
 */
public interface AdminMsgListener extends EventListener
{
    /** An administration message was received. */
    void adminMsgReceived(AdminMsgEvent event);
}
