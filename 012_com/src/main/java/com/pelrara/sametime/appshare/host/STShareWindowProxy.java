/*
 * Represents one window that can be shared. It holds the window's handle, name, type, icon bytes
 * and the native instance id, and routes work two ways. Sharing, unsharing and the remote-control
 * setting go through the STShareController. Attaching, detaching, input posting, highlighting and
 * property reads go through a ShareWindowPeer that is built lazily on first use. On Unix,
 * according to StaticProps.m_bUnixOS, that peer is a TCPShareWindowPeer built from the factory
 * peer; otherwise it is an STWin32Window. A nonzero return code from the peer becomes an
 * STAppShareException carrying that code, except that detach and postUserInput also accept 9.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.event.ShareWindowListener;
import com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowFactoryPeer;
import com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowPeer;
import com.pelrara.sametime.core.util.StaticProps;

import java.util.Vector;

public class STShareWindowProxy implements ShareWindow {
    
    private static String      VK_PREFIX              = new String("VK_");

	private int				   type			          = 0;
	private int				   handle				  = 0;
	private String 			   name		              = null;
	private int				   instanceId	          = 0;
	private String			   Panic_Key_Text         = null;
	private byte[] 			   icon			          = null;
	private byte[] 			   iconMask		          = null;
    private STShareController  shareController        = null;
    /**
     * Null until getListenerList first runs.
     */
    private Vector			   listenerList		      = null;
    
    /**
     * Built on the first getShareWindowPeer call and reused afterwards.
     */
    private ShareWindowPeer shareWindowPeer = null;
    /**
     * On Unix this must be a TCPShareWindowFactoryPeer, because getShareWindowPeer casts it to
     * that type.
     */
    private ShareWindowFactoryPeer shareWindowFactoryPeer = null; 
    
    public STShareWindowProxy(ShareWindowFactoryPeer shareWindowFactoryPeer, int instanceId, 
    		STShareController sharecontroller, int type, int handle, String name, byte[] icon, byte[] iconMask)
    {
       this.shareWindowFactoryPeer = shareWindowFactoryPeer;
       setInstanceId(instanceId);
       setShareController(sharecontroller);
       setType(type);
       setHandle(handle);
       setWindowName(name);
       setIcon(icon);
       setIconMask(iconMask);
    }
    
    /**
     * Replacing the factory peer does not rebuild a window peer that is already cached; it affects
     * only later createSession calls and a peer that has not been built yet.
     */
    public void setShareWindowFactoryPeer(TCPShareWindowFactoryPeer tcpFactoryPeer)
    {
    	this.shareWindowFactoryPeer = tcpFactoryPeer;
    }
    
	public boolean share(int flags, int shareMode, String windowClassName, String processName, String windowName)
	{
		// The shorter overloads fill in null for the local address and 0 for image quality; the
		// step size is 0 in every overload except the last one.
		return share(flags, shareMode, windowClassName, processName, windowName, null, 0 , 0);
	}
	
	public boolean share(int flags, int shareMode, String windowClassName, String processName, String windowName, String localAddr)
	{
		return share(flags, shareMode, windowClassName, processName, windowName, localAddr, 0, 0);
	}
	
	public boolean share(int flags, int shareMode, String windowClassName, String processName, String windowName, String localAddr, int desktopImageQuality)
	{
		// Passes this window to the controller, which does the actual sharing, and returns the
		// controller's result.
		return getShareController().shareWindow(this, flags, shareMode, windowClassName, processName, windowName, localAddr, desktopImageQuality, 0);
	}

	public boolean share(int flags, int shareMode, String windowClassName, String processName, String windowName, String localAddr, int desktopImageQuality, int stepSize)
	{
		return getShareController().shareWindow(this, flags, shareMode, windowClassName, processName, windowName, localAddr, desktopImageQuality, stepSize);
	}
	
	public void allowRemoteControl(boolean bAllowControl)
	{
		// The controller is told first and the peer second; both receive the same flag.
		getShareController().allowRemoteControl(bAllowControl);
		getShareWindowPeer().allowControl(getInstanceId(), bAllowControl);
	}
	
	public boolean unShare()
    {
		return getShareController().unShareWindow(this, true);
    }

    protected void postUserInput(byte[] userInputData)
            throws STAppShareException
    {
        // Input is posted to this window's handle. Return codes 0 and 9 both count as success, and
        // any other code is thrown inside STAppShareException.
        int rc = getShareWindowPeer().postUserInput(getInstanceId(), userInputData, this.getHandle());
        if ((rc != 0) && (9 != rc))
        {
            throw new STAppShareException(rc);
        }
    }
    
    protected STShareSessionProxy createSession()
    {
        // The session proxy receives the factory peer rather than the window peer, along with this
        // window's instance id and handle.
        return new STShareSessionProxy(shareWindowFactoryPeer, getInstanceId(), getHandle());
    }
    
    protected void attach(int shareMode, int flags, String windowClassName, String processName, String windowName, 
    		String localAddr, int desktopImageQuality, String basePath, int updInterval)
            throws STAppShareException
    {
        //check for null values and replace them with a zero length string
        if (windowClassName == null)
        {
        	// Null names are replaced with empty strings before they reach the peer, so the peer
        	// never sees null for the class, process or window name.
        	windowClassName = new String("");
        }
        if (processName == null)
        {
        	processName = new String("");
        }
        if (windowName == null)
        {
        	windowName = new String("");
        }
        
        int rc = getShareWindowPeer().attachToWindow(getInstanceId(), getHandle(), shareMode, flags, windowClassName, 
        						processName, windowName, 0, desktopImageQuality, basePath, updInterval);
        // Unlike detach and postUserInput, attach accepts only 0 as success.
        if (rc != 0)
        {
            throw new STAppShareException(rc);
        }
    }
    
    protected void detach()
            throws STAppShareException
    {
        // Detach uses the same success rule as postUserInput: both 0 and 9 pass.
        int rc = getShareWindowPeer().detachFromWindow(getInstanceId(), getHandle());
        if ((rc != 0) && (9 != rc))
        {
            throw new STAppShareException(rc);
        }
    }
    
    protected int getIntProperty(String name)
    {
        // Reads a named integer for this instance, which is the same peer call that the language
        // and keyboard getters below make with fixed names.
        return getShareWindowPeer().getIntProperty(getInstanceId(),name);
    }

	public String getName() {
		return name;
	}

	public void setWindowName(String name) {
		this.name = name;
	}

	public void setPanicKeyText(String text) {
		this.Panic_Key_Text = text;
	}

	public int getHandle() {
		return handle;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
    
    public void setShareController(STShareController sc)
	{
		this.shareController = sc;
	}
	
	public STShareController getShareController()
	{
		return this.shareController;
	}
    
    public int getPrimaryLanguage() {
        return getShareWindowPeer().getIntProperty(getInstanceId(), "primary_lang");
    }

    public int getSubLanguage() {
        return getShareWindowPeer().getIntProperty(getInstanceId(),"sub_lang");
    }

    public int getPrimaryKeyboard() {
        return getShareWindowPeer().getIntProperty(getInstanceId(),"primary_kybd");
    }

    public int getSubKeyboard() {
        return getShareWindowPeer().getIntProperty(getInstanceId(),"sub_kybd");
    }

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public void addShareWindowListener(ShareWindowListener shareWindowListener) {
		getListenerList().addElement(shareWindowListener);
	}

	public void removeShareWindowListener(ShareWindowListener shareWindowListener) {
		getListenerList().removeElement(shareWindowListener);
	}
	
	protected synchronized Vector getListenerList(){
		// Runs under the object's lock, so two threads cannot each create a separate list and lose
		// listeners.
		if (listenerList == null){
			listenerList = new Vector();
		}
		return listenerList;
	}
	
	protected synchronized ShareWindowPeer getShareWindowPeer() {
		if (shareWindowPeer == null) {
			// The OS flag is read only when the peer is first built, and that choice then holds
			// for the object's lifetime.
			if (StaticProps.m_bUnixOS)
			{
				// On Unix this throws ClassCastException if the factory peer is not a
				// TCPShareWindowFactoryPeer.
				shareWindowPeer = new TCPShareWindowPeer(((TCPShareWindowFactoryPeer)shareWindowFactoryPeer).returnUnixTCP()); 
			}
			else
			{
				shareWindowPeer = new STWin32Window();
			}
		}
		return shareWindowPeer; 
	}
	
	/**
	 * Compares names with String.compareTo, so a null name on this window throws
	 * NullPointerException, and an argument that is not a ShareWindow throws ClassCastException.
	 */
	public int compareTo(Object other){
		// Windows are ordered by name.
        ShareWindow sw = (ShareWindow)other;
        return getName().compareTo(sw.getName());
	}

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getIconMask() {
        return iconMask;
    }

    public void setIconMask(byte[] iconMask) {
        this.iconMask = iconMask;
    }

    public void highlightWindow() 
    {
        // Highlighting and unhighlighting both pass the instance id and this window's handle to
        // the lazily built peer.
        getShareWindowPeer().highlightWindow(getInstanceId(), this.getHandle());
    }

    public void unhighlightWindow() 
    {
        getShareWindowPeer().unhighlightWindow(getInstanceId(), this.getHandle());
    }
    
    public void allowNewCompressionTypes(boolean bAllowNewCompressionTypes)
    {
    	// The flag goes to the peer for the whole instance; no window handle is passed.
    	getShareWindowPeer().allowNewCompressionTypes(getInstanceId(),bAllowNewCompressionTypes);
    }
}
