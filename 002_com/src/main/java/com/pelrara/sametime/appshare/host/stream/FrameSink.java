package com.pelrara.sametime.appshare.host.stream;

/**
 * Receives encoded frame data and the capture settings that shape it.
 */
public interface FrameSink {
   void sendPayload(byte[] payload);

   void writeBuffer(byte[] buffer, int length);

   void flush();

   void setActive(boolean active);

   void setFrameRate(int frameRate);

   void setBitDepth(int bitDepth);

   void setScale(int scale);

   void setQuality(int quality);

   void setRegion(int x, int y, int w, int h);
}
