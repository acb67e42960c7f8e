package com.pelrara.sametime.streamedmedia.player;

/**
 * Subclasses convert between 16 bit samples and one encoded byte format; the parameter names say
 * ulaw but each subclass defines its own format.
 */
public abstract class AudioConverter
{

	/**
	 * Encodes 16 bit samples into the converter's byte format.
	 * 
	 * @param pcm
	 *            The 16 bit samples to encode.
	 * @param ulaw
	 *            Receives the encoded data.
	 * @param sampleCount
	 *            The number of samples in <code>pcm</code> to encode.
	 */

	public abstract int encode(short pcm[], int offset_pcm, byte ulaw[],
			int offset_ulaw, int sampleCount);

	/**
	 * Decodes data in the converter's byte format into 16 bit samples.
	 * 
	 * @param ulaw
	 *            The encoded data.
	 * @param pcm
	 *            Receives the decoded 16 bit samples.
	 * @param sampleCount
	 *            The number of bytes in <code>ulaw</code> to decode.
	 * @return the number of samples written to <code>pcm</code>
	 */

	public abstract int decode(byte ulaw[], int offset_ulaw, short pcm[],
			int offset_pcm, int sampleCount);

}
