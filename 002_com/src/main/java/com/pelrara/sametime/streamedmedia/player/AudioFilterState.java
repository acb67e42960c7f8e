/*
 * Bundles the per-block filter state in one object: four order-sized coefficient arrays, a long
 * history buffer, read and write positions, and running energy, gain and error values.
 */
package com.pelrara.sametime.streamedmedia.player;

/**
* Holds filter arrays and counters kept from block to block.
*/
class AudioFilterState {
    float[] coefficients;
    float[] history;
    float[] previousValues;
    float[] scales;
    float[] gains;

    int readPos;
    int writePos;

    float energy;
    float gain;

    private static int historyLength;
    private static int headerSize;
    private static int channelCount;
    private static int frameSize;
    private static int order = 10;
    static {
        frameSize = 240;
        channelCount = 4;
        headerSize = 18;
        historyLength = headerSize + 127;
    }
    int phase = 0;
    int errorCount = 0;
    float error = 0.0f;
    int bitCount = 0;
    boolean active = false;
    int sampleRate;

    AudioFilterState() {
        // Each of the four order-sized arrays gets 10 entries, because order is fixed at 10 when
        // the class loads.
        coefficients = new float[order];
        // The history holds historyLength (18 + 127 = 145) entries plus channelCount times
        // frameSize (4 × 240 = 960), so 1105 floats in all.
        history = new float[historyLength +
            (channelCount * frameSize)];
        previousValues = new float[order];
        scales = new float[order];
        gains = new float[order];
    }
}
