package com.pelrara.sametime.commui;

import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.awarenessui.list.AwarenessListModel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.awt.event.KeyEvent;

/**
 * ResolveListController
 *
 * When the user tries to find a name that resolves to multiple matches,
 * the ResolvePanel uses this controller for the AwarenessList.
 * It notifies a single listener when the user has selected a name
 * from the list.
 */
/*package*/ class ResolveListController extends ChatController {
    
    private ResolveListListener m_resolveView;

    public ResolveListController (AwarenessList list, ResolveListListener l) {
	// The list's model must be an AwarenessListModel or this cast fails.
	super((AwarenessListModel)list.getModel());
	m_resolveView = l;
    }
    
    /**
     * Passes the double-clicked user to the listener.
     *
     * @param node the node being double-clicked on.
     */
    public void nodeDoubleClicked (TreeNode node) {
	STUser user = (STUser)node.getKey();
	// A null name tells ResolvePanel the pick came from the list, so it falls back to the name
	// first typed.
	m_resolveView.stObjectSelected(null, user);
    }

    protected void initPopup() {
	m_popup.add(m_message);
    }

    public void keyPressed(KeyEvent e) {
        // See if it's the Enter key they pressed
   	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	    // See if they have one and only one item selected
	    if ((m_selectedNodes != null) &&
		(m_selectedNodes.size() == 1)) {
		// now call the nodeDoubleClicked method passing in the node
		nodeDoubleClicked((TreeNode)m_selectedNodes.firstElement());
	    }
	}
    }
}
