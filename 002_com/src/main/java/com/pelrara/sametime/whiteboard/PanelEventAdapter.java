/*
 * Mirrors document-manager events onto a WhiteboardNavigator. Added documents are added to it, and
 * activated pages become its current document and page. An activation request shows a wait cursor
 * until the activation event with the same tag arrives. Page-added events are ignored.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;

import java.awt.Cursor;

class PanelEventAdapter extends WhiteboardDocumentManagerAdapter
{
    private final WhiteboardNavigator panel;

    public void whiteboardPageAdded(WhiteboardDocumentManagerEvent e)
    {
    }

	public void whiteboardDocumentAdded(WhiteboardDocumentManagerEvent e)
	{
		panel.addDocument(e.getDocument());
	}

	public void whiteboardPageActivated(WhiteboardDocumentManagerEvent e)
	{
		WhiteboardPage page = e.getPage();

		if (null != page)
		{
			panel.setCurrentDocument(page.getDocument());
			panel.setCurrentPage(page);
		}

		// The tag stored by whiteboardPageActivateRequested is compared here, and only the
		// matching activation resets it to 0 and restores the default cursor.
		if (WhiteboardNavigator.getSuppressCount(panel) == e.getEventTag())
		{
			WhiteboardNavigator.setSuppressCount(panel, 0);
        	panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
    }

	public void whiteboardPageActivateRequested(WhiteboardDocumentManagerEvent e)
	{
		WhiteboardNavigator.setSuppressCount(panel, e.getEventTag());
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	PanelEventAdapter(WhiteboardNavigator panel)
	{
		this.panel = panel;
	}
}
