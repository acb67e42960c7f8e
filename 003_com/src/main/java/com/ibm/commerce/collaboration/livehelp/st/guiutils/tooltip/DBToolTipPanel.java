/*
 * Renders a tooltip string into a cached off-screen image, filled pale yellow with a black border
 * and word-wrapped to a width capped by the shared static PANEL_MAX_LENGTH, and sizes the panel to
 * match that image. setToolTipString drops the old image and rebuilds it, while paint draws the
 * cached image and first rebuilds it when it is absent.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.StringTokenizer;

public class DBToolTipPanel extends Panel{

  // Constants
  private final static int VERTICAL_TEXT_PADDING    = 3;
  private final static int HORIZONTAL_TEXT_PADDING  = 3;
  private final static Font TOOLTIP_FONT            = new Font("Dialog", Font.PLAIN, 12);
  private final static Color TOOLTIP_COLOR          = new Color(255,255,204);
  /**
   * Static and shared by every panel; DBToolTipManager's setter changes it for all of them, and it
   * affects only images generated afterwards.
   */
  protected static int PANEL_MAX_LENGTH                      = 140;

  // Instance Variables
  private int m_maxLength                           = -1;
  private String Tooltip_String                     = null;
  private Image ToolTip_Image                       = null;
  private Graphics ToolTip_Graphics                 = null;

  /**
   * The old image is released even when the argument is null; in that case the previous string is
   * kept, and paint will draw it again.
   */
  public void setToolTipString(String tooltip_string){

    if(this.ToolTip_Image != null){
      this.ToolTip_Image = null;
      this.ToolTip_Graphics.dispose();
      this.ToolTip_Graphics = null;
    }

    if(tooltip_string != null){
      this.Tooltip_String = tooltip_string;
      this.generateToolTipImage();
    }
  }

  /**
   * Preferred and minimum size both return the size set in generateToolTipImage, so a container
   * that packs this panel sizes it to the tooltip image.
   */
  public Dimension getPreferredSize(){
    return(this.getMinimumSize());
  }

  public Dimension getMinimumSize(){
    return(this.getSize());
  }

  public void generateToolTipImage(){
    int image_width                   = 0;
    int image_height                  = 0;
    int y_position                    = 0;
    int x                             = 0;
    int token_width                   = 0;
    int lines                         = 0;
    FontMetrics font_metrics          = null;
    StringTokenizer word_tokenizer    = null;

    String token        = null;

    font_metrics      = this.getFontMetrics(DBToolTipPanel.TOOLTIP_FONT);

    if(this.Tooltip_String != null && font_metrics != null){

      //if the string is less than max width go to else
      int longestToken = 0;
      int maxLength;
      // Only a value other than -1 in m_maxLength can lower the limit below PANEL_MAX_LENGTH.
      if(this.m_maxLength != -1) maxLength =  Math.min(PANEL_MAX_LENGTH, m_maxLength); 
      else maxLength = PANEL_MAX_LENGTH;

      if(font_metrics.stringWidth(this.Tooltip_String) >= maxLength){
        word_tokenizer = new StringTokenizer(this.Tooltip_String);
        while(word_tokenizer.hasMoreTokens()){
          token = word_tokenizer.nextToken()+" ";
		      token_width = font_metrics.stringWidth(token);
		      // Each token is measured with its trailing space. Once longestToken reaches
		      // PANEL_MAX_LENGTH it stops growing.
		      if(longestToken < token_width && longestToken < PANEL_MAX_LENGTH) longestToken = token_width;
        }
        // Example: a string 200 wide with token widths 50, 60 and 90 gives a longest token of 90,
        // so the width is max(90, 140) + 6 = 146.
        image_width = Math.max(longestToken, maxLength) + (2*HORIZONTAL_TEXT_PADDING);
      }
      else{
        // A string narrower than the limit stays on one line. For example, a width of 100 gives
        // 100 + 9 = 109.
        image_width = font_metrics.stringWidth(this.Tooltip_String)+(3*DBToolTipPanel.HORIZONTAL_TEXT_PADDING);
      }

      word_tokenizer = new StringTokenizer(this.Tooltip_String);
      lines   = 1;
      x       = DBToolTipPanel.HORIZONTAL_TEXT_PADDING;

      // Count the wrapped lines needed to fit the text into image_width
      while(word_tokenizer.hasMoreTokens()){
        token = word_tokenizer.nextToken()+" ";
		    token_width = font_metrics.stringWidth(token);
		    // This wrap test must match the one in the drawing loop, or the computed height would
		    // not fit the drawn lines. With a width of 146 and tokens of 50, 60 and 90, x goes 3,
		    // 53, 113; then 113 + 90 > 143 wraps, giving 2 lines.
		    if((x+token_width) > (image_width - DBToolTipPanel.HORIZONTAL_TEXT_PADDING)){
          lines += 1;
          x = DBToolTipPanel.HORIZONTAL_TEXT_PADDING + token_width;
        }
        else
          x += token_width;
      }

      image_height  = (font_metrics.getHeight()*lines) + (DBToolTipPanel.VERTICAL_TEXT_PADDING*2);

      this.setSize(image_width, image_height);

      this.ToolTip_Image = this.createImage(image_width, image_height);
      // AWT returns null when the panel cannot create an image yet, for example before it is
      // displayable. paint then retries generation later.
      if(this.ToolTip_Image == null) return;
      this.ToolTip_Graphics = this.ToolTip_Image.getGraphics();

      this.ToolTip_Graphics.setFont(DBToolTipPanel.TOOLTIP_FONT);
      this.ToolTip_Graphics.setColor(DBToolTipPanel.TOOLTIP_COLOR);
      this.ToolTip_Graphics.fillRect(0, 0, image_width, image_height);

      this.ToolTip_Graphics.setColor(Color.black);
      this.ToolTip_Graphics.drawRect(0, 0, image_width-1, image_height-1);
      
      y_position  = font_metrics.getAscent() + DBToolTipPanel.VERTICAL_TEXT_PADDING;
      word_tokenizer  = new StringTokenizer(this.Tooltip_String);
      x                   = DBToolTipPanel.HORIZONTAL_TEXT_PADDING;

      while(word_tokenizer.hasMoreTokens()){
        token = word_tokenizer.nextToken()+" ";
		    token_width = font_metrics.stringWidth(token);
		    if((x+token_width) > (image_width - DBToolTipPanel.HORIZONTAL_TEXT_PADDING)){
          y_position += font_metrics.getHeight();
          x = DBToolTipPanel.HORIZONTAL_TEXT_PADDING;
          this.ToolTip_Graphics.drawString(token, x, y_position);
          x += token_width;
          continue;
        }
        else{
          this.ToolTip_Graphics.drawString(token, x, y_position);
          x += token_width;
        }
      }

      if(this.ToolTip_Image != null){
        this.setSize(image_width, image_height);
      }

    }

    return;
  }

  /**
   * Overriding update to paint directly skips AWT's default background clear. The image covers the
   * whole panel anyway.
   */
  public void update(Graphics graphics){
    this.paint(graphics);
    return;
  }

  public void paint(Graphics graphics){
    if(this.ToolTip_Image == null) this.generateToolTipImage();
    if(this.ToolTip_Image != null)
      graphics.drawImage(ToolTip_Image, 0, 0, this);
  }

}
