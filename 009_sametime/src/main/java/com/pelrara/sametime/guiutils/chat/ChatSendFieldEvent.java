package com.pelrara.sametime.guiutils.chat;

import java.util.EventObject;

/**
 * Sent by a ChatSendField when text is submitted, its content or selection status changes, or
 * the user starts or stops typing a response.
 */
public class ChatSendFieldEvent extends EventObject {

    private String msg;
    private boolean isEmpty;
    private boolean isSelected;

    /**
     * Carries only the source: getMsg is null and both flags are false.
     */
    public ChatSendFieldEvent(Object source) {
        super(source);
    }

    /**
     * Submit event; both flags stay false, whatever the field holds.
     */
    public ChatSendFieldEvent(Object source, String msg) {
        super(source);
        this.msg = msg;
    }

    /**
     * Status event; getMsg returns null on it.
     */
    public ChatSendFieldEvent(Object source, boolean isEmpty, boolean isSelected) {
        super(source);
        this.isEmpty = isEmpty;
        this.isSelected = isSelected;
    }

    /** The submitted text. */
    public String getMsg() {
        return msg;
    }

    /** True when the field holds no text. */
    public boolean getIsEmpty() {
        return isEmpty;
    }

    /** True when the field has selected text. */
    public boolean getIsSelected() {
        return isSelected;
    }
}
