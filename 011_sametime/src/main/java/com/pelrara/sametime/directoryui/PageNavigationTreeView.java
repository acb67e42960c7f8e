/*
 * Tree view that surrounds each chunk of directory entries with paging rows. The constructor loads
 * the two arrow images and the directoryui bundle from the session's "Resource loader" component,
 * so the session must offer it. chunkInserted uses these whenever the model reports a chunk.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.TreeView;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;

class PageNavigationTreeView extends TreeView implements DirectoryListModelListener {

  public PageNavigationTreeView(DirectoryTreeModel model, STSession session) {
    super( model, (short) 1, true);
    //get images
    ResourceLoaderService rls = (ResourceLoaderService)session.getCompApi("Resource loader");
    this.nextPageImage = rls.getImage("images/NextPage.gif");
    this.prevPageImage = rls.getImage("images/PrevPage.gif");
    //get resource bundle.
    resourceBundle = rls.getBundle("properties/directoryui");
  }

  /**
   * A previous-page row goes in at index 0 unless the chunk is flagged atEnd. A next-page row goes
   * in at index -1 unless it is the only chunk.
   */
  public void chunkInserted(boolean onlyChunk, boolean atEnd){
    if (!atEnd){
      insertNode(new DirectoryNode("", resourceBundle.getString("PREV_PAGE"), prevPageImage, DirectoryNode.TYPE_PREV), 0);
    }
    if(!onlyChunk){
      insertNode(new DirectoryNode("", resourceBundle.getString("NEXT_PAGE"), nextPageImage, DirectoryNode.TYPE_NEXT), -1);
    }
  }


  private STBundle resourceBundle;

  private Image
    prevPageImage,
    nextPageImage;
}
