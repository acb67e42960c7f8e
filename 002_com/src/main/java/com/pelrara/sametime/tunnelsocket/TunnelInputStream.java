package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream view over a TunnelConnection; every read, skip and available call is passed straight
 * to the tunnel.
 */
class TunnelInputStream extends InputStream {
    private static Diagnostic logger = null;

    static {
        logger = Diagnostic.getDiagnostic("InputStreamImpl");
    }

    private TunnelConnection tunnel;

    /**
     * Closing shuts down only the input side of the tunnel.
     */
    public void close() throws IOException {
        logger.detail("close()");
        tunnel.shutdownInput();
    }

    /**
     * Marking is never supported; this throws an unchecked error instead of ignoring the call as
     * InputStream does by default.
     */
    public synchronized void mark(int data) {
        throw new UnsupportedStreamException(this, "mark() Not Supported");
    }

    public boolean markSupported() {
        return false;
    }

    /** Read a single byte from the stream. */

    public int read() throws IOException {
        return tunnel.readByte();
    }

    /** Read an array of bytes. */

    public int read(byte data[]) throws IOException {
        return tunnel.read3(data);
    }

    /**
     * Read a specified number of bytes of data from the input stream into an
     * array, starting from a given offset.
     */

    public int read(byte data[], int offset, int length) throws IOException {
        return tunnel.read2(data, offset, length);
    }

    /**
     * mark() not supported.
     */

    public synchronized void reset() throws IOException {
        throw new UnsupportedStreamException(this, "mark() Not Supported");
    }

    /**
     * Skip over bytes in the input stream.
     */

    public long skip(long len) throws IOException {
        return tunnel.skip(len);
    }

    /**
     * Get the available bytes.
     */

    public int available() throws IOException {
        return tunnel.available();
    }

    /**
     * Instantiate a new TunnelInputStream.
     */

    TunnelInputStream(TunnelConnection ste) throws IOException {
        tunnel = ste;
    }
}
