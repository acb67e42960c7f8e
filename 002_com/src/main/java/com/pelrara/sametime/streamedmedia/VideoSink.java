package com.pelrara.sametime.streamedmedia;

public interface VideoSink {
	
	// Defines the type of image decoded by the decode() method
	//
	public static int FORMAT_UNKNOWN = 0;
	/**
	 * Interface fields are implicitly final, so these values cannot be reassigned.
	 */
	public static int FORMAT_RGB = 1;
	public static int FORMAT_YUV = 2;
	public static int FORMAT_JPEG = 3;

	/**
	 * Decodes length bytes of frameData starting at offset. The timestamp is an int, so a long RTP
	 * timestamp must be narrowed by the caller.
	 */
	public int decode(byte frameData[], int offset, int length, int timestamp);
	
	// Gets a decoded frame. The frames returned here are available in any of format, FORMAT_RGB, FORMAT_YUV and
	// FORMAT_JPEG, as specified by getImageType.
	//
	public abstract int[] getRGBFrame();
	
	// Returns the image type (RGB, YUV or JPEG) you are receiving
	//
	public abstract int getImageType();
	
	// Gets the height of the frame image
	//
	public abstract int getImageHeight();
	
	// Gets the width of the frame image
	//
	public abstract int getImageWidth();

	// Closes the sink
	//
	public abstract void close();
}
