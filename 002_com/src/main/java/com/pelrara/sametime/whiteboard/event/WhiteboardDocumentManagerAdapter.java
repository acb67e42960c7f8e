/*
 * Gives an empty body for each of the seven WhiteboardDocumentManagerListener methods. A listener
 * can extend this class and override only the events it handles; any event it does not override is
 * ignored.
 */
package com.pelrara.sametime.whiteboard.event;

public class WhiteboardDocumentManagerAdapter implements WhiteboardDocumentManagerListener {
   public void whiteboardPointerEnabled(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardSaveCompleted(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardSaveEnabled(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardDocumentAdded(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardPageActivateRequested(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardPageActivated(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }

   public void whiteboardPageAdded(WhiteboardDocumentManagerEvent whiteboarddocumentmanagerevent) {
   }
}
