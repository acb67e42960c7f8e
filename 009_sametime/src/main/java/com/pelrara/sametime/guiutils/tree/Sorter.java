package com.pelrara.sametime.guiutils.tree;

/**
 * Orders the nodes of a TreeModel among their siblings.
 */
public interface Sorter {

    /** Negative, zero or positive as n1 sorts before, with or after n2. */
    public int compare(ModelNode n1, ModelNode n2);
}
