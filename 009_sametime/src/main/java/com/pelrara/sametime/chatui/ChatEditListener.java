package com.pelrara.sametime.chatui;

import java.util.EventListener;

/**
 * Told when the edit actions allowed in a chat panel change.
 */
public interface ChatEditListener extends EventListener {

    /**
     * The event holds all four flags, not only those that changed.
     */
    public void editStatusChanged(ChatEditEvent event);
}
