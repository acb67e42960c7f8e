/*
 * Wraps one AppShare ShareWindow behind the ShareWindow interface, forwarding share, unshare,
 * remote-control and highlight calls and mapping window types to three values. Each control call
 * first requires a non-null AppShare component and otherwise throws IllegalStateException. The
 * first listener added attaches an inner ShareWindowEventHandler to the wrapped window. When that
 * handler sees a type 1 close event, it sets isWindowRemoved and sends windowRemoved to every
 * listener, and listeners added after that are told at once.
 */
package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.appshare.ShareWindow;
import com.ibm.collaboration.realtime.appshare.ShareWindowListener;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.event.ShareWindowAdapter;
import com.pelrara.sametime.appshare.event.ShareWindowEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareableWindow implements ShareWindow
{
  private AppShare appshareComponent = null;
  private com.pelrara.sametime.appshare.ShareWindow appshareWindow = null;
  private ShareWindowEventHandler shareWindowEventHandler = null;
  /**
   * Created by the first addListener and null until then, so no window handler is attached before
   * a listener exists.
   */
  private List listeners = null;
  /**
   * Set by a type 1 close event and never cleared.
   */
  private boolean isWindowRemoved = false;
  static final Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

  public ShareableWindow (AppShare appshareComponent, com.pelrara.sametime.appshare.ShareWindow appshareWindow)
  {
    this.appshareComponent = appshareComponent;
    this.appshareWindow = appshareWindow;
  }

  /**
   * The first listener creates the list and attaches the handler but gets no replay. Because the
   * list is never dropped, removing every listener and adding one again takes the else branch and
   * replays a past removal.
   */
  public void addListener( ShareWindowListener listener)
  {
    if (listener != null) {           
      if (listeners == null) {
        listeners = new Vector();
        listeners.add(listener);
          
        shareWindowEventHandler = new ShareWindowEventHandler(this);
        appshareWindow.addShareWindowListener(shareWindowEventHandler);
      } else { 
        listeners.add(listener);
        if (isWindowRemoved) {
          listener.windowRemoved(this);
        } 
      }
    }
  }
  
  public void removeListener( ShareWindowListener listener )
  {
    if(listeners != null && listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * Sets bit 8 of the flags when remote control is allowed; the other share arguments are fixed,
   * so only the flags vary between calls.
   */
  public void startSharing(boolean allowRemoteControl)
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("startSharing");
    
    int flags = 0;
    if (allowRemoteControl) {
      flags = flags | 8;
    } 
    
    // notify the handler when sharing could not be started
    if (!appshareWindow.share(1, 0, "", "", "", "", flags)) {
      new ShareWindowEvent(1, this).deliver(shareWindowEventHandler);
    }
  }
  
  /**
   * Same as the one-argument form, but passes visibleState through to share.
   */
  public void startSharing(boolean allowRemoteControl, int visibleState)
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("startSharing");
    
    int flags = 0;
    if (allowRemoteControl) {
      flags = flags | 8;
    } 
    
    // notify the handler when sharing could not be started
    if (!appshareWindow.share(1, 0, "", "", "", "", flags, visibleState)) {
      new ShareWindowEvent(1, this).deliver(shareWindowEventHandler);
    }
  }

  public void stopSharing()
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("stopSharing");
    appshareWindow.unShare();
  }
      
  public void allowRemoteControl(boolean allow)
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.entering(ShareableWindow.class.getName(), "allowRemoteControl");
    appshareWindow.allowRemoteControl(allow);
    if (logger.isLoggable(Level.FINER)) logger.exiting(ShareableWindow.class.getName(), "allowRemoteControl");
  }
    
  public void highlight(String message, int[] colorRGB, int lineThickness, boolean autoUnhighlight)
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("highlight");
    appshareWindow.highlightWindow();
  }

  public void unhighlight()
  {
    if (appshareComponent == null) {
      IllegalStateException e = new IllegalStateException("ShareWindow created before host was initialized.");
      e.fillInStackTrace();
      throw(e);
    }
    if (logger.isLoggable(Level.FINER)) logger.finer("unhighlight");
    appshareWindow.unhighlightWindow();
  }

  public String getName()
  {
    return appshareWindow.getName();
  }
  
  /**
   * Passes types 0 and 1 through and folds every other window type into 2; for example, a type 5
   * window reports 2.
   */
  public int getType()
  {
    int shareType = 0;
    int gtype = appshareWindow.getType();
    switch (gtype) {
      case 0 :
        shareType = 0;
        break;
      case 1 :
        shareType = 1;
        break;
      default :
        shareType = 2;
    } 
    return shareType;
  }
  
  public int getHandle()
  {
    return appshareWindow.getHandle();
  }
  
  public Object getIcon()
  {
    return appshareWindow.getIcon();
  }
  
  public Object getIconMask()
  {
    return appshareWindow.getIconMask();
  }
  
  class ShareWindowEventHandler extends ShareWindowAdapter
  {
    /**
     * The outer instance, passed to listeners as the removed window.
     */
    ShareableWindow shareWindow = null;
    ShareWindowEventHandler(ShareableWindow shareWindow) {
      this.shareWindow = shareWindow;
    }
    
    /**
     * Acts only on type 1 events and only once listeners exist. It iterates over a copy of the
     * list, so a listener can remove itself inside windowRemoved without disturbing the loop.
     */
    public void windowClosed(com.pelrara.sametime.appshare.event.ShareWindowEvent shareWindowEvent)
    {
      if (listeners != null && shareWindowEvent.getType() == 1) {
        isWindowRemoved = true;
        if (logger.isLoggable(Level.FINER)) logger.finer("windowClosed");
        Iterator iter = new Vector(listeners).iterator();
        while (iter.hasNext()) {
          ShareWindowListener listener  = (ShareWindowListener)iter.next();
          listener.windowRemoved(shareWindow);
        }
      }
    }
  }
}
