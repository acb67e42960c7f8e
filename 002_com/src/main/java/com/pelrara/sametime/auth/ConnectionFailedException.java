/*
 * Exception carrying an optional message; unlike its neighbours it extends Exception directly, not
 * ChannelException.
 */
package com.pelrara.sametime.auth;

public class ConnectionFailedException extends Exception {
	public ConnectionFailedException(String s){
		super(s); 
	}
	public ConnectionFailedException() { super(); }
}
