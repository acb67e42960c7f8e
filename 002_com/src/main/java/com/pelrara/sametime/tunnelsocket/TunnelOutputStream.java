/*
 * Forwards each OutputStream call to its TunnelConnection, so writes and flushes go through the
 * tunnel's own buffering; close() shuts down only the output side.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.IOException;
import java.io.OutputStream;

class TunnelOutputStream extends OutputStream {
    private static Diagnostic logger = null;

    static {
        logger = Diagnostic.getDiagnostic("OutputStreamImpl");
    }

    private TunnelConnection tunnel;

    public void close() throws IOException {
        logger.detail("OutputStreamImpl.close()");
        tunnel.shutdownOutput();
    }

    public void flush() throws IOException {
        tunnel.flush();
        return;
    }

    public void write(byte[] barr) throws IOException {
        tunnel.write(barr);
        return;
    }

    public void write(byte[] barr, int off, int len) throws IOException {
        tunnel.write(barr, off, len);
        return;
    }

    public void write(int dat) throws IOException {
        tunnel.writeByte(dat);
        return;
    }

    TunnelOutputStream(TunnelConnection ste) throws IOException {
        // Rejecting null here makes a missing connection fail at construction instead of on the
        // first write.
        if (ste == null) {
            throw new IOException("OutputStreamImpl(): Null Socket");
        }
        tunnel = ste;
    }
}
