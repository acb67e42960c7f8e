/*
 * A PipedInputStream with a 65536-byte buffer in place of the default, remembering the
 * ReceiverOwner it belongs to.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.PipedInputStream;

class PipeInputBuffer extends PipedInputStream
{

    final ReceiverOwner owner;

    PipeInputBuffer(ReceiverOwner receiverowner)
        throws IOException
    {
        owner = receiverowner;
        buffer = new byte[0x10000];
    }
}
