package com.pelrara.sametime.util.visitor;

/**
 * Empty ActivityListenerHandler, so a subclass overrides only the visits it needs.
 */
public abstract class TwoTypeVisitorAdapter implements ActivityListenerHandler {
    /**
     * Both visits do nothing, so an item a subclass does not handle is dropped.
     */
    public void visitPrimary(ToggleItem item) {
    }

    public void visitSecondary(ToggleItem item) {
    }
}
