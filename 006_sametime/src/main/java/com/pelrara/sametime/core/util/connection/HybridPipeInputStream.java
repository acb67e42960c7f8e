/*
 * A pipe input stream tied to a HybridPollingSender, with its inherited buffer replaced by a 64
 * KiB one before any data is written.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.PipedInputStream;

class HybridPipeInputStream extends PipedInputStream
{

    final HybridPollingSender sender;


    HybridPipeInputStream(HybridPollingSender _pollingSender)
        throws IOException
    {
        super();
        sender = _pollingSender;
        buffer = new byte[65536];
    }
}
