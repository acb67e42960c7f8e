/*
 * Keeps an awareness list's nodes in step with status updates from the superclass and with
 * attribute events, which it receives as an AttributeListener. Attribute changes and removals are
 * written into each node's attribute table under the attribute key boxed as an Integer. A node is
 * redrawn only when that key is watched. A single-node TreeEvent is sent only when no resort
 * happened, so a resort by itself stands for the view update.
 */
package com.pelrara.sametime.awarenessui.list;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.guiutils.tree.TreeEvent;

import java.util.Hashtable;

public class AwarenessListModel
    extends AwarenessModel
    implements AttributeListener
{

    /**
     * The superclass handling runs first; only then is each node found for a delivered user given
     * that user object as its new key, and users without a node are skipped.
     */
    protected void handleStatusChanged(STWatchedUser[] awatchedusers)
    {
        super.handleStatusChanged(awatchedusers);
        // Keep the node keys pointing at the latest user instances
        for(int i = 0; i < awatchedusers.length; i++)
        {
            AwarenessNode awarenessnode = (AwarenessNode)getNode((Object)awatchedusers[i]);
            if(awarenessnode != null)
                awarenessnode.setKey(awatchedusers[i]);
        }

    }

    /**
     * Content query results and query failures leave the list untouched.
     */
    public void attrContentQueried(AttributeEvent attributeevent)
    {
    }

    public void queryAttrContentFailed(AttributeEvent attributeevent)
    {
    }

    public AwarenessListModel(STSession stsession)
    {
        super(stsession);
    }

    /**
     * Events for objects that have no node are ignored. The redraw happens before the resort
     * check, and the single-node event is sent only when the node was redrawn and resortIfNeeded
     * reports no resort.
     */
    public void attrRemoved(AttributeEvent attributeevent)
    {
        AwarenessNode awarenessnode = (AwarenessNode)getNode(attributeevent.getWatchedObject());
        if(awarenessnode != null)
        {
            // The key is boxed as an Integer to match the keys that attrChanged stores.
            awarenessnode.getAttributes().remove(new Integer(attributeevent.getAttributeKey()));
            boolean nodeUpdated = false;
            if(isAttribWatched(attributeevent.getAttributeKey()))
            {
                updateNode(awarenessnode);
                nodeUpdated = true;
            }
            boolean resorted = resortIfNeeded(attributeevent.getAttributeKey());
            if(nodeUpdated && !resorted)
            {
                AwarenessNode aawarenessnode[] = new AwarenessNode[1];
                aawarenessnode[0] = awarenessnode;
                sendEvent(new TreeEvent((short)1, aawarenessnode));
            }
        }
    }

    /**
     * Stores every attribute in the event, replacing any earlier value under the same key. The
     * node is redrawn once after the loop, however many watched keys changed. Example: keys 7 and
     * 9 arrive and only 9 is watched; both are stored, one updateNode runs, and the event is sent
     * unless a resort happened.
     */
    public void attrChanged(AttributeEvent attributeevent)
    {
        AwarenessNode awarenessnode = (AwarenessNode)getNode(attributeevent.getWatchedObject());
        if(awarenessnode != null)
        {
            STExtendedAttribute astextendedattribute[] = attributeevent.getAttributeList();
            boolean nodeUpdated = false;
            Hashtable hashtable = awarenessnode.getAttributes();
            for(int i = 0; i < astextendedattribute.length; i++)
            {
                // If one key appears twice in the same event, the later entry wins because put
                // overwrites.
                hashtable.put(new Integer(astextendedattribute[i].getKey()), astextendedattribute[i]);
                if(isAttribWatched(astextendedattribute[i].getKey()))
                    nodeUpdated = true;
            }

            if(nodeUpdated)
                updateNode(awarenessnode);
            // Stop at the first attribute that caused a resort
            boolean resorted = false;
            for(int j = 0; !resorted && j < astextendedattribute.length; j++)
                resorted = resortIfNeeded(astextendedattribute[j].getKey());

            if(nodeUpdated && !resorted)
            {
                AwarenessNode aawarenessnode[] = new AwarenessNode[1];
                aawarenessnode[0] = awarenessnode;
                sendEvent(new TreeEvent((short)1, aawarenessnode));
            }
        }
    }
}
