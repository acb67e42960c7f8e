package com.pelrara.sametime.event;

/**
 * Adapter class for EventVisitor.
 */
public abstract class EventVisitorAdapter implements EventVisitor {
/**
 * Called for closed event.
 * @param e an instance of StatusEvent.
 */
public void visitClosed(StatusEvent e) {
	// do nothing
}
/**
 * Called for removed event.
 * @param e an instance of StatusEvent.
 */
public void visitRemoved(StatusEvent e) {
	// do nothing
}
/**
 * Called for changed event.
 * @param e an instance of StatusEvent.
 */
public void visitChanged(StatusEvent e) {
	// do nothing
}
/**
 * Called for created event.
 * @param e an instance of StatusEvent.
 */
public void visitCreated(StatusEvent e) {
	// do nothing
}
}
