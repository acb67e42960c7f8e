/*
 * Builds fixed numeric tables once, when the class is first loaded, for the player's codec code to
 * read through public static arrays. The static initializer unpacks a text string into signed
 * 16-bit values and reads them strictly in field order, so adding, resizing or reordering a table
 * shifts every later read. The cosine table and the cumulative counts are computed rather than
 * read.
 */
package com.pelrara.sametime.streamedmedia.player;

public class CodecTables {

    //encoded data
    public static String encodedData = "";

    //static data
    public static final float[]  lspTable           = new float[10];
    public static final float[]  shapeTableA        = new float[768];
    public static final float[]  shapeTableB        = new float[768];
    public static final float[]  amplitudeTable     = new float[1024];
    public static final float[]  coefTableA         = new float[1700];
    public static final float[]  coefTableB         = new float[3400];
    public static final float[]  gains              = new float[24];
    public static final float[]  cosTable           = new float[512];
    public static final int[][]  cumulativeCounts   = new int[6][30];

    //copyright
    public static final String   copyright = "(c) Copyright Example Vendor 1997, 1998.";


    //static initializer
    static {
        //convert the text encoded data into table data
        byte[] data = new byte[7738];
        // Two characters make one value: 10+768+768+1024 for the first four tables, 5 per
        // coefficient entry for 85+170 entries, then 24 gains, which totals 3869.
        int[] data2 = new int[3869];
        encodedData.getBytes(0, 7738, data, 0);

        // Each character is offset by 64, and the pair forms a high and a low byte; the short cast
        // restores the sign, so characters 65 and 66 give 258.
        for (int i = 0; i < data2.length; i++)
            data2[i] = (short)(((0xff & (data[2*i] - 64)) << 8) + ((data[2*i+1]-64) & 0xff));

        int dataPos = 0;
        float[] last = new float[6];

        // The short tables are scaled by 1/128, and the coefficient values by 1/16384.
        final float G729_SHORT_HI_SCALE = (float)0.0078125;
        final float G729_LONG_LO_SCALE = (float)1 / (float)16384;

        //read in various tables
        int i;

        // read lsp table
        for (i = 0; i < lspTable.length; i++)
            lspTable[i] = data2[dataPos++] * G729_SHORT_HI_SCALE;

        for (i = 0; i < shapeTableA.length; i++)
            shapeTableA[i] = data2[dataPos++] * G729_SHORT_HI_SCALE;

        for (i = 0; i < shapeTableB.length; i++)
            shapeTableB[i] = data2[dataPos++] * G729_SHORT_HI_SCALE;

        for (i = 0; i < amplitudeTable.length; i++)
            amplitudeTable[i] = data2[dataPos++] * G729_SHORT_HI_SCALE;

        for (int table = 0; table < 2; table++) {  // fill coefTableA, then coefTableB
            final float[] coefTable = (table == 0) ? coefTableA : coefTableB;
            // Only five values are read for each 20-slot entry; last keeps them in slots 1 to 5,
            // leaves slot 0 unused, and the ten products below cover each pair once.
            for (i = 0; i < coefTable.length / 20; i++) {
                // each entry holds 20 values:
                // 5 read values, their 5 negated squares,
                // and the 10 negated pairwise products
                for (int k = 0; k < 5; k++) {
                    // read ints from inbuf -> store to coef table as floats
                    last[k + 1] = (data2[dataPos++] * G729_LONG_LO_SCALE);
                    coefTable[i * 20 + k] = last[k + 1];
                    coefTable[i * 20 + k + 5] = -last[k + 1] * last[k + 1];
                }

                coefTable[i * 20 + 10] = -last[1] * last[2];
                coefTable[i * 20 + 11] = -last[1] * last[3];
                coefTable[i * 20 + 12] = -last[2] * last[3];
                coefTable[i * 20 + 13] = -last[1] * last[4];
                coefTable[i * 20 + 14] = -last[2] * last[4];
                coefTable[i * 20 + 15] = -last[3] * last[4];
                coefTable[i * 20 + 16] = -last[1] * last[5];
                coefTable[i * 20 + 17] = -last[2] * last[5];
                coefTable[i * 20 + 18] = -last[3] * last[5];
                coefTable[i * 20 + 19] = -last[4] * last[5];
            }
        }

        // generate gains

        for (i = 0; i < gains.length; i++)
            gains[i] = data2[dataPos++];

        // generate cos table

        for (i = 0; i < cosTable.length; i++)
            cosTable[i] = (float)Math.cos(Math.PI * 2.0 * ((double)i / (double)cosTable.length));

        // force exact zeros at a quarter and three quarters of the period
        cosTable[cosTable.length/4] =
        cosTable[(cosTable.length/4)*3] = 0;

        // generate cummulative counts of bits in a mask

        for (i = 0; i < cumulativeCounts[5].length; i++)
            cumulativeCounts[5][i] = 1;

        // Row 5 is all ones, and each earlier row's entry j sums the next row over indices above
        // j, so row 4 holds 29-j and row 3 at 27 is 1+0 = 1.
        for (i = cumulativeCounts.length-2; i >= 0; i--) {
            for (int j = 0; j < cumulativeCounts[i].length; j++) {
                int sum = 0;
                for (int k = j + 1; k < cumulativeCounts[i].length; k++)
                    sum += cumulativeCounts[i+1][k];

                // The last column of rows 0 to 4 stays 0, since no index lies beyond it.
                cumulativeCounts[i][j] = sum;
            }
        }
    }
}
