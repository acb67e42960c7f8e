package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.platform.RenderAdapter;
import com.pelrara.sametime.appshare.host.platform.WindowListAdapter;
import com.pelrara.sametime.core.util.StaticProps;

/**
 * Holds one native capture session for a window. The backend is chosen per platform on first use.
 */
public class ShareSession {
	// --- frame data ---
	private int				sessionId			= 0;
	private int				instanceId			= 0;
	private int				windowHandle		= 0;

	// native interfaces
	private WindowHostApi 		backend		= null;
	private NativeWindowManager		library		= null;


	/**
	 * On Unix, library must be a WindowListAdapter, because the adapter is built from its engine.
	 * The constructor therefore assigns library before anything calls this.
	 */
	protected synchronized WindowHostApi getBackend() {
        if (null == backend) {
			if(StaticProps.m_bUnixOS)
				backend = new RenderAdapter(((WindowListAdapter)library).getEngine());
			else
				backend = new NativeShareBridge();
		}
		return backend;
	}

	// --- uninib methods ---

	public boolean isControlAllowed2(){
		return getBackend().isControlAllowed(getWindowHandle(), getInstanceId());
	}

	public boolean isWindowClosed2(){
				return getBackend().isWindowClosed(getWindowHandle(), getInstanceId());
	}

	public void fillWindowUpdate(STWindowUpdate dataFrame, boolean followingData) {
		// load the next window update from the native backend
		dataFrame.setWindowData(getBackend().getWindowUpdate(getWindowHandle(), getInstanceId(), getSessionId(), followingData));
	}

	public void fillMouseUpdate(MessageHeader mouseUpdate, boolean followingData) {
		// load the next mouse update; the header is only reloaded when data was returned
		byte[] mouseData = getBackend().getMouseUpdate(getWindowHandle(), 
															 getInstanceId(), 
															 getSessionId(), 
															 followingData, 
															 mouseUpdate.getChannel(), 
															 mouseUpdate.getSubChannel(), 
															 mouseUpdate.getMessageId());
		if (null != mouseData) {
			mouseUpdate.load(mouseData);
		}
	}

	// -- common pools ---

	protected void setSessionId(int set) {
		this.sessionId = set;
	}

	protected int getSessionId() {
		return sessionId;
	}

	protected void setInstanceId(int set) {
		this.instanceId = set;
	}

	protected int getInstanceId() {
		return instanceId;
	}

	protected void setWindowHandle(int set) {
		this.windowHandle = set;
	}
	
	protected int getWindowHandle() {
		return windowHandle;
	}

	// --- constructor  ---

	/**
	* Class constructor.
	*
	* @param library Native window library.
	* @param handle First native session argument.
	* @param instance Second native session argument.
	*/
	public ShareSession(NativeWindowManager library, int handle, int instance){

		this.library = library;

		setWindowHandle(handle);
		setInstanceId(instance);

		// create a session
		setSessionId(getBackend().registerSession(getWindowHandle(), getInstanceId()));
	}

}
