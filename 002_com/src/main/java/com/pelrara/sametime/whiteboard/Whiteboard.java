package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerListener;

import java.awt.Component;
import java.util.Vector;

/**
 * The whiteboard activity of one meeting place: its documents and active page, and the GUI parts
 * an application places in its window.
 */
public interface Whiteboard {
	/**
	 * Sent with the refresh request, so the whiteboard service answers in this version's records.
	 */
	public static final String WHITEBOARD_ACTIVITY_VERSION = "1.0";

	public Component getDefaultControlPanel();

	/**
	 * @param scrollable true for the drawing surface inside a scrolling view, false for the
	 *        surface itself
	 */
	public Component getViewableComponent(boolean scrollable);

	public Component getDefaultToolbar();

	/**
	 * A Vector of WhiteboardDocument, as ToolbarActionListener reads it. It may be null.
	 */
	public Vector getDocuments();

	public WhiteboardPage getActivePage();

	public WhiteboardDocument getActiveDocument();

	/**
	 * Listeners hear page activation requests and page activations through these events.
	 */
	public void addDocumentManagerListener(WhiteboardDocumentManagerListener listener);

	public void removeDocumentManagerListener(WhiteboardDocumentManagerListener listener);
}
