/*
 * An AWT Image that keeps only a width and a height, with no pixel source, graphics or properties,
 * so those accessors return null. The getters report the stored size, and scaling changes that
 * same size in place.
 */
package com.pelrara.sametime.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * Image without content that only reports a width and a height.
 */
public class SizedImage extends Image
{

    private int width;
    private int height;

    public int getWidth(ImageObserver ino)
    {
        return width;
    }

    public ImageProducer getSource()
    {
        return null;
    }

    /**
     * Ignores flags and returns this rather than a copy. Scaling a 10x20 image to 30x40 makes
     * every holder of the object report 30x40.
     */
    public Image getScaledInstance(int wi, int hi, int flags)
    {
      height = hi;
      width = wi;
      return this;
    }
    
    public Object getProperty(String s, ImageObserver ino)
    {
        return null;
    }

    public int getHeight(ImageObserver ino)
    {
        return height;
    }

    public Graphics getGraphics()
    {
        return null;
    }

    public void flush()
    {
    }

    public SizedImage(int wi, int hi)
    {
		super();
        height = hi;
        width = wi;
    }
}
