/*
 * Callbacks for page changes: a page added or removed, new image bytes for a page, or a changed
 * rectangle on a page.
 */
package com.pelrara.sametime.whiteboard.event;

import com.pelrara.sametime.whiteboard.PageModel;

import java.awt.Rectangle;

public interface WhiteboardPageListener {
   public void pageAdded(PageModel pagemodel);

   public void pageRemoved(PageModel pagemodel);

   public void pageImageUpdated(PageModel pagemodel, byte[] imageData);

   public void regionUpdated(PageModel pagemodel, Rectangle rectangle);
}
