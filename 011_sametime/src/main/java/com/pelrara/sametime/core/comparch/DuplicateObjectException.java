package com.pelrara.sametime.core.comparch;

/**
 * Thrown when a session id or a component name is already taken.
 */
public class DuplicateObjectException extends Exception {

    /**
     * Checked, so code that builds sessions or components has to handle it.
     */
    public DuplicateObjectException(String msg) {
        super(msg);
    }
}
