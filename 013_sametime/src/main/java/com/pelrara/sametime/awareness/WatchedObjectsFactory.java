package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STServer;

/**
 * Makes the watched form of an object and tells its watch type, the type that leads each watched
 * entry on the awareness channel.
 */
class WatchedObjectsFactory
{
    static final short TYPE_USER = 2;
    static final short TYPE_GROUP = 3;
    static final short TYPE_SERVER = 8;

    short getType(STObject object)
    {
        // Every object but an STServer gets TYPE_USER.
        return object instanceof STServer ? TYPE_SERVER : TYPE_USER;
    }

    STWatchedObject getWatchedObject(STObject object)
    {
        return getWatchedObject(getType(object), object.getId(), object.getName(), object.getDesc());
    }

    STWatchedObject getWatchedObject(int type, STId id, String name, String desc)
    {
        // Every type other than TYPE_SERVER yields an STWatchedUser.
        if (type == TYPE_SERVER) {
            return new STWatchedServer(id, name, desc);
        }
        return new STWatchedUser(id, name, desc);
    }
}
