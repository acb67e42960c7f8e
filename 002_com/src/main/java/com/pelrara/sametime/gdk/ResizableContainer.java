package com.pelrara.sametime.gdk;

import com.pelrara.sametime.gdk.event.SizeableListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Shows one content component in a view with a horizontal and a vertical ImageScrollBar. Content
 * larger than the view is scrolled; smaller content is centred. A Sizeable content that renders
 * to fit its component is given the view's size. The layout is redone when the view is resized and
 * when a Sizeable content reports a new size or mode.
 */
public class ResizableContainer extends Panel implements AdjustmentListener
{
  private final BaseCanvas canvas;
  private final ImageScrollBar horizontalBar;
  private final ImageScrollBar verticalBar;
  private Component content = null;
  private SizeableListener contentListener = null;

  /** The view the content sits in; the adapters of this package mark it for clearing. */
  static BaseCanvas getCanvas(ResizableContainer owner)
  {
    return owner.canvas;
  }

  public Component getContent()
  {
    return content;
  }

  public synchronized void setContent(Component component)
  {
    // The old content is detached from the view and its Sizeable listener removed before the new
    // content goes in, so a replaced content no longer triggers layouts here.
    if (null != content)
    {
      canvas.remove(content);
      if (content instanceof Sizeable && null != contentListener)
      {
        ((Sizeable) content).removeSizeableListener(contentListener);
      }
    }
    content = component;
    if (null != content)
    {
      canvas.add(content);
      if (content instanceof Sizeable)
      {
        // A new adapter for each content; the field keeps it so the same listener can be removed
        // when this content is replaced.
        contentListener = new LayoutChangeAdapter(this);
        ((Sizeable) content).addSizeableListener(contentListener);
      }
      if (content instanceof ComponentHolder)
      {
        ((ComponentHolder) content).setHost(this);
      }
    }
    // Marks the view for clearing so the area the old content covered is wiped.
    canvas.setClearPending(true);
    refreshLayout();
  }

  /**
   * Sizes and places the content for the current view and scroll positions and sets the scroll
   * bars' ranges to match.
   */
  public synchronized void refreshLayout()
  {
    // With no content there is nothing to size, and the bars keep their last values.
    if (null == content)
    {
      return;
    }
    Dimension view = canvas.getSize();
    Dimension size = content.getPreferredSize();
    if (content instanceof Sizeable && ((Sizeable) content).getRenderingMode() == Sizeable.FIT_TO_COMPONENT)
    {
      size = new Dimension(view);
    }
    // Scroll range per axis, zero when the content fits. Example: content 800 wide in a 500-wide
    // view gives rangeX 300.
    int rangeX = Math.max(0, size.width - view.width);
    int rangeY = Math.max(0, size.height - view.height);
    // Clamping keeps an old scroll position valid after the view grows or the content shrinks; a
    // bar value of 350 becomes 300 in the example above.
    int x = Math.min(horizontalBar.getValue(), rangeX);
    int y = Math.min(verticalBar.getValue(), rangeY);
    // The maximum is at least 1 even when nothing scrolls.
    horizontalBar.setValues(x, view.width, 0, Math.max(1, rangeX));
    verticalBar.setValues(y, view.height, 0, Math.max(1, rangeY));
    horizontalBar.setEnabled(rangeX > 0);
    verticalBar.setEnabled(rangeY > 0);
    // Scrolled content is shifted by minus the scroll value; content that fits is centred, so 300
    // wide in a 500 view sits at x 100. FIT_TO_COMPONENT content is view-sized and lands at 0.
    Point position = new Point(rangeX > 0 ? -x : (view.width - size.width) / 2,
        rangeY > 0 ? -y : (view.height - size.height) / 2);
    content.setBounds(position.x, position.y, size.width, size.height);
    if (content instanceof ComponentHolder)
    {
      ((ComponentHolder) content).setPosition(position);
    }
    canvas.repaint();
  }

  public void adjustmentValueChanged(AdjustmentEvent event)
  {
    refreshLayout();
  }

  public void doLayout()
  {
    // The BorderLayout must size the canvas first, so the content is fitted to the canvas's new
    // size.
    super.doLayout();
    refreshLayout();
  }

  public ResizableContainer()
  {
    super(new BorderLayout());
    canvas = new BaseCanvas();
    canvas.setLayout(null);
    // Both bars start with the range 0 to 1 until the first layout sets real values.
    horizontalBar = new ImageScrollBar(ImageScrollBar.HORIZONTAL, 0, 1, 0, 1);
    verticalBar = new ImageScrollBar(ImageScrollBar.VERTICAL, 0, 1, 0, 1);
    horizontalBar.addAdjustmentListener(this);
    verticalBar.addAdjustmentListener(this);
    add(canvas, BorderLayout.CENTER);
    add(horizontalBar, BorderLayout.SOUTH);
    add(verticalBar, BorderLayout.EAST);
    canvas.addComponentListener(new ContainerResizeAdapter(this));
  }
}
