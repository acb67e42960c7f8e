package com.pelrara.sametime.streamedmedia.player;

/**
* MediaFrameDecoder represents an abstract decoder for RTP frame data.
*
*/

public abstract class MediaFrameDecoder
{
    /** common status variable indicating that a frame decoded successfully */
    public static final int STATUS_OK = 0;

    /** common status variable indicating that frame data is partial */
    public static final int STATUS_PARTIAL = 1;

    /** common status variable indicating that a frame was skipped */
    public static final int STATUS_SKIPPED = 2;

    /** common status variable indicating that some valid error ocurred */
    public static final int STATUS_ERROR = 3;

    /**
    * Extract decodable frame from stream packets.
    */
    public abstract int decode(byte[] data, int start, int len, long tstamp, int seqNum, boolean forceFrame);

    /**
    * Get raw frame planes.
    */
    public abstract int[] getPlanes();

    /**
    * Get frame width.
    */
    public abstract int getWidth();

    /**
    * Get frame height.
    */
    public abstract int getHeight();

    /**
    * Get size of working buffer (if known).
    */
    public abstract int getBufferSize();

    /**
    * Get number of pending bytes in working buffer (if known).
    */
    public abstract int getPendingBytes();
}
