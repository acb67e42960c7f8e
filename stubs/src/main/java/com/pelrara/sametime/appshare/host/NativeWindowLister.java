package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.platform.ShareEngine;
import com.pelrara.sametime.appshare.host.platform.WindowListAdapter;

/**
 * Stand-in for the window list of the native application-sharing library used where the platform
 * is not Unix: lists the windows of the native helper process, like the Unix adapter.
 */
public class NativeWindowLister extends WindowListAdapter {
	/** The helper connection of the last lister, which NativeShareBridge and NativeShareControl use. */
	static ShareEngine engine;

	public NativeWindowLister() {
		engine = getEngine();
	}
}
