package com.pelrara.sametime.util;

public abstract interface Sortable
{
  /**
   * Negative, zero or positive as this item sorts before, with or after the other in ascending
   * order. VectorSorter flips the test for descending.
   */
  public abstract int compareTo(Sortable paramSortableItem);
}
