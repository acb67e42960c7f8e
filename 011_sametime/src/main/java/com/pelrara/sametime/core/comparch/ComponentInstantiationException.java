package com.pelrara.sametime.core.comparch;

/**
 * Thrown by STSession.loadComponents when a component class is found but cannot be built.
 */
public class ComponentInstantiationException extends RuntimeException {

    /**
     * Unchecked, so callers of loadComponents need not declare it.
     */
    public ComponentInstantiationException(String msg) {
        super(msg);
    }
}
