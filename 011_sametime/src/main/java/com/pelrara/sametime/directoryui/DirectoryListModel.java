/*
 * Tree model for directory entries that can drop group entries from each inserted batch before
 * storing it. insertNodes filters the batch, hands it to the base model, and then calls
 * chunkInserted on every registered listener with the caller's onlyChunk and atEnd flags. Each
 * listener in m_listeners must therefore be a DirectoryListModelListener.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.guiutils.tree.TreeModel;

import java.util.Enumeration;
import java.util.Vector;

class DirectoryListModel extends TreeModel {

  public DirectoryListModel() {
    super();
  }

  private boolean showGroups = true;

  /** Sets whether group entries are listed. */
  public void setShowGroups(boolean showGroups){
    this.showGroups = showGroups;
  }

  public void insertNodes(Vector nodes, boolean onlyChunk, boolean atEnd){
    // Group entries (node type 1) are left out while groups are not shown.
    if (!showGroups) {
      // A new Vector is built, so the caller's vector keeps its group nodes, and objects that are
      // not DirectoryNodes always pass.
      Vector shown = new Vector();
      for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
        Object node = e.nextElement();
        if (!(node instanceof DirectoryNode) || ((DirectoryNode)node).getType() != 1)
          shown.addElement(node);
      }
      nodes = shown;
    }
    super.insertNodes(nodes);
    notifyChunkInserted(onlyChunk,atEnd);
  }


  private void notifyChunkInserted(boolean onlyChunk, boolean atEnd){
    Enumeration e = m_listeners.elements();
    while (e.hasMoreElements()){
      DirectoryListModelListener l = (DirectoryListModelListener)e.nextElement();
      l.chunkInserted(onlyChunk,atEnd);
    }
  }

}
