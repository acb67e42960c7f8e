package com.pelrara.sametime.event;

import com.pelrara.sametime.sharedobject.SharedObjectProperties;
import com.pelrara.sametime.util.TypedValue;

/**
 * Class representing the base status event.
 */
public
class StatusEvent extends TypedValue {

/**
 * Null when the event was built with a null payload; getPayload returns it unchanged.
 */
private SharedObjectProperties payload = null;

/**
 *	The constant value for a closed event.
 */
public static final int TYPE_CLOSED = 4;

/**
 *	The constant value for a removed event.
 */
public static final int TYPE_REMOVED = 3;

/**
 *	The constant value for a changed event.
 */
public static final int TYPE_CHANGED = 2;

/**
 *	The constant value for a created event.
 */
public static final int TYPE_CREATED = 1;

/**
 * Visits the event according to its type.
 */
public void accept(EventVisitor visitor) {
	// A type outside TYPE_CREATED to TYPE_CLOSED falls to the default branch, so the visitor gets
	// no call at all.
	switch (getType()) {
		case TYPE_CLOSED:
			visitor.visitClosed(this);
			break;
		case TYPE_REMOVED:
			visitor.visitRemoved(this);
			break;
		case TYPE_CHANGED:
			visitor.visitChanged(this);
			break;
		case TYPE_CREATED:
			visitor.visitCreated(this);
			break;
		default:
			break;
	}
}
/**
 * Returns the shared object properties.
 */
public SharedObjectProperties getPayload() {
	return payload;
}
/**
 * Creates an event with the specified type, payload, and representative value.
 * @param type the event type.
 * @param payload the payload of the event.
 * @param value the value of the event.
 */
public StatusEvent(int type, SharedObjectProperties payload, Object value) {
	super(type, value);
	this.payload = payload;
}
}
