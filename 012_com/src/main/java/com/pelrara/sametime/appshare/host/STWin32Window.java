/*
 * Adapts a native window implementation to the ShareWindowPeer interface. Each wrapper method
 * passes its arguments unchanged to the matching native method. Six of them return the native int
 * result and three return nothing. No state is held in Java: positioning, attaching and detaching,
 * input posting, control permission, highlighting and compression settings all happen in native
 * code. Calling a wrapper before a native library supplying these symbols is loaded throws
 * UnsatisfiedLinkError.
 */
package com.pelrara.sametime.appshare.host;

public class STWin32Window implements ShareWindowPeer
{
  public STWin32Window() { }

  public int setPosition(int wh_screen_top, int wh_screen_left,
                         int wh_width, int wh_height,
                         int wh_clip_top, int wh_clip_left,
                         boolean wh_visible)
  {
    return this.nativeSetPosition(wh_screen_top, wh_screen_left,
                                  wh_width, wh_height,
                                  wh_clip_top, wh_clip_left,
                                  wh_visible);
  }

  /**
   * The eleven values are forwarded by position, so the order here must match
   * nativeAttachToWindow's declaration and the native function behind it.
   */
  public int attachToWindow(int window_id,
                            int wh_framework_type,
                            int window_caption_height,
                            int wh_num_clipping_areas,
                            String title,
                            String back_colour,
                            String back_src_pathname,
                            int wh_back_cx,
                            int wh_back_cy,
                            String module_name,
                            int window_id_of_owner)
  {
    return this.nativeAttachToWindow(window_id,
                                     wh_framework_type,
                                     window_caption_height,
                                     wh_num_clipping_areas,
                                     title,
                                     back_colour,
                                     back_src_pathname,
                                     wh_back_cx,
                                     wh_back_cy,
                                     module_name,
                                     window_id_of_owner);
  }

  public int detachFromWindow(int timed_out,
                              int startup_error_code)
  {
    return this.nativeDetachFromWindow(timed_out,
                                       startup_error_code);
  }

  /**
   * The array and data_length travel separately, so the length given need not equal
   * byte_data.length.
   */
  public int postUserInput(int message,
                           byte[] byte_data,
                           int data_length)
  {
    return this.nativePostUserInput(message,
                                    byte_data,
                                    data_length);
  }

  public int getIntProperty(int type,
                            String value)
  {
    return this.nativeGetIntProperty(type,
                                     value);
  }

  public int allowControl(int id,
                          boolean allow)
  {
    return this.nativeAllowControl(id,
                                   allow);
  }

  /**
   * This and the next two calls are void natives, so no status comes back to Java.
   */
  public void highlightWindow(int window_id, int user_id)
  {
    this.nativeHighlightWindow(window_id, user_id);
  }
  public void unhighlightWindow(int window_id, int user_id)
  {
    this.nativeUnhighlightWindow(window_id, user_id);
  }
  public void allowNewCompressionTypes(int window_id,
                                       boolean allow_new_types)
  {
    this.nativeAllowNewCompressionTypes(window_id,
                                        allow_new_types);
  }

  // native declarations
  public native int nativeSetPosition(int wh_screen_top, int wh_screen_left,
                                      int wh_width, int wh_height,
                                      int wh_clip_top, int wh_clip_left,
                                      boolean wh_visible);

  /**
   * The natives are public like the wrappers, so calling them directly does the same work as the
   * matching wrapper.
   */
  public native int nativeAttachToWindow(int window_id,
                                         int wh_framework_type,
                                         int window_caption_height,
                                         int wh_num_clipping_areas,
                                         String title,
                                         String back_colour,
                                         String back_src_pathname,
                                         int wh_back_cx,
                                         int wh_back_cy,
                                         String module_name,
                                         int window_id_of_owner);

  public native int nativeDetachFromWindow(int timed_out,
                                           int startup_error_code);

  public native int nativePostUserInput(int message,
                                        byte[] byte_data,
                                        int data_length);

  public native int nativeGetIntProperty(int type,
                                         String value);

  public native int nativeAllowControl(int id,
                                       boolean allow);

  public native void nativeHighlightWindow(int window_id, int user_id);
  public native void nativeUnhighlightWindow(int window_id, int user_id);
  public native void nativeAllowNewCompressionTypes(int window_id, boolean allow_new_types);
}
