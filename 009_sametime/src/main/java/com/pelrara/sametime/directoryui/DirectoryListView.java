/*
 * Displays directory model entries in a tree view with paging. When the model reports a chunk, a
 * previous-page node is inserted unless it is the first chunk, and a next-page node unless it is
 * the last. The view takes keyboard focus, and Enter acts like a double-click on the first
 * selected node.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.McListView;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.TreeView;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class DirectoryListView extends TreeView implements DirectoryListModelListener {
	private Image m_nextImg;
	private Image m_prevImg;
	private STBundle m_res;

	public DirectoryListView(McListView headerView, DirectoryListModel model, STSession session) {
		super(headerView, model);
		ResourceLoaderService service = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		m_nextImg = service.getImage("images/BtnNextTrans.gif");
		m_prevImg = service.getImage("images/BtnPrevTrans.gif");
		m_res = service.getBundle("properties/directoryui");
	}

	/**
	 * Both navigation nodes share one cell vector holding a single empty cell. The previous-page
	 * node goes to index 0 and the next-page node is inserted with index -1.
	 */
	public void chunkInserted(boolean lastChunk, boolean firstChunk) {
		CellData cellData = new CellData("");
		Vector v = new Vector();
		v.addElement(cellData);
		if (!firstChunk)
			insertNodeAtIndex(new DirectoryNode("", m_res.getString("PREV_PAGE"), m_prevImg, null, v, (short) 3), 0);

		if (!lastChunk)
			insertNodeAtIndex(new DirectoryNode("", m_res.getString("NEXT_PAGE"), m_nextImg, null, v, (short) 2), -1);			
	}

	public boolean isFocusTraversable() {
		return true;
	}

    /**
     * Enter is handled here so keyboard users get the same action as a mouse double-click. An
     * empty selection is ignored, and other keys use the tree's default handling.
     */
    public void keyPressed(KeyEvent ke) {
    	switch(ke.getKeyCode()) {
    		case KeyEvent.VK_ENTER:
    			Vector selected = super.getSelectedNodes();
    			if (selected != null && !selected.isEmpty())
    				super.nodeDoubleClicked((TreeNode)selected.elementAt(0));
    			break;
    		default:
    			super.keyPressed(ke);
    			break;
    	}
    }
}
