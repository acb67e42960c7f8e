package com.pelrara.sametime.whiteboard;

/**
 * One page of a whiteboard document, as the navigator and the controller see it.
 */
public interface WhiteboardPage {
	String getName();

	/**
	 * The page id written into each record, after the document id.
	 */
	int getId();

	WhiteboardDocument getDocument();

	/**
	 * Asks for this page to become the active one; returns the tag the activation will carry.
	 */
	int activateRequest();

	boolean isFirstPage();

	boolean isLastPage();
}
