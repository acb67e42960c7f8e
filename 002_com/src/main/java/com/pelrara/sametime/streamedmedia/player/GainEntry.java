/*
 * Plain mutable record pairing an int index with gain and bias floats.
 */
package com.pelrara.sametime.streamedmedia.player;

class GainEntry {
  int index;
  float gain;
  float bias;
}
