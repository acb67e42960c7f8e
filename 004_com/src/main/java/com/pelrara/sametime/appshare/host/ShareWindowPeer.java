/*
 * Declares window-level operations, mostly keyed by session ID: positioning, attaching to and
 * detaching from a local window, posting input, reading int properties, granting control,
 * highlighting and compression options. STWin32Window implements each one by forwarding to native
 * code.
 */
package com.pelrara.sametime.appshare.host;

public interface ShareWindowPeer
{
 public int setPosition(int hWnd, int x, int y, int width, int height, int flags, boolean moveParent);

 public int attachToWindow(int nSessionId, int hLocalWnd, int nPersistentFlags, int nCreationFlags,
                        String strCategory, String strName, String strLabel, int nType,
                        int nNumBytes, String strClass, int nBinBasePacketSize);
 
 public int detachFromWindow(int nSessionId, int hLocalWnd);
 
 public int postUserInput(int nSessionId, byte[] raccRecord, int racclen);
  
 public int getIntProperty(int nSessionId, String strProperty);
 
 public int allowControl(int nSessionId, boolean fEnable);
 
 public void highlightWindow(int nSessionId, int what);

 public void unhighlightWindow(int nSessionId, int what);

 public void allowNewCompressionTypes(int nSessionId, boolean fEnable);
}
