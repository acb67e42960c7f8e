/*
 * Shows an array of strings as word-wrapped paragraphs in black. layoutText sets the content width
 * to the widest line, clamped between 15 and 25 times the font size plus both horizontal gaps,
 * then wraps each string with TextHelpers to get the height. paint wraps again using the panel's
 * actual width. The constructors set the font before measuring and size the panel to the content.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.Vector;

public class TextPanel extends Panel {
  private int hGap = 10;
  private int vGap = 10;

  private String[] lines;
  private int contentHeight;
  private int contentWidth;
  private short maxWidthFactor = 25;
  private short minWidthFactor = 15;

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    return new Dimension(this.contentWidth, this.contentHeight);
  }

  private void layoutText() {
    Font font = getFont();
    FontMetrics fontMetrics = getFontMetrics(font);
    int txtHeight = 0;
    int currTxtWidth = 0;

    for (int i = 0; i < this.lines.length; i++) {
      currTxtWidth = Math.max(currTxtWidth, fontMetrics.stringWidth(this.lines[i]));
    }

    this.contentWidth = currTxtWidth;

    // The clamp uses 15 and 25 times the font size, each plus both gaps, so a 12-point font with
    // hGap 10 gives a width between 200 and 320 pixels.
    this.contentWidth = Math.min(this.contentWidth, font.getSize() * this.maxWidthFactor + 2 * this.hGap);
    this.contentWidth = Math.max(this.contentWidth, font.getSize() * this.minWidthFactor + 2 * this.hGap);

    for (int i = 0; i < this.lines.length; i++) {
      // The height is the total wrapped line count times the font height plus both vertical gaps.
      Vector vec = TextHelpers.alignParagraph(this.lines[i], this.contentWidth - 2 * this.hGap, fontMetrics);
      txtHeight += vec.size();
    }

    this.contentHeight = (txtHeight * fontMetrics.getHeight() + 2 * this.vGap);
  }

  public void setVGap(int vgap)
  {
    this.vGap = vgap;
    // These setters recompute the content size without resizing the panel, and the new size
    // appears only through the preferred and minimum sizes.
    layoutText();
    repaint();
  }

  public void setHGap(int hgap)
  {
    this.hGap = hgap;
    layoutText();
    repaint();
  }

  public void paint(Graphics g) {
    FontMetrics fontMetrics = getFontMetrics(getFont());
    // The first baseline is one text line from the top, and vGap is not added when drawing.
    int yPos = 1 * fontMetrics.getHeight();
    int maxXPos = getBounds().width - this.hGap;
    int xPos = this.hGap;

    g.setColor(Color.black);
    g.setFont(getFont());

    for (int i = 0; i < this.lines.length; i++) {
      // Wrapping here uses the current bounds rather than contentWidth, so the drawn lines can
      // differ from the ones counted in layoutText after a resize.
      Vector paragraphLines = TextHelpers.alignParagraph(this.lines[i], maxXPos - xPos, fontMetrics);
      for (int j = 0; j < paragraphLines.size(); j++) {
        String line = (String)paragraphLines.elementAt(j);
        g.drawString(line, xPos, yPos);
        yPos += fontMetrics.getHeight();
      }
    }
  }

  public TextPanel(String[] lines, int hGap, int vGap) {
    super();
    this.hGap = hGap;
    this.vGap = vGap;
    this.lines = lines;
    // layoutText measures with getFont(), so the font must be set before it runs. The font comes
    // from decoding the first name in the toolkit's font list.
    setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
    layoutText();
    setSize(this.contentWidth, this.contentHeight);
  }

  /**
   * This constructor keeps the default gaps of 10 and also sets the system control background.
   */
  public TextPanel(String[] lines) {
    super();
    this.lines = lines;
    setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
    layoutText();
    setSize(this.contentWidth, this.contentHeight);
    setBackground(SystemColor.control);
  }
}
