/*
 * Implements ShareSessionPeer by passing each call's arguments unchanged to a private native
 * method of the same shape and returning its result; the class keeps no state of its own.
 */
package com.pelrara.sametime.appshare.host;

public class STShareSession implements ShareSessionPeer
{

	public STShareSession( )
	{
		//intentionally blank, nothing to do at construction.
	}

	public int registerSession( int v1, int v2 )
	{
		return nativeRegisterSession(v1, v2);
	}
	
	public byte[] getMouseUpdate( int v1, int v2, int v3, boolean v4, int v5, int v6, int v7 )
	{
		return nativeGetMouseUpdate(v1, v2, v3, v4, v5, v6, v7);
	}
	
	public byte[] getWindowUpdate( int v1, int v2, int v3, boolean v4 )
	{
		return nativeGetWindowUpdate( v1, v2, v3, v4 );
	}

	public boolean isWindowClosed( int v1, int v2 )
	{
		return nativeIsWindowClosed( v1, v2 );
	}

	public boolean isControlAllowed( int v1, int v2 )
	{
		return nativeIsControlAllowed( v1, v2 );
	}

	public boolean hasSwitchToEventOccurred( int v1, int v2 )
	{
		return nativeHasSwitchToEventOccurred( v1, v2 );
	}
	
	/**
	 * Each of these needs a native implementation linked at run time; calling one without it
	 * throws UnsatisfiedLinkError.
	 */
	private native boolean nativeIsControlAllowed( int v1, int v2);
	private native boolean nativeHasSwitchToEventOccurred( int v1, int v2);
	private native boolean nativeIsWindowClosed( int v1, int v2);
	private native int nativeRegisterSession(int v1, int v2);
	private native byte[] nativeGetWindowUpdate( int v1, int v2, int v3, boolean v4);
	private native byte[] nativeGetMouseUpdate( int v1, int v2, int v3, boolean v4, int v5, int v6, int v7);
	
}
