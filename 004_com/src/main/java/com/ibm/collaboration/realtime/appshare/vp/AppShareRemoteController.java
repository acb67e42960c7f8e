package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.appshare.RemoteController;
import com.ibm.collaboration.realtime.appshare.RemoteControllerListener;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.viewer.ViewerController;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the
 * {@link com.ibm.collaboration.realtime.appshare.RemoteController} class used
 * to drive the host's mouse and keyboard.
 */
public class AppShareRemoteController implements RemoteController
{
  // to send remote control keyboard events to the host
  private final static String REMOTE_CONTROL_DELIMITER = "!~";
  /**
   * Sent as the type field of key messages and handed to keyEventReceived unchanged on the host,
   * whose contract expects SWT.KeyDown or SWT.KeyUp; these values must stay in step with SWT.
   */
  private final static int SWT_KEY_UP = 2;

  private final static int SWT_KEY_DOWN = 1;

  private ViewerController controller = null;

  private AppShare appshareComponent = null;

  private AppshareMeetingTool appshareTool = null;

  private List listeners = null;

  private AppshareHandler appshareEventHandler = null;

  private boolean isAllowedToRemoteControl = false;
  /**
   * Shares its name with the logger in AppshareMeetingTool, so one logging setting controls both
   * classes.
   */
  final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

  /**
   * Constructor for remote controller class. Sets internal component of
   * {@link AppShare} and {@link ViewerController}.
   * 
   * @param appshareTool
   *          {@link AppshareMeetingTool}
   * @param controller
   *          {@link ViewerController}
   */
  AppShareRemoteController(AppshareMeetingTool appshareTool,
      ViewerController controller)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(),
          "AppShareRemoteController");
    
    this.appshareTool = appshareTool;
    // The component is read once, here. If it is null at this point, addListener never registers
    // the permission handler, and it is not read again later.
    this.appshareComponent = appshareTool.getAppshareComponent();
    this.controller = controller;
    
    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(),
          "AppShareRemoteController");
  }

  /**
   * Adds a listener for control events.
   * 
   * @param listener
   *          {@link RemoteControllerListener}
   */
  public void addListener(RemoteControllerListener listener)
  {
    if (listener != null)
    {
      // The handler is registered only when the first listener arrives. Removing every listener
      // leaves an empty list rather than null, so the handler stays registered and is never added
      // a second time.
      if (listeners == null)
      {
        listeners = new Vector();
        listeners.add(listener);
        // The first listener hears about permission only through the handler's next event. Later
        // listeners are told the cached value straight away.
        appshareEventHandler = new AppshareHandler();
        if (appshareComponent != null)
          appshareComponent.addAppShareListener(appshareEventHandler);
      }
      else
      {
        listeners.add(listener);
        listener.controlPermissionChanged(isAllowedToRemoteControl);
      }
    }
  }

  /**
   * Remove a control event listener.
   * 
   * @param listener
   *          {@link RemoteControllerListener}
   */
  public void removeListener(RemoteControllerListener listener)
  {
    if (listeners != null && listener != null)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Tells the appshare host that the viewer has control or released control.
   * 
   * RemoteControl message format: "RC!~(true or false)".
   * 
   * @param control
   *          <code>boolean</code>
   */
  public void controlHost(boolean control)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(),
          "controlHost");
    
    // Example: control=true gives "RC!~true". AppshareMeetingTool.viewerControlChanged splits on
    // the same delimiter and only acts when the second part is exactly "true" or "false".
    String controlStatusString = Boolean.toString(control);
    StringBuilder value = new StringBuilder().append(
        "RC").append(
        REMOTE_CONTROL_DELIMITER).append(controlStatusString);
    
    // This key must match the case in AppshareMeetingTool.attributeChanged that passes the value
    // to viewerControlChanged.
    appshareTool.setPlaceAttribute(14622,
        value.toString());
    
    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(),
          "controlHost");
  }

  /**
   * Move the mouse.
   * 
   * @param x
   *          X coordinate.
   * @param y
   *          Y coordinate.
   */
  public void moveMouse(int x, int y)
  {
    // Validate the input
    if (x < 0)
    {
      // Zero is a valid coordinate; only negative values are rejected. No upper bound is checked.
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal XCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }

    if (y < 0)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal YCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }

    // Move the mouse.
    controller.mouseMoved(x, y);

  }

  /**
   * Press-down on a mouse button.
   * 
   * @param button
   *          One of 1, 2 or 3.
   * @param x
   *          X coordinate.
   * @param y
   *          Y coordinate.
   */
  public void pressMouseButton(int button, int x, int y)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(),
          "pressMouseButton");
    // Validate input
    if (button != 1
        && button != 2
        && button != 3)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal button argument.");
      e.fillInStackTrace();
      throw e;
    }
    // The button is checked before the coordinates, so a bad button is reported even when the
    // coordinates are also bad.
    if (x < 0)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal XCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }
    if (y < 0)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal YCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }

    // Send mouse press event.
    controller.mousePressed(button, x, y);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(),
          "pressMouseButton");
  }

  /**
   * Press down on a key.
   * 
   * @param keyChar
   *          A character that defines the key.
   * @param keyCode
   *          An integer key code for the key.
   */
  public void pressKey(int keyChar, int keyCode)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(), 
          "pressKey");
    // Send the key press as text to the host.
    StringBuilder keyEvent = new StringBuilder().append(
        "key").append(REMOTE_CONTROL_DELIMITER);
    // keyChar is an int, so it is appended as decimal digits. Example: pressKey(97, 65) sends
    // "key!~1!~97!~65". The host parses each field with Integer.parseInt and casts the second one
    // back to char.
    keyEvent.append(SWT_KEY_DOWN).append(REMOTE_CONTROL_DELIMITER).append(
        keyChar).append(REMOTE_CONTROL_DELIMITER).append(keyCode);
    
    if (logger.isLoggable(Level.FINER))
      logger.finer("Key Pressed, Sending:" + keyEvent.toString());
    
    // send keyPressed event as text
    appshareTool.sendText(keyEvent.toString());

    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(),
          "pressKey");
  }

  /**
   * Release a key.
   * 
   * @param keyChar
   *          A character that defines the key.
   * @param keyCode
   *          An integer key code for the key.
   */
  public void releaseKey(int keyChar, int keyCode)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(), 
          "releaseKey");
    
    StringBuilder keyEvent = new StringBuilder().append(
        "key").append(REMOTE_CONTROL_DELIMITER);
    // The format matches pressKey and differs only in the type field. Example: releaseKey(97, 65)
    // sends "key!~2!~97!~65".
    keyEvent.append(SWT_KEY_UP).append(REMOTE_CONTROL_DELIMITER).append(
        keyChar).append(REMOTE_CONTROL_DELIMITER).append(keyCode);
    
    // send keyReleased event as text
    appshareTool.sendText(keyEvent.toString());
    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(), 
          "releaseKey");
  }

  /**
   * Release a mouse button.
   * 
   * @param button
   *          One of 1, 2 or 3.
   * @param x
   *          X coordinate.
   * @param y
   *          Y coordinate.
   */
  public void releaseMouseButton(int button, int x, int y)
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(AppShareRemoteController.class.getName(), 
          "releaseMouseButton");
    
    // Validate input
    if (button != 1
        && button != 2
        && button != 3)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal button argument.");
      e.fillInStackTrace();
      throw e;
    }
    if (x < 0)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal XCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }
    if (y < 0)
    {
      IllegalArgumentException e = new IllegalArgumentException(
          "Illegal YCoordinate argument.");
      e.fillInStackTrace();
      throw e;
    }

    // Send mouse release event.
    controller.mouseReleased(button, x, y);
    if (logger.isLoggable(Level.FINER))
      logger.exiting(AppShareRemoteController.class.getName(), 
          "releaseMouseButton");
  }

  /**
   * Listens for new remote control events and passes the status to the
   * {@link RemoteControllerListener}
   */
  private class AppshareHandler extends AppShareAdapter
  {
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelrara.sametime.appshare.event.AppShareAdapter#
     * controlPermissionChanged
     * (com.pelrara.sametime.appshare.event.AppShareEvent)
     */
    public void controlPermissionChanged(AppShareEvent e)
    {
      if (logger.isLoggable(Level.FINER))
        logger.entering(AppShareRemoteController.class.getName(), 
            "controlPermissionChanged");
      
      // The value is cached before listeners are notified, so a listener added later through
      // addListener receives this latest state.
      isAllowedToRemoteControl = e.allowedToRemoteControl();
      if (listeners != null)
      {
        // A copy is iterated, so a listener that adds or removes listeners during the callback
        // cannot cause a ConcurrentModificationException on the shared Vector.
        Iterator itr = new Vector(listeners).iterator();
        while (itr.hasNext())
        {
          RemoteControllerListener listener = (RemoteControllerListener) itr
              .next();
          listener.controlPermissionChanged(isAllowedToRemoteControl);
        }
      }
      
      if (logger.isLoggable(Level.FINER))
        logger.exiting(AppShareRemoteController.class.getName(),
            "controlPermissionChanged");
    }
  }
}
