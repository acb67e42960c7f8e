/*
 * Mutable holder of seven int fields, with no behavior of its own.
 */
package com.pelrara.sametime.streamedmedia.player;

class CodingContext {
  int level;
  int count;
  int base;
  int step;
  int delta;
  int gain;
  int limit;
}
