package com.pelrara.sametime.core.util.connection;

/**
 * The one lock on which all connection initializations in the VM are serialized.
 */
class VMLock
{
    /**
     * The lock is static and final, so every caller in the VM synchronizes on the same monitor.
     */
    private static final Object c_locker = new Object();

    static Object getLocker()
    {
        return c_locker;
    }
}
