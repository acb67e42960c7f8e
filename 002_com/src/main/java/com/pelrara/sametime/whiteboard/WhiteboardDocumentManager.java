/*
 * Declares what a whiteboard document manager offers: listener registration, the active page and
 * document, the list of documents, and activation requests for pages and documents that may throw
 * SecurityException.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerListener;

import java.util.Vector;

public interface WhiteboardDocumentManager
{
    void removeListener(WhiteboardDocumentManagerListener listener);
    void addListener(WhiteboardDocumentManagerListener listener);
    WhiteboardPage getActivePage();
    WhiteboardDocument getActiveDocument();
    Vector getDocuments();
    int requestPageActivation(WhiteboardPage page, int options) throws SecurityException;
    int requestDocumentActivation(WhiteboardDocument document, int options) throws SecurityException;

}
