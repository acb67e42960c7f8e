/*
 * Carries one document-manager notification. The type code given at construction decides which
 * listener method deliver calls, and each constructor fills only the fields that kind of event
 * uses. Page events carry a page and a tag, document events a document and a tag, and enable
 * events a flag. Save results carry a document, a result code and a tag. Fields a constructor does
 * not set keep their defaults of null, 0 or false.
 */
package com.pelrara.sametime.whiteboard.event;

import com.pelrara.sametime.util.TypedValue;
import com.pelrara.sametime.whiteboard.WhiteboardDocument;
import com.pelrara.sametime.whiteboard.WhiteboardPage;

public class WhiteboardDocumentManagerEvent extends TypedValue {
   private WhiteboardDocument Document = null;

   private WhiteboardPage Page = null;

   private int Event_Tag = 0;

   private boolean Feature_Enabled = false;

   private int Save_Results = 0;

   public static final int PAGE_ADDED = 1;

   public static final int PAGE_ACTIVATE_REQUEST = 3;

   public static final int PAGE_ACTIVATED = 4;

   public static final int DOCUMENT_ADDED = 5;

   public static final int SAVE_ENABLED = 6;

   public static final int SAVE_COMPLETED = 7;

   public static final int POINTER_ENABLED = 8;

   /**
    * Dispatches on the type code held by the superclass. A code with no case, such as 2, reaches
    * no listener method.
    */
   public void deliver(WhiteboardDocumentManagerListener whiteboarddocumentmanagerlistener) {
      switch (getType()) {
      case 1:
         whiteboarddocumentmanagerlistener.whiteboardPageAdded(this);
         break;
      case 3:
         whiteboarddocumentmanagerlistener.whiteboardPageActivateRequested(this);
         break;
      case 4:
         whiteboarddocumentmanagerlistener.whiteboardPageActivated(this);
         break;
      case 5:
         whiteboarddocumentmanagerlistener.whiteboardDocumentAdded(this);
         break;
      case 6:
         whiteboarddocumentmanagerlistener.whiteboardSaveEnabled(this);
         break;
      case 7:
         whiteboarddocumentmanagerlistener.whiteboardSaveCompleted(this);
         break;
      case 8:
         whiteboarddocumentmanagerlistener.whiteboardPointerEnabled(this);
      }
   }

   public int getSaveResults() {
      return Save_Results;
   }

   public boolean isFeatureEnabled() {
      return Feature_Enabled;
   }

   public int getEventTag() {
      return Event_Tag;
   }

   public WhiteboardPage getPage() {
      return Page;
   }

   public WhiteboardDocument getDocument() {
      return Document;
   }

   /**
    * Used for page events; getDocument returns null.
    */
   public WhiteboardDocumentManagerEvent(int eventType, WhiteboardPage page, int eventTag, Object object) {
      super(eventType, object);
      Page = null;
      Event_Tag = 0;
      Feature_Enabled = false;
      Save_Results = 0;
      Event_Tag = eventTag;
      Page = page;
   }

   /**
    * Used for document events; getPage returns null.
    */
   public WhiteboardDocumentManagerEvent(int eventType, WhiteboardDocument document, int eventTag, Object object) {
      super(eventType, object);
      Page = null;
      Event_Tag = 0;
      Feature_Enabled = false;
      Save_Results = 0;
      Event_Tag = eventTag;
      Document = document;
   }

   /**
    * Used for enable events such as SAVE_ENABLED and POINTER_ENABLED; the tag stays 0, and the
    * page and document stay null.
    */
   public WhiteboardDocumentManagerEvent(int eventType, boolean enabled, Object object) {
      super(eventType, object);
      Page = null;
      Event_Tag = 0;
      Feature_Enabled = false;
      Save_Results = 0;
      Feature_Enabled = enabled;
   }

   /**
    * Used for save results; only getPage stays null.
    */
   public WhiteboardDocumentManagerEvent(int eventType, WhiteboardDocument document, int saveResults, int eventTag, Object object) {
      super(eventType, object);
      Page = null;
      Event_Tag = 0;
      Feature_Enabled = false;
      Save_Results = 0;
      Save_Results = saveResults;
      Document = document;
      Event_Tag = eventTag;
   }
}
