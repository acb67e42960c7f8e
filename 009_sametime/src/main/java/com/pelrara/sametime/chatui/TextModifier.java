package com.pelrara.sametime.chatui;

/**
 * Lets an application change the text a user submits before it is sent.
 */
public interface TextModifier {

    /** Returns the text to send in place of the submitted text. */
    public String TextSubmitted(String text);
}
