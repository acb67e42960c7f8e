/*
 * Decodes H.263 frames to RGB through native code and exposes the last image properties and frame
 * buffer to the VideoSink caller. The decode method resizes the RGB buffer when the frame-size
 * code changes, then passes the current decoder instance to H263toRGB. On the first call that
 * instance is -1. Later calls reuse the instance number recovered from the native result, and
 * close releases it only once one exists.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.streamedmedia.VideoSink;
import com.pelrara.sametime.streamedmedia.recorder.NativeRuntime;

public class NativeVideoLibrary implements VideoSink {

  private int Last_Image_Type;
  private int Last_Image_Height;
  private int Last_Image_Width;
  private int RGB_Frame[];
  private int Frame_Size;
  private int Compressor_Instance_Number;

  public NativeVideoLibrary(String dllName) {

    Last_Image_Width = 0;
    Last_Image_Height = 0;
    Frame_Size = -1;
    // -1 means no native decoder has been assigned yet.
    Compressor_Instance_Number = -1;
    NativeRuntime nativeRuntime = NativeRuntime.getInstance();

    nativeRuntime.loadDLL(dllName);
  }

  public void close() {

    // Skipped while still -1, before any decode has returned an instance.
    if (Compressor_Instance_Number >= 0) {
      H263DecoderClose(Compressor_Instance_Number);
    }
  }

  public int getImageType() {

    return Last_Image_Type;
  }

  public int getImageHeight() {

    return Last_Image_Height;
  }

  public int getImageWidth() {

    return Last_Image_Width;
  }

  public int[] getRGBFrame() {

    return RGB_Frame;
  }

  public int decode(byte buffer[], int length, int frameType, int
    frameSize) {

    int result = 1;

    // The buffer is reallocated only when the size code changes. An unlisted code keeps the
    // previous buffer; for example, code 2 gives 176*144 = 25344 ints.
    if (Frame_Size != frameSize) {
      Frame_Size = frameSize;

      switch (Frame_Size) {
        case 1 :
          RGB_Frame = new int[12288];

          break;

        case 2 :  // QCIF
          RGB_Frame = new int[176 * 144];

          break;

        case 3 :  // CIF
          RGB_Frame = new int[352 * 288];

          break;

        case 4 :
          RGB_Frame = new int[110592];

          break;
      }
    }

    int result1 = H263toRGB(Compressor_Instance_Number,
      buffer, length, frameType);

    // A positive result carries the decoder instance plus one; otherwise
    // the negated instance plus one is returned and decoding failed.
    if (result1 > 0) {
      // For example, result1 = 3 gives instance 2.
      Compressor_Instance_Number = result1 - 1;
    }
    else {
      // For example, result1 = -3 gives (-3 + 1) * -1 = 2, and decode returns 0.
      Compressor_Instance_Number = (result1 + 1) * -1;
      result = 0;
    }

    return result;
  }

  private native void H263DecoderClose(int Compressor_Instance_Number);

  private native int H263toRGB(int Compressor_Instance_Number,
    byte y[],
    int Length,
    int frameType);
}
