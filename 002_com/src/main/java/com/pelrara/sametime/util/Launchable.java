package com.pelrara.sametime.util;

/**
 * Marks a class that loads native code on behalf of the toolkit.
 */
public interface Launchable {
	/** File name, without its "-" and OS name suffix, of the platform helper executable. */
	String HELPER_NAME = "appsharehost";
	/** The mode in which native code is loaded; passed to LibraryLoader.loadLibrary. */
	int LAUNCH_MODE = 0;
}
