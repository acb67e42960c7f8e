/*
 * Contract for handling, dispatching, processing and naming messages identified by a one-byte
 * type.
 */
package com.pelrara.sametime.auth;

public interface MessageHandler {
	void handle(byte type);
	
	void dispatch(byte type, byte[] data);
	
	void process(byte[] data);
	
	String describe(byte type);
}
