package com.pelrara.sametime.whiteboard;

import java.util.Vector;

/**
 * A whiteboard document: a named, numbered set of pages of which one is active.
 */
public interface WhiteboardDocument {
	/**
	 * The document id written into every page record, after the record type.
	 */
	int getId();

	String getName();

	/**
	 * The pages in order, or null when there are none.
	 */
	Vector getPages();

	WhiteboardPage getActivePage();

	/**
	 * Asks for this document (its active page) to become the active one; returns the tag the
	 * activation will carry.
	 */
	int activateRequest();
}
