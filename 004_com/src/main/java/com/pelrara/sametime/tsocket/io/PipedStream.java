package com.pelrara.sametime.tsocket.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
* The PipedStream simplifies the use of piped streams by tightly coupling the
* output stream to the input stream. Instead of writing to the output of a
* PipeOutputStream and reading from a PipedInputStream, you write the
* PipedStream's source and read from its sink.
* <BR><BR>
* Note that the speed of the source as compared to the sink is important to
* prevent run-time exceptions.
*/
public class PipedStream
{
    /**
    * The default pipe size of 4K bytes.
    */
    public static final int DEFAULT_PIPE_SIZE = 0x1000; //4K

    // connected pipe

    private PipedInputStream input = null;
    private PipedOutputStream output = null;

    /**
    * Default constructor
    *
    * @exception IOException is thrown on error.
    */
    public PipedStream() throws IOException
    {
        this(DEFAULT_PIPE_SIZE);
    }

    /**
    * Constructor with transport buffer size.
    *
    * @param pipeSize the size of the pipeline.
    * @exception IOException is thrown on error.
    */
    public PipedStream(final int pipeSize) throws IOException
    {
        output = new PipedOutputStream();
        // The instance initializer runs after PipedInputStream's constructor has allocated its
        // default buffer. Replacing the protected buffer here therefore sets the pipe capacity to
        // pipeSize.
        input = new PipedInputStream() {{ buffer = new byte[pipeSize]; }};
        // A writer that fills the buffer blocks until the sink is read. Writing more than pipeSize
        // from the same thread that reads deadlocks.
        input.connect(output);
    }

    /**
    * Returns the sink for the pipe, data written to this stream is retrieved
    * using the read method.
    *
    * @return an input stream for the sink end of the pipe.
    */
    public InputStream getSink()
    {
        return input;
    }

    /**
    * Returns the source of the pipe, data is written to the pipe by using the
    * write method.
    *
    * @return an output stream for the source end of the pipe.
    */
    public OutputStream getSource()
    {
        return output;
    }
}
