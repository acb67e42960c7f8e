/*
 * Wraps native audio-output functions behind the AudioDeviceDriver interface. The constructor
 * loads the named native library through NativeRuntime, so it must run before any native method is
 * used. Device listing asks native code for a count, builds that many empty AudioDeviceInfo
 * objects and lets native code fill them in place. The open, close and writeBuffer methods turn a
 * failure result into a StreamedMediaException that carries the native last-error text.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.streamedmedia.AudioDeviceDriver;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.recorder.NativeRuntime;

public class NativeAudioLibrary implements AudioDeviceDriver {

  public void showAudioConfigDialog(AudioDeviceInfo info) {

    devAudioOutShowConfigDialog(info.getDeviceID());

  }

  public AudioDeviceInfo[] getDeviceInfo() {

    // Stays null when no devices are reported, so callers get null rather than an empty array.
    AudioDeviceInfo info[] = null;
    int numDevices = devAudioOutGetNumberDevices();

    if (numDevices > 0) {
      info = new AudioDeviceInfo[numDevices];

      for (int i = 0; i < numDevices; i++) {
        info[i] = new AudioDeviceInfo();
      }

      // Each slot must already hold an object because native code fills the existing entries.
      devAudioOutGetDeviceInfo(info);
    }
    return info;

  }

  public boolean writeBuffer(AudioDeviceInfo info, byte[] sourceBuffer,
    int size) throws StreamedMediaException {
    // The native result is inverted, so ret is true only on failure; a normal return therefore
    // always yields false.
    boolean ret = !devAudioOutWriteBuffer(info.getDeviceID(), sourceBuffer,
      size);

    if (ret) {
      String str = devAudioOutGetLastError();
      throw new StreamedMediaException(str);
    }

    return ret;
  }

  public void close(AudioDeviceInfo info) throws StreamedMediaException {

    boolean ret = devAudioOutClose(info.getDeviceID());

    if (!ret) {
      String str = devAudioOutGetLastError();
      throw new StreamedMediaException(str);
    }

  }

  public int open(AudioDeviceInfo info, int playTime)
    throws StreamedMediaException {

    int ret = devAudioOutOpen(info.getDeviceID(), playTime);

    // Zero signals failure; any other value goes back to the caller unchanged.
    if (ret == 0) {
      String str = devAudioOutGetLastError();
      throw new StreamedMediaException(str);
    }
    return ret;
  }

  public NativeAudioLibrary(String dllName) {

    NativeRuntime nativeRuntime = NativeRuntime.getInstance();

    nativeRuntime.loadDLL(dllName);
  }

  private native void devAudioOutShowConfigDialog(int deviceID);

  private native boolean devAudioOutWriteBuffer(int deviceID,
    byte[] sourceBuffer, int size);

  private native String devAudioOutGetLastError();

  private native boolean devAudioOutClose(int deviceID);

  private native int devAudioOutOpen(int deviceID, int playTime);

  private native void devAudioOutGetDeviceInfo(AudioDeviceInfo info[]);

  private native int devAudioOutGetNumberDevices();
}
