/*
 * Buffers the request body in memory; flush passes the buffered bytes and count to the owning
 * connection's send.
 */
package com.pelrara.sametime.stlinks.client;

import java.io.ByteArrayOutputStream;

public class STHttpURLOutput extends ByteArrayOutputStream
{

    public STHttpURLOutput(STHttpURLConnection sthttpurlconnection)
    {
        Owner = null;
        Owner = sthttpurlconnection;
    }

    public void flush()
    {
        Owner.send(buf, count);
    }

    STHttpURLConnection Owner;
}
