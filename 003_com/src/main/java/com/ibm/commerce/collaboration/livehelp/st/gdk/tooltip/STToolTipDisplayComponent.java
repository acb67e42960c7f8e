/*
 * Draws one line of tooltip text on a filled, outlined panel sized to fit it. setToolTipString
 * measures the text and sets the size, the size queries hand that size to layout, and paint
 * repeats the measurement.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;

public class STToolTipDisplayComponent extends Panel
{
  private static final int VERTICAL_TEXT_PADDING   = 3;
  private static final int HORIZONTAL_TEXT_PADDING = 3;

  private static final Font TOOLTIP_FONT = new Font( "Dialog", Font.PLAIN, 12 );

  private static Color Tooltip_Color      = SystemColor.info;
  private static Color Tooltip_Text_Color = SystemColor.infoText;

  private String Tooltip_String;

  public STToolTipDisplayComponent()
  {
    super();

    Tooltip_String = null;
  }

  public void setToolTipString(final String tooltip_string)
  {
    // A null string is ignored, so the previous text and size are kept.
    if( tooltip_string != null )
    {
      Tooltip_String = tooltip_string;
      FontMetrics font_metrics = getFontMetrics( TOOLTIP_FONT );

      // Each dimension is the text extent plus 3 pixels on both sides: 50-pixel-wide text in a
      // 15-pixel-high font gives 56 by 21.
      setSize( font_metrics.stringWidth(Tooltip_String) +
               (2 * VERTICAL_TEXT_PADDING),
               font_metrics.getHeight() + (2 * HORIZONTAL_TEXT_PADDING) );
    }
  }

  public Dimension getPreferredSize()
  {
    // Both size queries return the current size, so pack or a layout keeps the size set from the
    // text.
    return getMinimumSize();
  }

  public Dimension getMinimumSize()
  {
    return getSize();
  }

  public void update(final Graphics g)
  {
    // Skips the default background clear, since paint fills the whole area itself.
    paint(g);
  }


  public void paint(final Graphics g)
  {
    if( Tooltip_String != null )
    {
      FontMetrics font_metrics = getFontMetrics( TOOLTIP_FONT );
      int         width = font_metrics.stringWidth( Tooltip_String ) +
                          (2 * VERTICAL_TEXT_PADDING);
      int         height = font_metrics.getHeight() +
                           (2 * HORIZONTAL_TEXT_PADDING);

      setSize( width, height );

      g.setFont( TOOLTIP_FONT );

      g.setColor( Tooltip_Color );
      g.fillRect( 0, 0, width, height );

      g.setColor( Tooltip_Text_Color );
      g.drawRect( 0, 0, width - 1, height - 1 );

      int y_position;

      // Centers the line vertically, which puts the baseline 3 pixels plus the font ascent below
      // the top.
      y_position = ((height - font_metrics.getHeight()) / 2) +
                   font_metrics.getAscent();

      g.drawString( Tooltip_String, VERTICAL_TEXT_PADDING, y_position );
    }
  }
}
