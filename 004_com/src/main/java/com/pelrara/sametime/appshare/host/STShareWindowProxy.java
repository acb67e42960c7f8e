package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.event.ShareWindowListener;
import com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowFactoryPeer;
import com.pelrara.sametime.appshare.host.tcppeer.TCPShareWindowPeer;
import com.pelrara.sametime.core.util.StaticProps;

import java.util.Vector;

/** 
 *  <code>STShareWindowProxy</code> is a <code>ShareWindow</code> implementation 
 *  that delegates window operations to a platform peer.
 */ 
public class STShareWindowProxy implements ShareWindow {

	/**
	 * This field is not read anywhere in this class.
	 */
	private static String VK_PREFIX = new String("VK_");

	private int m_type = 0;

	private int m_handle = 0;

	private String m_windowName = null;

	/* Shared Window Instance ID */
	private int m_instanceId = 0;
	
	/* Panic Key Text */
	private String Panic_Key_Text = null;

	/* Window icon and icon mask */
	private byte[] m_icon = null;
	private byte[] m_iconMask = null;

	private STShareController m_shareController = null;

	/* This event list contains the set of shareWindowListeners */
	private Vector m_listenerList = null;

	/* Peer that performs the platform window operations */
	private ShareWindowPeer m_shareWindowPeer = null;
	
	/**
	 * On Unix this must be a TCPShareWindowFactoryPeer, because getShareWindowPeer casts it.
	 */
	private ShareWindowFactoryPeer m_shareWindowFactoryPeer = null;
	
	/**
	 * Creates a share window proxy.
	 * @param theType
	 * @param theHandle
	 * @param windowName 
	 */
	public STShareWindowProxy(ShareWindowFactoryPeer shareWindowFactoryPeer, int instanceId, STShareController theShareController, int theType, int theHandle, String windowName, byte[] icon, byte[] iconMask)
	{
		m_shareWindowFactoryPeer = shareWindowFactoryPeer;
		setInstanceId(instanceId);
		setShareController(theShareController);
		setType(theType);
		setHandle(theHandle);
		setWindowName(windowName);
		setIcon(icon);
		setIconMask(iconMask);
	}
	
	/**
	 * This setter accepts only the TCP factory type, which matches the cast in getShareWindowPeer.
	 */
	public void setShareWindowFactoryPeer(TCPShareWindowFactoryPeer tcpShareWindowFactoryPeer) {
		m_shareWindowFactoryPeer = tcpShareWindowFactoryPeer;
	}

	/** {@inheritDoc} */
	public boolean share(int theClientQualityTarget, int theClientQualityMin,
						 String thePanicKeyControl,	String thePanicKeyModifier,
						 String thePanicKeyText)
	{
		// The shorter share overloads fill in null for the colour and zero for the special key and
		// the switch delay.
		return share(theClientQualityTarget, theClientQualityMin, thePanicKeyControl, thePanicKeyModifier, thePanicKeyText, null, 0, 0);
	}

	/** {@inheritDoc} */
	public boolean share(int theClientQualityTarget, int theClientQualityMin, String thePanicKeyControl,
						 String thePanicKeyModifier, String thePanicKeyText, String theRGB)
	{
		return share(theClientQualityTarget, theClientQualityMin, thePanicKeyControl, thePanicKeyModifier, thePanicKeyText, theRGB, 0, 0);
	}

	/** {@inheritDoc} */
	public boolean share(int theClientQualityTarget, int theClientQualityMin,
						 String thePanicKeyControl, String thePanicKeyModifier,
						 String thePanicKeyText, String theRGB, int thePanicKeySpecial)
	{
		// Every share overload ends in the controller, which is given this window; the peer is not
		// called here.
		return getShareController().shareWindow(this, theClientQualityTarget, theClientQualityMin, thePanicKeyControl, thePanicKeyModifier, thePanicKeyText, theRGB, thePanicKeySpecial, 0);
	}

	/** {@inheritDoc} */
	public boolean share(int theClientQualityTarget, int theClientQualityMin,
						 String thePanicKeyControl,	String thePanicKeyModifier,
						 String thePanicKeyText, String theRGB, int thePanicKeySpecial,
						 int theLapsedTimeUntilSwitch)
	{
		return getShareController().shareWindow(this, theClientQualityTarget, theClientQualityMin, thePanicKeyControl, thePanicKeyModifier, thePanicKeyText, theRGB, thePanicKeySpecial, theLapsedTimeUntilSwitch);
	}

	/** {@inheritDoc} */
	public void allowRemoteControl(boolean theRemoteControlFlag)
	{
		getShareController().allowRemoteControl(theRemoteControlFlag);
		// The controller is updated before the native peer; both receive the same flag.
		getShareWindowPeer().allowControl(getInstanceId(), theRemoteControlFlag);
	}

	/** {@inheritDoc} */
	public boolean unShare() { return getShareController().unShareWindow(this, true);	}

	protected void postUserInput(byte[] theStreamData) throws STAppShareException
	{
		// The handle is included so the input reaches this window on the peer.
		int rc = getShareWindowPeer().postUserInput(getInstanceId(), theStreamData, getHandle());
		// 0 and 9 are not treated as errors
		if ((rc != 9) && (rc != 0))
		{
			throw new STAppShareException(rc);
		}
	}

	protected STShareSessionProxy createSession()
	{
		return new STShareSessionProxy(m_shareWindowFactoryPeer, getInstanceId(), getHandle());
	}

	/**
	 * Attaches the native share to this window. The sixth argument is not
	 * passed on to the peer.
	 */
	protected void attach(int theClientQualityTarget, int theClientQualityMin,
						  String thePanicKeyControl, String thePanicKeyModifier,
						  String thePanicKeyText, String theExtraText, int thePanicKeySpecial,
						  String theRGB, int theLapsedTimeUntilSwitch) throws STAppShareException
	{
		int rc = 0;
		// Null panic key strings become empty strings before they reach the peer, which does not
		// receive null for these three; theRGB is passed unchanged.
		if (thePanicKeyControl == null)
			thePanicKeyControl = new String("");
		if (thePanicKeyModifier == null)
			thePanicKeyModifier = new String("");
		if (thePanicKeyText == null)
			thePanicKeyText = new String("");
		// The window type passed to the peer is always 0 here, whatever the value of m_type.
		int tmpType = 0;
		rc = getShareWindowPeer().attachToWindow(getInstanceId(), getHandle(), theClientQualityTarget, theClientQualityMin, 
										thePanicKeyControl, thePanicKeyModifier, thePanicKeyText, tmpType, thePanicKeySpecial,
										theRGB, theLapsedTimeUntilSwitch);
		// Unlike detach and postUserInput, code 9 counts as a failure here; only 0 is success.
		if (rc != 0)
		{
			throw new STAppShareException(rc);
		}
	}

	protected void detach() throws STAppShareException
	{
		int rc = getShareWindowPeer().detachFromWindow(getInstanceId(), getHandle());
		// 0 and 9 are not treated as errors
		if ((rc != 9) && (rc != 0))
		{
			throw new STAppShareException(rc);
		}
	}

	protected int getIntProperty(String thePropertyName)
	{
		return getShareWindowPeer().getIntProperty(getInstanceId(), thePropertyName);
	}

	/**
	 * @return  UI friendly name of the window, as can be displayed by Share Panel
	 */
	public String getName() { return m_windowName; }

	/**
	 * Sets the name of the share window
	 * 
	 * @param theName
	 */
	public void setWindowName(String theName) { m_windowName = theName; }

	/**
	 * Sets the new Panic Key text
	 * @param panicKeyText
	 */
	public void setPanicKeyText(String panicKeyText){ Panic_Key_Text = panicKeyText; }

	/** {@inheritDoc} */
	public int getHandle() { return m_handle; }

	/**
	 * Sets the handle for this share window
	 * 
	 * @param theHandle
	 */
	public void setHandle(int theHandle) { m_handle = theHandle; }

	/** {@inheritDoc} */
	public int getType() { return m_type; }

	/**
	 * Sets the type of window.
	 * 
	 * @param theType
	 */
	public void setType(int theType) { m_type = theType; }

	/**
	 * Sets the <code>ShareController</code> for this <code>ShareWindow</code>.
	 * @param theShareController
	 */
	public void setShareController(STShareController theShareController) { m_shareController = theShareController; }

	/**
	 * Gets the <code>ShareController</code> for this <code>ShareWindow</code>.
	 * @return STShareController
	 */
	public STShareController getShareController() { return m_shareController; }

	/** Returns the UI language associated with this <code>ShareWindow</code>*/
	public int getPrimaryLanguage() { return getShareWindowPeer().getIntProperty(getInstanceId(), "primary_lang"); }

	/** Returns the UI sub language associated with this <code>ShareWindow</code>*/
	public int getSubLanguage() { return getShareWindowPeer().getIntProperty(getInstanceId(), "sub_lang"); }

	/** Returns the UI keyboard type associated with this <code>ShareWindow</code>*/
	public int getPrimaryKeyboard()	{ return getShareWindowPeer().getIntProperty(getInstanceId(), "primary_kybd"); }

	/** Returns the UI keyboard sub type associated with this <code>ShareWindow</code>*/
	public int getSubKeyboard()	{ return getShareWindowPeer().getIntProperty(getInstanceId(), "sub_kybd"); }

	/**
	 * Sets the Instance ID of this ShareWindow instance.
	 * 
	 * @param theInstanceId
	 */
	public void setInstanceId(int theInstanceId) { m_instanceId = theInstanceId; }

	/**
	 * Gets the instance ID of this ShareWindow instance. 
	 * 
	 * @return int
	 */
	public int getInstanceId() { return m_instanceId; }

	/**
	 * @param listener
	 * @see com.pelrara.sametime.appshare.ShareWindow#addShareWindowListener(com.pelrara.sametime.appshare.event.ShareWindowListener)
	 */
	public void addShareWindowListener(ShareWindowListener listener) {
		// The Vector is synchronized, so adding and removing listeners from other threads is
		// serialised.
		getListenerList().addElement(listener);		
	}

	/**
	 * @param listener
	 * @see com.pelrara.sametime.appshare.ShareWindow#removeShareWindowListener(com.pelrara.sametime.appshare.event.ShareWindowListener)
	 */
	public void removeShareWindowListener(ShareWindowListener listener) {
		getListenerList().removeElement(listener);		
	}

	/**
	 * @return the listener list, created on first use
	 */
	protected synchronized Vector getListenerList() {
		// The list is created on first use under this object's lock, so two threads cannot create
		// two lists.
		if(m_listenerList == null) {
			m_listenerList = new Vector();
		}
		return m_listenerList;
	}

	protected synchronized ShareWindowPeer getShareWindowPeer() {
		if(m_shareWindowPeer == null) {

			// The choice is made on first use and cached; on Unix the cast fails unless the
			// factory peer is the TCP type.
			if (StaticProps.m_bUnixOS) 
		    {
				// The window peer reuses the factory peer's connection object instead of opening
				// its own.
				m_shareWindowPeer = new TCPShareWindowPeer(((TCPShareWindowFactoryPeer) m_shareWindowFactoryPeer).returnUnixTCP());
		    }
			else
			{
				m_shareWindowPeer = new STWin32Window();
			}
		}
		return m_shareWindowPeer;	
	}
	
	/**
	 * @param theObject
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object theObject) {
		ShareWindow theShareWindow = (ShareWindow) theObject;
		// Ordering is by name only; a window with a null name makes this throw.
		return this.getName().compareTo(theShareWindow.getName());
	}

	/** 
	 * Returns the icon array. This may represent the process icon
	 * to be displayed in a windows list.
	 * 
	 * @return byte[]
	 */
	public byte[] getIcon() { return m_icon; }

	/**
	 * Sets an array of bytes. This may represent the process icon. 
	 * 
	 * @param icon
	 */
	public void setIcon(byte[] icon) { m_icon = icon; }

	/**
	 * Returns an icon mask array that may represent the process icon
	 * mask.This may ultimately be used in conjunction with the icon
	 * as part of a UI.
	 * 
	 * @return byte[]
	 */
	public byte[] getIconMask() { return m_iconMask; }

	/**
	 * Sets an icon mask array that may represent the process icon mask.
	 * 
	 * @param icon
	 */
	public void setIconMask(byte[] icon) { m_iconMask = icon; }

	/**
	 * @see com.pelrara.sametime.appshare.ShareWindow#highlightWindow() 
	 */
	public void highlightWindow() {
		getShareWindowPeer().highlightWindow(getInstanceId(), getHandle());
	}

	/**
	 * @see com.pelrara.sametime.appshare.ShareWindow#unhighlightWindow()
	 */
	public void unhighlightWindow() {
		getShareWindowPeer().unhighlightWindow(getInstanceId(), getHandle());
	}

	/**
	 * Enables or disables the newer compression types on the peer.
	 */
	public void allowNewCompressionTypes(boolean allow) {
		getShareWindowPeer().allowNewCompressionTypes(getInstanceId(), allow);
	}
}
