package com.pelrara.sametime.appshare.event;

/**
 * Convenience class for developers who need to create a listener by subclassing
 * an adapter (this helps code legibility).
 * <p>
 * The methods in this class are empty; this class is provided as a convenience
 * for easily creating listeners by extending this class and overriding only the
 * methods of interest.
 * <p>
 * Similarly, the APIs that accept ShareWindowListener parameters can be used
 * with ShareWindowAdapters using the Inner Class technique. For example:
 * 
 * <blockquote>
 * 
 * <pre>
 * sw.AddShareWindowListener(new ShareWindowListener() {
 * 	public void windowClosed(ShareWindowEvent swEvt) {
 * 		// NOTE: In some environments, windowClosed may be called but invalidVidew
 *                 // won't be called.        
 *    }
 * 	public void invalidVideoMode(ShareWindowEvent swEvt) {
 * 		// User or Host has made it no longer possible to see the Shared Appliction         
 * 	}
 *
 * 	public void controlPermissionChanged(ShareWindowEvent swEvt) {
 * 		if (swEvt.isControlPermitted()) {
 * 			System.out.println("The host has granted you control of the shared window");
 * 		} else {
 * 			System.out.println("The host has taken control permission back");
 * 		}
 * 	}
 * });
 * 
 * </pre>
 * 
 * </blockquote>
 */

public class ShareWindowAdapter implements ShareWindowListener {

	/**
	 * If a shared window is detected to have closed, this method will be
	 * called.
	 */

	public void windowClosed(ShareWindowEvent swEvt) {
	}

	/**
	 * If a shared window somehow becomes inaccessable (minimized, etc), this
	 * method will be called.
	 */

	public void invalidVideoMode(ShareWindowEvent swEvt) {
	}

	/**
	 * Called when the host changes the permissionToControl flag.
	 */

	public void controlPermissionChanged(ShareWindowEvent swEvt) {
	}

	/**
	 * Called when a switch-to event occurs.
	 */

	public void switchToEvent(ShareWindowEvent swEvt) {
	}

}
