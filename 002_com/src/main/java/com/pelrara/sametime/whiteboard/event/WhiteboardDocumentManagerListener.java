/*
 * Callbacks for document-manager events. WhiteboardDocumentManagerEvent.deliver picks the method
 * to call from the event's type code and passes the event itself, whose getters hold the page,
 * document, flag or save result.
 */
package com.pelrara.sametime.whiteboard.event;

import java.util.EventListener;

public interface WhiteboardDocumentManagerListener extends EventListener {
   public void whiteboardSaveCompleted(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardPointerEnabled(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardSaveEnabled(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardDocumentAdded(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardPageActivateRequested(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardPageActivated(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);

   public void whiteboardPageAdded(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent);
}
