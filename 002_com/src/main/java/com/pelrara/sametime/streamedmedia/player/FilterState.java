/*
 * Per-instance state: an index, a two-slot int history, a count and four separate CodingContext
 * objects.
 */
package com.pelrara.sametime.streamedmedia.player;

class FilterState {
  private static int ORDER = 4;

  int index = 0;

  /**
   * ORDER >> 1 is 4 >> 1, so the history holds 2 slots.
   */
  int history[] = new int[ORDER >> 1];

  int count = 0;

  CodingContext contexts[] = { new CodingContext(), new CodingContext(),
                         new CodingContext(), new CodingContext() };

}
