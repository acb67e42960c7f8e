package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.platform.RenderAdapter;

/**
 * Stand-in for the capture calls of the native application-sharing library used where the
 * platform is not Unix: captures through the native helper process of the last NativeWindowLister.
 */
public class NativeShareBridge extends RenderAdapter {
	public NativeShareBridge() {
		super(NativeWindowLister.engine);
	}
}
