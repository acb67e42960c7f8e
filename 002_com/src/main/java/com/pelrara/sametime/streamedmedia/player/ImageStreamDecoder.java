/*
 * Reassembles video frames from sequenced packets and hands each complete frame to a VideoSink.
 * decode accepts only consecutive sequence numbers (65535 wraps to 0), treats a timestamp change
 * as a new frame, and passes start, middle and end fragments to appendFragment, which collects
 * them in one shared buffer. Fragments may split a byte: header bits give a start slot and an end
 * count, and the mask tables splice the two partial bytes. A sequence gap or a rejected fragment
 * discards what was collected, and collecting resumes only after the next last packet.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.VideoSink;

public class ImageStreamDecoder extends MediaFrameDecoder {
  private VideoSink imageDecoder = null;
  private byte[] buffer = new byte[100000];
  private long lastTimestamp = -1;
  private int lastSeq = -1;
  private int writePos = 0;
  private boolean needsResync = false;
  private int bitOffset = 0;
  private byte[] highMask;
  private byte[] lowMask;
  private int frameType = 2;
  private static final int MODE_START = 0;
  private static final int MODE_MIDDLE = 1;
  private static final int MODE_END = 2;
  private static final int SEQ_WRAP = (int) Math.pow(2.0, 16.0);

  /** Append a packet fragment to frame buffer, adjusting for bit alignment. */
  private boolean appendFragment(byte[] data, int offset, int length, int type) {
    boolean result = true;
    if (type == MODE_START) {
      writePos = 0;
      bitOffset = 0;
    }
    // Each fragment has a 4-byte header with payload from offset+4; rejected are a middle or end
    // fragment with nothing collected, fewer than 5 bytes, a slice outside data, or overflow of
    // the 100000-byte buffer.
    if (type != MODE_START && writePos == 0) {
      result = false;
    } else if (length < 5 || offset < 0 || offset + length > data.length
               || writePos + length > buffer.length) {
      result = false;
    } else {
      int bitStart = FrameHeaderParser.readSlot(data, offset);
      // A split byte must be completed exactly: the fragment's start slot plus the previous
      // fragment's end count must be 8, e.g. 3 + 5; a start fragment must have slot 0.
      if (type != MODE_START && bitStart != 0 && (bitStart + bitOffset) != 8) {
        result = false;
      } else if (bitStart > 0 && writePos == 0) {
        result = false;
      } else {
      	bitOffset = FrameHeaderParser.readCount(data, offset);
        if (bitStart > 0) {
          // Step back onto the partial last byte: slot 3 keeps its top three bits (highMask 0xE0)
          // and takes the low five from the new byte (lowMask 0x1F).
          writePos--;
          byte v1 = (byte)(data[offset+4] & lowMask[bitStart]);
          byte v2 = (byte)(buffer[writePos] & highMask[bitStart]);
          buffer[writePos] = (byte)(v1 | v2);
        } else {
          buffer[writePos] = data[offset+4];
        }

        System.arraycopy(data, offset+5, buffer, writePos+1, length-5);
        // One byte for data[offset+4] plus length-5 copied bytes; after a merge writePos was
        // stepped back first, so net growth is length-5.
        writePos += (length-4);

        if (type == MODE_END) {
          buffer[writePos] = 0;
          buffer[writePos+1] = 0;
          buffer[writePos+2] = 0;
          buffer[writePos+3] = 0;
          writePos += 4;
        }
      }
    }
    return result;
  }

  /** Reset decoder state. */
  private void reset() {
    writePos = 0;
    bitOffset = 0;
  }

  /** Decode a packet, returning the image decoder's result. */
  public int decode(byte[] data, int offset, int len, long timestamp, int sequence, boolean isLast) {
    int result = 0;
    boolean needsReset = true;
    // Anything other than exactly one past the last sequence, or 0 after 65535, sets needsResync
    // and drops the partial frame.
    if ((sequence == 0 && lastSeq == SEQ_WRAP - 1) || (sequence - lastSeq == 1)) {
      if (isLast) {
        // A last packet with a new timestamp is a whole frame in one packet, decoded straight from
        // data past the 4-byte header.
        if (lastTimestamp != timestamp) {
          frameType = FrameHeaderParser.readMode(data, offset);
          result = imageDecoder.decode(data, offset+4, len-4, frameType);
        } else if (! needsResync) {
          if (appendFragment(data, offset, len, MODE_END)) {
            frameType = FrameHeaderParser.readMode(data, offset);
            result = imageDecoder.decode(buffer, 0, writePos - 1, frameType);
          }
        }
        // needsReset stays true on every last packet, so the buffer is emptied after it, and
        // clearing needsResync lets the next frame be collected.
        needsResync = false;
      } else {
        if (! needsResync) {
          if (lastTimestamp != timestamp) {
            if (appendFragment(data, offset, len, MODE_START)) {
              needsReset = false;
            }
          } else {
            if (appendFragment(data, offset, len, MODE_MIDDLE)) {
              needsReset = false;
            }
          }
        }
      }
    } else {
      needsResync = true;
    }

    if (needsReset) {
      reset();
    }
    lastSeq = sequence;
    lastTimestamp = timestamp;

    return result;
  }


  public int getBufferSize() {
    return frameType;
  }

  public int getPendingBytes() {
    return imageDecoder.getImageType();
  }

  public int getHeight() {
    return imageDecoder.getImageHeight();
  }

  public int getWidth() {
    return imageDecoder.getImageWidth();
  }

  public int[] getPlanes() {
    return imageDecoder.getRGBFrame();
  }

  /**
   * A null decoder falls back to a new H263Decoder(true).
   */
  public ImageStreamDecoder(VideoSink decoder) {
    if (decoder != null) {
      this.imageDecoder = decoder;
    } else {
      imageDecoder = new H263Decoder(true);
    }

    // highMask[n] keeps the top n bits of a byte and lowMask[n] the bottom 8-n; the splice reads
    // them only for slots 1 to 7.
    highMask = new byte[8];
    highMask[0] = (byte)(0 & 0xFF);
    highMask[1] = (byte)(128 & 0xFF);
    highMask[2] = (byte)(192 & 0xFF);
    highMask[3] = (byte)(224 & 0xFF);
    highMask[4] = (byte)(240 & 0xFF);
    highMask[5] = (byte)(248 & 0xFF);
    highMask[6] = (byte)(252 & 0xFF);
    highMask[7] = (byte)(254 & 0xFF);

    lowMask = new byte[8];
    lowMask[0] = (byte)(0 & 0xFF);
    lowMask[1] = (byte)(127 & 0xFF);
    lowMask[2] = (byte)(63 & 0xFF);
    lowMask[3] = (byte)(31 & 0xFF);
    lowMask[4] = (byte)(15 & 0xFF);
    lowMask[5] = (byte)(7 & 0xFF);
    lowMask[6] = (byte)(3 & 0xFF);
    lowMask[7] = (byte)(1 & 0xFF);
  }
}
