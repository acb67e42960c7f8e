package com.pelrara.sametime.chatui;

import java.util.EventObject;

/**
 * Sent when the user clicks a URL in a chat window.
 */
public class UrlClickEvent extends EventObject {

    private String url;

    /**
     * The url is stored as given; no check for null or format is made here.
     */
    public UrlClickEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
