/*
 * Represents one native window or the desktop that the host can share, holding its instance id,
 * handle, type and name and passing share and unshare requests to its ShareController. Native
 * calls go through a NativeWindowControl created on first use and chosen by the platform flag;
 * each call passes the instance id and usually the handle. The attach, detach and input methods
 * turn rejected native return codes into AppShareNativeException, and getVirtualKeyCode maps a key
 * name to a java.awt.event.KeyEvent constant for the panic key.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.event.ShareWindowListener;
import com.pelrara.sametime.appshare.host.platform.WindowListAdapter;
import com.pelrara.sametime.core.util.StaticProps;
import com.rallarex.ResourceResolver;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.Vector;

public class HostShareWindow implements ShareWindow {
	// --- instance properties ---

	private int				type			= 0;
	private int				handle		= 0;
	private String			name		= null;
	private int				instanceId	= 0;

	// --- user properties ---

	private String			title		= null;
	private ShareController	owner		= null;
	private Vector		listeners	= null;
	private NativeWindowControl		windowNative	= null;
	private NativeWindowManager	nativeLibrary	= null;

	protected synchronized NativeWindowControl getWindowNative() {	
		// On Unix the control is built from the engine of nativeLibrary, which must then be a
		// WindowListAdapter or the cast fails; elsewhere NativeShareControl is used. Either way
		// the result is cached, so later calls reuse it.
		if (null == windowNative) {
			if (StaticProps.m_bUnixOS)
				windowNative = new com.pelrara.sametime.appshare.host.platform.InputAdapter(((WindowListAdapter)nativeLibrary).getEngine());
			else
				windowNative = new NativeShareControl();
		}
		return windowNative;
	}

	protected synchronized Vector getListeners() {
		if(listeners == null)
			listeners = new Vector();
		return listeners;
	}

	public void removeShareWindowListener(ShareWindowListener listener) {
		getListeners().removeElement(listener);
	}

	public void addShareWindowListener(ShareWindowListener listener){
		getListeners().addElement(listener);
	}
	
	// --- Native Library Properties ---

	public int getInstanceId() {
		return instanceId;
	}
		
	public void setInstanceId(int set) {
		instanceId = set;
	}

	public int getSubKeyboard() {
		// Keyboard and language values are read from the native control as integer properties
		// keyed by the instance id, not by the window handle.
		return getWindowNative().getIntProperty(getInstanceId(), "sub_kybd");
	}

	public int getPrimaryKeyboard() {
		return getWindowNative().getIntProperty(getInstanceId(), "primary_kybd");
	}

	public int getSubLanguage() {
		return getWindowNative().getIntProperty(getInstanceId(), "sub_lang");
	}

	public int getPrimaryLanguage() {
		return getWindowNative().getIntProperty(getInstanceId(), "primary_lang");
	}

	// --- owner ---

	public ShareController getOwner() {
		return owner;
	}

	public void setOwner(ShareController set) {
		owner = set;
	}

	// --- type ---

	public void setType(int set) {
		type = set;
	}

	public int getType() {
		return type;
	}

	// --- handle ---

	public void setHandle(int set) {
		handle = set;
	}

	public int getHandle() {
		return handle;
	}

	// --- title ---

	public void setTitle(String set) {
		title = set;
	}

	// --- name ---

	public void setName(String set) {
		name = set;
	}

	public String getName() {
		return name;
	}

	// --- shortcuts ---

	protected int getIntProp(String property){
		return getWindowNative().getIntProperty(getInstanceId(), property);
	}

	public int getVirtualKeyCode(String key) {	
		// look up the KeyEvent.VK_ constant for the given key name
		if(key != null)	   
		{
			// The field name is prefixed and upper-cased, so "f12" becomes "VK_F12" and yields
			// KeyEvent.VK_F12. A name with no matching field is logged and gives 0, as does a null
			// name.
			key = keyPrefix.concat(key).toUpperCase();
			try {
				// keyEventClass is loaded once and kept in a static field, so later lookups reuse
				// the same Class; a missing class surfaces as NoClassDefFoundError from loadClass.
				Field field =  ResourceResolver.findField( keyEventClass == null ? keyEventClass = loadClass("java.awt.event.KeyEvent") : keyEventClass, key /*Convert string to field*/);
				return field.getInt(keyEventClass == null ? keyEventClass = loadClass("java.awt.event.KeyEvent") : keyEventClass);
			} catch (IllegalAccessException e)
			{
				System.out.println("STAccessibilityUtilities: " + e);
			} catch (NoSuchFieldException e) 
			{
				System.out.println("STAccessibilityUtilities: " + e);
			}

			return 0;
		}
		else
			return 0;
	}

	// --- uninib methods ---

	protected void detachFromWindow2() throws AppShareNativeException {
		int returnCode = getWindowNative().detachFromWindow(getInstanceId(), getHandle());
		// Return codes 0 and 9 are both accepted here, while attachToWindow2 accepts only 0.
		if ((0 != returnCode) && (9 != returnCode)) {
			throw new AppShareNativeException(returnCode);
		}
	}

	protected void attachToWindow2(	int primaryLanguage, int primaryKeyboard,
									String processOwner, String processId, String processName,
									String panicKey, int flags) throws AppShareNativeException {

		// make sure no null strings are passed to lib
		if (null == processOwner)
			processOwner = new String("");
		if (null == processId)
			processId = new String("");
		if (null == processName)
			processName = new String("");

		int returnCode = getWindowNative().attachToWindow(	getInstanceId(), getHandle(),
												primaryLanguage, primaryKeyboard,
												processOwner, processId, processName,
												getVirtualKeyCode(panicKey), flags);
		if (0 != returnCode)
			throw new AppShareNativeException(returnCode);
	}

	protected ShareSession createSession() {
		// Constructing a ShareSession registers a session with its backend, so every call to this
		// method registers a new one.
		return new ShareSession(nativeLibrary, getInstanceId(), getHandle());
	}

	protected void postUserInput2(byte[] data) throws AppShareNativeException {
		int returnCode = getWindowNative().postUserInput(getInstanceId(), data, getHandle());

		// As with detach, codes 0 and 9 both count as success.
		if ((0 != returnCode) && (9 != returnCode)) {
			throw new AppShareNativeException(returnCode);
		}
	}

	public boolean unShare() {
		return getOwner().unShareWindow(this, true);
	}

	public void allowRemoteControl(boolean set) {
		// The owner's sharing flag is set first, then the native control for this instance.
		getOwner().setSharing(set);
		getWindowNative().allowControl(getInstanceId(), set);
	}

	public boolean share(	int primaryLanguage, int primaryKeyboard,
							String processOwner, String processId, String processName,
							String panicKey, int flags) {
		// The owner does the sharing and receives this window with every argument; the shorter
		// overloads below supply a null panic key and flags of 0.
		return getOwner().shareWindow(this, primaryLanguage, primaryKeyboard,
											processOwner,
											processId, processName,panicKey, flags);
	}
	
	public boolean share(	int primaryLanguage, int primaryKeyboard,
							String processOwner, String processId, String processName, String panicKey) {
		return share(	primaryLanguage, primaryKeyboard,
								processOwner, processId, processName,
								panicKey, 0);
	}

	public boolean share(	int primaryLanguage, int primaryKeyboard,
							String processOwner, String processId, String processName) {
		return share(	primaryLanguage, primaryKeyboard,
								processOwner, processId, processName,
								null, 0);
	}

	/**
	 * The docking target is not used by this generation of the native library.
	 */
	public boolean share(	int primaryLanguage, int primaryKeyboard,
							String processOwner, String processId, String processName,
							String panicKey, int flags, int targetDocking) {
		return share(primaryLanguage, primaryKeyboard, processOwner, processId, processName, panicKey, flags);
	}

	/** Windows are ordered by name. */
	public int compareTo(Object other) {
		// getName is called on both windows, so both need a non-null name.
		return getName().compareTo(((ShareWindow) other).getName());
	}

	/** This native library lists no window icons. */
	public byte[] getIcon() {
		return null;
	}

	public byte[] getIconMask() {
		return null;
	}

	/** This native library does not highlight windows. */
	public void highlightWindow() {
	}

	public void unhighlightWindow() {
	}

	public void setPosition2(Rectangle rect, boolean playPrimary) {
		getWindowNative().setPosition(getInstanceId(), getHandle(), rect.x, rect.y, rect.height, rect.width, playPrimary);
	}

	/**
	 * Only a WindowListAdapter is accepted here, matching the cast getWindowNative makes on Unix;
	 * the constructor instead takes any NativeWindowManager.
	 */
	public void setNativeLibrary(WindowListAdapter set) {
	    nativeLibrary = set;
	}

	private static String keyPrefix = new String("VK_");

	/**
	 * Filled lazily by getVirtualKeyCode and shared by all instances.
	 */
	static Class keyEventClass;
	
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			// Turns the checked ClassNotFoundException into an unchecked error, so the call can
			// sit inside the conditional expressions above.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
	
	public HostShareWindow(NativeWindowManager library, int instance, ShareController caller, int typeFlag, int handleId, String text){
		// caller must be non-null because the title is taken from its checkPanicKey with a null
		// argument; the name comes from text.
		nativeLibrary = library;
		// basic properties: instance->window->caller
		setInstanceId(instance);
		setOwner(caller);
		setType(typeFlag);
		setHandle(handleId);
		setName(text);	
		setTitle(caller.checkPanicKey((String) null));	
	}
}
