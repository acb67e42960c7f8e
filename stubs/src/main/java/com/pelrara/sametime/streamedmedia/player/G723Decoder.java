package com.pelrara.sametime.streamedmedia.player;

/**
 * Stand-in for the G.723.1 speech decoder, which is not available here: it decodes no samples,
 * so G.723.1 payloads play as silence.
 */
class G723Decoder extends AudioConverter
{
    public int encode(short pcm[], int offset_pcm, byte ulaw[], int offset_ulaw, int sampleCount)
    {
        return 0;
    }

    public int decode(byte ulaw[], int offset_ulaw, short pcm[], int offset_pcm, int sampleCount)
    {
        return 0;
    }
}
