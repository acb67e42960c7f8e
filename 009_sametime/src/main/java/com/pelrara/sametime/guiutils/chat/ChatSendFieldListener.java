package com.pelrara.sametime.guiutils.chat;

import java.util.EventListener;

/**
 * Listener for the events of a ChatSendField.
 */
public interface ChatSendFieldListener extends EventListener {

    /**
     * Each event sets only the fields of its kind; the others stay null or false.
     */
    public void textSubmitted(ChatSendFieldEvent e);

    public void contentChanged(ChatSendFieldEvent e);

    public void selectionChanged(ChatSendFieldEvent e);

    public void startedResponse(ChatSendFieldEvent e);

    public void stoppedResponse(ChatSendFieldEvent e);
}
