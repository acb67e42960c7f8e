/*
 * Holds the content of one list cell, which is nothing, a text string or an image, plus an
 * alignment, and paints it into a rectangle the caller supplies. The constructor that is used
 * fixes the data type for the object's lifetime, and drawData branches on it. Only CENTER_ALIGN
 * moves the content; any other alignment value leaves it at the rectangle's left edge.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * Class that contains the rendering methods for any column
 */
public class ColumnData {
//	----------------------------------------------------
//	------------------- Data
//	----------------------------------------------------

	public final static int NO_DATA = 0;
	public final static int DATA_IS_TEXT = 1;
	public final static int DATA_IS_ICON = 2;

	// Alignment parameters.
	public final static int LEFT_ALIGN = 0;
	public final static int CENTER_ALIGN = 1;
	public final static int RIGHT_ALIGN = CENTER_ALIGN;

	/**
	 * Set only by the constructors; drawData uses it to choose between the icon branch and the
	 * text branch.
	 */
	private int m_dataType;
	protected Image m_image;
	protected String m_text;
	protected int m_alignment = CENTER_ALIGN;

//	----------------------------------------------------

    /**
     * Constructor for no data
     */
    public ColumnData()
    {
		m_dataType = NO_DATA;
    }

    // constructor for image
    public ColumnData(Image image, int alignment)
    {
        m_image = image;
        m_alignment = alignment;
		m_dataType = DATA_IS_ICON;
    }

    // constructor for image
    public ColumnData(Image image)
    {
        this(image, CENTER_ALIGN);
    }

    // constructor for text
    public ColumnData(String text, int alignment)
    {
		m_text = text;
        m_alignment = alignment;
		m_dataType = DATA_IS_TEXT;
    }

    // constructor for text
    public ColumnData(String text)
    {
        this(text, LEFT_ALIGN);
    }

//	----------------------------------------------------

    public Image getImage()
	{
        return m_image;
    }

	public String getText()
	{
		return m_text;
	}	
    
	public int getDataType()
	{
		return m_dataType;
	}

	// Draw data for associated column according to type and alignment
	public void drawData(Graphics g, ImageObserver observer, Rectangle dataRect)
	{
		if (m_dataType == NO_DATA)
		{
			return;
		}

		int hOffset = dataRect.getLocation().x;
		int vOffset = dataRect.getLocation().y;
		FontMetrics fm = null;

		// Anything that is not an icon here is drawn as text; a null image or a null string draws
		// nothing.
		if (m_dataType == DATA_IS_ICON)
		{
			if (m_image != null)
			{
				if (m_alignment == CENTER_ALIGN)
				{
					// Centers a slot of the fixed TreeView.ICON_WIDTH, not the image's own width.
					hOffset += (dataRect.width - TreeView.ICON_WIDTH)/2;
				}

				g.drawImage(m_image, hOffset, vOffset, observer);
			}
		}
		else
		{
			if (m_text != null)
			{
				fm = g.getFontMetrics(TreeNode.FONT);

				if (m_alignment == CENTER_ALIGN)
				{
					int stringWidth = fm.stringWidth(m_text);
					// Integer division truncates: a 101-pixel rectangle and a 40-pixel string give
					// an offset of 30.
					hOffset += (dataRect.width-stringWidth)/2;
				}

	            // drawString positions text by its baseline, so adding the ascent puts the top of
	            // the text at the top of the rectangle.
	            vOffset += fm.getAscent();
				g.drawString(m_text, hOffset, vOffset);
			}
		}
	}
}
