package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;

/**
 * Lets a server application query and store the attributes of other users. Each call returns the
 * request id that its answering StorageEvent carries.
 */
public interface SAppStorageService extends STCompApi {

    /**
     * The result arrives later as a StorageEvent that carries the returned request id.
     */
    public Integer queryAttr(STUser stUser, int key);

    public Integer queryAttrList(STUser stUser, Vector attrKeys);

    public Integer storeAttr(STUser stUser, STAttribute attr);

    public Integer storeAttrList(STUser stUser, Vector attrList);

    public void addStorageServiceListener(StorageServiceListener listener);

    public void removeStorageServiceListener(StorageServiceListener listener);

    public void enableBuffering(boolean state);

    /**
     * Has no effect: requests always go to the login server, which locates the users itself.
     */
    public void disableDefaultLocate();
}
