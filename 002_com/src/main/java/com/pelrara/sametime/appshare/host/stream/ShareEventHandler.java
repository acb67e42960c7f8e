package com.pelrara.sametime.appshare.host.stream;

import com.pelrara.sametime.appshare.host.STWindowUpdate;
import com.pelrara.sametime.appshare.host.FlowTestClient;
import com.pelrara.sametime.appshare.host.FlowTestPool;
import com.pelrara.sametime.appshare.host.MessageHeader;
import com.pelrara.sametime.appshare.host.UpdateContext;

import java.util.Vector;

/**
 * Event handler for update streaming.
 */
public interface ShareEventHandler {
	/**
	 * One callback per kind of update; each gets the UpdateContext of the update being streamed.
	 */
	public void handleWindowUpdate(FlowTestClient client, UpdateContext context);
	public void handleRegionUpdate(FlowTestPool pool, UpdateContext context);
	/**
	 * The windows Vector is untyped, so callers cast its elements.
	 */
	public void handleWindowList(Vector windows, UpdateContext context);
	public void handleMouseUpdate(STWindowUpdate frame, UpdateContext context);
	public void handleCursorUpdate(MessageHeader header, UpdateContext context);
}
