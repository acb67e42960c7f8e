package com.pelrara.sametime.chatui;

import java.util.EventListener;

/**
 * Told when the user clicks a URL in a chat window.
 */
public interface UrlClickListener extends EventListener {

    /**
     * Called for each click; the clicked address is read with getURL.
     */
    public void urlClicked(UrlClickEvent event);
}
