package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.RtpPacket;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;

/**
* AudioRecorder builds and returns RTP packets for audio data.
*
* <p>A client polls for RTP packets via the readPacket(boolean) method.
*
*/
public abstract class AudioRecorder extends RtpPacketizer
{
    /**
     * A local variable to hold AudioDeviceInfo
     */
    protected AudioDeviceInfo deviceInfo;

    /**
     * A repository handling the native audio passing
     */
    protected NativeAudioDevice bufferSource;

    /**
     * Samples per packet
     */
    protected int samplesPerPacket;

    /**
     * A placeholder for the base time stamp
     */
    protected int baseTimestamp;

    /**
     * The current time stamp
     */
    protected long timestamp;

    /**
     * The current RTP time stamp
     */
    protected long rtpTimestamp;

    /**
     * The current desired bit rate
     */
    protected int bitRate;

    /**
     * The number of buffers read for each packet
     */
    protected int buffersPerChunk;

    /**
     * The buffer size
     */
    protected int bufferSize;

    /**
     * A repository for the marker flag
     */
    protected boolean markerPending;

    /**
     * The compressed audio information
     */
    protected AudioCompressorSettings settings = null;

    /**
     * This method constructs and returns a new RtpStatistics object describing stream statistics (most recent state).
     *
     */
    public RtpStatistics getStatistics()
    {
        long localTime = System.currentTimeMillis();

        // Get a local representation of the current time
        stats.setNtpTime(localTime);
        // Extrapolates the RTP timestamp from the last reference point; for example, 500 ms at a
        // bitRate of 8000 adds 4000.
        double elapsedTime = (localTime - timestampOffset) * bitRate / 1000.0;
        stats.setRtpTimestamp((long) (lastTimestamp + elapsedTime));
        stats.encodeWithoutExtension();

        return stats;
    }

    /**
     * Same as getStatistics(), but marks the statistics as final.
     */
    public RtpStatistics getFinalStatistics()
    {
        long localTime = System.currentTimeMillis();

        // Get a local representation of the current time
        stats.setNtpTime(localTime);
        double elapsedTime = (localTime - timestampOffset) * bitRate / 1000.0;
        stats.setRtpTimestamp((long) (lastTimestamp + elapsedTime));
        stats.encodeWithExtension();

        return stats;
    }

    /**
     * This method returns the statistics with the timestamp advanced by 8 units per elapsed millisecond
     */
    public RtpStatistics getTimedStatistics()
    {
        long localTime = System.currentTimeMillis();

        // Get a local representation of the current time
        stats.setNtpTime(localTime);
        // Uses a fixed rate of 8 units per millisecond, i.e. an 8 kHz clock, whatever bitRate is.
        double elapsedTime = (localTime - timestampOffset) * 8L;
        stats.setRtpTimestamp((long) (lastTimestamp + elapsedTime));

        return stats;
    }

    /**
     * This method returns the current actual packet
     */
    public RtpPacket readPacket() throws StreamedMediaException
    {
        // Initialise the variables
        int bytesRead = 0;
        int chunkSize = 0;
        // The payload starts after the 12-byte RTP header.
        int bufferOffset = 12;

        // Place a timestamp in the packet
        packet.setTimestamp(rtpTimestamp);

        // Grab some data from the buffer
        // read a buffer's worth
        for (int i = 0; i < buffersPerChunk; i++)
        {

            // Prepare the ACP
            settings.setTimeStamp(timestamp);
            settings.setLength(bufferSize);
            settings.setOffset(bufferOffset);

            // Attempt to fill the buffer
            bufferSource.getNextBuffer(deviceInfo, settings);
            chunkSize = settings.getLength();

            // We have overwritten the timestamp — we can now add it again
            timestamp = settings.getTimeStamp() + baseTimestamp;
            // The RTP timestamp advances by one packet's samples even for a read that returns no
            // data, so silence still moves the timestamp forward.
            rtpTimestamp += samplesPerPacket;

            // Stop when nothing was read
            if (chunkSize == 0)
            {
                break;
            } // end if chunk == 0

            // Update the local elements
            bufferOffset += chunkSize;
            bytesRead += chunkSize;

        } // end for i less than buffersPerChunk

        // place the payload length in the packet
        packet.setPayloadLength(bytesRead);

        // First things first. If we have an empty packet
        if (bytesRead == 0)
        {
            // empty packet
            packet.setLength(0);
            // set a marker to indicate that we have stopped sending
            markerPending = true;

            // update how long we have run by
            timeBase++;

            // if we have overrun
            if (timeBase % 100 == 0)
            {
                timestampOffset = System.currentTimeMillis();
                lastTimestamp = packet.getTimestamp();
                timeBase = 1;
            } // end if

            return packet;

        } // end if

        // If we have a chunk pending, but it is the first one after a break
        // signal the receiver that it is the first chunk
        if (markerPending)
        {
            // Issue the marker notification
            packet.setMarker(1);

            // reset the variable
            markerPending = false;
        }
        else
        {
            // set that its not the first packet in the stream
            packet.setMarker(0); // no marker bit
        } // end if no sent sequence

        // Place the length of the packet into the packet header
        packet.setLength(bytesRead + 12);

        // Place the sequence number into the packet header
        packet.nextSequence();
        // Sequence numbers are kept within 16 bits.
        if (packet.getSequence() >= TWO_TO_16)
        {
            packet.setSequence(0);
        } // end if the sequence number has wrapped

        // Update the statistics
        stats.incrementSentPackets();
        stats.setSentOctets(bytesRead + stats.getSentOctets());

        // Count the packet
        timeBase++;

        // If we have overrun the counter
        if (rtpTimestamp >= TWO_TO_32)
        {
            System.out.println("<<<- RTP_Timestamp >= TWO_TO_32 ->>>");
            System.out.println("<<<- Resetting Timestamp to 0!!! ->>>");

            // Masking keeps the low 32 bits, so the wrap carries the excess into the new value
            // instead of restarting at 0.
            rtpTimestamp = 0xffffffffL & rtpTimestamp;

            timestampOffset = System.currentTimeMillis();
            lastTimestamp = 0;
            timeBase = 1;
        } // end if the RTP timestamp has overrun

        // if we have overrun
        if (timeBase % 100 == 0)
        {
            timestampOffset = System.currentTimeMillis();
            lastTimestamp = packet.getTimestamp();
            timeBase = 1;
        } // end if additional signalling required

        packet.writeHeader();
        // return the packet
        return packet;
    } // end of readPacket()

    /**
     * This method inserts a synchronisation point in the data
     */
    public RtpPacket readPacket(boolean syncHint) throws StreamedMediaException
    {
        // Resynchronise the RTP timestamp with the time elapsed since the last reference point.
        if (syncHint)
        {
            // Retrieve the millisecond timestamp difference between now and the last
            long timestampDifference = System.currentTimeMillis() - timestampOffset;

            // Add how many samples per packet per how many millseconds per packet multiplied by the milliseconds since last
            rtpTimestamp = lastTimestamp + ((long) ((double) timestampDifference / (samplesPerPacket / 8) + 0.5)) * samplesPerPacket;

            // Address any remainder
            if (rtpTimestamp > (TWO_TO_32 - 1))
            {
                rtpTimestamp = 0xffffffffL & rtpTimestamp;
            }

            // The next packet increments this to 100 and resets the reference point
            timeBase = 99;

            // Set the good timestamp
            timestamp = 0;
        } // if synchronising the stream

        // Return the good packet
        return readPacket();
    }

    /**
     * This is the constructor. It creates an instance of this object. It initialises the variables if necessary and sets the marker ready to be asserted on the
     * first packet.
     */
    public AudioRecorder()
    {
        // Base class contructor variables
        super();

        // Set the default values for the variables
        bufferSource = null;
        deviceInfo = null;

        timestamp = 0;
        rtpTimestamp = 0;

        // Only assert once the stream starts
        markerPending = true;
    }
}
