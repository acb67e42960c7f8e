/*
 * An STPanel subclass that word-wraps a string to a pixel width and paints the lines into an
 * offscreen image, which it then copies to the screen. parseMessageText is the only place wrapping
 * happens. getRequiredHeightForWidth and getMinimumSize run it at Desired_Width to report a
 * height, while paint runs it at the panel's actual width, so the two agree only when the panel is
 * laid out at the desired width. Font_Metrics must be current for both, which is why setFont
 * refreshes it and the constructor sets the font before anything else.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class STTextLabel extends STPanel
{
  //==============================================================================
  // PUBLIC CONSTANTS
  //==============================================================================
  public static final int DEFAULT_WIDTH                = 300;
  public static final Font DEFAULT_FONT                 = new Font ("Dialog", Font.PLAIN, 12);

  //==============================================================================
  // PRIVATE DATA
  //==============================================================================
  private String               Label_Text              = null;
  /**
   * Metrics of the current font; every width and height in wrapping, sizing and painting is
   * measured with it.
   */
  private FontMetrics          Font_Metrics            = null;
  /**
   * Panel size used for the last full redraw; only its width feeds the wrap.
   */
  private Dimension            Panel_Dimension         = null;
  /**
   * The horizontal padding is charged twice against each line's width budget and sets the drawing
   * x; the vertical padding is counted twice in the height and sets the starting y.
   */
  private int                  Horizontal_Padding      = 0;
  private int                  Vertical_Padding        = 0;
  private int                  Desired_Width           = DEFAULT_WIDTH;
  private boolean              Valid                   = true;
  //------------------------------------------------------------------------------

  //==============================================================================
  // CONSTRUCTORS
  //==============================================================================
  public STTextLabel (String label_text)
  {
    this (label_text, 0, 0, DEFAULT_WIDTH);

    return;
  }

  public STTextLabel (int horizontal_padding, int vertical_padding)
  {
    this (null, horizontal_padding, vertical_padding, DEFAULT_WIDTH);

    return;
  }

  /**
   * Font goes first so Font_Metrics exists before any measuring; setText then marks the panel
   * dirty so the first paint draws the text.
   */
  public STTextLabel (String label_text, int horizontal_padding, int vertical_padding, int desired_width)
  {
    setFont (DEFAULT_FONT);

    setDesiredWidth (desired_width);
    setPadding (horizontal_padding, vertical_padding);
    setText (label_text);

    Panel_Dimension = new Dimension (0, 0);

    return;
  }

  //==============================================================================
  // PUBLIC METHODS
  //==============================================================================
  public void setDesiredWidth (int desired_width)
  {
    Desired_Width = desired_width;

    return;
  }

  public int getDesiredWidth ()
  {
    return (Desired_Width);
  }

  /**
   * The dirty flag makes the next paint rebuild the buffered image; setPadding and setDesiredWidth
   * do not set it.
   */
  public void setText (String label_text)
  {
    Label_Text = label_text;
    setDirty (true);
    repaint ();

    return;
  }

  public String getText ()
  {
    return (Label_Text);
  }

  public void setPadding (int horizontal_padding, int vertical_padding)
  {
    Horizontal_Padding = horizontal_padding;
    Vertical_Padding = vertical_padding;

    return;
  }

  /**
   * Overrides the panel font setter to keep Font_Metrics in step, using the component's
   * getFontMetrics rather than a Graphics.
   */
  public void setFont (Font font)
  {
    super.setFont (font);

    Font_Metrics = getFontMetrics (font);

    return;
  }

  /**
   * Wraps the text at width and sums the line heights; with null text the result is just twice the
   * vertical padding.
   */
  public int getRequiredHeightForWidth (int width)
  {
    int height = 0;
    Vector text_vector = null;

    text_vector = parseMessageText (width);
    height = getDisplayHeight (text_vector);

    return (height);
  }

  //==============================================================================
  // PRIVATE METHODS
  //==============================================================================
  private int getDisplayHeight (Vector text_vector)
  {
    String line = null;
    // Starts with the vertical padding on both sides, adds one font height per wrapped entry (half
    // for an entry equal to a newline) and one descent below the last baseline. For "Hi\n\nthere"
    // with height 15, descent 3 and padding 2, entries "Hi ", "" and "there " give 4+15+15+15+3 =
    // 52.
    int height = Vertical_Padding * 2;
    Enumeration text_enumeration = null;

    if (text_vector != null)
    {
      text_enumeration = text_vector.elements ();

      while (text_enumeration.hasMoreElements ())
      {
        line = (String)text_enumeration.nextElement ();
        if (line.compareTo ("\n") == 0)
          height += Font_Metrics.getHeight () / 2;
        else
          height += Font_Metrics.getHeight ();
      }

      // Account for the descent line of the last line
      height += Font_Metrics.getDescent ();
    }

    return (height);
  }

  //==============================================================================
  // PUBLIC METHODS [Graphics]
  //==============================================================================
  public Dimension getPreferredSize ()
  {
    return (getMinimumSize ());
  }

  /**
   * Width is always the desired width, and height is what wrapping at that width needs, so
   * preferred and minimum size are the same.
   */
  public Dimension getMinimumSize ()
  {
    int desired_height = 0;
    int desired_width = 0;

    desired_width = getDesiredWidth ();
    desired_height = getRequiredHeightForWidth (desired_width);

    return (new Dimension (desired_width, desired_height));
  }

  private Vector parseMessageText (int width)
  {
    StringTokenizer line_tokenizer = null;
    StringTokenizer word_tokenizer = null;
    String text_line = null, word = null;
    Vector text_line_vector = null;
    StringBuffer line_buffer = null;
    // Each line's budget starts at twice the horizontal padding, so a width of 100 with padding 5
    // leaves 90 pixels for text.
    int word_width = 0, line_width = (Horizontal_Padding * 2), space_width = 0, character_width = 0, i = 0;
    boolean newline_seen = false;

    // Null text returns a null vector, which the height code and paint treat as nothing to draw.
    if (getText () != null)
    {
      text_line_vector = new Vector ();

      // Parse the Label into lines delimited by new lines
      line_tokenizer = new StringTokenizer (Label_Text, "\n", true);

      // Get the width of a single space and store it so we see it in the
      // calculation of the width of a line
      space_width = Font_Metrics.stringWidth (" ");

      // Delimiters come back as tokens. A first newline is skipped and only ends the current line;
      // each further newline in a row falls through as a line with no words and yields an empty
      // entry, a blank line, so "Hi\n\nthere" gives "Hi ", "" and "there ".
      while (line_tokenizer.hasMoreElements ())
      {
        text_line = (String)line_tokenizer.nextElement ();

        // Keep track of a single new line reference
        if (text_line.compareTo ("\n") == 0)
        {
          if (!newline_seen)
          {
            newline_seen = true;
            continue;
          }
          else
            newline_seen = true;
        }
        else
          newline_seen = false;

        // Parse each line into individual words/tokens
        word_tokenizer = new StringTokenizer (text_line);
        line_buffer = new StringBuffer ();

        while (word_tokenizer.hasMoreElements ())
        {
          word = (String)word_tokenizer.nextElement ();

          // Calculate the word's width
          word_width = Font_Metrics.stringWidth (word);

          // If the word does not fit on the line, start a new line. If the new
          // line is clear and the new word is still too wide, print the word
          // character-by-character and after each line check for matching width
          // and then start a new line
          if (word_width + line_width > width)
          {
            // A word wider than the whole width is split by character, continuing on the current
            // line: characters are added until the next would pass the width, then the line is
            // stored and that character starts a new one. With width 0 the split is skipped and
            // each word starts a new entry.
            if (word_width > width && width != 0)
            {
              for (i = 0; i < word.length (); i++)
              {
                character_width = Font_Metrics.charWidth (word.charAt (i));
                if (line_width + character_width > width)
                {
                  // Save this line and start a new line
                  text_line_vector.addElement (line_buffer.toString ());
                  line_buffer = new StringBuffer ();
                  line_buffer.append (word.charAt (i));
                  // The new line's budget charges the padding again along with the character just
                  // placed.
                  line_width = character_width + (Horizontal_Padding * 2);
                }
                else
                {
                  line_width += character_width;
                  line_buffer.append (word.charAt (i));
                }
              }

              // After we're done with the word we need to add a space so that
              // the next word won't be attached to this one
              line_buffer.append (" ");
              // increment line count of the space we just added
              line_width += space_width;
            }
            else
            {
              // The word fits on a fresh line, so the current line is stored and the next one
              // starts with this word. With width 100, padding 5 and a 4 pixel space, a 30 pixel
              // word brings the line to 10+30+4 = 44; a following 60 pixel word (104) then starts
              // a new line at 60+4+10 = 74.
              text_line_vector.addElement (line_buffer.toString ());
              line_buffer = new StringBuffer ();
              line_buffer.append (new StringBuffer (word).append (" ").toString ());
              line_width = word_width + space_width + (Horizontal_Padding * 2);
            }
          }
          else
          {
            // Every word is followed by a space whose width is counted too, so stored lines end in
            // a trailing space.
            line_width += word_width + space_width;
            line_buffer.append (new StringBuffer (word).append (" ").toString ());
          }
        }

        // Add the last line
        text_line_vector.addElement (line_buffer.toString ());
        // Each input line starts a fresh budget, so wrapping never carries across a newline.
        line_width = Horizontal_Padding * 2;
      }
    }

    return (text_line_vector);
  }

  //==============================================================================
  // PUBLIC METHODS [Graphics]
  //==============================================================================
  public void update (Graphics graphics)
  {
    // Calls paint directly instead of the AWT default, which would clear the component first, so
    // the screen is not blanked before the buffered image is copied.
    paint (graphics);
  }

  public void paint (Graphics graphics)
  {
    // The result of prepareOffscreenImage, together with isDirty, decides whether the lines are
    // redrawn or the previous image is copied as it is.
    boolean offscreen_changed = prepareOffscreenImage ();
    Graphics off_screen_graphics = getOffscreenGraphics ();

    if (off_screen_graphics != null)
    {
      Dimension dimension = getSize ();
      Vector text_vector = null;
      int x_position = 0, y_position = 0;
      Enumeration text_enumeration = null;
      String line = null;

      x_position = Horizontal_Padding;
      y_position = Vertical_Padding;

      if (offscreen_changed || isDirty ())
      {
        // The full redraw wraps at the panel's real width, not at Desired_Width.
        Panel_Dimension = dimension;

        // Clear the screen
        off_screen_graphics.setColor (getBackground ());
        off_screen_graphics.fillRect (0, 0, dimension.width, dimension.height);

        off_screen_graphics.setColor (getForeground ());
        off_screen_graphics.setFont (getFont ());
        text_vector = parseMessageText (Panel_Dimension.width);

        // No text set, nothing to draw
        if (text_vector != null)
        {
          text_enumeration = text_vector.elements ();

          // Lines start at x = Horizontal_Padding, and y advances by a font height before each
          // draw so that it is the baseline; the first baseline therefore sits one line height
          // below Vertical_Padding.
          while (text_enumeration.hasMoreElements ())
          {
            line = (String)text_enumeration.nextElement ();
            if (line.compareTo ("\n") == 0)
              y_position += Font_Metrics.getHeight () / 2;
            else
            {
              y_position += Font_Metrics.getHeight (); // This makes a blank
                                                            // line count if it is
                                                            // followed by more
                                                            // than one newline
              off_screen_graphics.drawString (line, x_position, y_position);
            }
          }
        }
      }
      
      // Copied even when nothing was redrawn, so an unchanged label repaints from the cached
      // image.
      graphics.drawImage (getOffscreenImage (), 0, 0, null);
    }
    
    return;
  }
}
