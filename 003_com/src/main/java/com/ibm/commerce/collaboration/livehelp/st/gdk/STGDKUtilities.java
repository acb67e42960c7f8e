package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  STGDKUtilities is a class that contains common graphical utilities
 *  as static public methods for use in the Session Talk Business View Framework.
 */

public class STGDKUtilities
{

  //---------------------------------------------------------------------------

  /** Horizontal orientation constant. */
  public static final int HORIZONTAL = 0;

  /** Vertical orientation constant. */
  public static final int VERTICAL   = 1;

  //---------------------------------------------------------------------------

  /** Initialize Diagnostics. */
  private static STDiagnostics Diagnostics1   = null;

  /** A hashtable to store all of the color spreads that we have used already. */
  private static Hashtable     Color_Cache;

  /**
   * Diagnostics1 and Color_Cache are set here, before any static method can run, so the drawing
   * and image helpers can use them without null checks.
   */
  static
  {
    //
    // Set up diagnostics for this code file
    //

    Diagnostics1 = STDiagnostics.createDiagnostics("STGDKUtilities1");

    //
    // Create the color cache
    //
    Color_Cache = new Hashtable();
  }

  //
  //  GRAPHICAL UTILITIES
  //

  /**
   * This method draws a sunken rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).  The user can optionally choose to fill
   * in the rectangle with a given color.
   * @param graphics graphics context
   * @param size draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill. <code>null</code> uses the default control background color
   */

  public static void drawSunkenRect( Graphics graphics,
                                     Dimension size,
                                     boolean fill_rect,
                                     Color fill_color )
  {
    // The Dimension form builds a Rectangle at (0, 0) with the same width and height.
    drawSunkenRect( graphics, new Rectangle( size ), fill_rect, fill_color );
  }

  /**
   * This method draws a sunken rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).  The user can optionally choose to fill
   * in the rectangle with a given color.
   * @param graphics graphics context
   * @param area draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill. <code>null</code> uses the default control background color
   */

  public static void drawSunkenRect( Graphics graphics,
                                     Rectangle area,
                                     boolean fill_rect,
                                     Color fill_color )
  {
    // The shadow color goes on the outer top-left and the dark shadow on the inner top-left. The
    // highlights go on the bottom-right, which makes the frame look recessed.
    graphics.setColor( SystemColor.controlShadow );
    graphics.drawLine( area.x, area.y, area.x, area.y + area.height - 1 );
    graphics.drawLine( area.x + 1, area.y, area.x + area.width - 1, area.y );
    graphics.setColor( SystemColor.controlDkShadow );
    graphics.drawLine( area.x + 1, area.y + 1, area.x + 1, area.y + area.height - 2 );
    graphics.drawLine( area.x + 2, area.y + 1, area.x + area.width - 2, area.y + 1 );
    graphics.setColor( SystemColor.controlHighlight );
    graphics.drawLine( area.x + area.width - 2, area.y + 2, area.x + area.width - 2, area.y + area.height - 3 );
    graphics.drawLine( area.x + area.width - 2, area.y + area.height - 2, area.x + 2, area.y + area.height - 2 );
    graphics.setColor( SystemColor.controlLtHighlight );
    graphics.drawLine( area.x + area.width - 1, area.y + 1, area.x + area.width - 1, area.y + area.height - 1 );
    graphics.drawLine( area.x + area.width - 2, area.y + area.height - 1, area.x + 1, area.y + area.height - 1 );

    //
    // Paint the interior if requested by the user.  Use a 1 pixel buffer
    //

    if( fill_rect == true )
    {
      //
      // Use a default color if needed
      //

      if( fill_color == null )
      {
        graphics.setColor( SystemColor.control );
      }
      else
      {
        graphics.setColor( fill_color );
      }

      // The fill starts 2 pixels in from each side, so it never covers the 2-pixel frame. An area
      // narrower than 4 pixels gives a zero or negative size, and nothing is filled.
      graphics.fillRect( area.x + 2, area.y + 2, area.width - 4, area.height - 4 );
    }
  }

  public static void drawEtchedRect( Graphics graphics,
                                     Rectangle area,
                                     boolean fill_rect,
                                     Color fill_color )
  {
    graphics.setColor( SystemColor.controlShadow );
    // The two outlines are each width - 2 wide and are offset by one pixel, so together they cover
    // exactly width by height pixels.
    graphics.drawRect( area.x, area.y, area.width - 2, area.height - 2 );
    graphics.setColor( SystemColor.controlLtHighlight );
    graphics.drawRect( area.x + 1, area.y + 1, area.width - 2, area.height - 2 );

    //
    // Paint the interior if requested by the user.  Use a 1 pixel buffer
    //

    if( fill_rect == true )
    {
      //
      // Use a default color if needed
      //

      if( fill_color == null )
      {
        graphics.setColor( SystemColor.control );
      }
      else
      {
        graphics.setColor( fill_color );
      }

      graphics.fillRect( area.x + 2, area.y + 2, area.width - 4, area.height - 4 );
    }
  }

  /**
   * This method draws a raised rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).  The user can optionally choose to fill
   * in the rectangle with a given color.
   * @param graphics graphics context
   * @param size draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill. <code>null</code> uses the default control background color
   */

  public static void drawRaisedRect( Graphics graphics,
                                     Dimension size,
                                     boolean fill_rect,
                                     Color fill_color )
  {
    drawRaisedRect( graphics, new Rectangle( size ), fill_rect, fill_color );
  }

  /**
   * This method draws a raised rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).  The user can optionally choose to fill
   * in the rectangle with a given color.
   * @param graphics graphics context
   * @param area draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill. <code>null</code> uses the default control background color
   */

  public static void drawRaisedRect( Graphics graphics,
                                     Rectangle area,
                                     boolean fill_rect,
                                     Color fill_color )
  {
    // These are the same colors as drawSunkenRect, but swapped: light on the top-left and dark on
    // the bottom-right, for a raised look.
    graphics.setColor( SystemColor.controlLtHighlight );
    graphics.drawLine( area.x, area.y, area.x, area.y + area.height - 2 );
    graphics.drawLine( area.x + 1, area.y, area.x + area.width - 2, area.y );
    graphics.setColor( SystemColor.controlHighlight );
    graphics.drawLine( area.x + 1, area.y + 1, area.x + 1, area.y + area.height - 3 );
    graphics.drawLine( area.x + 2, area.y + 1, area.x + area.width - 3, area.y + 1 );
    graphics.setColor( SystemColor.controlShadow );
    graphics.drawLine( area.x + area.width - 2, area.y + 1, area.x + area.width - 2, area.y + area.height - 2 );
    graphics.drawLine( area.x + area.width - 3, area.y + area.height - 2, area.x + 1, area.y + area.height - 2 );
    graphics.setColor( SystemColor.controlDkShadow );
    graphics.drawLine( area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height - 1 );
    graphics.drawLine( area.x + area.width - 2, area.y + area.height - 1, area.x, area.y + area.height - 1 );

    //
    // Paint the interior if requested by the user.  Use a 1 pixel buffer
    //

    if( fill_rect == true )
    {
      //
      // Use a default color if needed
      //

      if( fill_color == null )
      {
        graphics.setColor( SystemColor.control );
      }
      else
      {
        graphics.setColor( fill_color );
      }

      graphics.fillRect( area.x + 2, area.y + 2, area.width - 4, area.height - 4 );
    }
  }

  /**
   * This method draws a 1 pixel wide sunken rectangle of a given size
   * starting at the upper left corner (0,0).  The user can optionally
   * choose to fill in the rectangle with the default control color.
   * @param graphics graphics context
   * @param size draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   */

  public static void drawLightSunkenRect( Graphics graphics,
                                          Dimension size,
                                          boolean fill_rect )
  {
    // A null color here makes the fill, if requested, use SystemColor.control.
    drawLightSunkenRect( graphics, new Rectangle( size ), fill_rect, null );
  }

  /**
   * This method draws a 1 pixel wide sunken rectangle of a given size
   * starting at the upper left corner (0,0).  The user can optionally
   * choose to fill in the rectangle with a given color.
   * @param graphics graphics context
   * @param size draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill
   */

  public static void drawLightSunkenRect( Graphics graphics,
                                          Dimension size,
                                          boolean fill_rect,
                                          Color fill_color )
  {
    drawLightSunkenRect( graphics, new Rectangle( size ), fill_rect, fill_color );
  }

  /**
   * This method draws a 1 pixel wide sunken rectangle of a given size
   * starting at the upper left corner (0,0).  The user can optionally
   * choose to fill in the rectangle with a given color.
   * @param graphics graphics context
   * @param area draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill
   */

  public static void drawLightSunkenRect( Graphics graphics,
                                          Rectangle area,
                                          boolean fill_rect,
                                          Color fill_color )
  {
    //
    // Paint the interior if requested by the user using the optional color.
    // User will naturally set it to something such as white, or the
    // isEnabled() component's color.
    //

    if( fill_rect == true )
    {
      //
      // Use a default color if needed
      //

      if( fill_color == null )
      {
        graphics.setColor( SystemColor.control );
      }
      else
      {
        graphics.setColor( fill_color );
      }

      // The fill is painted first so that the border lines drawn afterwards stay visible on top of
      // it.
      graphics.fillRect( area.x, area.y, area.width, area.height );
    }

    // now set the color of the shaded lines

    graphics.setColor( SystemColor.controlShadow );
    // drawRect covers width + 1 by height + 1 pixels. This outline reaches one pixel past the
    // filled area on the right and bottom, while the highlight lines below sit on the last filled
    // column and row.
    graphics.drawRect( area.x, area.y, area.width, area.height );
    graphics.setColor( SystemColor.controlLtHighlight );
    graphics.drawLine( area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height - 1 );
    graphics.drawLine( area.x, area.y + area.height - 1, area.x + area.width - 1, area.y + area.height - 1 );
  }

  /**
   * This method draws a light raised rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).
   * @param graphics graphics context
   * @param size draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill
   */

  public static void drawLightRaisedRect( Graphics graphics,
                                          Dimension size,
                                          boolean fill_rect,
                                          Color fill_color )
  {
    drawLightRaisedRect( graphics, new Rectangle( size ), fill_rect, fill_color );
  }

  /**
   * This method draws a light raised rectangle of a given size on the given graphics
   * context starting at the upper left corner (0,0).
   * @param graphics graphics context
   * @param area draw area size
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill
   */

  public static void drawLightRaisedRect( Graphics graphics,
                                          Rectangle area,
                                          boolean fill_rect,
                                          Color fill_color )
  {
    //
    // Paint the interior if requested by the user using the optional color.
    // User will naturally set it to something such as white, or the
    // isEnabled() component's color.
    //

    if( fill_rect == true )
    {
      //
      // Use a default color if needed
      //

      if( fill_color == null )
      {
        graphics.setColor( SystemColor.control );
      }
      else
      {
        graphics.setColor( fill_color );
      }

      graphics.fillRect( area.x, area.y, area.width, area.height );
    }

    // now set the color of the shaded lines

    graphics.setColor( SystemColor.controlLtHighlight );
    // This is the same layout as drawLightSunkenRect with the two colors swapped.
    graphics.drawRect( area.x, area.y, area.width, area.height );
    graphics.setColor( SystemColor.controlShadow );
    graphics.drawLine( area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height - 1 );
    graphics.drawLine( area.x, area.y + area.height - 1, area.x + area.width - 1, area.y + area.height - 1 );
  }

  /**
   * This method draws a rectangle with a sunken grove around the outside.
   * @param graphics graphics context
   * @param x starting horizontal offset
   * @param y starting vertical offset
   * @param width width of the grove
   * @param height height of the grove
   * @param groove_color color of the outer groove
   * @param fill_color color to use inside the groove. if null that no inside drawing occurs.
   */

  public static void drawSunkenGrooveRect( Graphics graphics,
                                           int x, int y,
                                           int width, int height,
                                           Color groove_color,
                                           Color fill_color )
  {
    // draw the outer grove

    graphics.setColor( groove_color.brighter() );
    // The bright outline is drawn one pixel down and right of the dark one, so the dark line shows
    // on the top-left and the light line on the bottom-right.
    graphics.drawRect( x + 1, y + 1, width - 2, height - 2 );
    graphics.setColor( groove_color.darker() );
    graphics.drawRect( x, y, width - 2, height - 2 );

    // fill the inside if requested

    if( fill_color != null )
    {
      graphics.setColor( fill_color );
      // A null fill_color means no fill is drawn; there is no default color here.
      graphics.fillRect( x + 2, y + 2, width - 4, height - 4 );
    }
  }

  /**
   * This method draws a rectangle with rounded corners.
   * @param graphics graphics context
   * @param area draw area size
   * @param background color of the background area
   * @param color preferred color of the rounded rect border
   * @param fill_rect indicates if the interior of the rectangle should be filled
   * @param fill_color color of the area fill, if different from the border
   */

  public static void drawRoundedRaisedRect( Graphics graphics,
                                            Rectangle area,
                                            Color background,
                                            Color color,
                                            boolean fill_rect,
                                            Color fill_color )
  {
    // Paint the background, if specified

    if( background != null )
    {
      graphics.setColor( background );
      // Any background is painted first so the cut corners of the rounded frame show the
      // background color.
      graphics.fillRect( area.x, area.y, area.width, area.height );
    }

    // use a cached hashtable of spread colors to reduce our load on color
    // caching and allocation

    Color[] colors = getColorSpread( color );

    // output the rounded rectangle in the outer layers of color

    graphics.setColor( colors[0] ); // most outer color

    // The frame is built from short line segments that leave the corners cut. It needs an area of
    // at least about 8 by 8 pixels for the segments to stay in order.
    graphics.drawLine( area.x + 3, area.y+1, area.x + area.width-5, area.y+1 );
    graphics.drawLine( area.x + area.width-4, area.y+2, area.x + area.width-4, area.y+2 );

    graphics.drawLine( area.x + area.width-1, area.y+3, area.x + area.width-1, area.y + area.height-5 );
    graphics.drawLine( area.x + area.width-2, area.y + area.height-4, area.x + area.width-4, area.y+area.height-2 );

    graphics.drawLine( area.x + area.width-5, area.y + area.height-1, area.x + 4, area.y+area.height-1 );

    graphics.drawLine( area.x + 3, area.y+area.height - 2, area.x, area.y + area.height - 5 );

    graphics.drawLine( area.x + 1, area.y + area.height - 6, area.x + 1, area.y + 3 );
    graphics.drawLine( area.x + 2, area.y+2, area.x+2, area.y+2);

    graphics.setColor( colors[1] ); // next most outer color

    graphics.drawLine( area.x + 3, area.y+2, area.x + area.width-5, area.y+2 );

    graphics.drawLine( area.x + 2, area.y + area.height-5, area.x + 2, area.y + 3 );

    graphics.setColor( colors[3] ); // next most inner color

    graphics.drawLine( area.x + area.width-3, area.y+3, area.x + area.width-3, area.y + area.height-5 );
    graphics.drawLine( area.x + area.width-4, area.y + area.height-4, area.x + area.width-4, area.y+area.height-4 );
    graphics.drawLine( area.x + area.width-5, area.y + area.height-3, area.x + 4, area.y+area.height-3 );

    graphics.setColor( colors[4] ); // most inner color

    graphics.drawLine( area.x + 3, area.y, area.x + area.width-5, area.y );
    graphics.drawLine( area.x + area.width-4, area.y+1, area.x + area.width-3, area.y+2 );

    graphics.drawLine( area.x + area.width-2, area.y+3, area.x + area.width-2, area.y + area.height-5 );
    graphics.drawLine( area.x + area.width-3, area.y + area.height-4, area.x + area.width-4, area.y+area.height-3 );

    graphics.drawLine( area.x + area.width-5, area.y + area.height-2, area.x + 4, area.y+area.height-2 );

    graphics.drawLine( area.x + 3, area.y+area.height - 3, area.x, area.y + area.height - 6 );

    graphics.drawLine( area.x, area.y + area.height - 7, area.x, area.y + 3 );
    graphics.drawLine( area.x + 1, area.y+2, area.x+2, area.y+1);

    // Paint the interior if requested by the user

    if( fill_rect == true )
    {
      // Use a default interior color if needed, either default or the third most outerside color

      if( fill_color != null )
      {
        graphics.setColor( fill_color );
      }
      else
      {
        // Without a fill color the interior uses colors[2], which is the border color itself.
        graphics.setColor( colors[2] );
      }

      // The fill starts 3 pixels in, inside the three-pixel rounded frame.
      graphics.fillRect( area.x + 3, area.y + 3, area.width - 6, area.height - 6 );
    }
  }

  /**
   * This method draws a grooved versioned of a sunken line.
   * @param graphics  Graphics to use for thedrawing
   * @param x  starting x location
   * @param y starting y location
   * @param length  length of the line to draw
   * @param orientation orientation of the line, horizontal or vertical.
   */

  public static void drawSunkenGrooveLine( Graphics graphics,
                                           int x, int y,
                                           int length, int orientation )
  {
    if( orientation == HORIZONTAL )
    {
      graphics.setColor( SystemColor.controlShadow );
      // The line runs from x to x + length. A horizontal groove from x = 10 with a length of 50
      // ends at x = 60.
      graphics.drawLine( x, y, x + length, y );
      graphics.setColor( SystemColor.controlLtHighlight );
      graphics.drawLine( x, y + 1, x + length, y + 1 );
    }
    else
    {
      graphics.setColor( SystemColor.controlShadow );
      // The vertical groove likewise ends at y + length.
      graphics.drawLine( x, y, x, y + length );
      graphics.setColor( SystemColor.controlLtHighlight );
      graphics.drawLine( x + 1, y, x + 1, y + length );
    }
  }

  //
  // treat arguments as inclusive
  //

  /**
   * This method draws the dotted fence that is used around items that have been assigned the keyboard focus.
   * @param graphics graphics context
   * @param rectangle coordinates for the outside fence
   */

  public static void drawFocusFence( Graphics graphics, Rectangle rectangle )
  {
    // drawDottedLine sets its own color, so this color has no effect on the dots.
    graphics.setColor( SystemColor.controlShadow );

    // top line

    STGDKUtilities.drawDottedLine( graphics, rectangle.x, rectangle.y, rectangle.width - 1, STGDKUtilities.HORIZONTAL, false );

    // left side

    STGDKUtilities.drawDottedLine( graphics, rectangle.x, rectangle.y, rectangle.height - 1, STGDKUtilities.VERTICAL, false );

    // bottom line

    STGDKUtilities.drawDottedLine( graphics, rectangle.x + 1, rectangle.y + rectangle.height, rectangle.width - 1, STGDKUtilities.HORIZONTAL, false );

    // right side

    STGDKUtilities.drawDottedLine( graphics, rectangle.x + rectangle.width, rectangle.y + 1, rectangle.height - 1, STGDKUtilities.VERTICAL, false );
  }

  /**
   * This method draws a dotted line starting at a given coordinate.
   * @param graphics graphics context
   * @param x starting horizontal offset
   * @param y starting vertical offset
   * @param length length of the line to draw
   * @param orientation orientation of the line, horizontal or vertical.
   */

  public static void drawDottedLine( Graphics graphics,
                                     int x, int y,
                                     int length,
                                     int orientation )
  {
    drawDottedLine( graphics, x, y, length, orientation, true );
  }

  /**
   * This method draws a dotted line starting at a given coordinate, using the colors consistent with sunken type dotted borders.
   * @param graphics graphics context
   * @param x starting horizontal offset
   * @param y starting vertical offset
   * @param length length of the line to draw
   * @param orientation orientation of the line, horizontal or vertical.
   * @param show_highlight indicates if a highlighted dot row is drawn beside the shadow dots
   */

  public static void drawDottedLine( Graphics graphics,
                                     int x, int y,
                                     int length,
                                     int orientation,
                                     boolean show_highlight )
  {
    // Dots are 4 pixels apart when a highlight row is drawn and 2 apart otherwise.
    int dot_spacing = 0;

    if( show_highlight == true )
    {
      dot_spacing = 4;
    }
    else
    {
      dot_spacing = 2;
    }

    if( orientation == HORIZONTAL )
    {
      if( show_highlight == true )
      {
        graphics.setColor( SystemColor.controlLtHighlight );

        int dot_count = x;

        // The end point is inclusive. A length of 8 with a spacing of 4 puts dots at x, x+4 and
        // x+8.
        while( dot_count <= x + length )
        {
          graphics.drawLine( dot_count, y, dot_count, y );
          dot_count += dot_spacing;
        }

        // The shadow row is shifted one pixel right and one down from the highlight row, which
        // gives the sunken look.
        x += 1;
        y += 1;

        graphics.setColor( SystemColor.controlShadow );
      }
      else
      {
        // Without a highlight row the dots are drawn in controlText, and the color set by the
        // caller is overwritten.
        graphics.setColor( SystemColor.controlText );
      }

      int dot_count = x;

      while( dot_count <= x + length )
      {
        graphics.drawLine( dot_count, y, dot_count, y );
        dot_count += dot_spacing;
      }
    }
    else
    {
      if( show_highlight == true )
      {
        graphics.setColor( SystemColor.controlLtHighlight );

        int dot_count = y;

        while( dot_count <= y + length )
        {
          graphics.drawLine( x, dot_count, x, dot_count );
          dot_count += dot_spacing;
        }

        x += 1;
        y += 1;

        graphics.setColor( SystemColor.controlShadow );
      }
      else
      {
        graphics.setColor( SystemColor.controlText );
      }

      int dot_count = y;

      while( dot_count <= y + length )
      {
        graphics.drawLine( x, dot_count, x, dot_count );
        dot_count += dot_spacing;
      }
    }
  }

  //
  // Multiple coloring text utilities for mnemonics and focus text
  //

  /**
   * Draws the given string with a 3d bevel type effect. It is primarily used
   * for drawing multi-colored text.  Attributes of the text are specified
   * using individual methods. The users should note that they will probably
   * get multiple calls to this method in order to display a single string
   * that has several word. This makes it difficult to track the state of
   * the overall screen.
   * @param graphics graphics context
   * @param text text to display
   * @param font font to display the text in
   * @param text_color color to display the text in
   * @param x starting horizontal offset
   * @param y starting vertical offset
   * @param bevel_factor indicates how many pixels deep the bevel is.
   */

  public static void drawRaisedBevelText( Graphics graphics,
                                          String text,
                                          Font font,
                                          Color text_color,
                                          int x,
                                          int y,
                                          int bevel_factor )
  {
    //
    // use the specified font
    //

    graphics.setFont(font);

    //
    // Draw the white lighter version of the text
    //

    graphics.setColor( Color.white );

    // This color replaces the white set just above, so the white is never used for drawing.
    graphics.setColor( text_color.brighter() );
    graphics.drawString(text, x, y);

    //
    // Draw the black version of the text just behind and centered on the bevel factor
    //

    graphics.setColor( Color.black );

    // The layers are drawn in this order: the bright copy at (x, y), then black at twice the
    // bevel, then text_color at one bevel. Each later layer covers the earlier ones where they
    // overlap. With a bevel of 1, black goes at (x+2, y+2) and text_color at (x+1, y+1).
    graphics.drawString( text, x + ( bevel_factor * 2 ), y + ( bevel_factor * 2 ) );

    //
    // Draw the text in the standard color used by the displayed component centered on the bevel factor
    //

    graphics.setColor(text_color);
    // The main text is drawn last so it stays on top of both the bright and the black copies.
    graphics.drawString( text, x + bevel_factor, y + bevel_factor );
  }

  /**
   * This method draws the given string with a 3d bevel type effect. It is primarily used
   * for drawing multi-colored text.  The users should note that they will probably
   * get multiple calls to this method in order to display a single string
   * that has several word. This makes it difficult to track the state of
   * the overall screen.
   * @param graphics graphics context
   * @param text text to display
   * @param font font to display the text in
   * @param text_color color to display the text in
   * @param x starting horizontal offset
   * @param y starting vertical offset
   * @param bevel_factor indicates how many pixels deep the bevel is.
   */

  public static void drawSunkenBevelText( Graphics graphics,
                                          String text,
                                          Font font,
                                          Color text_color,
                                          int x,
                                          int y,
                                          int bevel_factor )
  {
    //
    // Let the raised version do most of the work
    //

    drawRaisedBevelText( graphics, text, font, text_color, x, y, bevel_factor * -1 );
  }

  /**
   * STGDKUtilities takes in a prefered color and determines if the color passed in were
   * to be converted to a gray scale color with the same intensity how dark that gray scale
   * color would be.
   * @param color color to convert to gray scale and then return as a color
   * @return gray scale color that would represent the color
   */

  public static Color disableColor( Color color )
  {
    Color return_color = null;
    int gray_value = 0;
    int red_value = 0;
    int green_value = 0;
    int blue_value = 0;

    // Get RGB values

    red_value = color.getRed();
    green_value = color.getGreen();
    blue_value = color.getBlue();

    // Get an estimation of the gray scale value

    gray_value = ( 30 * red_value +
                   59 * green_value +
                   11 * blue_value ) / 100;

    // Alpha is not carried over, so the result is always opaque.
    return_color = new Color( gray_value, gray_value, gray_value );

    return( return_color );
  }

  //
  // Private utilities used by word wrap logic
  //

  /**
   *
   *
   *  This method parses the message text using the supplied font metrics,
   *  component width, and lead border.  The result is a vector of valid
   *  text lines.
   *
   *  <br>
   *  <br>
   *
   *  @param text_string message text to parse
   *  @param font_metrics font metrics for line length calculations
   *  @param width  width of the draw area
   *  @param horizontal_padding  number of pixels to start the text in from the left
   *
   *  <br>
   *  <br>
   *
   *  @return vector of message viewer text lines
   *
   *
   */

  private static Vector parseMessageText( String text_string,
                                          FontMetrics font_metrics,
                                          int width,
                                          int horizontal_padding )
  {
    StringTokenizer line_tokenizer = null;
    StringTokenizer word_tokenizer = null;
    String text_line = null;
    String word = null;
    Vector text_line_vector = null;
    StringBuffer line_buffer = null;

    int word_width = 0;
    // The padding is counted twice, once for each side, so the usable width is width minus 2 *
    // horizontal_padding. For a width of 200 and a padding of 10, words wrap once the running
    // width would pass 180 of text.
    int line_width = horizontal_padding * 2;
    int space_width = 0;

    boolean newline_seen = false;

    if( text_string != null )
    {
      text_line_vector = new Vector();

      // Passing true makes the tokenizer return each "\n" as its own token, so line breaks in the
      // message can be seen. For "a\n\nb" the tokens are "a", "\n", "\n", "b".
      line_tokenizer = new StringTokenizer( text_string, "\n", true );
      space_width = font_metrics.stringWidth( " " );

      while( line_tokenizer.hasMoreElements() )
      {
        text_line = ( String ) line_tokenizer.nextElement();

        // A single newline only ends the current text line and adds nothing. A second newline in a
        // row is passed on to the word tokenizer. That tokenizer splits on whitespace, including
        // "\n", so it finds no words and an empty line is added. For "a\n\nb" the result is "a ",
        // "", "b ".
        if( text_line.compareTo( "\n" ) == 0 )
        {
          if( newline_seen == false )
          {
            newline_seen = true;
            continue;
          }

          newline_seen = true;
        }
        else
        {
          newline_seen = false;
        }

        word_tokenizer = new StringTokenizer( text_line );
        line_buffer = new StringBuffer();

        while( word_tokenizer.hasMoreElements() )
        {
          word = ( String ) word_tokenizer.nextElement();
          word_width = font_metrics.stringWidth( word );

          //
          // Add a new text line to the vector if we are over the max width
          //

          if( ( word_width + line_width ) > width )
          {
            //
            // If it is over we must flush the buffer and set up the next one.
            //

            text_line_vector.addElement( line_buffer.toString() );
            line_buffer = new StringBuffer();

            // The word that overflowed starts the next line, so it is never dropped. A word wider
            // than the whole area still goes on a line of its own.
            line_buffer.append( word + " " );
            line_width = word_width + space_width + ( horizontal_padding * 2 );
          }
          else
          {
            //
            // Still under width, so keep adding
            //

            line_width += word_width + space_width;

            // Every word is stored with a trailing space, so each output line ends in a space.
            line_buffer.append( word + " " );
          }
        }

        text_line_vector.addElement( line_buffer.toString() );

        // The running width is reset for each input line, since a newline always starts a fresh
        // output line.
        line_width = horizontal_padding * 2;
      }
    }

    // Null text gives a null result rather than an empty vector.
    return( text_line_vector );
  }

  //
  // Underlying method which does the actual display of the word wrapped text
  //

  /**
   *
   *
   *  This method draws the text word wrapped to the width of the given component.
   *
   *  <br>
   *  <br>
   *
   *  @param text_string message text title
   *  @param component_to_wrap component to which we are wrapping the text
   *  @param graphics graphics context
   *  @param text_color color to draw the text in
   *  @param horizontal_padding number of pixels to offset the text from the left margin
   *  @param vertical_padding number of pixels to offset the text from the top margin
   *
   */

  public static void drawTextWrapped( String text_string,
                                      Component component_to_wrap,
                                      Graphics graphics,
                                      Color text_color,
                                      int horizontal_padding,
                                      int vertical_padding )
  {
    //
    // Get the label's current width and compare with the text width
    //

    Dimension component_dimension = component_to_wrap.getSize();
    FontMetrics font_metrics = null;
    Vector text_vector = null;
    Enumeration text_enumeration = null;


    int x_position = horizontal_padding;
    int y_position = vertical_padding;

    //
    // Get the current font as well as an offset for the text
    //

    font_metrics = component_to_wrap.getFontMetrics( graphics.getFont() );

    //
    // Get the message text vector of text lines to display.
    //

    text_vector = parseMessageText( text_string, font_metrics, component_dimension.width, horizontal_padding );
    // parseMessageText returns null for null text, so this call needs text_string to be non-null.
    text_enumeration = text_vector.elements();

    //
    // Draw in the text color
    //

    graphics.setColor( text_color );

    //
    // Display the text starting at a given offset, one line after another
    //

    String line;

    while( text_enumeration.hasMoreElements() )
    {
      line = ( String ) text_enumeration.nextElement();

      if( line.compareTo( "\n" ) == 0 )
      {
        // since we already incremented to the next line, but never output, increment by half

        y_position += font_metrics.getHeight() / 2;
      }
      else
      {
        //
        // increment the y position for a new line
        //

        y_position += font_metrics.getHeight();
        // Each drawn line keeps the trailing space added by parseMessageText.
        graphics.drawString( line, x_position, y_position );
      }
    }
  }

  //
  // Image utilities
  //

  /**
   *
   * This method creates a new image from the filenames, making use
   * of media tracker to coordinate loading of images which may be
   * passed.
   *
   * @param image_name URL of image to load.  e.g. "http://203.0.113.4:80/foo.gif"
   * @param component component on which the image is used to be drawn
   *
   */

  public static Image getImage( String image_name, Component component )
  {
    Image image = null;
    MediaTracker media_tracker = null;
    URL image_url = null;

    Class privilege_manager_class = null;
    Object privilege_manager = null;
    Method enable_method = null;

    Class[] enable_signature = ( Class[] ) null;
    Object[] enable_parameters = ( Object[] ) null;

    //
    // If the platform is Netscape, request the extra privileges through the PrivilegeManager.
    //

    try
    {
      String java_vm_vendor = System.getProperty( "java.vendor" );

      if( java_vm_vendor != null )
      {
        if( java_vm_vendor.indexOf( "Netscape" ) != -1 )
        {
          // The class is loaded by name through reflection, so this file compiles and runs on
          // virtual machines that do not have it. Any failure along the way is swallowed by the
          // catches below.
          privilege_manager_class = Class.forName( "netscape.security.PrivilegeManager" );
          privilege_manager = privilege_manager_class.newInstance();

          enable_signature = new Class[1];

          enable_signature[0] = String.class;
          enable_method = privilege_manager_class.getMethod( "enablePrivilege", enable_signature );

          enable_parameters = new Object[1];

          enable_parameters[0] = new 

                                 String( "30Capabilities" );

          // The method is invoked with the Class object as its target, which works for a static
          // method because the target is then ignored.
          enable_method.invoke( privilege_manager_class, enable_parameters );
        }
      }
    }

    catch ( ClassNotFoundException exception )
    {
      //
      // No PrivilegeManager available, ignore
      //

    }

    catch ( Exception exception )
    {
      //
      // catch any exceptions and ignore them
      //

    }

    //
    // Must have a component to track against
    //

    media_tracker = new MediaTracker( component );

    //
    // Try to create the image using the URL supplied by the user
    //

    try
    {
      // image_name must be a full URL. A relative name or a plain file path throws
      // MalformedURLException and leaves image null.
      image_url = new URL( image_name );

      image = Toolkit.getDefaultToolkit().getImage( image_url );
    }
    catch ( MalformedURLException exception )
    {
      //
      // Error message is printed as the image will not load
      //

      Diagnostics1.exceptionOutput( "STGDKUtilities.getImages()  Bad image URL: " + image_url, exception );
    }

    //
    // Make sure that we got a good image
    //

    if( image == null )
    {
      Diagnostics1.errorOutput( "STGDKUtilities.getImages()  Image creation failed for: " + image_name );
    }

    //
    // Track the image in the media tracker
    //

    media_tracker.addImage( image, 0 );

    //
    // Now ensure that it is loaded
    //

    try
    {
      // waitForAll blocks the calling thread until the image has finished loading or has failed.
      // Calling this on the event thread will stall painting.
      media_tracker.waitForAll();
    }
    catch ( InterruptedException exception )
    {
      //
      // Not much we can do, except print the message to the error out put stream
      //

      Diagnostics1.exceptionOutput( "STGDKUtilities.getImages()  MediaTracker interrupted.", exception );
    }

    //
    // Now check for any errors in the MediaTracker.
    //

    if( media_tracker.getErrorsAny() != null )
    {
      // Errors are only logged; the image is still returned, so callers may get an image that will
      // not paint.
      Diagnostics1.errorOutput( "STGDKUtilities.getImages()  MediaTracker error occured for: " + image_name );
    }

    //
    // Return the new image
    //

    return( image );
  }

  /**
   * Returns five shades of one color, ordered from brightest (index 0) to darkest (index 4); index
   * 2 is the color itself. A null color falls back to SystemColor.control.
   */
  protected static Color[] getColorSpread( Color color )
  {
    Color[] colors = null;

    //
    // Get the preferred color of the border
    //

    if( color == null )
    {
      color = SystemColor.control;
    }

    //
    // Get the spread of colors from the hashtable
    //

    Integer rgb = new Integer( color.getRGB() );

    // The cached array is handed out as is, so every caller with the same color gets the same
    // array object; callers must not write into it.
    colors = ( Color[] ) Color_Cache.get( rgb );

    //
    // If the colors are not cached yet, create them and cache them for future use.
    //

    if( colors == null )
    {
      colors = new Color[5];

      float[] hsb = new float[3];

      // Converting to HSB lets only the brightness be scaled while hue and saturation stay fixed.
      // For example, a brightness of 0.6 becomes 0.78, 0.69, 0.6, 0.51 and 0.45 across the five
      // entries.
      Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), hsb );

      colors[0] = Color.getHSBColor( hsb[0], hsb[1], Math.min( 1.0f, hsb[2] * 1.3f ) ) ; // most outer color
      colors[1] = Color.getHSBColor( hsb[0], hsb[1], Math.min( 1.0f, hsb[2] * 1.15f ) ) ; // next most outer color
      colors[2] = Color.getHSBColor( hsb[0], hsb[1], hsb[2] ) ; // third most outer color
      colors[3] = Color.getHSBColor( hsb[0], hsb[1], hsb[2] * 0.85f ) ; // next most inner color
      colors[4] = Color.getHSBColor( hsb[0], hsb[1], hsb[2] * 0.75f ) ; // most inner color

      // Hashtable is synchronized, so concurrent callers do not corrupt the cache; two callers may
      // both build the same spread, and the later put wins.
      Color_Cache.put( rgb, colors );
    }

    return ( colors );
  }
}
