package com.pelrara.sametime.tsocket.io;

/**
* The AsyncInputStreamListener is the interface for asynchronous input streams.
* Implementors of this interface receive the data read from the stream.
*/
public interface AsyncInputStreamListener
{
    /**
    * This method is called to signal the end of the read.  Once the next read
    * is initiated, this method could be called again before the previous buffer
    * is returned.
    *
    * @param buffer the buffer containing the data read from the input stream.
    * @param size the size of the data available in the buffer.
    */
    public void readComplete(byte[] buffer, int size);

    /**
    * This method is called if an error occured during the read.
    *
    * @param error the error thrown by the read.
    */
    public void readError(Exception error);
}
