package com.pelrara.sametime.event;

/**
 * Interface type for event visitor.
 */
public
interface EventVisitor {

/**
 * Called for removed event.
 * @param e an instance of StatusEvent.
 */
public void visitRemoved(StatusEvent e);

/**
 * Called for changed event.
 * @param e an instance of StatusEvent.
 */
public void visitChanged(StatusEvent e);

/**
 * Called for created event.
 * @param e an instance of StatusEvent.
 */
public void visitCreated(StatusEvent e);

/**
 * Called for closed event.
 * @param e an instance of StatusEvent.
 */
public void visitClosed(StatusEvent e);

}
