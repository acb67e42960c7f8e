/*
 * Wraps a native audio capture library, passing the device ID from AudioDeviceInfo to native calls
 * for listing, opening, reading buffers, closing, echo cancellation and a settings dialog. A
 * failed native call returns false or 0, and the wrapper then fetches the native last-error text
 * and throws it as a StreamedMediaException. The constructor has to run first, because it loads
 * the native library through the shared NativeRuntime.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;

public class NativeAudioDevice
{
	// Native Interfaces
	private native boolean devAudioGetBuffer(int DeviceID, AudioCompressorSettings bytes);
	private native String devAudioGetLastError();
	private native boolean devAudioClose(int DeviceID, int compressorInstance);
	private native int devAudioOpen(int DeviceID);
	private native void devAudioGetDeviceInfo(AudioDeviceInfo daudio[]);
	private native int devAudioGetNumberDevices();
	private native void devAudioSetEchoCancelState(boolean enabled, int d1ID, int d2ID);
	private native void devAudioShowConfigDialog(int i);	

	public void setEchoCancelState( boolean enabled, AudioDeviceInfo d1, AudioDeviceInfo d2)
	{
		devAudioSetEchoCancelState(enabled, d1.getDeviceID(), d2.getDeviceID());
	}
	
	public void showAudioConfigDialog(AudioDeviceInfo audiodeviceinfo)
	{
		devAudioShowConfigDialog(audiodeviceinfo.getDeviceID());
	}

	/**
	 * Returns null rather than an empty array when the native count is zero or negative. Otherwise
	 * it creates one empty AudioDeviceInfo per device, and the native call fills those objects in
	 * place.
	 */
	public AudioDeviceInfo[] getDeviceInfo()
	{
		AudioDeviceInfo[] Result = null;
		int nDevices = devAudioGetNumberDevices();
		if (nDevices > 0)
		{
			Result = new AudioDeviceInfo[nDevices];
			for (int n = 0; n < nDevices; n++)
				Result[n] = new AudioDeviceInfo();
			devAudioGetDeviceInfo(Result);
		}
		return Result;
	}

    public void getNextBuffer( AudioDeviceInfo abatch,
                               AudioCompressorSettings astreamedaudiobuffer)
      throws StreamedMediaException
    {
		if (!devAudioGetBuffer(abatch.getDeviceID(), astreamedaudiobuffer))
		{
			String errStr = devAudioGetLastError();
			throw new StreamedMediaException(errStr);
		}
	}

    public void close(AudioDeviceInfo abatch, int nCompressorInstance)
      throws StreamedMediaException
    {
		if (!devAudioClose(abatch.getDeviceID(), nCompressorInstance)) {
          String errStr = devAudioGetLastError();
		  throw new StreamedMediaException(errStr);
        }
	}



	/**
	 * A native handle of 0 means failure; any other value counts as success and is returned
	 * unchanged.
	 */
	public int open(AudioDeviceInfo audiodeviceinfo)
		throws StreamedMediaException
	{
		int nDeviceOpened = 0;
		nDeviceOpened = devAudioOpen(audiodeviceinfo.getDeviceID());
		if (nDeviceOpened == 0)
		{
			String errStr = devAudioGetLastError();
			throw new StreamedMediaException(errStr);
		}	
		return nDeviceOpened;
	}
	
	public NativeAudioDevice( String Path )
	{
		NativeRuntime runtime = NativeRuntime.getInstance();
		runtime.loadDLL(Path);
	}
}
