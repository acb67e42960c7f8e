package com.pelrara.sametime.storagesa;

import java.util.EventListener;

/**
 * Receives the answers of SAppStorageComp requests and the state of the storage service.
 */
public interface StorageServiceListener extends EventListener {

    /**
     * Answers and service state changes all arrive as StorageEvent, told apart by its id.
     */
    public void attrStored(StorageEvent event);

    public void attrQueried(StorageEvent event);

    public void requestFailed(StorageEvent event);

    public void serviceUnavailable(StorageEvent event);

    public void serviceAvailable(StorageEvent event);
}
