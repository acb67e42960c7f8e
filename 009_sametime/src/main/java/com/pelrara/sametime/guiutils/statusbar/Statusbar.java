/*
 * Draws a status strip: one line of text in a flat 3D box, plus, when an image is set, a second
 * box at the right end holding that image. The setters store the new text or image and request a
 * repaint, and paint recomputes the boxes and truncates the text to the current width.
 */
package com.pelrara.sametime.guiutils.statusbar;

import com.pelrara.sametime.guiutils.helpers.GraphicsHelpers;
import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/*
 * Status bar component.
 */


public class Statusbar extends Panel
{

	private String m_defaultStatus = "";
	private String m_status = "";
	private int m_height = 0;
	private Font m_font = null;
	private Image m_encImage = null;
	private int m_imagePad = 3;

	public Statusbar(String m_defaultStatus, Font m_font, int m_height)
	{
		super();

		this.m_defaultStatus = m_defaultStatus;
		m_status = m_defaultStatus;
		this.m_font = m_font;
		this.m_height = m_height;

	}	// constructor

	public Statusbar(String m_defaultStatus, Font m_font, int m_height,
					 Image newEncImage)
	{

		this(m_defaultStatus, m_font, m_height);
		m_encImage = newEncImage;

	}	// constructor

	public void paint(Graphics g)
	{
		int     encBoxBase = 0;

		if (m_encImage == null)
		{
			GraphicsHelpers.drawFlat3dRect(g, 0, 1,
										   getSize().width - 1,
										   getSize().height - 2, false);

		}
		else
		{
			// For example, width 200, a 16-pixel image and the 3-pixel pad put the split at 200 -
			// (6 + 16 + 2) = 176.
			encBoxBase = getSize().width -
						 (m_imagePad * 2 + m_encImage.getWidth(this) + 2);

			GraphicsHelpers.drawFlat3dRect(g, 0, 1,
										   encBoxBase,
										   getSize().height - 2, false);

			GraphicsHelpers.drawFlat3dRect(g, encBoxBase + 2, 1,
										   getSize().width - 1,
										   getSize().height - 2, false);

			g.drawImage(m_encImage, encBoxBase + 2 + m_imagePad, 6, this);

		}	// end else

		g.setColor(Color.black);
		g.setFont(m_font);
		// Text is cut to the left box width when an image is shown, else to the bar width less 8;
		// a split landing exactly at 0 also takes the second branch.
		g.drawString(TextHelpers.truncateText(m_status,
							g.getFontMetrics(),
							(encBoxBase != 0) ? encBoxBase :
								getSize().width - 8), 4, 16);

	}	// paint

	public void setStatus(String newStatus)
	{

		m_status = newStatus;
		repaint();

	}	// setStatus

	public void resetStatus()
	{

		m_status = m_defaultStatus;
		repaint();

	}	// resetStatus

	public void setEncImage(Image newEncImage)
	{

		m_encImage = newEncImage;
		repaint();

	}	// setEncImage

	public Dimension getPreferredSize()
	{

		// Height is the value given at construction; getMinimumSize reports the same size.
		return new Dimension(100, m_height);

	}	// getPreferredSize

	public Dimension getMinimumSize()
	{

		return getPreferredSize();

	}	// getMinimumSize

}	// class Statusbar
