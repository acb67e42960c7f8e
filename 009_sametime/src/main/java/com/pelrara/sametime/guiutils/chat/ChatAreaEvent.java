package com.pelrara.sametime.guiutils.chat;

import java.util.EventObject;

/**
 * Sent by a ChatArea when its selection or content status changes or a URL in it is clicked.
 */
public class ChatAreaEvent extends EventObject {

    private boolean selectionStatus;
    private boolean contentStatus;
    private String url;

    /**
     * Status event; getURL returns null on it.
     */
    public ChatAreaEvent(Object source, boolean selectionStatus, boolean contentStatus) {
        super(source);
        this.selectionStatus = selectionStatus;
        this.contentStatus = contentStatus;
    }

    /**
     * URL-click event; both status flags are false on it.
     */
    public ChatAreaEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    /** True when the area has selected text. */
    public boolean getSelectionStatus() {
        return selectionStatus;
    }

    /** True when the area holds text. */
    public boolean getContentStatus() {
        return contentStatus;
    }

    /** The clicked URL. */
    public String getURL() {
        return url;
    }
}
