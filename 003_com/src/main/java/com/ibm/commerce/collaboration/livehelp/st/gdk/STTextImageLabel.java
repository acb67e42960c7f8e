/*
 * Measures and draws an optional text label beside an optional STIcon on a Graphics that the
 * caller supplies. It is not a component: an owner configures it through the setters, asks
 * getPreferredSize or getMinimumSize for the space it needs, then calls paint with an origin and,
 * if wanted, a box to center the content in. Sizing and painting both read the same visibility
 * flags, label position and font, so a size taken before a change to any of them no longer matches
 * what paint lays out. Disabled state only changes how the text is drawn.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;

public class STTextImageLabel
{
  public static final Font  DEFAULT_FONT                   = new Font ("Dialog", Font.PLAIN, 12);

  /**
   * Gap in pixels between icon and text; sizing adds it only when a visible icon and a visible
   * label are both set.
   */
  private static final int  IMAGE_PADDING                  = 3;
  
  /**
   * Position codes for setLabelPosition; each says on which side of the icon the text sits, so TOP
   * draws the text above the icon.
   */
  public static final int   TOP                            = 0;
  public static final int   LEFT                           = 1;
  public static final int   BOTTOM                         = 2;
  public static final int   RIGHT                          = 3;

  private String            Text_Label                     = null;
  private STIcon            Image_Icon                     = null;
  /**
   * Only ever holds one of the four position codes, because setLabelPosition maps anything else to
   * RIGHT; every constructor replaces this BOTTOM start value.
   */
  private int               Label_Position                 = BOTTOM;
  private FontMetrics       Font_Metrics                   = null;
  private Font              Text_Font                      = null;
  private boolean           Is_Label_Visible               = true;
  private boolean           Is_Icon_Visible                = true;
  private boolean           Is_Enabled                     = true;
  /**
   * Passed unchanged to STIcon.paint on every image draw; this class does not interpret it.
   */
  private int               Image_Representation           = 0;

  /**
   * Theme colors are read from SystemColor when the object is built; text is drawn in the text
   * color when enabled, and in the light highlight and shadow colors when disabled.
   */
  private Color             Control_Color                  = SystemColor.control;
  private Color             Control_Text_Color             = SystemColor.controlText;
  private Color             Control_Highlight_Color        = SystemColor.controlHighlight;
  private Color             Control_LtHighlight_Color      = SystemColor.controlLtHighlight;
  private Color             Control_Shadow_Color           = SystemColor.controlShadow;
  private Color             Control_DkShadow_Color         = SystemColor.controlDkShadow;

  /**
   * No text, no icon, text to the LEFT and the default font.
   */
  public STTextImageLabel()
  {
    this (null, null, LEFT, DEFAULT_FONT);

    return;
  }

  public STTextImageLabel (String text_label)
  {
    this (text_label, null, LEFT, DEFAULT_FONT);

    return;
  }

  public STTextImageLabel (STIcon image_icon)
  {
    this (null, image_icon, LEFT, DEFAULT_FONT);

    return;
  }

  /**
   * Routes every argument through its setter, so a null font becomes DEFAULT_FONT and an unknown
   * position becomes RIGHT.
   */
  public STTextImageLabel (String text_label, STIcon image_icon, int label_position, Font font)
  {
    setLabel (text_label);
    setIcon (image_icon);
    setLabelPosition (label_position);
    setFont (font);

    return;
  }

  public void setFont (Font text_font)
  {
    if (text_font == null)
      Text_Font = DEFAULT_FONT;
    else
      Text_Font = text_font;

    return;
  }

  public Font getFont ()
  {
    return Text_Font;
  }

  public String getLabel ()
  {
    return Text_Label;
  }

  public void setLabel (String text_label)
  {
    Text_Label = text_label;
    return;
  }
  
  public void setLabelVisible (boolean is_label_visible)
  {
    Is_Label_Visible = is_label_visible;
    return;
  }

  public void setIconVisible (boolean is_icon_visible)
  {
    Is_Icon_Visible = is_icon_visible;
    return;
  }
  
  public boolean getLabelVisible ()
  {
    return Is_Label_Visible;
  }

  public boolean getIconVisible ()
  {
    return Is_Icon_Visible;
  }

  /**
   * Accepts only the four position codes; any other value, such as -1 or 4, falls back to RIGHT
   * rather than failing.
   */
  public void setLabelPosition (int label_position)
  {
    switch (label_position)
    {
      case TOP:
      case BOTTOM:
      case LEFT:
      case RIGHT:
        Label_Position = label_position;
        break;
      default:
        Label_Position = RIGHT;
        break;
    }
    return;
  }

  public int getLabelPosition ()
  {
    return Label_Position;
  }

  public void setIcon (STIcon image_icon)
  {
    Image_Icon = image_icon;

    return;
  }

  public STIcon getIcon ()
  {
    return Image_Icon;
  }

  public void setEnabled (boolean is_enabled)
  {
    Is_Enabled = is_enabled;
    return;
  }

  public boolean isEnabled ()
  {
    return Is_Enabled;
  }

  public int getImageRepresentation ()
  {
    return Image_Representation;
  }

  public void setImageRepresentation (int image_representation)
  {
    Image_Representation = image_representation;
    return;
  }

  public Dimension getPreferredSize ()
  {
    return getMinimumSize ();
  }

  /**
   * Builds the size from an icon part and a text part. With a 16x16 icon and a label measuring 40
   * wide and 15 high, LEFT or RIGHT gives (16+3+40, max(16,15)) = 59x16, and TOP or BOTTOM gives
   * (max(16,40), 16+3+15) = 40x34. With neither part shown the result is 0x0.
   */
  public Dimension getMinimumSize ()
  {
    int string_width = 0;
    int string_height = 0;
    int image_width = 0;
    int image_height = 0;
    String text_label = null;
    FontMetrics font_metrics = null;
    Dimension dimension = null;

    // Get the label and the proper FontMetrics to measure the label
    text_label = getLabel ();
    // Metrics come from the default Toolkit rather than from a Graphics, so sizing works before
    // any paint and without a component.
    font_metrics = Toolkit.getDefaultToolkit ().getFontMetrics (getFont ());

    // If the icon is visible, get its dimensions
    if (getIconVisible () && Image_Icon != null)
    {
      image_width = Image_Icon.getWidth ();
      image_height = Image_Icon.getHeight ();

      // If the label is visible, adjust the image dimensions based on its
      // position
      if (getLabelVisible () && text_label != null)
      {
        // The padding goes on the axis along which icon and text are stacked.
        switch (Label_Position)
        {
          case TOP:
          case BOTTOM:
            image_height += IMAGE_PADDING;
            break;
          case LEFT:
          case RIGHT:
            image_width += IMAGE_PADDING;
            break;
        }
      }
    }

    // If the label is visible, get its dimensions
    if (getLabelVisible () && text_label != null)
    {
      string_width = font_metrics.stringWidth (getLabel ());
      string_height = font_metrics.getHeight ();
    }

    // Based on position, add up the dimensions of the label and image
    // and return the results. If the label is on the top or bottom,
    // we add the heights and take the max of the two widths.
    // If the label is on the left or right, we add the widths
    // and pick the max height.
    switch (Label_Position)
    {
      case TOP:
      case BOTTOM:
        dimension = new Dimension (Math.max (image_width, string_width), image_height + string_height);
        break;
  
      case LEFT:
      case RIGHT:
        dimension = new Dimension (image_width + string_width, Math.max (image_height, string_height));
        break;
    }

    // Never null, since Label_Position always matches one of the four cases above.
    return dimension;
  }

  /**
   * Centers the content in its own preferred size, so (x, y) is the top-left corner of a box
   * exactly that big.
   */
  public void paint (Graphics graphics, int x, int y)
  {
    paint (graphics, x, y, getPreferredSize ());
    return;
  }

  /**
   * Centers the combined icon and text block inside dimension, measured from (x, y); a box smaller
   * than the preferred size gives negative offsets, and the content then spills past the box
   * edges.
   */
  public void paint (Graphics graphics, int x, int y, Dimension dimension)
  {
    String text_label = null;
    int string_width = 0;
    int string_height = 0;
    int string_ascent = 0;
    int image_padding = 0;
    int image_width = 0;
    int image_height = 0;
    int x_position = 0;
    int y_position = 0;

    // The label is copied once, so measuring and drawing below use the same string.
    synchronized (this)
    {
      // Get the label text
      text_label = Text_Label;
    }

    // If the label is present and is visible, calculate its dimensions
    if (text_label != null && getLabelVisible ())
    {
      // Set the text font and get the proper FontMetrics to measure the font
      graphics.setFont (getFont ());
      Font_Metrics = Toolkit.getDefaultToolkit ().getFontMetrics (getFont ());
      string_width = Font_Metrics.stringWidth (text_label);
      string_height = Font_Metrics.getHeight ();
      string_ascent = Font_Metrics.getAscent ();

      if (getIconVisible ())
        image_padding = IMAGE_PADDING;
    }

    // If the Icon is specified and it is visible, paint it.
    if (Image_Icon != null && getIconVisible ())
    {
      image_width = Image_Icon.getWidth ();
      image_height = Image_Icon.getHeight ();

      // Initialize image position
      x_position = x;
      y_position = y;

      // Each image offset is the centering slack plus, when the text comes first, the text extent
      // and the gap. With dimension 59x16, a 16x16 icon, 40x15 text and a 3 pixel gap, LEFT puts
      // the icon at x+0+40+3 = x+43 and y+0, while RIGHT puts it at x+0 with the text starting at
      // x+16+3 = x+19.
      switch (getLabelPosition ())
      {
        case TOP:
          x_position += (dimension.width - image_width) / 2;
          y_position += ((dimension.height - (image_height + string_height + image_padding)) / 2) + string_height + image_padding;
          break;
        case LEFT:
          x_position += ((((dimension.width - (image_width + string_width + image_padding)) / 2) + string_width) + image_padding);
          y_position += (dimension.height - image_height) / 2;
          break;
        case BOTTOM:
          x_position += (dimension.width - image_width) / 2;
          y_position += ((dimension.height - (image_height + string_height + image_padding)) / 2);
          break;
        case RIGHT:
          x_position += ((dimension.width - (image_width + string_width + image_padding)) / 2);
          y_position += (dimension.height - image_height) / 2;
          break;
      }

      // Paint the image using the upper leftmost corner position that has been
      // calculated
      Image_Icon.paint (graphics, x_position, y_position, image_width, image_height, getImageRepresentation (), false);
    }

    // If the label is present and visible, paint it.
    if (text_label != null && getLabelVisible ())
    {
      // Initialize label position
      x_position = x;
      y_position = y;

      // The y values are baselines, so the ascent is added to the top of the text row; without it
      // drawString would place the text above its slot.
      switch (getLabelPosition ())
      {
        case TOP:
          y_position += ((dimension.height - (string_height + image_height + image_padding)) / 2) + string_ascent;
          x_position += (dimension.width - string_width) / 2;
          break;
        case LEFT:
          y_position += (dimension.height - string_height) / 2 + string_ascent;
          x_position += ((dimension.width - (image_width + string_width + image_padding)) / 2);
          break;
        case BOTTOM:
          y_position += ((dimension.height - (string_height + image_height + image_padding)) / 2) + string_ascent + image_height + image_padding;
          x_position += (dimension.width - string_width) / 2;
          break;
        case RIGHT:
          y_position += (dimension.height - string_height) / 2 + string_ascent;
          x_position += ((dimension.width - (image_width + string_width + image_padding)) / 2) + image_width + image_padding;
          break;
      }

      // Disabled text is drawn twice: first one pixel down and right in the light highlight color,
      // then at the real spot in the shadow color, giving an engraved look.
      if (!isEnabled ())
      {
        // Paint the label with highlight on the bottom
        graphics.setColor (Control_LtHighlight_Color);
        graphics.drawString (text_label, x_position + 1, y_position + 1);
        // Paint over the highlight in shadow color
        graphics.setColor (Control_Shadow_Color);
      }
      else
        graphics.setColor(Control_Text_Color);

      // Paint label text
      graphics.drawString (text_label, x_position, y_position);
    }

    return;
  }
}
