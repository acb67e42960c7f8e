package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.types.STUser;

/**
 * Empty implementations of every listener method, so a subclass overrides only the callbacks it
 * needs.
 */
public class ImModelAdapter implements ImModelListener
{

    /**
     * Does nothing; override to react to a failed open or send.
     */
    public void sendFailed(int i)
    {
    }

    public void responseCleared(STUser stuser)
    {
    }

    public void enableSendMessage(boolean flag)
    {
    }

    public void responseStarted(STUser stuser)
    {
    }

    public void messageReceived(ChatMessage chatmessage)
    {
    }

    public void toFront()
    {
    }

    public void setVisible(boolean flag)
    {
    }

    public void encryptionModeChanged(boolean flag)
    {
    }
}
