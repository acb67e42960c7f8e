package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.platform.InputAdapter;

/**
 * Stand-in for the window control calls of the native application-sharing library used where the
 * platform is not Unix: drives the native helper process of the last NativeWindowLister.
 */
public class NativeShareControl extends InputAdapter {
	public NativeShareControl() {
		super(NativeWindowLister.engine);
	}
}
