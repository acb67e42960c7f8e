/*
 * Gives every ImModelListener callback an empty body, so a listener can extend this class,
 * override only the events it needs and ignore the rest.
 */
package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.types.STUser;

public class ImModelAdapter implements ImModelListener
{

    public void sendFailed(int reason)
    {
    }

    public void responseCleared(STUser stuser)
    {
    }

    public void enableSendMessage(boolean enable)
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

    public void setVisible(boolean visible)
    {
    }

    public void encryptionModeChanged(boolean encrypted)
    {
    }
}
