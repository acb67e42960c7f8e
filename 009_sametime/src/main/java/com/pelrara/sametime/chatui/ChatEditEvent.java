package com.pelrara.sametime.chatui;

import java.util.EventObject;

/**
 * Tells which edit menu actions the focused chat component allows.
 */
public class ChatEditEvent extends EventObject {

    private boolean cutEnabled;
    private boolean copyEnabled;
    private boolean pasteEnabled;
    private boolean clearAllEnabled;

    /**
     * Each flag is fixed at creation; a change in the allowed actions takes a new event.
     */
    public ChatEditEvent(Object source, boolean cutEnabled, boolean copyEnabled,
                         boolean pasteEnabled, boolean clearAllEnabled) {
        super(source);
        this.cutEnabled = cutEnabled;
        this.copyEnabled = copyEnabled;
        this.pasteEnabled = pasteEnabled;
        this.clearAllEnabled = clearAllEnabled;
    }

    public boolean getCutEnabled() {
        return cutEnabled;
    }

    public boolean getCopyEnabled() {
        return copyEnabled;
    }

    public boolean getPasteEnabled() {
        return pasteEnabled;
    }

    public boolean getClearAllEnabled() {
        return clearAllEnabled;
    }
}
