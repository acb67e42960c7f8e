/*
 * Paints a single image at an offset that comes from a horizontal and a vertical alignment mode
 * and the panel's current size. setBounds recomputes the offset whenever the size changes, and the
 * image's size is also the preferred and minimum size.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.core.util.Debug;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class ImagePanel extends Panel {
  Image image;
  private int horizontalAlign;
  private int verticalAlign;
  private int drawX;
  private int drawY;
  /**
   * The two axes share values: left and top are 0, center is 1, and right and bottom are 2,
   * matching the modes of alignOffset.
   */
  public static final int ALIGN_RIGHT = 2;
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_BOTTOM = 2;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_TOP = 0;

  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    updateOffset();
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    return new Dimension(this.image.getWidth(this), this.image.getHeight(this));
  }

  /**
   * For an outer size of 100 and an inner size of 30, mode 0 gives 0, mode 1 gives 50 - 15 = 35
   * with each half rounded down, and mode 2 gives 70. Any other mode fails the debug assertion and
   * falls back to 0.
   */
  protected int alignOffset(int outerSize, int innerSize, int mode) {
    int retval;
    switch (mode) { case 0:
      retval = 0; break;
    case 1:
      retval = outerSize / 2 - innerSize / 2; break;
    case 2:
      retval = outerSize - innerSize; break;
    default:
      Debug.assert_(false);
      retval = 0;
    }

    return retval;
  }

  protected void updateOffset() {
    Dimension size = getSize();
    this.drawX = alignOffset(size.width, this.image.getWidth(this), this.horizontalAlign);
    this.drawY = alignOffset(size.height, this.image.getHeight(this), this.verticalAlign);
  }

  public void paint(Graphics g)
  {
    g.drawImage(this.image, this.drawX, this.drawY, this);
  }

  public ImagePanel(Image image, int horizontalAlign, int verticalAlign) {
    this.image = image;
    this.horizontalAlign = horizontalAlign;
    this.verticalAlign = verticalAlign;

    setLayout(null);

    // The offset is computed here against the panel's size at construction, and setBounds
    // recomputes it once the panel is laid out.
    updateOffset();
  }
}
