/*
 * Shows one STIcon as a panel whose preferred and minimum sizes are the icon's default size,
 * painting its enabled image at the top-left corner.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.Dimension;
import java.awt.Graphics;

public class STIconLabel extends STPanel
{
	private STIcon Icon	= null;

	public STIconLabel(STIcon icon)
	{
		Icon = icon;
	}

	public Dimension getPreferredSize()
	{
		return Icon.getSize();
	}

	public Dimension getMinimumSize()
	{
		return Icon.getSize();
	}

	public void paint(Graphics graphics)
	{
		super.paint(graphics);
		Icon.paint(graphics, 0, 0);
	}
}
