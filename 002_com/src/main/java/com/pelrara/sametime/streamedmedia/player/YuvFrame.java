package com.pelrara.sametime.streamedmedia.player;

/**
 * Data class to hold one YUV frame with half-resolution
 * chroma planes.
 */
public class YuvFrame {    
    public int              frameIndex;     // frame index
    public int[]            alphaPlane;     // transparency plane
    public int[]            chromaU;        // U chroma plane, half subsampled
    public int[]            chromaV;        // V chroma plane, half subsampled
    public int[]            lumaPlane;      // luminance plane
    public int              width;          // width *and*
    public int              height;         // height of frame
    public static final String  COPYRIGHT_NOTICE =
        "(c) Copyright Sample Vendor 1997, 1998.";
/**
 * <P> Constructor.
 * </P>
 */
    public YuvFrame (int w, int h) {
        width  = w;
        height = h;

        // used to hold plane arrays
        alphaPlane = new int[w * h];
        lumaPlane  = new int[w * h];
        // Chroma planes are (h / 2) * (w / 2), with odd sizes rounded down. For example, 176 x 145
        // gives 72 * 88 = 6336 entries.
        chromaU    = new int[ (h >> 1) * (w >> 1)];
        chromaV    = new int[ (h >> 1) * (w >> 1)];

        // start with a blank mid-grey image
        for (int ix = 0; ix < chromaU.length; ix++) {
            // Y, U and V of 128 give mid grey. The alpha plane stays at 0.
            chromaV[ix] = 128;
            chromaU[ix] = 128;
        }

        for (int ix = 0; ix < (w * h); ix++) {
            lumaPlane[ix] = 128;
        }
    }
}
