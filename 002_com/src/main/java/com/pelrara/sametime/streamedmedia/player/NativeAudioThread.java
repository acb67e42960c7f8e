/*
 * Plays samples from an AudioRingBuffer on a native output device through a dedicated thread.
 * startStream stores the buffer and starts one thread running run, which opens the device,
 * repeatedly reads blocks of 768 samples, converts them to bytes and writes them, then closes the
 * device. stopStream clears the running flag and waits for the thread to end; its stream argument
 * is not used.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.AudioDeviceDriver;

public class NativeAudioThread extends AudioEngine implements Runnable {
  private AudioDeviceDriver audioOutput = null;
  private AudioDeviceInfo device = null;
  private AudioRingBuffer source = null;
  private int bufferSize = 0;
  private Thread thread = null;
  private boolean running = true;

  public void run() {
    short[] samples = new short[bufferSize];
    byte[] buffer = new byte[bufferSize*2];
    int temp = 0;

    try {
      audioOutput.open(device, OPEN_FLAGS);
    } catch (Exception e) {
      System.out.println(e);
      // An open failure reports state 2 and ends the thread without entering the loop.
      fireStateChanged(2);
      return;
    }

    while (running) {
        try {
          // Only a full block is written; a short read or any write exception ends playback, and
          // the device is still closed below.
          if ((temp = source.readSamples(samples, 0, bufferSize)) == bufferSize) {
            // convert samples to little-endian bytes
            for (int i = 0; i < bufferSize; i++) {
              // Little-endian 16-bit order: sample 0x1234 becomes bytes 0x34 then 0x12.
              buffer[i*2] = (byte)(samples[i]);
              buffer[i*2+1] = (byte)(samples[i]>>8);
            }
            audioOutput.writeBuffer(device, buffer, buffer.length);
          } else {
            System.out.println("NativeAudioEngine: invalid length");
            break;
          }
        } catch (Exception e) {
          System.out.println("NativeAudioEngine: exception - aborting thread due to write failure");
          break;
        }
    }

    try {
      audioOutput.close(device);
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  public NativeAudioThread (AudioDeviceDriver audioOutput, AudioDeviceInfo device) {
    this.audioOutput = audioOutput;
    this.device = device;
    bufferSize = FRAME_SIZE;
  }

  public void setThreadPriority(int priority) {

  }

  public void stopStream(AudioRingBuffer stream) {
    if (thread != null) {
      running = false;
      try {
        thread.join();
      } catch (Exception e) {}
      thread = null;
    }
  }

  public void startStream(AudioRingBuffer stream) {
    // Only one thread at a time; a second start while one runs is only logged.
    if (null == thread) {
      source = stream;
      running = true;
      thread = new Thread(this);
      thread.setName("Player - Native Audio Thread");
      thread.start();
    } else {
      System.out.println("NativeAudioEngine.start: ERROR - thread already running");
    }
  }

  private static final int MAX_BUFFER = 76000;
  private static final long TIMEOUT_MS = 10000;
  private static final int OPEN_FLAGS = 4;
  private static final int MAX_SAMPLES = 1600;
  private static final int MIN_SAMPLES = 400;
  private static final int FRAME_SIZE = 768;
}
