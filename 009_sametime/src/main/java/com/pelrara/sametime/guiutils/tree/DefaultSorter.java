/*
 * Orders nodes by their values compared in lower case.
 */
package com.pelrara.sametime.guiutils.tree;

public class DefaultSorter implements Sorter {
    public int compare(ModelNode n1, ModelNode n2) {
    	return n1.getValue().toLowerCase().compareTo(n2.getValue().toLowerCase());
    }
}
