/*
 * Paints an optional icon and then a text label, cut to the space left after the icon, in a fixed
 * font and color; the short constructor uses a 12-point Dialog font in light gray.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Lightweight component painting an optional icon followed by a label.
 */
public class StLabel extends Component
{

	private StLabelAndIcon labelAndIcon;
	private Font font;
	private Color foreground;

	public StLabel(String label, StIcon icon)
	{
		this(new StLabelAndIcon(label, icon),
			 new Font("Dialog", Font.PLAIN ,12),
			 Color.lightGray);

	}	// ctor

	public StLabel(StLabelAndIcon labelAndIcon, Font font, Color c)
	{
		this.labelAndIcon = labelAndIcon;
		this.font = font;
		this.foreground = c;

	}	// ctor

	public Dimension getPreferredSize()
	{
		// Height 18 matches StTable's default row height; the width of 1 is a minimal request.
		return new Dimension(1, 18);

	}	// getPreferredSize

	public void paint(Graphics g)
	{
		super.paint(g);

		// Drawing starts from the component's location in its parent plus 2 pixels, not from 0,0.
		int x = getLocation().x + 2;
		int y = getLocation().y;
		int width = getSize().width;

		if (labelAndIcon.icon != null)
		{
			labelAndIcon.icon.paintIcon(g, x, y, this);
			// Text starts 2 pixels after the icon's width.
			x += labelAndIcon.icon.getWidth() + 2;

		}	// end if

		if (labelAndIcon.label != null)
		{
			g.setFont(font);
			g.setColor(foreground);
			// Available width is the component width minus the current x and a 2-pixel margin; the
			// baseline is 14 pixels below the top.
			g.drawString(TextHelpers.truncateText(
									labelAndIcon.label,
									g.getFontMetrics(),
									width - x - 2),
							  x,
							  y + 14);

		}	// end if

	}	// paint

}	// class StLabel
