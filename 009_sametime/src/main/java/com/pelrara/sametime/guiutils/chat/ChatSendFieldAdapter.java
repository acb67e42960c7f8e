package com.pelrara.sametime.guiutils.chat;

/**
 * Empty implementation of ChatSendFieldListener.
 */
public class ChatSendFieldAdapter implements ChatSendFieldListener {

    /**
     * Empty bodies, so a subclass overrides only the events it needs.
     */
    public void textSubmitted(ChatSendFieldEvent e) {}

    public void contentChanged(ChatSendFieldEvent e) {}

    public void selectionChanged(ChatSendFieldEvent e) {}

    public void startedResponse(ChatSendFieldEvent e) {}

    public void stoppedResponse(ChatSendFieldEvent e) {}
}
