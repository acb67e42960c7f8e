package com.pelrara.sametime.util;

import java.util.Vector;

/**
 * Sorts a caller-supplied Vector of STSortable elements in place; the same Vector is returned.
 */
public class STSort {

	private static final boolean ERROR = true;

	public static final int MERGE_SORT = 0;
	public static final int QUICK_SORT = 1;

	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	private int Sorting_Algorithm = STSort.QUICK_SORT;
	private int Sorting_Order = STSort.ASCENDING;
	private Vector Sorting_Vector = null;

	public STSort() {
	}

	public synchronized void setSortingVector(Vector vec) {
		Sorting_Vector = vec;
	}

	public synchronized Vector sort() {
		if (Sorting_Vector != null && Sorting_Vector.size() > 1) {
			switch (getSortingAlgorithm()) {
			case STSort.MERGE_SORT:
				mergeSort(0, Sorting_Vector.size() - 1);
				break;

			case STSort.QUICK_SORT:
				quickSort(0, Sorting_Vector.size() - 1);
				break;
			}
		}

		return Sorting_Vector;
	}

	public synchronized void setSortingOrder(int order) {
		switch (order) {
		case STSort.ASCENDING:
		case STSort.DESCENDING:
			Sorting_Order = order;
			break;

		default:
			System.out.println("STSort.setSortOrder() INVALID SORT ORDER");
		}
	}

	public synchronized void setSortingAlgorithm(int algorithm) {
		switch (algorithm) {
		case STSort.MERGE_SORT:
		case STSort.QUICK_SORT:
			Sorting_Algorithm = algorithm;
			break;

		default:
			System.out.println("STSort.setSortOrder() UNKNOWN SORTING ALGORITHM");
		}
	}

	public int getSortingOrder() {
		return (Sorting_Order);
	}

	public int getSortingAlgorithm() {
		return (Sorting_Algorithm);
	}

	private void mergeSort(int firstIndex, int lastIndex) {

		if (firstIndex == lastIndex) {
			// there is only one element, it is sorted by itself
			return;
		}

		// Splits at the midpoint, so the left run includes the middle element and both runs are
		// non-empty.
		mergeSort(firstIndex, (firstIndex + lastIndex) / 2);
		mergeSort(((firstIndex + lastIndex) / 2) + 1, lastIndex);
		merge(firstIndex, ((firstIndex + lastIndex) / 2), lastIndex);
	}

	// in-place merge of the sorted runs [startIndex1..startIndex2] and [startIndex2+1..endIndex]
	private void merge(int startIndex1, int startIndex2, int endIndex) {

		int index1 = startIndex1; // for fast access to element 1
		int index2 = startIndex2 + 1; // for fast access to element 2
		STSortable element1 = null;
		STSortable element2 = null;
		Object element3 = null;

		// Each out-of-order element from the right run is rotated into place by shifting the left
		// remainder one slot right, so this merge uses no extra storage but costs quadratic time
		// in the worst case.
		while (index1 <= startIndex2 && index2 <= endIndex) {
			element1 = (STSortable) Sorting_Vector.elementAt(index1);
			element2 = (STSortable) Sorting_Vector.elementAt(index2);

			// if the order is descending
			if (getSortingOrder() == STSort.DESCENDING) {
				// Equal elements keep the left one first, which keeps merge sort stable in both
				// orders.
				if (element1.compareTo(element2) >= 0) {
					index1++;
				} else {
					element3 = Sorting_Vector.elementAt(index2);

					// move the elements between the two
					for (int index3 = index2; index3 > index1; index3--) {
						Sorting_Vector.setElementAt(Sorting_Vector
								.elementAt(index3 - 1), index3);
					}

					// place the nth element into the correct location
					Sorting_Vector.setElementAt(element3, index1);

					// increment index vars (ONLY)
					startIndex2++;
					index1++;
					index2++;
				}

			} else { // the order is ascending
				if (element1.compareTo(element2) <= 0) {
					index1++;
				} else {
					element3 = Sorting_Vector.elementAt(index2);

					// move the elements between the two
					for (int index3 = index2; index3 > index1; index3--) {
						Sorting_Vector.setElementAt(Sorting_Vector
								.elementAt(index3 - 1), index3);
					}

					// place the nth element into the correct location
					Sorting_Vector.setElementAt(element3, index1);

					// increment index vars (ONLY)
					startIndex2++;
					index1++;
					index2++;
				}
			} // END ELSE (ORDER IS ASCENDING)
		} // END WHILE
	} // END MERGE

	private void quickSort(int startIndex, int endIndex) {
		int compare = 0;
		int index1 = 0;
		STSortable element1 = null;
		STSortable element2 = null;

		if (startIndex >= endIndex) { // if both are the same, then ignore
			return;
		}
		// Moves the middle element to the start to serve as pivot, avoiding worst-case depth on
		// already sorted input.
		quickSortSwap(startIndex, ((startIndex + endIndex) / 2));
		index1 = startIndex;

		for (int index2 = startIndex + 1; index2 <= endIndex; index2++) {
			element1 = (STSortable) Sorting_Vector.elementAt(index2);
			element2 = (STSortable) Sorting_Vector.elementAt(startIndex);
			//exchange element if not already bigger/smaller
			//than pivot element (startIndex)
			// if the Sort Order is DESCENDING
			if (getSortingOrder() == STSort.DESCENDING) {
				compare = element1.compareTo(element2);
				// Elements strictly greater than the pivot, or strictly less when ascending,
				// gather just after the start; equal ones stay to the right.
				if (compare > 0) {
					index1++;
					quickSortSwap(index1, index2);
				}
			} else {
				compare = element1.compareTo(element2);
				if (compare < 0) {
					index1++;
					quickSortSwap(index1, index2);
				}
			}
		} // END FOR

		// Puts the pivot at its final position between the two partitions, which are then sorted
		// excluding it.
		quickSortSwap(startIndex, index1);
		quickSort(startIndex, index1 - 1);
		quickSort(index1 + 1, endIndex);
	} // END QUICK_SORT

	private void quickSortSwap(int index1, int index2) {
		Object element = null;
		element = Sorting_Vector.elementAt(index1);
		Sorting_Vector.setElementAt(Sorting_Vector.elementAt(index2), index1);
		Sorting_Vector.setElementAt(element, index2);
	} // END QUICK SORT SWAP

} // END STSort
