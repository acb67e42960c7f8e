/*
 * Wraps an AWT image and blocks in the constructor until the image has loaded, so its width and
 * height are fixed when the icon is built. The static getIcon factories create an icon from a
 * resource path or from an existing image.
 */
package com.pelrara.sametime.guiutils.sttable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

public class StIcon
{
    private Image image;
    private int width;
    private int height;

    public StIcon(Image image, Component comp)
    {
        this.image = image;
        // Waits on a MediaTracker at thread priority 1, then sets priority 5. An interrupt ends
        // the wait early and is ignored, and the sizes read afterwards can then be -1, AWT's value
        // for a dimension not yet known.
        MediaTracker tracker = new MediaTracker(comp);
        tracker.addImage(image, 0);
        Thread.currentThread().setPriority(1);
        try
        {
            tracker.waitForID(0);
        } catch(InterruptedException _ex) { }
        Thread.currentThread().setPriority(5);
        height = image.getHeight(comp);
        width = image.getWidth(comp);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public Image getImage()
    {
        return image;
    }

    public void paintIcon(Graphics g, int x, int y, ImageObserver o)
    {
        if(image != null)
            g.drawImage(image, x, y, o);
    }

    public static StIcon getIcon(String s, Component comp)
    {
        return new StIcon(comp.getToolkit().getImage(comp.getClass().getResource(s)),comp);
    }
    public static StIcon getIcon(Image image, Component comp)
    {
 	   // A null image yields no icon instead of a tracker wait.
 	   if(image == null) return null;
        return new StIcon(image,comp);
    }
}
