/*
 * Holds either a text string or an image for a single tree cell, with an alignment, and draws it
 * into a given rectangle. The constructor that is called sets dataType, and no setter changes it
 * afterwards. drawData does nothing for NO_DATA and draws only the image for an icon cell. Every
 * other cell is drawn as text, measured with the shared TreeNode.font.
 */
package com.pelrara.sametime.guiutils.tree;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class CellData
{
    public static final int        NO_DATA     = 0;
    public static final int        DATA_IS_TEXT= 1;
    public static final int        DATA_IS_ICON= 2;

    public static final int        LEFT_ALIGN  = 0;
    public static final int        CENTER_ALIGN= 1;
    /**
     * RIGHT_ALIGN has the same value as CENTER_ALIGN, so drawData centres it.
     */
    public static final int        RIGHT_ALIGN = CENTER_ALIGN;

    protected String   text;
    protected Image	   image;
    protected int	   align   = RIGHT_ALIGN;

    private int	   dataType;

    public int   getDataType()	{return dataType;}
    public String   getText()	{return text;}
    public Image    getImage()	{return image;}

    /**
     * Draw the data
     *
     * @param g			the graphics where we draw the data
     * @param observer	the image observer
     * @param r			the rectangle where we have to draw (this rectangle fits the column)
     */
    public void drawData(Graphics g, ImageObserver observer, Rectangle r)
    {
        if (dataType == NO_DATA)
            return;

        int xCorner = r.getLocation().x;
        int yCorner = r.getLocation().y;

        if (dataType == DATA_IS_ICON)
        {
            if (image != null)
            {
                if (align == CENTER_ALIGN)
                {
                    // For a 40x20 rectangle and a 16x16 image, the image moves 12 right and 2
                    // down.
                    xCorner += ((int)r.getWidth() - image.getWidth(null)) / 2;
                    yCorner += ((int)r.getHeight() - image.getHeight(null)) / 2;
                }

                g.drawImage(image, xCorner, yCorner, observer);
            }
        }
        else
        {
            if (text != null )
            {
                FontMetrics fm = g.getFontMetrics(TreeNode.font);

                if (align == CENTER_ALIGN)
                {
                    int width = fm.stringWidth(text);
                    // Text is centred only horizontally.
                    xCorner	+= (r.width - width) /2;
                }

                // drawString places text by its baseline, so adding the ascent puts the top of the
                // text at the top of the rectangle.
                yCorner += fm.getAscent();

                g.drawString(text, xCorner, yCorner);
            }
        }
    }

    public CellData (String text)
    {
        // Text cells are left-aligned by default, and image cells are centred by default.
        this(text, LEFT_ALIGN);
    }

    public CellData (String text, int align)
    {
        this.text	= text;
        this.align	= align;
        this.dataType	= DATA_IS_TEXT;
    }

    public CellData (Image image)
    {
        this(image, CENTER_ALIGN);
    }

    public CellData(Image image, int align)
    {
        this.image	= image;
        this.align	= align;
        this.dataType	= DATA_IS_ICON;
    }

    /**
     * With NO_DATA, drawData returns at once and draws nothing.
     */
    public CellData() {dataType = NO_DATA;}
}
