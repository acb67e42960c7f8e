package com.pelrara.sametime.util;

public abstract interface SortableItem
{
  public abstract int compareTo(SortableItem paramSortableItem);
}
