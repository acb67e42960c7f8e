/*
 * Implements ShareWindowPeer by passing every argument unchanged to a native method of the same
 * shape and returning its result, so all behaviour, including what the int return codes mean,
 * lives in native code. The class holds no state and makes no loadLibrary call, so the native
 * library must already be loaded before the first call, or the JVM throws UnsatisfiedLinkError.
 */
package com.pelrara.sametime.appshare.host;

public class STWin32Window
   implements ShareWindowPeer
{
 //----------------------------------------------------------------------------
 //--- ShareWindowPeer
 public int setPosition(int hWnd, int x, int y, int width, int height, int flags, boolean moveParent)
 {
  // Unlike the other methods, which take a session ID first, this one takes a window handle first.
  return nativeSetPosition(hWnd, x, y, width, height, flags, moveParent);
 }

 public int attachToWindow(int nSessionId, int hLocalWnd, int nPersistentFlags, int nCreationFlags, String strCategory, String strName, String strLabel, int nType, int nNumBytes, String strClass, int nBinBasePacketSize)
 {
  return nativeAttachToWindow(nSessionId, hLocalWnd, nPersistentFlags, nCreationFlags, strCategory, strName, strLabel, nType, nNumBytes, strClass, nBinBasePacketSize);
 }

 public int detachFromWindow(int nSessionId, int hLocalWnd)
 {
  return nativeDetachFromWindow(nSessionId, hLocalWnd);
 }

 public int postUserInput(int nSessionId, byte[] raccRecord, int racclen)
 {
  return nativePostUserInput(nSessionId, raccRecord, racclen);
 }

 public int getIntProperty(int nSessionId, String strProperty)
 {
  return nativeGetIntProperty(nSessionId, strProperty);
 }
 
 public int allowControl(int nSessionId, boolean fEnable)
 {
  return nativeAllowControl(nSessionId, fEnable);
 }

 public void highlightWindow(int nSessionId, int what)
 {
  nativeHighlightWindow(nSessionId, what);
 }

 public void unhighlightWindow(int nSessionId, int what)
 {
  nativeUnhighlightWindow(nSessionId, what);
 }
 
 public void allowNewCompressionTypes(int nSessionId, boolean fEnable)
 {
  nativeAllowNewCompressionTypes(nSessionId, fEnable);
 }
 

 //----------------------------------------------------------------------------
 //--- native implementations
 public native int nativeSetPosition(int hWnd, int x, int y, int width, int height, int flags, boolean moveParent);
 /**
  * The native methods are public, so callers can reach them directly without going through the
  * interface methods above.
  */
 public native int nativeAttachToWindow(int nSessionId, int hLocalWnd, int nPersistentFlags, int nCreationFlags, String strCategory, String strName, String strLabel, int nType, int nNumBytes, String strClass, int nBinBasePacketSize);
 public native int nativeDetachFromWindow(int nSessionId, int hLocalWnd);
 public native int nativePostUserInput(int nSessionId, byte[] raccRecord, int racclen);
 public native int nativeGetIntProperty(int nSessionId, String strProperty);
 public native int nativeAllowControl(int nSessionId, boolean fEnable);
 public native void nativeHighlightWindow(int nSessionId, int what);
 public native void nativeUnhighlightWindow(int nSessionId, int what);
 public native void nativeAllowNewCompressionTypes(int nSessionId, boolean fEnable);

}
