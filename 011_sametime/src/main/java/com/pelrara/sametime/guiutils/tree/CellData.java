/*
 * Holds the contents of one tree cell or column header, which is a text, an image or nothing, and
 * draws it into a given rectangle. The constructor chosen fixes dataType, and drawData uses it to
 * decide between drawing the image and drawing the text, or to draw nothing for the empty form.
 */
package com.pelrara.sametime.guiutils.tree;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class CellData {

    public final static int RIGHT_ALIGN = 1;
    public final static int CENTER_ALIGN = 1;
    public final static int LEFT_ALIGN = 0;
    /**
     * drawData treats any dataType other than NO_DATA and DATA_IS_ICON as text.
     */
    public final static int DATA_IS_ICON = 2;
    public final static int DATA_IS_TEXT = 1;
    public final static int NO_DATA = 0;
    
    protected String text;
    protected int alignment = CENTER_ALIGN;
    protected Image image;
    
    private int dataType;

    public int getDataType() {
	return dataType;
    }
    
    public String getText () {
	return text;
    }
    
    public Image getImage() {
	return image;
    }

    /**
     * Left alignment draws at the left edge of bounds. Centering shifts by half the spare width,
     * and for images that width comes from TreeView.iconWidth rather than the image itself: a
     * bounds width of 40 with an icon width of 16 moves the image 12 pixels right. Null text or a
     * null image draws nothing. Text is placed with its baseline one ascent below the top edge.
     */
    public void drawData(Graphics g, ImageObserver component, Rectangle bounds) {
	if (dataType == NO_DATA) {
	    return;
	}
	int left = bounds.getLocation().x;
	int top = bounds.getLocation().y;
	
	if (dataType == DATA_IS_ICON) {
	    if (image != null) {
		if (alignment == CENTER_ALIGN) {
		    left += (bounds.width - TreeView.iconWidth) / 2;
		}
		g.drawImage(image, left, top, component);
	    }
	} else {
	    if (text != null) {
		FontMetrics fm = g.getFontMetrics(TreeNode.nodeFont);
		if (alignment == CENTER_ALIGN) {
		    left += (bounds.width - fm.stringWidth(text)) / 2;
		}
		int bl = top + fm.getAscent();
		g.drawString(text, left, bl);
	    }
	}
    }
    
    /**
     * Text cells default to left alignment, while image cells default to centered.
     */
    public CellData(String text) {
	this(text, LEFT_ALIGN);
    }
    
    public CellData(String text, int alignment) {
	this.text = text;
	this.alignment = alignment;
	dataType = DATA_IS_TEXT;
    }
    
    public CellData(Image icon) {
	this(icon, CENTER_ALIGN);
    }
    
    public CellData(Image icon, int alignment) {
	this.image = icon;
	this.alignment = alignment;
	dataType = DATA_IS_ICON;
    }
    
    public CellData() {
	dataType = NO_DATA;
    }
}
