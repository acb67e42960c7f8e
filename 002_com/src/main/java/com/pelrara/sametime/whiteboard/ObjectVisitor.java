package com.pelrara.sametime.whiteboard;

/**
 * Visits a whiteboard object (WhiteboardObject.accept) and returns a result of the visit.
 */
interface ObjectVisitor {
	/**
	 * The meaning of the returned int is left to each implementation.
	 */
	int visit(WhiteboardObject object);
}
