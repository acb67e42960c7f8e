package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.ShareWindowListener;

/** ShareWindow is a window that can be shared through the AppShare interface.
 */
public interface ShareWindow
{
	/**
	 * The three values for the buttons argument of share.
	 */
	public static final int EMBEDDED_CONTROL_BUTTONS = 2;

	public static final int FRAMED_CONTROL_BUTTONS = 1;

	/**
	 * The two values for the priority argument of share.
	 */
	public static final int HIGH_PRIORITY = 1;

	public static final int LOW_PRIORITY = 0;

	public static final int NO_CONTROL_BUTTONS = 0;

	/**
	 * The three values returned by getType.
	 */
	public static final int WINDOW_TYPE_DESKTOP = 1;

	public static final int WINDOW_TYPE_NORMAL = 2;

	public static final int WINDOW_TYPE_SHARED_FRAME = 0;

	public abstract void allowRemoteControl(boolean b);

	public abstract int getHandle();

	public abstract String getName();

	public abstract int getType();

	/** This method adds a listener to recieve events for this object.
	 * 
	 * @param swl
	 */
	public void addShareWindowListener(ShareWindowListener swl);

	/** This method removes a listener from this object.
	 * 
	 * @param swl
	 */
	public void removeShareWindowListener(ShareWindowListener swl);

	/** The share method sets up this window for sharing.
	 * This method returns true on success.
	 * @param buttons
	 * @param priority
	 * @param text
	 * @param path
	 * @return
	 */
	public boolean share(int buttons, int priority, String text, String path, String arguments);

	/**
	 * Overloads that add a module path and an injectable module number. Like the five-argument
	 * form, they return true on success.
	 */
	public boolean share(int buttons, int priority, String text, String path, String arguments, String modulePath);

	public boolean share(int buttons, int priority, String text, String path, String arguments, String modulePath, int injectableModule);

	public boolean unShare();
}
