package com.pelrara.sametime.guiutils.chat;

/**
 * Empty implementation of ChatAreaListener.
 */
public class ChatAreaAdapter implements ChatAreaListener {

    /**
     * Extend this and override only the events needed.
     */
    public void chatAreaContentChanged(ChatAreaEvent e) {}

    public void chatAreaStatusChanged(ChatAreaEvent e) {}

    public void chatURLClicked(ChatAreaEvent e) {}
}
