package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.guiutils.tree.TreeModel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tree model that tells its listeners about each chunk after the chunk's nodes are inserted.
 */
class DirectoryTreeModel extends TreeModel {

  public DirectoryTreeModel() {
    super();
  }

  public void insertNodes(Vector nodes, boolean onlyChunk, boolean atEnd){
    // Nodes go in before listeners are told, so listeners adding navigation nodes see the chunk.
    super.insertNodes(nodes);
    notifyChunkInserted(onlyChunk,atEnd);
  }


  private void notifyChunkInserted(boolean onlyChunk, boolean atEnd){
    // Every registered listener must be a DirectoryListModelListener, or the cast throws.
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()){
      DirectoryListModelListener l = (DirectoryListModelListener)e.nextElement();
      l.chunkInserted(onlyChunk,atEnd);
    }
  }

}
