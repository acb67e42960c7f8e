/*
 * Binds one shared window to a share-session peer. The constructor registers the instance id and
 * window handle with the peer and keeps the returned session id, and later queries pass these
 * values along with each request. The peer is created on first use: a TCP peer on Unix and the
 * native STShareSession elsewhere.
 */
package com.pelrara.sametime.appshare.host;

public class STShareSessionProxy
{
	private int sessionId;
	private int windowHandle;
	private int instanceId;
	
	private ShareSessionPeer shareSessionPeer = null;
	private ShareWindowFactoryPeer shareWindowFactoryPeer = null;
	
	public STShareSessionProxy( ShareWindowFactoryPeer shareWindowFactoryPeer, int instanceId, int hwnd )
	{
		this.sessionId = 0;
		this.windowHandle = 0;
		this.instanceId = 0;
		this.shareSessionPeer = null;
		this.shareWindowFactoryPeer = null;
	
		this.shareWindowFactoryPeer = shareWindowFactoryPeer;

		setInstanceId( instanceId );
		setWindowHandle( hwnd );
		
		// The factory peer must already be stored here, because getShareSessionPeer needs it to
		// build the Unix peer.
		int sessionId = getShareSessionPeer().registerSession(getInstanceId(), getWindowHandle() );
	
		setSessionId( sessionId );
	}

	
	protected int getInstanceId()
	{
		return instanceId;
	}
	
	protected void setInstanceId( int instanceId )
	{
		this.instanceId = instanceId;
	}

	protected int getWindowHandle()
	{
		return windowHandle;
	}
	
	protected void setWindowHandle( int windowHandle )
	{
		this.windowHandle = windowHandle;
	}

	protected int getSessionId()
	{
		return sessionId;
	}
	
	protected void setSessionId( int sessionId )
	{
		this.sessionId = sessionId;
	}

	public void getMouseUpdate( STMouseUpdate update, boolean forceUpdate)
	{
		int mouse_x = update.getMouseX();
		int mouse_y = update.getMouseY();
		int cursor_handle = update.getCursorHandle();

		byte[] data = getShareSessionPeer().getMouseUpdate( getInstanceId(), getWindowHandle(), getSessionId(), forceUpdate, mouse_x, mouse_y, cursor_handle );
		// A null result leaves the update's previous mouse data in place, whereas getWindowUpdate
		// passes its result on even when null.
		if( data != null )
			update.setMouseData( data );
    }
	
	public void getWindowUpdate( STWindowUpdate update, boolean forceUpdate )
	{
		byte[] data = getShareSessionPeer().getWindowUpdate(getInstanceId(), getWindowHandle(), getSessionId(), forceUpdate);
		update.setWindowData( data );
	}

	public boolean isWindowClosed( )
	{
		boolean result = getShareSessionPeer().isWindowClosed( getInstanceId(), getWindowHandle() );
		return result;
	}
	
	public boolean isControlAllowed( )
	{
		boolean result = getShareSessionPeer().isControlAllowed( getInstanceId(), getWindowHandle() );
		return result;
	}

	public boolean hasSwitchToEventOccurred( )
	{
		boolean result = getShareSessionPeer().hasSwitchToEventOccurred( getInstanceId(), getWindowHandle() );
		return result;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one peer; on Unix the factory peer
	 * must be a TCPShareWindowFactoryPeer, or the cast throws ClassCastException.
	 */
	protected synchronized ShareSessionPeer getShareSessionPeer()
	{
		if ( shareSessionPeer == null )
		{
			if ( com.pelrara.sametime.core.util.StaticProps.m_bUnixOS )
				shareSessionPeer = new com.pelrara.sametime.appshare.host.tcppeer.TCPShareSessionPeer(((com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowFactoryPeer)shareWindowFactoryPeer).returnUnixTCP());
			else
				shareSessionPeer = new STShareSession();
		}
		return shareSessionPeer;
	}

	
}
