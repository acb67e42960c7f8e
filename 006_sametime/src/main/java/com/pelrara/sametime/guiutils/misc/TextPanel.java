package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * This class implements an panel for displaying text lines. 
 * That is, a String where each line corresponds to an element in the array.
 * The text-panel is not editable nor scrollable and is 
 * rectangular shape sized to decently fit the text it contains.
 */
public class TextPanel extends Panel {
	
	private String[] lines;
	private int preferredHeight;
	private int preferredWidth;
	private int vGap = 10;
	private int hGap = 10;
	private short maxColumns = 35;
	private short minColumns = 15;
	
    /**
    * Returns the preferred size.
    */
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	public Dimension getMinimumSize() {
		return new Dimension (preferredWidth,preferredHeight);
	}
	
	/**
	 * Width is the widest line clamped between minColumns and maxColumns times the font size plus
	 * both horizontal gaps. E.g. with a 12-point font and hGap 10, the range is 200 to 440. Height
	 * counts the wrapped lines at that width. lines must not be null.
	 */
	private void computeSize () {
		Font currFont = getFont ();
		FontMetrics fm = getFontMetrics (currFont);
		Vector strings;
		int iLine;
		int maxStringWidth = 0;
		
		for (int line = 0; line <lines.length; line++) 
			maxStringWidth = Math.max (maxStringWidth,fm.stringWidth(lines [line]));
		preferredWidth = maxStringWidth;
		preferredWidth = Math.min(preferredWidth, maxColumns*currFont.getSize() + 2*hGap);
		preferredWidth = Math.max(preferredWidth, minColumns*currFont.getSize() + 2*hGap);
		iLine = 0;
		for(int i = 0;i < lines.length; i++){
			// Wrapping uses the same text width that paint later gets from a panel of
			// preferredWidth, so the computed height matches the drawn lines.
			strings = TextHelpers.alignParagraph(lines[i], preferredWidth - 2*hGap, fm);
			iLine += strings.size();
		}
		preferredHeight = iLine * fm.getHeight() + 2*vGap; 
	}
	
    /**
    * Sets the vertical gap displayed between the panel upper and lower border and the text.
    * May cause a resize of the panel.
    */
	public void setVGap (int gap) {
	  vGap = gap;
	  computeSize ();
	  repaint ();
	}
	
    /**
    * Sets the horizontal gap displayed between the panel left and right border and the text.
    * May cause a resize of the panel.
    */
	public void setHGap (int gap) {
	  hGap = gap;
	  computeSize ();
	  repaint ();
	}
	
    /**
    * Overrides Panel's <code>paint()</code> method. 
    */		
	public void paint (Graphics g) {
	  FontMetrics fm = getFontMetrics (getFont ());
	  int x = this.hGap;
	  // The first baseline is one line height down, so the top vGap is not used when painting.
	  int y = fm.getHeight() * 1;
	  // Only the left gap is subtracted here; the wrap width in the loop subtracts x again, giving
	  // width minus both gaps.
	  int width = getBounds().width - hGap;
	  Vector strings;
	  
      g.setColor (java.awt.Color.black);
      g.setFont (getFont ());	
		
	  
	  for (int index = 0; index < lines.length; index++) {
	  	strings = TextHelpers.alignParagraph(lines[index], width - x, fm);
	  	for (int i = 0 ; i < strings.size(); i++) {
			g.drawString ((String)strings.elementAt(i), x, y);
			y += fm.getHeight();
		}
	  }
	}
	
    /**
    * Creates a new panel from the given string.
    * 
    * @param <i>text</i> The text to be displayed. Each line of text
    * is represented by an element in the array.
    *
    * @param <i>hGap</i> Horizontal gap
    *
    * @param <i>vGap</i> Vertical gap
    */
	public TextPanel (String[] text, int hGap, int vGap) {
	  this.hGap = hGap; this.vGap = vGap;
	  lines = text;
	  // Uses the first font name the toolkit reports; computeSize needs the font set before it
	  // runs.
	  setFont (Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
	  computeSize ();
	  setSize (preferredWidth, preferredHeight);
	}
	
    /**
    * Creates a new panel from the given string.
    * 
    * @param <i>text</i> The text to be displayed. Each line of text
    * is represented by an element in the array.
    *
    */	
	public TextPanel (String[] text) {
	  lines = text;
	  setFont (Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
	  computeSize ();
	  setSize (preferredWidth,preferredHeight);
	  setBackground(java.awt.SystemColor.control);
	} 

}
