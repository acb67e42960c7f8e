/*
 * Contract for a status service: setting the resource path and namespace, registering
 * StatusListener objects, firing a StatusEvent, and looking up format strings by key.
 */
package com.pelrara.sametime.status;

import com.pelrara.sametime.status.event.StatusEvent;
import com.pelrara.sametime.status.event.StatusListener;

public interface StatusService {

	public void setResourcePath(String path);
	public void setResourceNamespace(String namespace);

	public void addStatusListener(StatusListener statusListener);
	public void removeStatusListener(StatusListener statusListener);

	public void fireStatusEvent(StatusEvent statusEvent);

	public String getFormat(String key);

}
