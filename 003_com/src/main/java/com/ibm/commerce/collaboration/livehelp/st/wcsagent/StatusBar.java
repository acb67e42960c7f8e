/*
 * Lightweight component that paints one line of black text and sizes itself to one line of its
 * font.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
  * Status bar component used to display informational and error text
  * to users.
  *
  */
public class StatusBar extends Component 
	{
		public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
		
		private String text = null;
		private final int LEFT_MARGIN = 2;	

		public void setText(String text) 
			{
				// Passing null makes paint draw nothing, and repaint schedules a redraw with the
				// new text.
				this.text = text;
				repaint();
			}	// setText

		public void paint(Graphics g) 
			{
				if (text != null) 
					{
						FontMetrics fontMetrics = g.getFontMetrics();
						int textHeight = fontMetrics.getHeight();
						g.setColor(Color.black);
						// Text starts 2 pixels from the left edge, with its baseline one font
						// height below the top.
						g.drawString(text, LEFT_MARGIN, textHeight);
					}	// if
			}	// paint

		public Dimension getMinimumSize() 
			{
				// Width is fixed at 100. Height is 20 unless a font is set, in which case it is
				// that font's line height, for example 15.
				Dimension d = new Dimension(100, 20);
				if (getFont() != null) 
					{
						FontMetrics fm = getFontMetrics(getFont());
						d.height = fm.getHeight();
					}	// if
				return d;
			}	// getMinimumSize

		public Dimension getPreferredSize() 
			{
				// Preferred and minimum sizes are always the same.
				return getMinimumSize();
			}	// getPreferredSize
	}
