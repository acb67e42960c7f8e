/*
 * Implements an image button whose short state field, driven by mouse events, chooses which of
 * four images paint draws. A release inside the button notifies every registered ActionListener.
 * The constructor waits on a MediaTracker for the images, and imageUpdate revalidates the parent
 * once all tracked images have finished. The tooltip interface returns the fixed text given at
 * construction.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

public class ImageButton extends Panel implements STToolTip, MouseMotionListener, MouseListener
{
  private MediaTracker tracker;
  // 1 = normal, 2 = disabled, 3 = hover, 4 = pressed
  private short state = 1;
  private Image normalImage;
  private Image hoverImage;
  private Image pressedImage;
  private Image disabledImage;
  private String toolTipText;
  private Vector listeners = new Vector();

  public void setToolTipText(Component target, String text)
  {
  }

  public void setEnabled(boolean setEnabled)
  {
    // Enabling moves only a disabled button back to normal and leaves hover or pressed alone,
    // while disabling always sets the disabled state. The button repaints only when the state
    // changed.
    short oldstate = state;

    if (setEnabled) {
      if (state == 2) {
        state = 1;
      }
    }
    else
      state = 2;

    if (oldstate != state)
      repaint();
  }

  public boolean isHoverBased()
  {
    // kind of weird, the button is a hovering button all the time
    return true;
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    // The size is that of the normal image, which the constructor waits to load.
    return new Dimension(normalImage.getWidth(this), normalImage.getHeight(this));
  }

  public void addActionListener(ActionListener listener) {
    listeners.addElement(listener);
  }

  public void setHoverBased(boolean b)
  {
  }

  public void mouseExited(MouseEvent evt) {
    // While disabled, enter and exit events leave the state unchanged.
    if (state != 2) {
      state = 1;
      repaint();
    }
  }

  public void mouseEntered(MouseEvent evt) {
    if (state != 2) {
      state = 3;
      repaint();
    }
  }

  public boolean imageUpdate(Image img, int updateInfo, int x, int y, int width, int height)
  {
    boolean retval = super.imageUpdate(img, updateInfo, x, y, width, height);

    // Once every tracked image has loaded, the parent is revalidated so it can use this button's
    // image-based size.
    if ((tracker.checkAll()) && (getParent() != null)) {
      getParent().validate();
    }

    return retval;
  }

  public void removeActionListener(ActionListener listener) {
    listeners.removeElement(listener);
  }

  public void paint(Graphics g)
  {
    Image toDraw = null;
    // A state outside 1 to 4, or a missing image for the state, draws nothing.
    switch (state) {
    case 1:
      toDraw = normalImage;
      break;
    case 2:
      toDraw = disabledImage;
      break;
    case 3:
      toDraw = hoverImage;
      break;
    case 4:
      toDraw = pressedImage;
    }

    if (toDraw != null)
      g.drawImage(toDraw, 0, 0, this);
  }

  public void mouseMoved(MouseEvent evt)
  {
  }

  public void mouseReleased(MouseEvent evt) {
    // The release returns the button to hover. Listeners are notified only if the release point is
    // still inside the button, so releasing elsewhere gives no action, and each listener gets the
    // same event with id 0 and a null command.
    if (state != 2) {
      state = 3;
      repaint();

      Point p = evt.getPoint();
      if (contains(p.x, p.y))
      {
        Enumeration e = listeners.elements();
        ActionEvent actionEvent = new ActionEvent(this, 0, null);

        while (e.hasMoreElements()) {
          ActionListener listener = (ActionListener)e.nextElement();
          listener.actionPerformed(actionEvent);
        }
      }
    }
  }

  public ImageButton(Image normalImage, Image disabledImage, Image pressedImage, Image hoverImage, String toolTipText)
  {
    this.normalImage = normalImage;
    this.disabledImage = disabledImage;
    this.pressedImage = pressedImage;
    this.hoverImage = hoverImage;
    this.toolTipText = toolTipText;

    this.tracker = new MediaTracker(this);

    if (tracker.checkAll(true)) {
      tracker.addImage(normalImage, 0);
      tracker.addImage(disabledImage, 1);
      tracker.addImage(pressedImage, 2);
      tracker.addImage(hoverImage, 3);
    }

    try
    {
      // The constructing thread blocks until the tracked images finish loading or fail. An
      // interrupt is only printed, and construction continues.
      tracker.waitForAll();
    }
    catch (InterruptedException iex)
    {
      iex.printStackTrace();
    }

    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void mouseDragged(MouseEvent evt)
  {
  }

  public void mousePressed(MouseEvent evt) {
    if (state != 2) {
      state = 4;
      repaint();
    }
  }

  public void mouseClicked(MouseEvent evt)
  {
  }

  public Vector getToolTipComponents()
  {
    // Each call builds a new vector that holds only this button.
    Vector components = new Vector();
    components.addElement(this);
    return components;
  }

  public String getToolTipText(Component target, Point point) {
    return this.toolTipText;
  }
}
