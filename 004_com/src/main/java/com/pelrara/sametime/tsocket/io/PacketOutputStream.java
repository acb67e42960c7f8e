package com.pelrara.sametime.tsocket.io;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* The PacketOutputStream writes out data that is checked to be sure a
* complete packet is written to the underlying out stream.  This class
* is not thread-safe.
*/
public class PacketOutputStream
{
    // diagnostics
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("PacketOutputStream");
    private static final int LOG_LEVEL = 8;

    private static final int PACKET_HEADER_SIZE = 4;

    // underlying output stream.

    private OutputStream output = null;

    // temporary buffer for partial packets.

    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    /**
    * Constructor
    *
    * @param output the output stream to wrap.
    */
    public PacketOutputStream(OutputStream output)
    {
        this.output = output;
    }

    /**
    * Writes the buffer to underlying output stream, checks for partial packets
    * in the buffer.  A partial packet is saved and written once the entire
    * packet is received.
    *
    * @param buffer the data to write.
    * @return the number of packets written.
    */
    public int write(byte[] buffer) throws IOException
    {
        return write(buffer, 0, buffer.length);
    }


    /**
    * Writes the buffer to underlying output stream, checks for partial packets
    * in the buffer.  A partial packet is saved and written once the entire
    * packet is received.
    *
    * @param buffer   the data to be written.
    * @param offset   the start offset in the data.
    * @param length   the number of bytes that are written.
    * @return the number of packets written.
    */
    public int write(byte[] buffer, int offset, int length) throws IOException
    {
        int pos = 0;
        int pkts = 0;
        int packetSize = 0;
        byte[] header = new byte[PACKET_HEADER_SIZE];
        byte[] tempBuf = null;

        diagnostics.traceOutput(LOG_LEVEL, "write: " + length + " bytes in buffer; " +
            byteStream.size() + " bytes saved from previous write");

        // Bytes held back from the previous call are already in byteStream. The new data is
        // appended after them, so parsing starts at the saved packet's header.
        byteStream.write(buffer, offset, length);
        tempBuf = byteStream.toByteArray();

        diagnostics.traceOutput(LOG_LEVEL, "write: " + tempBuf.length + " bytes in temp buffer");

        while ((tempBuf.length - pos) >= header.length)
        {
            // extract the packet header.

            System.arraycopy(tempBuf, pos, header, 0, header.length);

            // body length from the first two header bytes, plus the header itself
            packetSize = (((header[0] << 8) & 0xff00) +
                          (header[1] & 0x00ff)) + header.length;

            // packetSize includes the header: bytes 0x00 0x10 give 16 + 4 = 20 bytes. A shorter
            // tail waits for a later call.
            if ((tempBuf.length - pos) < packetSize)
            {
                // more to come.

                break;
            }
            else
            {
                // write whole packet.

                output.write(tempBuf, pos, packetSize);
                // Only whole packets reach the underlying stream, and it is not flushed here.
                pos += packetSize;
                pkts += 1;
            }
        }

        diagnostics.traceOutput(LOG_LEVEL, "write: " + pos + " bytes in " + pkts + " packets");

        // Resetting before saving the tail is allowed because tempBuf is a separate copy of the
        // contents.
        byteStream.reset();

        if ((tempBuf.length - pos) > 0)
        {
            // write partial packet.

            diagnostics.traceOutput(LOG_LEVEL, "write: saving " + (tempBuf.length - pos)
                + " bytes for next write");

            byteStream.write(tempBuf, pos, tempBuf.length - pos);
        }

        // Counts packets, not bytes. 0 means everything was held back.
        return pkts;
    }
}
