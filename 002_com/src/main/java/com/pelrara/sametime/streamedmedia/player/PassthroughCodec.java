package com.pelrara.sametime.streamedmedia.player;

/**
 * The codec FrameCodec.create returns: RC2 in CBC mode through the toolkit core's RC2Cipher.
 * putFrame(mode, key) sets the mode and key, feed sets the IV and process runs the cipher.
 */
class PassthroughCodec extends FrameCodec
{
	private final com.pelrara.sametime.core.util.enc.RC2Cipher cipher = new com.pelrara.sametime.core.util.enc.RC2Cipher();

	byte[] process(byte[] input)
	{
		return cipher.doFinal(input);
	}

	/**
	 * Nothing is kept back between calls, so drain always gives an empty array.
	 */
	byte[] drain()
	{
		return new byte[0];
	}

	void feed(byte[] input)
	{
		cipher.setIV(input);
	}

	void putFrame(int id, byte[] data)
	{
		cipher.init(id, data);
	}

	/**
	 * The id is ignored; every mode reports the cipher's block size.
	 */
	int getBlockSize(int id)
	{
		return cipher.getBlockSize();
	}

	/**
	 * Output is never held back.
	 */
	int getDelay()
	{
		return 0;
	}
}
