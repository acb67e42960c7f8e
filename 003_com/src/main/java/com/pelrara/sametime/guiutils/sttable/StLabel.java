/*
 * Lightweight component that paints an optional icon and then text clipped to the remaining width,
 * both taken from a StLabelAndIcon. The first two constructors fill in a Dialog 12 font with light
 * gray text, or leave out the icon.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

public class StLabel extends Component
{

    public StLabel(String s, StIcon icon)
    {
        this(new StLabelAndIcon(s, icon), new Font("Dialog", 0, 12), Color.lightGray);
    }

    public StLabel(String s, Font font, Color color)
    {
        this(new StLabelAndIcon(s, null), font, color);
    }

    public StLabel(StLabelAndIcon labelandicon, Font font, Color color)
    {
        labelAndIcon = labelandicon;
        this.font = font;
        foreground = color;
    }
      public Dimension getPreferredSize()
     {
	return new Dimension(1, 18);
     }
    public void paint(Graphics g)
    {
        super.paint(g);
	// Drawing starts at the component's own location plus 2, and the text moves right by the icon
	// width plus 2. Its baseline at y + 14 fits the 18-pixel preferred height.
	int x = getLocation().x + 2;
        int y = getLocation().y;
        int width = getSize().width;
        if(labelAndIcon.icon != null)
        {
            labelAndIcon.icon.paintIcon(g, x, y, this);
	    x += 2 + labelAndIcon.icon.getWidth();
        }
        if(labelAndIcon.label != null)
        {
            g.setFont(font);
            g.setColor(foreground);
            g.drawString(TextHelpers.truncateText(labelAndIcon.label, g.getFontMetrics(), width - x - 2), x, y + 14);
        }
     }

    private Font font;
    private Color foreground;
    private StLabelAndIcon labelAndIcon;
}
