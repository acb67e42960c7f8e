package com.pelrara.sametime.core.util.connection;

/**
 * Counts the traffic through the connection queues and pipes while statistics tracing is
 * enabled: messages put into and taken from the socket sender queue, and bytes put into and
 * taken from the RC2 receiver pipe.
 */
class CoreStatistics
{
    /**
     * All counters are static and every update is synchronized on the class, so concurrent
     * increments are not lost. The counts cover the whole VM.
     */
    private static long c_socketSenderQueuePuts = 0;
    private static long c_socketSenderQueueGets = 0;
    private static long c_rc2ReceiverPipePutBytes = 0;
    private static long c_rc2ReceiverPipeGetBytes = 0;

    static synchronized void socketSenderQueuePut()
    {
        c_socketSenderQueuePuts++;
    }

    static synchronized void socketSenderQueueGet()
    {
        c_socketSenderQueueGets++;
    }

    /**
     * This counts bytes, not calls: a put of 512 bytes adds 512.
     */
    static synchronized void rc2ReceiverPipePutBytes(int count)
    {
        c_rc2ReceiverPipePutBytes += count;
    }

    static synchronized void rc2ReceiverPipeGetBytes(int count)
    {
        c_rc2ReceiverPipeGetBytes += count;
    }
}
