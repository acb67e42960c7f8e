package com.pelrara.sametime.guiutils.tree;

/**
 * Decides which nodes of a TreeModel are shown.
 */
public interface Filter {

    public boolean showNode(ModelNode node);
}
