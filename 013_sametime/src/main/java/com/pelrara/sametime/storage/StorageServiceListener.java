package com.pelrara.sametime.storage;

import java.util.EventListener;

/**
 * Receives the results of storage requests and the state of the storage service.
 */
public interface StorageServiceListener extends EventListener
{
	/**
	 * Called with the result of an attribute query.
	 */
	public void attrQueried(StorageEvent event);

	public void attrStored(StorageEvent event);

	/**
	 * Called when the storage service becomes usable; serviceUnavailable when it stops being
	 * usable.
	 */
	public void serviceAvailable(StorageEvent event);

	public void serviceUnavailable(StorageEvent event);

	public void attrUpdated(StorageEvent event);
}
