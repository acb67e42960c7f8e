package com.pelrara.sametime.gdk;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;

/**
 * Draws the content of a SelectableComponent: its icon and its label, placed after the alignment
 * the button passes on (0 label below the icon, 1 label right of it, 2 label centred over it,
 * 3 label above it). State 0 is normal, 1 disabled (grey text, no hover image) and 2 hovered or
 * on (the icon's hover image).
 */
class ButtonRenderer implements ButtonLayoutOptions
{
  private static final int GAP = 2;

  private String label;
  private ImageSource icon;
  private Font font;
  private boolean enabled = true;
  private boolean active;
  private boolean sizeFixed;
  private boolean compact = true;
  /**
   * Alignment 2, label centred over the icon, until setAlignment changes it.
   */
  private int alignment = 2;
  private int state;
  private String description;

  public void setLabel(String label)
  {
    this.label = label;
  }

  public void setIcon(ImageSource icon)
  {
    this.icon = icon;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public void setAlignment(int alignment)
  {
    this.alignment = alignment;
  }

  public void setSizeFixed(boolean sizeFixed)
  {
    this.sizeFixed = sizeFixed;
  }

  public void setCompact(boolean compact)
  {
    this.compact = compact;
  }

  private FontMetrics getMetrics()
  {
    // Without a font, Dialog plain 12 is used for both measuring and drawing, so the size and the
    // painting agree.
    Font f = (null != font) ? font : new Font("Dialog", Font.PLAIN, 12);
    return Toolkit.getDefaultToolkit().getFontMetrics(f);
  }

  private Dimension getLabelSize()
  {
    Dimension size = new Dimension(0, 0);
    if (null != label && label.length() > 0)
    {
      FontMetrics metrics = getMetrics();
      size.setSize(metrics.stringWidth(label), metrics.getHeight());
    }
    return size;
  }

  private Dimension getIconSize()
  {
    return (null != icon) ? new Dimension(icon.getWidth(), icon.getHeight()) : new Dimension(0, 0);
  }

  private boolean isStacked()
  {
    return alignment == 0 || alignment == 3;
  }

  /**
   * The size the icon and label need together, without the button's padding; a new object each
   * call.
   */
  public Dimension getContentSize()
  {
    Dimension text = getLabelSize();
    Dimension image = getIconSize();
    // The gap comes only when both label and icon are present. A 40-wide label beside a 16-wide
    // icon (alignment 1) needs 40 + 2 + 16 = 58. Stacked, heights 15 and 16 give 15 + 2 + 16 = 33.
    int gap = (text.width > 0 && image.width > 0) ? GAP : 0;
    if (alignment == 2)
    {
      return new Dimension(Math.max(text.width, image.width), Math.max(text.height, image.height));
    }
    if (isStacked())
    {
      return new Dimension(Math.max(text.width, image.width), text.height + gap + image.height);
    }
    // Alignment 1, and any value other than 0, 2 and 3, lays the two side by side.
    return new Dimension(text.width + gap + image.width, Math.max(text.height, image.height));
  }

  public void paint(Graphics g, int dx, int dy, Dimension bounds)
  {
    Dimension content = getContentSize();
    Dimension text = getLabelSize();
    Dimension image = getIconSize();
    int gap = (text.width > 0 && image.width > 0) ? GAP : 0;
    // The content is centred in the bounds. A smaller bound gives a negative offset, and the
    // content spills over both sides. A 60-wide bound and 57-wide content give an offset of 1.
    int x = dx + (bounds.width - content.width) / 2;
    int y = dy + (bounds.height - content.height) / 2;
    int imageX = x + (content.width - image.width) / 2;
    int imageY = y + (content.height - image.height) / 2;
    int textX = x + (content.width - text.width) / 2;
    int textY = y + (content.height - text.height) / 2;

    switch (alignment)
    {
      case 0:
        imageY = y;
        textY = y + image.height + gap;
        break;
      case 1:
        imageX = x;
        textX = x + image.width + gap;
        break;
      case 3:
        textY = y;
        imageY = y + text.height + gap;
        break;
      default:
        break;
    }

    if (null != icon && image.width > 0)
    {
      // Only state 2 shows the hover image; a disabled button draws the normal one.
      int imageState = (state == 2) ? ImageSource.STATE_HOVER : ImageSource.STATE_NORMAL;
      icon.drawState(g, imageX, imageY, image.width, image.height, imageState, false);
    }
    if (text.width > 0)
    {
      FontMetrics metrics = getMetrics();
      g.setFont(metrics.getFont());
      // Text positions are tops, so the ascent is added to reach the baseline.
      if (state == 1 || !enabled)
      {
        GdkDrawing.drawRaisedText(g, label, metrics.getFont(), SystemColor.textInactiveText, textX, textY + metrics.getAscent(), 1);
      }
      else
      {
        g.setColor(SystemColor.controlText);
        g.drawString(label, textX, textY + metrics.getAscent());
      }
    }
  }
}
