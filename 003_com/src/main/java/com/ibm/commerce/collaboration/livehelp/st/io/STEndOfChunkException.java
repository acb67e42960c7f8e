/*
 * IOException subtype thrown when a read would cross the current chunk boundary.
 */
package com.ibm.commerce.collaboration.livehelp.st.io;

import java.io.IOException;

public class STEndOfChunkException extends IOException
{
    public STEndOfChunkException()
    {
    }

    public STEndOfChunkException(String exception_message)
    {
        super(exception_message);
    }
}
