/*
 * Receives the events an ImModel reports for one conversation: messages, send failures, partner
 * typing start and clear, send enabling, visibility, raise requests and encryption changes.
 */
package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.types.STUser;

public interface ImModelListener {

    public void sendFailed(int reason);

    public void responseCleared(STUser partner);

    public void enableSendMessage(boolean enable);

    public void responseStarted(STUser partner);

    public void messageReceived(ChatMessage message);

    public void toFront();

    public void setVisible(boolean v);

    public void encryptionModeChanged(boolean isEncryptionOn);
}
