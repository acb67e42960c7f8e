package com.pelrara.sametime.appshare.host.platform;

import com.pelrara.sametime.appshare.host.NativeWindowControl;

/**
 * Wrap ShareEngine methods with the NativeWindowControl interface
 *  
 */
public class InputAdapter implements NativeWindowControl {
	/**
	 * Set only by the constructor. A null engine makes every call throw.
	 */
	ShareEngine engine = null;

	public int postUserInput(int windowHandle, byte[] eventArray,
			int instanceId) {
		// Forwards the user input events for the window and instance to sendData.
		return this.engine.sendData(windowHandle,eventArray,instanceId);
	}

	public int detachFromWindow(int windowHandle, int instanceId) {
		// Detaching is done through the engine's setCursor.
		return this.engine.setCursor(windowHandle,instanceId);
	}

	public int attachToWindow(int windowHandle, int hostHeight, 
				int hostWidth, int windowType, String windowTitle, 
				String handleHex, String machineId, 
				int translucency, int instanceId) {
		// instanceId is accepted but not passed to the engine.
		return this.engine.attachToWindow(windowHandle,hostHeight,hostWidth,windowType,windowTitle,handleHex,machineId,translucency);
	}

	public int setPosition(int windowHandle, int top, int left, int height,
			int width, int state, boolean autoCenter) {
		return this.engine.setPosition(windowHandle,top,left,height,width,state,autoCenter);
	}

	public int allowControl(int windowHandle, boolean grantPermission) {
		// The permission flag is passed to setTopmost.
		return this.engine.setTopmost(windowHandle,grantPermission);
	}
	
	public int getIntProperty(int windowHandle, String name) {
		// The property name is passed to setTitle, and its int result is returned.
		return this.engine.setTitle(windowHandle, name);
	}
	
	public InputAdapter(ShareEngine shareEngine) {
		this.engine = shareEngine;
	}

}
