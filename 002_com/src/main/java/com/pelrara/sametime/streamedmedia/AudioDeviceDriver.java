package com.pelrara.sametime.streamedmedia;

/**
 * Each call names its device through the AudioDeviceInfo argument. The meaning of open's int and
 * writeBuffer's boolean is left to implementations.
 */
public interface  AudioDeviceDriver {

    /**
	  * Opens the  stream buffers required for streaming.
	  */
    public int open(AudioDeviceInfo deviceInfo, int bufferSize)
        throws StreamedMediaException;

    /**
	  * Clears and closes the  stream buffers used for streaming.
	  */
    public void close(AudioDeviceInfo deviceInfo)
        throws StreamedMediaException;

    /**
	  * Writes audio data to the  buffer.
	  */
    public boolean writeBuffer(AudioDeviceInfo deviceInfo, 
                               byte[] buffer, int length)
        throws StreamedMediaException;

    /**
	  * Get a list of audio devices.
	  */
    public AudioDeviceInfo[] getDeviceInfo();

    /**
	  * Show the audio config dialog for the specified  audio device.
	  */
    public void showAudioConfigDialog(AudioDeviceInfo deviceInfo);
}
