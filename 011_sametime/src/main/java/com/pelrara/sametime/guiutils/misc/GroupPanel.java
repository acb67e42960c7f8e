/*
 * Paints a grooved frame around the panel as a gray outline with a white line one pixel inside it.
 * The label is drawn in a gap in the top edge. getInsets adds space so that child components stay
 * clear of the frame and the label.
 */
package com.pelrara.sametime.guiutils.misc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;

public class GroupPanel extends Panel {
  String label;

  public void paint(Graphics g) {
    int line, middle, left, right, top, bottom;

    Rectangle rect = getBounds();

    FontMetrics fm = g.getFontMetrics();

    left = 10;
    middle = left + fm.stringWidth(label);
    right = rect.width;
    // The top edge is placed half a text line plus 2 pixels down, so it runs through the middle of
    // the label.
    line = fm.getHeight() / 2 + 2;
    rect.setSize(rect.width, rect.height - line);

    bottom = rect.height;

    g.setColor(Color.gray);

    g.drawLine(0, line, left - 2, line);
    g.drawLine(middle + 2, line, right - 2, line);
    g.drawLine(0, line, 0, bottom - 2);
    g.drawLine(right - 2, line, right - 2, bottom - 2);
    g.drawLine(0, bottom - 2, right - 2, bottom - 2);

    g.setColor(Color.white);
    g.drawLine(1, line + 1, left - 2, line + 1);
    g.drawLine(middle + 2, line + 1, right - 2, line + 1);
    g.drawLine(1, line + 1, 1, bottom - 2);
    g.drawLine(right - 1, line, right - 1, bottom - 1);
    g.drawLine(0, bottom - 1, right - 1, bottom - 1);

    g.setColor(Color.black);
    g.drawString(label, left, fm.getHeight());
  }

  public GroupPanel(String labeltext) {
    super();
    this.label = labeltext;
  }

  public Insets getInsets() {
    // The insets are cloned so that the added space does not change the object returned by the
    // superclass.
    Insets insets = (Insets)super.getInsets().clone();
    insets.top += 17;
    insets.bottom += 15;
    insets.left += 5;
    insets.right += 5;
    return insets;
  }
}
