package com.pelrara.sametime.util;

/**
 * Implement this interface to make your class sortable by the STSort class.
 */

public interface STSortable {

	/**
	 * Negative, zero or positive as this sorts before, equal to or after o.
	 */
	public int compareTo(STSortable o);
}
