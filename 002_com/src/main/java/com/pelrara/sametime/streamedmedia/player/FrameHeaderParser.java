package com.pelrara.sametime.streamedmedia.player;

/** Utility class for parsing frame headers. */
final class FrameHeaderParser {
  /** Get overall frame length. */
  final static int readLength(byte[] data, int offset) {
    // Only the single byte at offset+3 is read, so the length is always 0 to 255.
    return ((int)data[offset+3] & 0xFF);
  }

  /** Return true if the frame is empty. */
  final static boolean isFrameEmpty(byte[] data, int offset) {
    // Empty means bit 0 of byte 1 and its top three bits are all clear.
    return ((data[offset+1] & 0x01) == 0 && (data[offset+2] & 0xE0) == 0);
  }

  /** Return extended frame flags. */
  final static int readFlags(byte[] data, int offset) {
    return (((int)data[offset+1] & 0xE0) >> 5);
  }

  /** Read extended frame flag 1. */
  final static int readBit1(byte[] data, int offset) {
    return ((((int)data[offset+1] & 0x02) == 0) ? 0 : 1);
  }

  /** Read extended frame flag 2. */
  final static int readBit2(byte[] data, int offset) {
    return ((((int)data[offset+1] & 0x04) == 0) ? 0 : 1);
  }

  /** Read extended frame flag 3. */
  final static int readBit3(byte[] data, int offset) {
    return ((((int)data[offset+1] & 0x08) == 0) ? 0 : 1);
  }

  /** Read extended frame flag 4. */
  final static int readBit4(byte[] data, int offset) {
    return ((((int)data[offset+1] & 0x10) == 0) ? 0 : 1);
  }

  /** Get end bit position for a packet fragment. */
  final static int readCount(byte[] data, int offset) {
    // The low three bits of the first byte, giving 0 to 7.
    return ((int)data[offset] & 0x07);
  }

  /** Get start bit position for a packet fragment. */
  final static int readSlot(byte[] data, int offset) {
    // Bits 3 to 5 of the first byte, giving 0 to 7.
    return (((int)data[offset] & 0x38) >> 3);
  }

  /** Read the frame type. */
  final static int readMode(byte[] data, int offset) {
    // Top three bits of byte 1: 0x20, 0x40 and 0x60 map to 1 to 3. Any other value, including
    // zero, gives 4.
    int result = 4;

    switch (((int)data[offset+1] & 0xE0)) {
      case 0x20: result = 1; break;
      case 0x40: result = 2; break;
      case 0x60: result = 3; break;
    }
    return result;
  }

  private final static boolean DEBUG = false;

  final static int readKind(byte[] data, int offset) {
    int result = 0;
    // Bit 7 clear gives 0. When bit 7 is set, bit 6 chooses between 1 and 2.
    if ((data[offset] & 0x80) == 0) {
      result = 0;
    } else {
      if ((data[offset] & 0x40) == 0) {
        result = 1;
      } else {
        result = 2;
      }
    }
    return result;
  }

}
