package com.pelrara.sametime.tsocket.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
* The PacketInputStream reorganizes incoming data into packets. The header of
* the packet defines the amount of data contained in the rest of the packet
* (the packet body). The PacketInputStream checks the header to determine if
* the entire packet was received, when called to read data from the underlying
* stream, pulling only complete packets. This class is not thread-safe.
*/
public class PacketInputStream
{
    private static final int PACKET_HEADER_SIZE = 4;

    // underlying input stream.

    private PushbackInputStream input = null;

    /**
    * Constructor
    *
    * @param input the input stream to wrap.
    */
    public PacketInputStream(InputStream input)
    {
        // The pushback capacity must hold at least one 4-byte header so an incomplete packet's
        // header can be put back.
        this.input = new PushbackInputStream(input, 128);
    }

    /**
    * Returns the available data from the input stream.  This call is not
    * blocked if there is not enough data available.
    *
    * @param buffer the buffer to place the incoming data.
    * @return the size of the data read from the stream into the buffer.
    * @exception IOException the exception is thrown on a stream error.
    */
    public int read(byte[] buffer) throws IOException
    {
        int pos = 0;
        int packetSize = 0;
        byte[] header = new byte[PACKET_HEADER_SIZE];

        // Returns 0 without blocking when fewer than 4 bytes are available.
        while (input.available() >= header.length)
        {
            input.read(header);

            // body length is held in the first two header bytes (big-endian)
            packetSize = ((header[0] << 8) & 0xff00) +
                          (header[1] & 0x00ff);

            // Example: header bytes 0x01 0x02 give a 258-byte body, so 262 bytes are needed in
            // all. Header bytes 2 and 3 are copied but not used for the length.
            if (input.available() < packetSize)
            {
                // more to come.

                input.unread(header);
                break;
            }
            else if ((buffer.length - pos) < (header.length + packetSize))
            {
                // read buffer is full.

                input.unread(header);
                // A packet that does not fit stays in the stream for the next call. If buffer is
                // shorter than one whole packet (up to 65539 bytes), every call returns 0.
                break;
            }
            else
            {
                // copy the header to the buffer.

                System.arraycopy(header, 0, buffer, pos, header.length);
                pos += header.length;

                // read packet data from stream.

                input.read(buffer, pos, packetSize);
                pos += packetSize;
            }
        }

        return pos;
    }
}
