/*
 * Keeps a bounded, time-limited window of (value, length, time) entries in three parallel ring
 * arrays, tracking the smallest and largest value and statistics on negative, or late, values. add
 * evicts entries older than time minus windowSize and then, if still full, the oldest one before
 * appending; removeHead keeps the statistics in step with each eviction. The extremes are
 * rescanned lazily, only after an evicted entry held one. shift adds an offset to every stored
 * value and rebuilds the late statistics.
 */
package com.pelrara.sametime.streamedmedia.player;

public class TimeWindow {
  private long maxTime = Long.MIN_VALUE;
  private long minTime = Long.MAX_VALUE;
  private long lastTime = 0;
  private long windowSize = 0;
  /**
   * lateCount counts runs of consecutive negative values, lateEvents each negative value,
   * lateAmount the sum of min(len, -value). E.g. values 5, -2, -3, 4, -1 with large lengths give 2
   * runs, 3 events, amount 6.
   */
  private int lateCount = 0;
  private int lateEvents = 0;
  private int lateAmount = 0;

  private int[] lengths = null;
  private long[] values = null;
  private long[] durations = null;
  private int capacity = 0;
  private int head = 0;
  private int tail = 0;
  private int size = 0;
  private boolean needsRescan = false;

  public void clear() {
    // Arrays are not zeroed; only the size entries from head are ever read.
    head = tail = size = 0;
    needsRescan = false;
    minTime = Long.MAX_VALUE;
    maxTime = Long.MIN_VALUE;
    lastTime = 0;
    lateCount = lateEvents = lateAmount = 0;
  }

  public void shift(long offset) {
    int index = 0;
    long newVal = 0;

    // adjust late packet stats
    if (size > 0) {
      // Late statistics are rebuilt from head to tail; lastTime starts at 0 so a leading negative
      // value opens a run, and an empty window leaves the extreme sentinels unshifted.
      lastTime = 0;
      lateEvents = 0;
      lateAmount = 0;
      lateCount = 0;
      index = head;
      for (int i = 0; i < size; i++) {
        newVal = values[index] + offset;

        if (newVal < 0) {
          int val = lengths[index];
          // The late amount is capped by the entry length: value -50 with length 20 adds 20.
          int v2 = (int)(-newVal);
          val = (val < v2) ? val : v2;

          lateEvents++;
          lateAmount += val;

          if (lastTime >= 0) {
            lateCount++;
          }
        }
        lastTime = newVal;
        values[index++] = newVal;

        if (index == capacity) {
          index = 0;
        }
      }

      // adjust val extremes
      maxTime += offset;
      minTime += offset;
    }
  }

  public int getLateCount() {
    return lateCount;
  }

  public int getLateAmount() {
    return lateAmount;
  }

  public int getLateEvents() {
    return lateEvents;
  }

  public int size() {
    return this.size;
  }

  public long getMinValue() {
    return minTime;
  }

  public long getMaxValue() {
    return maxTime;
  }


  private void removeHead() {
    int tmpVal = 0;

    long oldVal = values[head];
    int oldLen = lengths[head++];

    if (head == capacity) {
      head = 0;
    }
    size--;

    // rescan if we're deleting current min/max
    if (oldVal == maxTime || oldVal == minTime) {
      needsRescan = true;
    }

    // late packet stats
    if (oldVal < 0) {
      tmpVal = (int)(-oldVal);
      tmpVal = (oldLen < tmpVal) ? oldLen : tmpVal;
      lateEvents--;
      lateAmount -= tmpVal;
      // A run ends here only when the next entry is non-negative or none is left, so lateCount
      // drops once per run.
      if (size == 0 || values[head] >= 0) {
        lateCount--;
      }
    }
  }

  public void add(long value, int len, long time) {
    int tmpVal = 0;
    // delete any entries preceding window time
    long windowStart = time - windowSize;
    int count = size;
    // E.g. windowSize 1000 at time 5000 removes leading entries timed before 4000; eviction stops
    // at the first newer entry and after at most one pass over size.
    for (int i = 0; i < count && durations[head] < windowStart; i++) {
      removeHead();
    }

    // delete oldest entry if capacity exceeded
    if (size == capacity) {
      removeHead();
    }

    // recalculate min/max if we've deleted the extreme value
    if (needsRescan) {
      maxTime = Long.MIN_VALUE;
      minTime = Long.MAX_VALUE;

      int index = head;
      long val = 0;
      for (int i = 0; i < size; i++) {
        val = values[index++];
        if (index == capacity) {
          index = 0;
        }

        if (val > maxTime) {
          maxTime = val;
        }
        if (val < minTime) {
          minTime = val;
        }
      }

      needsRescan = false;
    }

    values[tail] = value;
    lengths[tail] = len;
    durations[tail++] = time;
    if (tail == capacity) {
      tail = 0;
    }
    size++;

    maxTime = (value > maxTime) ? value : maxTime;
    minTime = (value < minTime) ? value : minTime;

    if (value < 0) {
      tmpVal = (int)(-value);
      tmpVal = (len < tmpVal) ? len : tmpVal;
      lateEvents++;
      lateAmount += tmpVal;
      if (lastTime >= 0) {
        lateCount++;
      }
    }
    lastTime = value;
  }

  /**
   * add throws ArrayIndexOutOfBoundsException for a queueSize of 0, since it always touches index
   * head or tail.
   */
  public TimeWindow(long windowSize, int queueSize) {
    this.windowSize = windowSize;
    capacity = queueSize;

    values = new long[capacity];
    lengths = new int[capacity];
    durations = new long[capacity];
  }

}
