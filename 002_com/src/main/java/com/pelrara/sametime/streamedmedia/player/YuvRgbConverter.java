/*
 * Converts a planar frame (one luma plane, two chroma planes) into packed ARGB ints, using lookup
 * tables built once in the static initializer. The chroma tables hold each component's signed
 * contribution and the luma table the scaled brightness. The three 1024-entry tables clamp a sum
 * masked with 0x3ff to 0–255 and shift it into its channel. yuvToRgb walks two luma rows and one
 * chroma row per pass and writes two output rows.
 */
package com.pelrara.sametime.streamedmedia.player;

/**
* A class with a single method to quickly convert planar YUV data (one luma plane, two chroma planes at half resolution) into ARGB pixels (1 plane of 32 bit integers).
*/

public class YuvRgbConverter
{
    /**
     * Each table is indexed by an unsigned 8-bit sample; the chroma entries are offsets around
     * 128, so index 128 gives 0.
     */
    private static final int redChromaTable[];
    private static final int greenUChromaTable[];
    private static final int greenVChromaTable[];
    private static final int blueChromaTable[];
    private static final int lumaTable[];
    private static final int redTable[];
    private static final int greenTable[];
    private static final int blueTable[];

    public static final String COPYRIGHT = "(c) Copyright Example Software 1997, 1998.";

    static
    {
        redChromaTable = new int[256];
        greenUChromaTable = new int[256];
        greenVChromaTable = new int[256];
        blueChromaTable = new int[256];
        lumaTable = new int[256];
        // There are 1024 entries so that every possible sum, from −276 (luma −18 plus blue −258)
        // to 510 (254 plus 256), lands on a valid index after masking with 0x3ff.
        redTable = new int[1024];
        greenTable = new int[1024];
        blueTable = new int[1024];


        for (int i = 0; i < 256; i++)
        {
            redChromaTable[i] = (int) (1.596 * (i - 128));
            greenUChromaTable[i] = (int) (-0.392 * (i - 128));
            greenVChromaTable[i] = (int) (-0.813 * (i - 128));
            blueChromaTable[i] = (int) (2.017 * (i - 128));
            lumaTable[i] = (int) (1.164 * (i - 16));
        }

        for (int i = 0; i < 1024; i++)
        {
            int r, g, b;

            // Indices 0–255 map to themselves, 256–511 to 255, and 512–1023 to 0. For example, a
            // sum of −10 masks to 1014 and becomes 0, while 300 becomes 255.
            r = i < 256 ? i : i < 512 ? 255 : 0;
            g = b = r;

            redTable[i] = r << 16;
            greenTable[i] = g << 8;
            blueTable[i] = b;
        }
    }

    /**
     * ysize is the number of luma samples per input row, xsize the output width and ysize2 the
     * number of rows; the output is packed at exactly xsize ints per row.
     */
    public static void yuvToRgb(int[] yuv0, int[] yuv1, int[] yuv2, int[] rgb, int ysize, int isize, int xsize, int ysize2, int alpha1, int alpha2)
    {
        // Extra samples at the end of each luma line
        int padding = ysize - xsize;
        // A row stride narrower than the width leaves rgb untouched.
        if (padding < 0)
        {
            return;
        }

        // The low byte of alpha1 becomes the top byte of every pixel.
        int alpha = alpha1 << 24;
        int rgbBase = 0;
        int rgbBeyond = xsize;
        int ybase = 0;
        // ybeyond and rgbBeyond track the second row of each pair, starting one row ahead of ybase
        // and rgbBase.
        int ybeyond = ysize;
        int uIndex = 0;
        int vIndex = 0;

        // Each pass converts a 2x2 block of luma samples sharing one chroma pair
        for (int y = 0; y < ysize2; y += 2)
        {
            for (int x = 0; x < xsize; x += 2)
            {
                // The cast keeps only the low 8 bits of each int sample, and the & 0xff below
                // reads them as 0–255; those same low bytes decide whether a pixel is reused.
                byte y00 = (byte) yuv0[ybase++];
                byte y01 = (byte) yuv0[ybase++];
                byte y10 = (byte) yuv0[ybeyond++];
                byte y11 = (byte) yuv0[ybeyond++];

                int luma = lumaTable[0xff & y00];
                int u = 0xff & (byte) yuv1[uIndex++];
                int v = 0xff & (byte) yuv2[vIndex++];

                int red = redChromaTable[v];
                int green = greenUChromaTable[u] + greenVChromaTable[v];
                int blue = blueChromaTable[u];

                int pixel = alpha | redTable[(luma + red) & 0x3ff] | greenTable[(luma + green) & 0x3ff] | blueTable[(luma + blue) & 0x3ff];
                rgb[rgbBase++] = pixel;

                // Samples with the same luma as the first one reuse its pixel
                if (y00 != y01)
                {
                    int otherLuma = lumaTable[y01 & 0xff];
                    rgb[rgbBase++] = alpha | redTable[(otherLuma + red) & 0x3ff] | greenTable[(otherLuma + green) & 0x3ff]
                                     | blueTable[(otherLuma + blue) & 0x3ff];
                }
                else
                {
                    rgb[rgbBase++] = pixel;
                }

                if (y00 != y10)
                {
                    int otherLuma = lumaTable[y10 & 0xff];
                    rgb[rgbBeyond++] = alpha | redTable[(otherLuma + red) & 0x3ff] | greenTable[(otherLuma + green) & 0x3ff]
                                       | blueTable[(otherLuma + blue) & 0x3ff];
                }
                else
                {
                    rgb[rgbBeyond++] = pixel;
                }

                if (y00 != y11)
                {
                    int otherLuma = lumaTable[y11 & 0xff];
                    rgb[rgbBeyond++] = alpha | redTable[(otherLuma + red) & 0x3ff] | greenTable[(otherLuma + green) & 0x3ff]
                                       | blueTable[(otherLuma + blue) & 0x3ff];
                }
                else
                {
                    rgb[rgbBeyond++] = pixel;
                }
            }

            // After the inner loop, ybeyond sits xsize past the start of the second row. Adding
            // padding reaches the next pair's first row, and adding a further stride plus padding
            // reaches its second. For example, with ysize 192 and xsize 176, padding is 16.
            ybase = ybeyond + padding;
            ybeyond += ysize + padding;
            rgbBase = rgbBeyond;
            rgbBeyond += xsize;
            // Chroma indices skip half the luma padding (8 samples in that example), since each
            // chroma row covers two luma rows at half the width.
            uIndex += padding / 2;
            vIndex += padding / 2;
        }
    }
}
