package com.pelrara.sametime.gdk;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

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
 * This ADK class provides standard Graphics drawing for rectangles, lines, boxes, and borders to 
 * present standardized 3D-looking GUI elements.
 * These methods demonstrate techniques used to create a clean, standardized look for given 
 * GUI elements.
 *
 */
public class GdkDrawing {

  /**
   * Cached by loadClass on first use so the reflective lookup in loadImage resolves the String
   * class only once.
   */
  static Class stringClass;
  private static Hashtable colorCache ;

  /**
   * Turns a missing class into an Error, so callers need not handle a checked exception. Used only
   * for classes that must always exist.
   */
  static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
  }

  /**
   * This method returns 5 bevel colors for the specified color.
   * The method caches the colors for colors it has previously computed.
   *
   * @param color     The color to which to find bevel colors.
   *
   * @return an array of 5 colors, in the following order, from brightest to darkest:
   *           Cc[0]: 30% brighter than color
   *           Cc[1]: 15% brighter than color
   *           Cc[2]: The color itself
   *           Cc[3]: 15% darker than color
   *           Cc[4]: 25% darker than color
   */
  protected static Color[] getBevelColors(Color color){
     // A null color falls back to the system control color, so a null border color still yields a
     // valid bevel.
     if(null == color){
        color = SystemColor.control;
     }
     // The cache key is the full ARGB int, so colors that differ only in alpha get separate
     // entries.
     Integer rgbKey = new Integer(color.getRGB());
     // The cached array is shared by every caller asking for the same color, so callers must not
     // change its elements. Entries are never removed.
     Color[] colors = (Color[])colorCache.get(rgbKey);

     if(null == colors){

        colors = new Color[5];

        // Create an array to hold HSB components.

        float[] hsb = new float[3];

        // Convert RGB to HSB.

        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

        // Brightness is capped at 1.0 so the 30% highlight stays in range. For example, brightness
        // 0.8 gives 0.8 * 1.3 = 1.04, which is capped to 1.0, while 0.5 gives 0.65.
        if(hsb[2] * 1.3 > 1.0){
           colors[0] =  Color.getHSBColor(hsb[0], hsb[1], (float)1.0);
        } else{
           colors[0] =  Color.getHSBColor(hsb[0], hsb[1], hsb[2] * 1.3f);
        }

        if(hsb[2] * 1.15 > 1.0){

           colors[1] =  Color.getHSBColor(hsb[0], hsb[1], (float)1.0);
        } else{
           colors[1] =  Color.getHSBColor(hsb[0], hsb[1], hsb[2] * 1.15f);
        }
        // Rebuilt from HSB rather than reusing the input, so the alpha of the input color is not
        // kept.
        colors[2] = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        // Darker shades need no cap: brightness times 0.85 or 0.75 cannot leave the 0..1 range.
        colors[3] = Color.getHSBColor(hsb[0], hsb[1], hsb[2] * .85f);
        colors[4] = Color.getHSBColor(hsb[0], hsb[1], hsb[2] * .75f);
        colorCache.put(rgbKey, colors);
     }
     return colors;
  }

  // diagnostic
  private static Diagnostic log = null;

  // initialize diagnostics and hash table
  static {
     // The cache must be created here, before any drawing call, because getBevelColors uses it
     // without a null check.
     log = Diagnostic.getDiagnostic("STGDKUtilities1");
     colorCache = new Hashtable();
  }

  // orientation constants
  public final static int VERTICAL   = 1;
  /**
   * These values are also passed as the literals 0 and 1 in drawChamferedBorder, so changing them
   * changes that method too.
   */
  public final static int HORIZONTAL = 0;
	
  /**
   * Loads and image from the given URL and return the Image object.
   *
   * @param urlName User visible URLs are strings, so we translate to a URL here, and use
   *                it to retrieve the image.
   * @param observer The Component that needs to observe the image load.
   */
  public static Image loadImage(String urlName, Component observer){

Image 		img 		= null;
Method		enablePriv 	= null;
URL    		imgURL 		= null;
Class		privClass 	= null;


     // Attempt to get privileges for running as an applet under  Netscape.
     // If the attempt fails, we assume we're running under IE and continue.
     //
     try {

        // Any failure in this block is ignored, and loading goes on without extra privileges.
        String vendor = System.getProperty("java.vendor");

        if (vendor != null && vendor.indexOf("Netscape") != -1) {
            // Under Netscape, we might need to enable privileges
            privClass = Class.forName("netscape.security.PrivilegeManager");

            privClass.newInstance();
            enablePriv = ResourceResolver.findMethod(privClass, "enablePrivilege",
                                                    new Class[] {
                                                        stringClass == null ?
                                                            (stringClass =
                                                        loadClass("java.lang.String")) :
                                                                stringClass});

            enablePriv.invoke(privClass,new Object[] {new
                                                                 String("30Capabilities")});

        }
     } catch (ClassNotFoundException ex) {
        } catch (Exception ex){

     }

    // The tracker blocks the caller until the image has fully loaded or failed, so do not call
    // this where blocking is unwanted.
    MediaTracker tracker = new MediaTracker(observer);

    try{
       imgURL = new URL(urlName);
       img = Toolkit.getDefaultToolkit().getImage(imgURL);
    } catch(MalformedURLException e){
       // imgURL is still null at this point, so the message logs "null"; urlName holds the
       // rejected text.
       log.error("STGDKUtilities.getImages()  Bad image URL: " + imgURL, e);
    }

    if(img != null){
       // Attempt to wait for the image.
       tracker.addImage(img, 0);
       // If the wait is interrupted, the code still goes on to the error check below and may
       // return a partly loaded image.
       try{
          tracker.waitForAll();
       }catch(InterruptedException e ){
          log.error("STGDKUtilities.getImages()  MediaTracker interrupted.",e);
       }
       // Any load error turns the result into null, so callers get either a usable image or null.
       if(tracker.getErrorsAny()!=null){
          log.info("STGDKUtilities.getImages()  MediaTracker error occured for: " + urlName);
          img = null;
       }
    } else{
       log.info("STGDKUtilities.getImages()  Image creation failed for: " + urlName);
    }
    return img;
  }

  /*******************************************************************************************
   * This method draws the text argument into the supplied graphics context.  The text is 
   * broken up and wrapped, to make it fit into the supplied area.
   *
   * @param theText The text to be draw.
   * @param theComponent the Component into whose graphics space the text will be drawn.
   * @param theGraphics  The Graphics object used to draw the text. However, the clip rectangle
   *                     is not enforced.  If you want to clip the text, you should set the
   *                     graphics context clip rectangle before calling this method
   * @param theColor The color in which to draw the supplied text.
   * @param x0   The x-coordinate of the drawing area origin.
   * @param y0   The y-coordinate of the drawing area origin.
   */
  public static void drawWrappedText(
     String    theText,
     Component theComponent,
     Graphics  theGraphics,
     Color     theColor,
     int       x0,
     int       y0)
  {
     // The wrap width is the whole component width, not the width from x0 to the right edge;
     // wrapText accounts for the offset through the left margin.
     Dimension size = theComponent.getSize();
     String  line   = null;
     Vector  lines  = null;
     int     leftMargin = x0;
     int     x          = x0;
     int     y          = y0;

     // The metrics must come from the font that the Graphics will draw with, or the measured
     // widths will not match the drawn text.
     FontMetrics metrics = theComponent.getFontMetrics(theGraphics.getFont());
	
     lines = wrapText(theText, metrics, size.width, leftMargin );
     Enumeration e = lines.elements();
     theGraphics.setColor(theColor);	

     while(e.hasMoreElements()){
     
        line = (String)e.nextElement();
        // A line holding only a newline advances half a line height instead of a full one.
        if(line.compareTo("\n")==0){
        
           // Handle line that contains only a newline
           
           y += metrics.getHeight()/2;
        } else{
        
           // y is advanced before drawing because drawString treats y as the baseline. The first
           // line's baseline is therefore one line height below y0, which keeps its ascent inside
           // the area.
           y += metrics.getHeight();
           theGraphics.drawString(line, x, y );
        
        }	
     }			
  }
	
  /****************************************************************************************
   * This method processes the method argument theText, trying to break it into multiple lines.
   * Each word in a line is followed by a space to separate it from the next word. The 
   * theMaxWidth argument indicates the longest allowable width which will define the maximum 
   * width of any of the multiline Strings 
   *
   * @param theText - The text for a component.
   * @param theMetrics - Used to figure how long a String will be in pixels.
   * @param theMaxWidth - The maximum allowable width of a String
   * @param theLeftMargin - The amount of space to leave on left side of String
   *
   * @return A vector of lines, or null if theText is null
   */
  private static Vector wrapText(
     String      theText, 
     FontMetrics theMetrics, 
     int         theMaxWidth,
     int         theLeftMargin)
  {
  
     // Each word is appended with a trailing space, so every line that has words ends in a space.
     StringBuffer line  = null;
     String       word  = null;
     Vector       lines = null;
     
     // where edges of white space begin; 
     int rightMargin = theLeftMargin*2 ;
            
     // width of the current word
     int itemLen = 0;

     // width of a space character
     int spaceWidth = 0;
     
     // used to detect consecutive carriage returns
     boolean lastItemRet = false;
     
     // A null text yields a null vector instead of an empty one.
     if(theText!=null){		 
        lines = new Vector();
        // Newlines are returned as tokens so that consecutive newlines can be detected and kept as
        // blank lines.
        StringTokenizer tok =
           new StringTokenizer(theText,"\n",true);
        // This is the length of the space in pixels
        spaceWidth = theMetrics.stringWidth(" ");
        while(tok.hasMoreElements()){
        
           word = ((String)tok.nextElement());
           if(word.compareTo("\n")==0){
           
              // The first newline after a paragraph only ends that paragraph. Only a second
              // newline in a row falls through and adds a line.
              if(!lastItemRet){
                 lastItemRet = true;
                 continue;
              }

              // if this carriage return was immediately
              // preceded by another carriage return, put in a blank line
              
              lastItemRet = true;	
           } else{
              lastItemRet = false;	
           }
         
           // When word is a newline, this tokenizer yields no words, so an empty line is added
           // below. That is how a blank line is produced.
           StringTokenizer linetok = new StringTokenizer(word);
           line = new StringBuffer();
           while(linetok.hasMoreElements()){
              word = (String)linetok.nextElement();
              itemLen = theMetrics.stringWidth(word);
              // The wrap test adds the width already used on the line, starting at twice the left
              // margin, to the next word's width. Example: max 100, left margin 5, words 30 wide,
              // space 4: the budget starts at 10, becomes 44 and then 78, and the third word gives
              // 108 > 100, so it wraps and the budget resets to 30 + 10 + 4 = 44.
              if( itemLen + rightMargin > theMaxWidth){
              
                 // set right margin back to start of line then
                 // extend right margin to end of word
                 
                 lines.addElement(line.toString());
                 // A first word wider than the whole width still wraps, so an empty line is added
                 // before it. A single word is never split, so a line may be wider than
                 // theMaxWidth.
                 line = new StringBuffer();
                 line.append(word + " ");
                 
                 // start new line
                 // add one space character length to account for word's right margin
                 
                 rightMargin = itemLen + theLeftMargin*2 + spaceWidth;
                 
              }	else{
                 
                 // else we have room to grow
                 
                 rightMargin += itemLen + spaceWidth;
                 line.append(word + " ");
              }
           }
         
           // Add the last line of this paragraph
              
           lines.addElement(line.toString());
           // Each paragraph starts with a fresh budget of only the margins.
           rightMargin = theLeftMargin * 2;
        }
     }
   
     return lines;
		
  }
	
  /****************************************************************************
   * This method converts the method argument theColor into grayscale.
   *
   ****************************************************************************/
  public static Color toGrayscale(Color theColor){

      int gray = 0;
      
      int r = theColor.getRed();
      int g = theColor.getGreen();
      int b = theColor.getBlue();
      // Integer luminance weights that add up to 100, so the result stays within 0..255. Example:
      // pure red (255,0,0) gives 7650 / 100 = 76.
      gray = (59 * g + 30 * r + 11 * b) / 100;
      return(new Color(gray,gray,gray));
      
  }
	
  public static void drawRaisedText (
       Graphics graphics,        // Graphics to be painted on
       String   text,            // String to display
       Font     font,            // Font to use
       Color    color,           // Color to be used
       int      x,               // X-offset of the text to be raised
       int      y,               // Y-offset of the text to be raised
       int      offset)          // Shadow offset
  {
     // A negative offset moves the shadow up and to the left, so the text looks raised instead of
     // embossed.
     drawEmbossedText(graphics, text, font, color, x, y, offset * -1);
  }	
	
  /**
   *  This method draws the given text in a graphic object directly (instead of
   *  drawing it in a particular component's paint() method) to provide
   *  a 3D look and feel.
   *
   ***************************************************************************/			
  public static void drawEmbossedText (
     Graphics graphics,	 // Graphics to be painted on
     String   text,            // String to display
     Font     font,	            // Font to use
     Color    color,            // Color to be used
     int      x,                // X-offset of the embossed text
     int      y,                // Y-offset of the embossed text
     int      offset)           // Shadow offset
  {
     graphics.setFont(font);
     // This color is replaced at once by the next line, so only the brighter color is used for the
     // highlight.
     graphics.setColor(Color.white);
     graphics.setColor(color.brighter());
     // Order matters: the highlight goes first, then the black shadow at twice the offset, and the
     // main color at one offset is drawn last so it sits on top of both.
     graphics.drawString(text, x, y);
     graphics.setColor(Color.black);
     graphics.drawString(text, x + 2 * offset, y + 2 * offset);
     graphics.setColor(color);	
     graphics.drawString(text, x + offset, y + offset);
  }
	
  /*************************************************************************
   * This method draws a horizontal or vertical dotted line. If depressed,
   * a highlight row of dots is drawn first and the shadow dots are drawn
   * one pixel down and to the right of it.
   *
   *************************************************************************/	
  public static void drawDottedLine(
     Graphics graphics,
     int columnPos,
     int rowPos,
     int size,
     int orientation,
     boolean depressed)
  {
    // Dots run from the start to start + size inclusive. Example: size 8 with step 2 gives dots at
    // 0, 2, 4, 6 and 8, which is five dots.
    int x,y = 0;
    int increment; // spacing between dots
    if(depressed){
       // A depressed line uses a step of 4, so the shadow dots, moved by one pixel, fall between
       // the highlight dots instead of on them.
       increment = 4;
    } else{
       increment = 2;
    }
          
    if(orientation == HORIZONTAL){

       if(depressed){

          graphics.setColor(SystemColor.controlLtHighlight);
          
          // first draw backdrop to provide depressed appearance
          
          for(x = columnPos;x <= columnPos + size;x += increment){
             graphics.drawLine(x, rowPos, x, rowPos);
          }
          // Moving one pixel right and down places the shadow row next to the highlight row. Only
          // the local copies of the parameters change.
          columnPos ++;
          rowPos++;
          graphics.setColor(SystemColor.controlShadow);
       } else{
          graphics.setColor(SystemColor.controlText);
       }
       
       for(x = columnPos;x <= columnPos + size;x += increment){
          graphics.drawLine(x, rowPos, x, rowPos);
       }
    } else{
       // draw vertical lines
       
       if(depressed){

          graphics.setColor(SystemColor.controlLtHighlight);
          for(y = rowPos;y <= rowPos + size;y += increment){
             graphics.drawLine(columnPos,y, columnPos, y);
          }
          columnPos ++;
          rowPos++;
          graphics.setColor(SystemColor.controlShadow);
       } else{
          graphics.setColor(SystemColor.controlText);
       }
       for(y = rowPos;y <= rowPos + size;y += increment){
          graphics.drawLine(columnPos,y, columnPos, y);
       }
    }
  }

	
  /*************************************************************************
   * This method draws a depressed dotted separator line.
   *
   *************************************************************************/	
  public static void drawSeparatorLine(
     Graphics graphics,
     int columnPos,
     int rowPos,
     int size,
     int orientation)
  {
    drawDottedLine(graphics, columnPos, rowPos, size, orientation, true);
  }

  /*************************************************************************
   * This method draws a dotted border around the supplied Rectangle
   *
   **************************************************************************/

  public static void drawChamferedBorder(
     Graphics graphics, // Graphics context in which to draw
     Rectangle bounds   // Bounding rectangle for the chamfered border
     )
  {
     // This color is overwritten, because drawDottedLine always sets its own color.
     graphics.setColor(SystemColor.controlShadow);		
     // 0 and 1 here are HORIZONTAL and VERTICAL. The bottom and right edges start one pixel in, so
     // the dots at the corners do not overlap.
     drawDottedLine(graphics,bounds.x, bounds.y, bounds.width - 1, 0, false);
     drawDottedLine(graphics,bounds.x, bounds.y, bounds.height - 1, 1, false);
     drawDottedLine(graphics,bounds.x + 1, bounds.y + bounds.height,bounds.width - 1, 0, false);
     drawDottedLine(graphics,bounds.x + bounds.width, bounds.y + 1, bounds.height - 1, 1, false);
  }
    
  /**************************************************************************
   * This method draws bevel lines.
   *
   ***************************************************************************/
  public static void drawBevelLine(
     Graphics graphics,
     int columnPos1,
     int rowPos1,
     int columnPos2,
     int orientation){
     
     // Shadow goes above or left and highlight one pixel below or right, which gives a grooved
     // look.
     if(orientation == HORIZONTAL){
        graphics.setColor(SystemColor.controlShadow);
        graphics.drawLine(columnPos1,rowPos1,columnPos2,rowPos1);
        graphics.setColor(SystemColor.controlLtHighlight);
        graphics.drawLine(columnPos1,rowPos1 + 1, columnPos2, rowPos1 +1);
     } else{
        // in vertical orientation the third coordinate is the end row
        graphics.setColor(SystemColor.controlShadow);
        // In this branch the third coordinate is used as the end row, not a column.
        graphics.drawLine(columnPos1, rowPos1, columnPos1, columnPos2);
        graphics.setColor(SystemColor.controlLtHighlight);
        graphics.drawLine(columnPos1 + 1,rowPos1, columnPos1 + 1, columnPos2);
     }
  }
    /**
     * 
     *
     * Chamfered Boxes have 25% darkening on their columns so they appear like the following:
     * 
     *  ______________________________
     *  |                             |
     *  |                             |
     *  |  Cc[0]                      |
     *  |Cc[1] Cc[2]                  |
     *  |      Cc[2]                  |
     *  |      Cc[2]                  |
     *  |      Cc[2]                  |
     *  |      Cc[2]               Cc[3]
     *  |      Cc[2]               Cc[3]
     *  |      Cc[2]            Cc[4]  |  
     *  |Cc[4]                        |
     *  |  Cc[3]                      |
     *  |_____________________________|
     * 
     * Fills the input rectangle with bgColor, if given, then draws the chamfered border.
     *
     *
     * 
     * @param graphics The Graphics context to paint into.
     * @param rectangle The rectangle for the outside of the chamfered border.
     * @param bgColor  The color to use for filling the rectangle. Pass null to omit filling the rectangle.
     * @param borderColor The color to use for the chamfered border.
     * @param fill  Indicates if the center area (bounded by the bevel) is to be filled in.
     * @param fillColor The color for the center area; if null, the border color itself is used.
     */
     
  public static void drawChamferedBox(
     Graphics 	graphics,
     Rectangle 	rectangle,
     Color	bgColor,		
     Color	borderColor,	         		
     boolean	fill,
     Color	fillColor){
  	
Color[] Cc ;

     // The background is filled before the border, so the border is drawn over it.
     if(null != bgColor){
        graphics.setColor(bgColor);
        graphics.fillRect( rectangle.x, rectangle.y, rectangle.width, rectangle.height);
     }
     // Shades come from the shared cache. A null border color uses the system control color.
     Cc = getBevelColors(borderColor);

     // Draw the first bevel ring in the brightest color.

     graphics.setColor(Cc[0]);

     // Top line.

     graphics.drawLine(rectangle.x + 3,                   rectangle.y + 1,
                       rectangle.x + rectangle.width - 5, rectangle.y + 1 );

     // Top right corner point.

     graphics.drawLine(rectangle.x + rectangle.width - 4, rectangle.y + 2,
                       rectangle.x + rectangle.width - 4, rectangle.y + 2 );
     // Draw the right border.

     graphics.drawLine(rectangle.x + rectangle.width - 1, rectangle.y + 3,
                       rectangle.x + rectangle.width - 1, rectangle.y + rectangle.height - 5);

     // Draw the bottom right diagonal line.

     graphics.drawLine(rectangle.x + rectangle.width - 2, rectangle.y + rectangle.height - 4,
                       rectangle.x + rectangle.width - 4, rectangle.y + rectangle.height - 2 );

     // Draw the bottom line.

     graphics.drawLine(rectangle.x + rectangle.width - 5, rectangle.y + rectangle.height - 1,
                       rectangle.x + 4, rectangle.y + rectangle.height - 1 );
     // Draw the bottom left diagonal line.

     graphics.drawLine(rectangle.x + 3, rectangle.y + rectangle.height -2,
                       rectangle.x,     rectangle.y + rectangle.height -5 );

     // Draw the left border.

     graphics.drawLine( rectangle.x + 1, rectangle.y + rectangle.height - 6,
                        rectangle.x + 1, rectangle.y + 3 );

     // Draw top left corner point.

     graphics.drawLine( rectangle.x + 2, rectangle.y + 2,
                        rectangle.x + 2, rectangle.y + 2 );

     // Draw second bevel lines: second top line and second left border line.

     graphics.setColor(Cc[1]);

     // Second top line.

     graphics.drawLine( rectangle.x + 3,                   rectangle.y + 2 ,
                        rectangle.x + rectangle.width - 5, rectangle.y + 2);
     // Second left border line.

     graphics.drawLine( rectangle.x + 2,                   rectangle.y + rectangle.height - 5,
                        rectangle.x + 2,                   rectangle.y + 3 );
     // Draw the darker inner right and bottom lines.

     graphics.setColor(Cc[3]);

     // Inner right border.

     graphics.drawLine( rectangle.x + rectangle.width - 3, rectangle.y + 3,
                        rectangle.x + rectangle.width - 3, rectangle.y + rectangle.height - 5 );

     // Bottom right corner point.

     graphics.drawLine( rectangle.x + rectangle.width - 4, rectangle.y + rectangle.height - 4,
                        rectangle.x + rectangle.width - 4, rectangle.y + rectangle.height - 4 );
     // Draw inner bottom line.

     graphics.drawLine( rectangle.x + rectangle.width - 5, rectangle.y + rectangle.height - 3,
                        rectangle.x + 4, rectangle.y + rectangle.height - 3 );
     // Draw the darkest outer bevel lines.

     graphics.setColor(Cc[4]);

     // Draw top line.

     graphics.drawLine(rectangle.x + 3,                   rectangle.y,
                       rectangle.x + rectangle.width - 5, rectangle.y );

     // Draw right top diagonal line.

     graphics.drawLine(rectangle.x + rectangle.width - 4, rectangle.y + 1,
                       rectangle.x + rectangle.width - 3, rectangle.y + 2 );

     // Draw right border.

     graphics.drawLine(rectangle.x + rectangle.width - 2, rectangle.y + 3,
                       rectangle.x + rectangle.width - 2, rectangle.y + rectangle.height - 5 );

     // Draw bottom right diagonal line.

     graphics.drawLine(rectangle.x + rectangle.width - 3, rectangle.y + rectangle.height - 4,
                       rectangle.x + rectangle.width - 4, rectangle.y + rectangle.height - 3 );

     // Draw bottom line.

     graphics.drawLine(rectangle.x + rectangle.width - 5 , rectangle.y + rectangle.height - 2,
                       rectangle.x + 4,                    rectangle.y + rectangle.height - 2 );

     // Draw bottom left diagonal line.

     graphics.drawLine(rectangle.x + 3, rectangle.y + rectangle.height -3,
                       rectangle.x,     rectangle.y + rectangle.height - 6 );

     // Draw left border.

     graphics.drawLine( rectangle.x, rectangle.y + rectangle.height - 7,
                        rectangle.x, rectangle.y + 3 );

     // Draw top left diagonal line.

     graphics.drawLine( rectangle.x + 1, rectangle.y + 2,
                        rectangle.x + 2, rectangle.y + 1 );
     //Fill in correct color.

     if(fill){
        // The center fill is inset 3 pixels on each side, so it stays inside the bevel rings. A
        // rectangle less than 6 wide or high fills nothing.
        if(null != fillColor){
           graphics.setColor(fillColor);
        } else{
           graphics.setColor(Cc[2]);
        }
        graphics.fillRect(rectangle.x + 3, rectangle.y + 3,
                          rectangle.width - 6, rectangle.height - 6);
     }
  }
  
  /**
   * This method draws a rectangular border of width 2, using a 3D look. The algorithm used is this:
   * <pre>
   * - Draw a brighter outline of outlineColor, inset by one pixel.
   * - Draw a darker outline of outlineColor at the origin.
   * - If fillColor is non-null, fill in the center of the rectangle with fillColor.
   * </pre>
   */

  public static void drawBeveledRect (
        Graphics	graphics,
        int		sx,
        int		sy,
        int		dx, 
        int		dy,
        Color		outlineColor,
        Color		fillColor)
  {
     // Order matters: the darker outline is drawn last, so where the two outlines overlap the
     // darker one shows. drawRect covers width + 1 pixels, so dx - 2 spans dx - 1 pixels.
     graphics.setColor(outlineColor.brighter());
     graphics.drawRect(sx + 1, sy + 1, dx - 2 , dy - 2);
     graphics.setColor(outlineColor.darker());
     graphics.drawRect(sx, sy, dx - 2, dy - 2);
     if(fillColor != null){
        graphics.setColor(fillColor);
        // Filling after the outlines, inset by 2, keeps the fill inside both outlines.
        graphics.fillRect(sx + 2, sy + 2, dx - 4 , dy - 4);
     }
  }
	
  /*********************************************************************** 
   * This method draws a raised border that will surround a component for 
   * which the border will be visible.  It positions a light highlight on its 
   * top edge, and its left hand side. The bottom and right hand sides are drawn 
   * in the Control Shadow color. This has the effect of providing a raised 3D look for the 
   * pane.
   *
   **********************************************************************/
  public static void drawRaisedBorder(
     Graphics  graphics,  // Graphics to be painted on
     Rectangle bounds,    // Rectangle within which to paint the border
     boolean   fill,      // true if the enclosed area is to be filled with fillColor
     Color     fillColor  // Color with which to fill the enclosed area
     )
  {
    if(fill){
       if(fillColor == null){
          graphics.setColor(SystemColor.control);
       } else{
          graphics.setColor(fillColor);
       }
       // The fill is done first so that the border lines are drawn over it.
       graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }    
    graphics.setColor(SystemColor.controlLtHighlight);
    // drawRect covers width + 1 by height + 1 pixels, so the highlight reaches one pixel past the
    // bounds on the right and bottom.
    graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
    graphics.setColor(SystemColor.controlShadow);
    
    // Draw right and bottom borders
    
    graphics.drawLine(bounds.x + bounds.width -  1, bounds.y,
                      bounds.x + bounds.width -  1,
                      bounds.y + bounds.height - 1);
    graphics.drawLine(bounds.x,
                      bounds.y + bounds.height - 1,
                      bounds.x + bounds.width -  1,
                      bounds.y + bounds.height -  1);		
  } 
  
  /**
   * This method draws a raised border that will surround a component for 
   * which the border will be visible.  It positions a light highlight on its 
   * top edge, and its left hand side. The bottom and right hand sides are drawn 
   * in the Control Shadow color. This has the effect of providing a raised 3D look 
   * for the pane.
   * @param graphics Graphics to be painted on
   * @param size The size of the border to be drawn
   * @param fill Flag indicating if the enclosed area is to be filled
   * @param fillColor Color to use to fill the enclosed area.
   *
   */
  public static void drawRaisedBorder(
     Graphics    graphics,
     Dimension   size,
     boolean     fill,
     Color fillColor)
  {
     // A Rectangle made from a Dimension has its origin at 0,0, so the border is drawn in the
     // component's own coordinates.
     drawRaisedBorder(graphics, new Rectangle(size), fill, fillColor);
  }  

  /**
   * This method draws a sunken border for a rectangular area which defines the area of a component.
   *
   * @param graphics Graphics stream to be painted on
   * @param rect Rectangle, the corners of which defines an area on which to draw a 90 degree border.
   * @param fill flag indicating if the enclosed area is to be filled
   * @param fillColor Color to use to fill the enclosed area.
   */ 
  public static void drawSunkenBorder(
  	   Graphics graphics,
           Rectangle rect,
           boolean fill,
           Color fillColor){

     if(fill){
        if(fillColor == null){
           graphics.setColor(SystemColor.control);
        } else{
           graphics.setColor(fillColor);
        }
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
     }  
     
     // This is the inverse of drawRaisedBorder: shadow first, with highlight painted over it on
     // the right and bottom edges.
     graphics.setColor(SystemColor.controlShadow);
         
     graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
     graphics.setColor(SystemColor.controlLtHighlight);	
     
         // Draw right and bottom borders
         
     graphics.drawLine(rect.x + rect.width -  1, rect.y,
                           rect.x + rect.width -  1,
                           rect.y + rect.height - 1);
     graphics.drawLine(rect.x,
                           rect.y + rect.height - 1,
                           rect.x + rect.width -  1,
                           rect.y + rect.height -  1);		
  } 
  
  /**
   * This is a overloaded version of the drawSunkenBorder method. This version takes the 
   * size of the area as a Dimension instead of a Rectangle.
   */
   
  public static void drawSunkenBorder(
     Graphics  graphics,  // Graphics to be painted on
     Dimension size,      // Size of the enclosed area
     boolean   fill,      // true if the enclosed area is to be filled with fillColor
     Color     fillColor  // Color with which to fill the enclosed area
  ){
  
     drawSunkenBorder(graphics, new Rectangle(size), fill, fillColor);     
  }
  
  /**
   * This is a overloaded version of the drawSunkenBorder method. This version fills the 
   * enclosed area, if requested, with the system control color.
   */
  public static void drawSunkenBorder(
     Graphics  graphics,  // Graphics to be painted on
     Dimension size,      // Size of the enclosed area
     boolean   fill       // true if the enclosed area is to be filled with fillColor
  ){
  
     // A null fill color makes the main method use the system control color.
     drawSunkenBorder(graphics, new Rectangle(size), fill, null);     
  
  }
   
  /**
   * Draw an etched border. An etched border appears as a mix of shadow and highlight edges 
   * around a control. It is used to visually separate panels from each other.
   * 
   * 
   * @param rect The bounding rectangle of the border.
   *
   * @param fill A flag indicating whether to fill in the border.
   *
   * @param fillColor Color is the fill, if enabled
   */
  public static void drawEtchedBorder (
       Graphics	graphics, 
       Rectangle	rect,
       boolean       fill,
       Color	fillColor){
     
     // Outer highlight on the top and left, then inner highlight, inner shadow and outer dark
     // shadow. Each line stops short of the corner so the ring colors do not overwrite each other.
     graphics.setColor(SystemColor.controlLtHighlight);
     graphics.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height - 2);
     graphics.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 2, rect.y);

     graphics.setColor(SystemColor.controlHighlight);
     graphics.drawLine(rect.x + 1  ,rect.y + 1, rect.x + 1, rect.y + rect.height - 3);
     graphics.drawLine(rect.x + 2, rect.y + 1, rect.x + rect.width - 3, rect.y + 1);

     graphics.setColor(SystemColor.controlShadow);
     graphics.drawLine(rect.x + rect.width - 2,rect.y + 1, rect.x + rect.width - 2,
                       rect.y + rect.height - 2);
     graphics.drawLine(rect.x + rect.width - 3, rect.y + rect.height - 2,
                       rect.x + 1, rect.y + rect.height - 2);

     graphics.setColor(SystemColor.controlDkShadow);
     graphics.drawLine(rect.x + rect.width - 1, rect.y, rect.x + rect.width - 1,
                       rect.y + rect.height - 1);
     graphics.drawLine(rect.x + rect.width - 2, rect.y + rect.height - 1,
                       rect.x, rect.y + rect.height - 1);

     // Here the fill comes after the border but is inset by 2, so it does not cover the two-pixel
     // ring.
     if(fill){
        if(fillColor == null){
           graphics.setColor(SystemColor.control);
        } else{
           graphics.setColor(fillColor);
        }
        graphics.fillRect(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4);
        }
     }	
     
  /**
   * This method draws an etched border around the area defined by a Dimension object.
   */
   
  public static void drawEtchedBorder(
     Graphics  		graphics,  // Graphics to be painted on
     Dimension   	size,      // Size of the enclosed area
     boolean   		fill,      // true if the enclosed area is to be filled with fillColor
     Color		fillColor  // Color with which to fill the enclosed area
  )
  {
     drawEtchedBorder(graphics, new Rectangle(size), fill, fillColor);
  
  }


  /**
   * This method draws a sunken frame of width 2.
   *
   */

  public static void drawSunkenFrame(
      Graphics	graphics,	
      Rectangle	rect,
      boolean	fill,
      Color	fillColor)
  {
     
     // The two rectangles are offset by one pixel. The highlight is drawn last, so it wins where
     // they overlap, and the pair looks sunken.
     graphics.setColor(SystemColor.controlShadow);
     graphics.drawRect(rect.x, rect.y, rect.width - 2 , rect.height - 2);
     graphics.setColor(SystemColor.controlLtHighlight);
     graphics.drawRect(rect.x + 1, rect.y + 1, rect.width - 2 , rect.height - 2);
     if(fill){
        if(fillColor == null){
           graphics.setColor(SystemColor.control);
        } else{
           graphics.setColor(fillColor);
        }
        graphics.fillRect(rect.x + 2, rect.y + 2, rect.width - 4 , rect.height - 4);
     }
  }
  /**
   * Draw a recessed border (aka: well border) around the supplied rectangle with recessed 
   * shadow and white highlights. A recessed border appears as a mix of shadow and dark shadow 
   * colors to represent a recessed element.
   * 
   *
   * @param rect The bounding rectangle of the border.
   * 
   * @param fill A flag, if true causes the filling of the enclosed well area with a fill color.
   * 
   * @param fillColor The color used to fill the well.
   *
   */

  public static void drawRecessedBorder (
       Graphics	graphics, 
       Rectangle	rect,
       boolean       fill,
       Color	fillColor){
     // Shadow and dark shadow form the outer and inner top and left rings, and highlight and light
     // highlight form the inner and outer bottom and right rings, which makes the area look
     // recessed.
     graphics.setColor(SystemColor.controlShadow);
     graphics.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height - 1);
     graphics.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 1, rect.y);

     graphics.setColor(SystemColor.controlDkShadow);
     graphics.drawLine(rect.x + 1  , rect.y + 1, 
                       rect.x + 1  , rect.y + rect.height - 2);
     graphics.drawLine(rect.x + 2  , rect.y + 1, 
                       rect.x + rect.width - 2, rect.y + 1);

     graphics.setColor(SystemColor.controlHighlight);
     graphics.drawLine(rect.x + rect.width - 2, rect.y + 2, 
                       rect.x + rect.width - 2, rect.y + rect.height - 3);
     graphics.drawLine(rect.x + rect.width - 2, rect.y + rect.height - 2,
                       rect.x + 2, rect.y + rect.height - 2);

     graphics.setColor(SystemColor.controlLtHighlight);
     graphics.drawLine(rect.x + rect.width - 1 , rect.y + 1, 
                       rect.x + rect.width - 1 , rect.y + rect.height - 1);
     graphics.drawLine(rect.x + rect.width - 2 , rect.y + rect.height - 1,
                       rect.x + 1, rect.y + rect.height - 1);

     if(fill){
        if(fillColor == null){
           graphics.setColor(SystemColor.control);
        } else{
           graphics.setColor(fillColor);
        }
        graphics.fillRect(rect.x + 2, rect.y + 2, 
                          rect.width - 4, rect.height - 4);
        }
     }	

	/**
	 * This method draws a recessed border (aka: well border) around a
	 * rectangle of an associated dimension with recessed shadow and white
	 * highlights.
	 * 
	 */
	public static void drawRecessedBorder(Graphics graphics, // Graphics to be
																														// painted on
		Dimension size, // Size of the enclosed area
		boolean fill, // true if the enclosed area is to be filled with
									// fillColor
		Color fillColor) // Color with which to fill the enclosed area
	{
		// The Dimension gives a rectangle at origin 0,0.
		drawRecessedBorder(graphics, new Rectangle(size), fill, fillColor);

	}


	/**
	 * Draws a two-pixel raised box: highlight on the top and left edges, shadow and dark shadow
	 * on the bottom and right, with the inside filled when asked (control colour for null).
	 */
	public static void drawRaisedBox(Graphics graphics, Rectangle rect, boolean fill, Color fillColor)
	{
		drawBox(graphics, rect, fill, fillColor, SystemColor.controlLtHighlight, SystemColor.controlHighlight,
				SystemColor.controlShadow, SystemColor.controlDkShadow);
	}

	/**
	 * The pressed counterpart of drawRaisedBox: dark shadow and shadow on the top and left edges,
	 * highlights on the bottom and right.
	 */
	public static void drawSunkenBox(Graphics graphics, Rectangle rect, boolean fill, Color fillColor)
	{
		drawBox(graphics, rect, fill, fillColor, SystemColor.controlDkShadow, SystemColor.controlShadow,
				SystemColor.controlHighlight, SystemColor.controlLtHighlight);
	}

	private static void drawBox(Graphics graphics, Rectangle rect, boolean fill, Color fillColor,
			Color outerTopLeft, Color innerTopLeft, Color innerBottomRight, Color outerBottomRight)
	{
		int right = rect.x + rect.width - 1;
		int bottom = rect.y + rect.height - 1;
		if (fill) {
			graphics.setColor(null == fillColor ? SystemColor.control : fillColor);
			graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
		graphics.setColor(outerTopLeft);
		graphics.drawLine(rect.x, rect.y, right - 1, rect.y);
		graphics.drawLine(rect.x, rect.y, rect.x, bottom - 1);
		graphics.setColor(innerTopLeft);
		graphics.drawLine(rect.x + 1, rect.y + 1, right - 2, rect.y + 1);
		graphics.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, bottom - 2);
		graphics.setColor(innerBottomRight);
		graphics.drawLine(rect.x + 1, bottom - 1, right - 1, bottom - 1);
		graphics.drawLine(right - 1, rect.y + 1, right - 1, bottom - 1);
		graphics.setColor(outerBottomRight);
		graphics.drawLine(rect.x, bottom, right, bottom);
		graphics.drawLine(right, rect.y, right, bottom);
	}

	/**
	 * Draws the dotted focus rectangle along the edges of rect.
	 */
	public static void drawFocusRect(Graphics graphics, Rectangle rect)
	{
		drawDottedLine(graphics, rect.x, rect.y, rect.width, HORIZONTAL, false);
		drawDottedLine(graphics, rect.x, rect.y + rect.height, rect.width, HORIZONTAL, false);
		drawDottedLine(graphics, rect.x, rect.y, rect.height, VERTICAL, false);
		drawDottedLine(graphics, rect.x + rect.width, rect.y, rect.height, VERTICAL, false);
	}

}
