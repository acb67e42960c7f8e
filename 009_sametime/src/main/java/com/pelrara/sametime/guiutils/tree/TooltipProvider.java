package com.pelrara.sametime.guiutils.tree;

/**
 * Gives the tooltip text of a node of a TreeView.
 */
public interface TooltipProvider {

    /**
     * Takes a TreeNode of the view, not a ModelNode as Filter and Sorter do.
     */
    public String getTooltipText(TreeNode node);
}
