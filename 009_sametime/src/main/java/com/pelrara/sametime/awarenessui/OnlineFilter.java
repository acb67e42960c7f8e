package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.guiutils.tree.Filter;
import com.pelrara.sametime.guiutils.tree.ModelNode;

/**
 * Shows only the users who are online.
 */
class OnlineFilter implements Filter {

    public boolean showNode(ModelNode node) {
        // Any node that is not an AwarenessNode is always shown; only AwarenessNodes are filtered
        // by online state.
        return !(node instanceof AwarenessNode) || ((AwarenessNode) node).isOnline();
    }
}
