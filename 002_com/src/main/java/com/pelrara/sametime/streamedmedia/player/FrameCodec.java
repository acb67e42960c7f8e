/*
 * Declares the abstract contract for frame codecs: processing, draining and feeding byte frames,
 * storing frames by id, block sizes and delay, plus a static factory.
 */
package com.pelrara.sametime.streamedmedia.player;

abstract class FrameCodec
{
	static final int MODE_ENCODE = 0;
	static final int MODE_DECODE = 1;

	abstract byte[] process(byte[] input);

	abstract byte[] drain();

	abstract void feed(byte[] input);

	abstract void putFrame(int id, byte[] data);

	abstract int getBlockSize(int id);

	abstract int getDelay();

	static FrameCodec create(String codecName)
	{
		return new PassthroughCodec();
	}
}
