/*
 * Checked exception that parseSsrc throws for a short or wrong-version RTP header.
 */
package com.pelrara.sametime.streamedmedia.player;

public class RtpHeaderException extends Exception{
	
	
	public RtpHeaderException(String message) {
		super(message);
	}
	
	public RtpHeaderException() {
		super();
	}
}
