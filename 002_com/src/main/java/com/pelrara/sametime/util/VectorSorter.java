package com.pelrara.sametime.util;

import java.util.Vector;

public class VectorSorter
{
  private int order;
  private Vector items;
  /**
   * Quicksort unless set otherwise; the order starts ascending.
   */
  private int algorithm = 1;
  public static final int ORDER_DESCENDING = 1;
  public static final int ORDER_ASCENDING = 0;
  public static final int ALGORITHM_QUICK = 1;
  public static final int ALGORITHM_MERGE = 0;
  private static final boolean INCLUDE_ALL = true;
  private static final boolean REVERSE_DEFAULT = false;
  private static final boolean CASE_SENSITIVE = false;

  /**
   * Values other than 0 and 1 are reported on stdout and leave the order as it was.
   */
  public synchronized void setOrder(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
    case 1:
      this.order = paramInt;
      break;
    default:
      System.out.println("STSort.setSortOrder() INVALID SORT ORDER");
    }
  }

  /**
   * Sorts the held Vector in place and returns that same Vector. A null Vector or one of fewer
   * than two items comes back unchanged.
   */
  public synchronized Vector sort()
  {
    if ((this.items != null) && (this.items.size() > 1))
    {
      switch (getAlgorithm())
      {
      case 0:
        MergeSort(0, this.items.size() - 1);
        break;
      case 1:
        QuickSort(0, this.items.size() - 1);
      }
    }

    return this.items;
  }

  public int getOrder()
  {
    return this.order;
  }

  private void Swap(int paramInt1, int paramInt2) {
    Object localObject1 = null;
    localObject1 = this.items.elementAt(paramInt1);
    this.items.setElementAt(this.items.elementAt(paramInt2), paramInt1);
    this.items.setElementAt(localObject1, paramInt2);
  }

  private void QuickSort(int paramInt1, int paramInt2)
  {
    int i = 0;
    int j = 0;
    Sortable localSortableItem1 = null;
    Sortable localSortableItem2 = null;
    if (paramInt1 >= paramInt2)
      return;

    // The middle element is moved to the front as the pivot, so input that is already sorted does
    // not hit the worst case.
    Swap(paramInt1, (paramInt1 + paramInt2) / 2);
    i = paramInt1;

    // i ends at the last item that goes before the pivot. Items that tie with the pivot stay on
    // the right.
    for (j = paramInt1 + 1; j <= paramInt2; j++)
    {
      localSortableItem1 = (Sortable)this.items.elementAt(j);
      localSortableItem2 = (Sortable)this.items
        .elementAt(paramInt1);

      if ((getOrder() == 1) && 
        (0 < localSortableItem1.compareTo(localSortableItem2))) {
        i++;
        Swap(i, j);
      }
      else
      {
        if ((getOrder() != 1) && 
          (0 > localSortableItem1.compareTo(localSortableItem2))) {
          i++;
          Swap(i, j);
        }

      }

    }

    // The pivot moves to its final place i, and each side is then sorted on its own.
    Swap(paramInt1, i);
    QuickSort(paramInt1, i - 1);

    QuickSort(i + 1, paramInt2);
  }

  /**
   * Merges the sorted runs lo..mid and mid+1..hi in place. A right-run item that goes first is
   * shifted in, moving the rest of the left run up one, so no extra array is needed. Ties take the
   * left item first, which keeps equal items in order.
   */
  private void MergeRuns(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramInt1;
    int j = paramInt2 + 1;
    Sortable localSortableItem1 = null;
    Sortable localSortableItem2 = null;

    while ((i <= paramInt2) && (j <= paramInt3))
    {
      localSortableItem1 = (Sortable)this.items.elementAt(i);
      localSortableItem2 = (Sortable)this.items.elementAt(j);
      if ((getOrder() == 1) && 
        (localSortableItem1.compareTo(localSortableItem2) >= 0)) {
        i++;
      }
      else
      {
        if ((getOrder() != 1) && 
          (localSortableItem1.compareTo(localSortableItem2) <= 0)) {
          i++;
        }
        else
        {
          Object localObject2 = this.items.elementAt(j);

          for (int k = j; k > i; k--) {
            this.items.setElementAt(this.items.elementAt(k - 1), k);
          }

          this.items.setElementAt(localObject2, i);

          // The inserted item took a left slot, so the left run's end and the right run's start
          // both move up one.
          paramInt2++; j++;
        }
      }
    }
  }

  private void MergeSort(int paramInt1, int paramInt2)
  {
    // lo <= hi always holds here: sort needs at least two items, and the two halves never cross.
    if (paramInt1 == paramInt2)
      return;

    MergeSort(paramInt1, (paramInt1 + paramInt2) / 2);

    MergeSort((paramInt1 + paramInt2) / 2 + 1, paramInt2);

    MergeRuns(paramInt1, (paramInt1 + paramInt2) / 2, paramInt2);
  }

  public int getAlgorithm()
  {
    return this.algorithm;
  }

  /**
   * Other values are reported on stdout and ignored.
   */
  public synchronized void setAlgorithm(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
    case 1:
      this.algorithm = paramInt;
      break;
    default:
      System.out.println("STSort.setSortOrder() UNKNOWN SORTING ALGORITHM");
    }
  }

  /**
   * The Vector is kept, not copied, so sort reorders the caller's own Vector.
   */
  public synchronized void setElements(Vector paramVector)
  {
    this.items = paramVector;
  }

  public VectorSorter()
  {
    this.order = 0;

    this.items = null;
  }
}
