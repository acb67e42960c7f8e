/*
 * Wraps a whiteboard controller as a meeting activity. The first start loads the config and
 * resources bundles, creates the controller and takes its document panel as documentManager. It
 * then loads the preset image sets and installs the activity handler; later calls skip all this
 * because connector is already set. Most other methods forward to documentManager, so start must
 * run first. Drawing setters act only while enabled, which follows permission key 1, and place
 * attribute changes set the panel's content and page locks. dispose disconnects, drops the control
 * panel's side panel and clears the documents.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.ImageSource;
import com.pelrara.sametime.gdk.ImageManager;
import com.pelrara.sametime.gdk.ResizableContainer;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.util.STResourceBundle;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Vector;

/*
 * Whiteboard activity: loads the resources, creates the controller and its document manager
 * and hands out the default GUI components
 */
public class WhiteboardImpl extends MeetingComponentImpl implements Whiteboard {
   private WhiteboardController connector = null;

   private STResourceBundle config = null;

   private STResourceBundle resources = null;

   private WhiteboardPanel documentManager = null;

   private Component viewableComponent = null;

   private WhiteboardControlPanel controlPanel = null;

   private boolean enabled = false;

   private Component toolbarComponent = null;

   private static Diagnostic log = Diagnostic.getDiagnostic("WhiteboardImpl");

   /**
    * Attribute key 11 drives the content lock and key 10 the page lock. Any other key is handled
    * only by the superclass.
    */
   protected void onActivityAttributeChanged(PlaceMemberEvent placememberevent) {
      super.onActivityAttributeChanged(placememberevent);
      if (placememberevent.getAttributeKey() == 11) {
         documentManager.setContentLocked(placememberevent.getAttribute().getBoolean());
      } else if (placememberevent.getAttributeKey() == 10) {
         documentManager.setPageLocked(placememberevent.getAttribute().getBoolean());
      }
   }

   protected void onConnectionChanged(boolean connected) {
   }

   /**
    * Only permission key 1 is acted on; its grant state turns drawing on or off.
    */
   protected void onStateChanged(int permissionKey, boolean granted) {
      if (permissionKey == 1) {
         setEnabled(granted);
      }
   }

   protected boolean isEnabled() {
      return enabled;
   }

   /**
    * The toolbar is only updated if getDefaultToolbar has already built it.
    */
   protected void setEnabled(boolean enabled) {
      this.enabled = enabled;
      documentManager.setEnabled(enabled);
      if (null != toolbarComponent) {
         toolbarComponent.setEnabled(enabled);
      }
   }

   public void removeDocumentManagerListener(WhiteboardDocumentManagerListener whiteboarddocumentmanagerlistener) {
      documentManager.removeListener(whiteboarddocumentmanagerlistener);
   }

   public void addDocumentManagerListener(WhiteboardDocumentManagerListener whiteboarddocumentmanagerlistener) {
      documentManager.addListener(whiteboarddocumentmanagerlistener);
   }

   public WhiteboardPage getActivePage() {
      return documentManager.getActivePage();
   }

   public WhiteboardDocument getActiveDocument() {
      return documentManager.getActiveDocument();
   }

   /**
    * Returns 0 instead of failing when the panel gives no document list.
    */
   public int getDocumentCount() {
      int count = 0;
      Vector vector = getDocuments();
      if (null != vector) {
         count = vector.size();
      }
      return count;
   }

   public Vector getDocuments() {
      return documentManager.getDocuments();
   }

   /**
    * The first call fixes the kind of component; later calls return it whatever resizable is.
    */
   public Component getViewableComponent(boolean resizable) {
      if (null == viewableComponent) {
         if (true == resizable) {
            viewableComponent = new ResizableContainer();
            ((ResizableContainer) viewableComponent).setContent(documentManager);
         } else {
            viewableComponent = documentManager;
         }
      }
      return viewableComponent;
   }

   /**
    * Built once, on the first call, from the config bundle, so start must already have run. The
    * method is synchronized, so concurrent callers share one panel.
    */
   public synchronized Component getDefaultControlPanel() {
      if (null == controlPanel) {
         controlPanel = new WhiteboardControlPanel(this, config);
      }
      return controlPanel;
   }

   /**
    * Same lazy single-instance pattern as the control panel. Here the toolbar is built from the
    * resources bundle and the activity's resource path and namespace.
    */
   public synchronized Component getDefaultToolbar() {
      if (null == toolbarComponent) {
         WhiteboardToolbarBuilder whiteboardtoolbarbuilder = new WhiteboardToolbarBuilder(this, resources, getResourcePath2(), getResourceNamespace2());
         toolbarComponent = whiteboardtoolbarbuilder.build();
      }
      return toolbarComponent;
   }

   public Vector getPointerImages() {
      return documentManager.getImages();
   }

   public int getPointer() {
      return documentManager.getFillStyle();
   }

   /**
    * This setter and the ones below drop the change without notice while disabled. generate is
    * passed through unchanged.
    */
   public void setPointer(int style, boolean generate) {
      if (true == isEnabled()) {
         documentManager.setFillStyle(style, generate);
      }
   }

   public int getStrokeWidth() {
      return documentManager.getLineWidth();
   }

   public void setStrokeWidth(int width, boolean generate) {
      if (true == isEnabled()) {
         documentManager.setLineWidth(width, generate);
      }
   }

   public Color getFillColor() {
      return documentManager.getStrokeColor();
   }

   public void setFillColor(Color color, boolean generate) {
      if (true == isEnabled()) {
         documentManager.setStrokeColor(color, generate);
      }
   }

   public Color getStrokeColor() {
      return documentManager.getFillColor();
   }

   public void setStrokeColor(Color color, boolean generate) {
      if (true == isEnabled()) {
         documentManager.setFillColor(color, generate);
      }
   }

   public Font getTextFont() {
      return documentManager.getLabelFont();
   }

   public void setTextFont(Font font) {
      if (true == isEnabled()) {
         documentManager.setLabelFont(font);
      }
   }

   public int getTool() {
      return documentManager.getTool();
   }

   public void setTool(byte tool) {
      if (true == isEnabled()) {
         documentManager.setTool(tool);
      }
   }

   /**
    * The state change is sent only when the activity is enabled and the content is locked;
    * otherwise nothing is sent and the caller is not told.
    */
   public void saveAllDocuments(int objectType) {
      if (true == isEnabled() && true == documentManager.isContentLocked()) {
         connector.sendObjectStateChange(objectType);
      }
   }

   /**
    * Each image set name is the prefix plus the index. With prefix "page" and a count of 3, the
    * sets page0, page1 and page2 are loaded in that order. A missing count key gives 0, and
    * nothing is loaded.
    */
   protected void loadDocuments() {
      int documentCount = config.getIntProperty(ResourceKeys.DOC_COUNT, 0);
      String namePrefix = config.getProperty(ResourceKeys.DOC_NAME_PREFIX, ResourceKeys.DEFAULT_VALUE);
      ImageManager imagesourceloader = new ImageManager(getResourcePath2(), getResourceNamespace2());
      ImageSource imagesource = null;
      for (int i = 0; i < documentCount; i++) {
         StringBuffer stringbuffer = new StringBuffer();
         stringbuffer.append(namePrefix);
         stringbuffer.append(i);
         imagesource = imagesourceloader.loadImageSet(stringbuffer.toString(), resources);
         documentManager.addImage(imagesource);
      }
   }

   /**
    * A failed connect is printed and swallowed, so the activity carries on without a connection.
    * The timing line is logged only when the connect succeeds.
    */
   protected void startActivity(Activity activity, ConferenceManager conferencemanager) {
      long startTime;
      try {
         startTime = System.currentTimeMillis();
         connector.connect2(conferencemanager, getActivityProperties(activity));
         log.detail("Whiteboard connect time " + (System.currentTimeMillis() - startTime));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Each step is null-checked, so dispose also runs before start has created anything.
    */
   public void dispose() {
      log.trace("stop");
      if (null != connector) {
         connector.disconnect();
      }
      if (null != controlPanel) {
         controlPanel.removeSidePanel();
      }
      if (null != documentManager) {
         documentManager.clearDocuments();
      }
      super.dispose();
   }

   public void start() {
      log.trace("start");
      if (null == connector) {
         long startTime = System.currentTimeMillis();
         // Both bundles must be loaded before the controller is built, since the controller and
         // loadDocuments read them.
         config = STResourceBundle.getBundle(ResourceKeys.CONFIG_BUNDLE, getResourcePath2(), getResourceNamespace2());
         resources = STResourceBundle.getBundle(ResourceKeys.RESOURCES_BUNDLE, getResourcePath2(), getResourceNamespace2());
         connector = new WhiteboardController(config);
         documentManager = connector.getDocumentManagerImpl();
         // loadDocuments adds to documentManager, so it must come after the line above assigns it.
         loadDocuments();
         installActivityHandler();
         setResourceValue(37121, 1);
         super.start();
         log.detail("Whiteboard start time " + (System.currentTimeMillis() - startTime));
      }
   }

   protected WhiteboardImpl(Place place, STSession session) {
      super(place, session);
      addActivityType(37121);
   }
}
