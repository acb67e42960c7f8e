package com.pelrara.sametime.chat;

/**
 * Kinds of chat session.
 */
public enum ChatSessionType {
    /** Instant messaging session. */
    INSTANT_MESSAGING,

    /** File transfer session. */
    FILE_TRANSFER
}
