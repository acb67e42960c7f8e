package com.pelrara.sametime.util.visitor;

/**
 * Visitor of the ToggleItems a ModeratorCheck sends: the primary visit carries the place's
 * enabled flag, the secondary one a permission key with its new value.
 */
public interface ActivityListenerHandler {
    /**
     * Called by ToggleItem.accept for type 2 items, the enabled flag.
     */
    void visitPrimary(ToggleItem item);

    /**
     * Called for type 1 items; getLevel gives the permission key.
     */
    void visitSecondary(ToggleItem item);
}
