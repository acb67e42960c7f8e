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
 * Viewer-side remote control. Mouse actions go straight to the viewer controller, while keys and
 * control requests go out through the meeting tool as delimited strings.
 */
public class AppShareRemoteController implements RemoteController {
	/**
	 * This delimiter separates the fields of every text message built here, so the receiving side
	 * must split on the same token.
	 */
	private static final String REMOTE_CONTROL_DELIMITER = "!~";
	private static final int SWT_KEY_DOWN = 1;
	private static final int SWT_KEY_UP = 2;

	private ViewerController controller = null;
	private AppShare appshareComponent = null;
	private AppshareMeetingTool appshareTool = null;
	private List listeners = null;
	private AppshareHandler appshareEventHandler = null;
	private boolean isAllowedToRemoteControl = false;

	final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");
	/**
	 * Package level constructor.
	 *
	 * @param appshareTool AppShare Host API and Meeting Tool.
	 * @param controller Viewer Controller.
	 */
	AppShareRemoteController(AppshareMeetingTool appshareTool, ViewerController controller) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"AppShareRemoteController");
		this.appshareTool = appshareTool;
		// The component is read only once, at construction. If it is null at that point, the
		// permission handler is never registered, and listeners get nothing but the cached value.
		appshareComponent = appshareTool.getAppshareComponent();
		this.controller = controller;
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"AppShareRemoteController");
	}

	/**
	 * Add a listener to this class.  A listener added later is told
	 * the current control permission right away.
	 *
	 * @param listener RemoteControlListener to add.
	 */
	public void addListener(RemoteControllerListener listener) {
		if (listener != null) {
			// Only the first listener causes the permission handler to be registered. Each later
			// listener is told the current cached permission at once, which is false until the
			// first event arrives.
			if(listeners == null) {
				listeners = new Vector();
				listeners.add(listener);
				appshareEventHandler = new AppshareHandler();
				if (appshareComponent != null)
					appshareComponent.addAppShareListener(appshareEventHandler);
			} else {
				listeners.add(listener);
				listener.controlPermissionChanged(isAllowedToRemoteControl);
			}
		}
	}

	/**
	 * Remove a listener for this class.
	 *
	 * @param listener RemoteControlListener to remove.
	 */
	public void removeListener(RemoteControllerListener listener) {
		// Null listeners are ignored here, just as in addListener.
		if (listeners != null && listener != null)
			listeners.remove(listener);
	}

	/**
	 * Sets the remote control place attribute to request or release
	 * control of the host.
	 *
	 * @param allow true to take control of the host.  False to give control
	 *              to the host.
	 */
	public void controlHost(boolean allow) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"controlHost");

		// For example, controlHost(true) sets "RC!~true" on the place attribute.
		String val = "RC" + REMOTE_CONTROL_DELIMITER +  Boolean.toString(allow);
		appshareTool.setPlaceAttribute(14622, val);

		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"controlHost");
	}

	/**
	 * Move the mouse to the specified coordinates.
	 *
	 * @param x X-coordinate.
	 * @param y Y-coordinate.
	 */
	public void moveMouse(int x, int y) {
		// Negative coordinates are rejected before anything is sent. Upper bounds are not checked
		// here.
		if (x < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal XCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		if (y < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal YCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		controller.mouseMoved(x, y);
	}

	/**
	 * Presses the mouse button on the remote viewer.
	 *
	 * @param button Button code.
	 * @param x X-coordinate of the mouse action.
	 * @param y Y-coordinate of the mouse action.
	 */
	public void pressMouseButton(int button, int x, int y) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"pressMouseButton");

		// Only buttons 1, 2 and 3 are accepted.
		if (button != 1 && button != 2 && button != 3) {
			IllegalArgumentException e =new IllegalArgumentException("Illegal button argument.");
			e.fillInStackTrace();
			throw e;
		}
		if (x < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal XCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		if (y < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal YCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		controller.mousePressed(button, x, y);
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"pressMouseButton");
	}

	/**
	 * Presses a key on the remote viewer.
	 *
	 * @param code Key code.
	 * @param modifier Key modifier.
	 */
	public void pressKey(int code, int modifier) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"pressKey");

		// Message format is key, direction, code, modifier. For example, code 65 with modifier 0
		// sends "key!~1!~65!~0"; a release sends 2 instead of 1.
		String val = "key" + REMOTE_CONTROL_DELIMITER + SWT_KEY_DOWN + REMOTE_CONTROL_DELIMITER + code + REMOTE_CONTROL_DELIMITER + modifier;
		if (logger.isLoggable(Level.FINER))
			   logger.finer("Key Pressed, Sending:" + val);
		appshareTool.sendText(val);
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"pressKey");
	}

	/**
	 * Releases a key on the remote viewer.
	 *
	 * @param code Key code.
	 * @param modifier Key modifier.
	 */
	public void releaseKey(int code, int modifier) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"releaseKey");
		String val = "key" + REMOTE_CONTROL_DELIMITER + SWT_KEY_UP + REMOTE_CONTROL_DELIMITER + code + REMOTE_CONTROL_DELIMITER + modifier;
		appshareTool.sendText(val);
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"releaseKey");
	}

	/**
	 * Releases the mouse button on the remote viewer.
	 *
	 * @param button Button code.
	 * @param x X-coordinate of the mouse action.
	 * @param y Y-coordinate of the mouse action.
	 */
	public void releaseMouseButton(int button, int x, int y) {
		if (logger.isLoggable(Level.FINER))
			   logger.entering(AppShareRemoteController.class.getName(),"releaseMouseButton");

		if (button != 1 && button != 2 && button != 3) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal button argument.");
			e.fillInStackTrace();
			throw e;
		}
		if (x < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal XCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		if (y < 0) {
			IllegalArgumentException e = new IllegalArgumentException("Illegal YCoordinate argument.");
			e.fillInStackTrace();
			throw e;
		}
		controller.mouseReleased(button, x, y);
		if (logger.isLoggable(Level.FINER))
			   logger.exiting(AppShareRemoteController.class.getName(),"releaseMouseButton");
	}

	private class AppshareHandler extends AppShareAdapter
	 {

		 //Capture only interesting events here, pass them off to the listeners.
		 public void controlPermissionChanged(AppShareEvent evt) {
			 if (logger.isLoggable(Level.FINER))
				   logger.entering(AppShareRemoteController.class.getName(),"controlPermissionChanged");
			 // The value is cached before listeners are notified, so a listener added from inside
			 // this callback is told the same value.
			 isAllowedToRemoteControl = evt.allowedToRemoteControl();
			 if(listeners != null) {
				 for(Iterator i = new Vector(listeners).iterator() ; i.hasNext() ; )
					 ((RemoteControllerListener)i.next()).controlPermissionChanged(isAllowedToRemoteControl);
			 }
			 if (logger.isLoggable(Level.FINER))
				   logger.exiting(AppShareRemoteController.class.getName(),"controlPermissionChanged");
		 }
	 }
}
