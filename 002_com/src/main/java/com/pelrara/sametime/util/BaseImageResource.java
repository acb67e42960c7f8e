package com.pelrara.sametime.util;

import java.awt.Image;

/**
 * A named image resource, such as the background of a whiteboard page. The plain resource only
 * carries its name; subclasses that read image data report its size and image.
 */
public class BaseImageResource
{
    private String name;

    public String getName()
    {
        return name;
    }

    /**
     * @return the image, or null while no image data has been read
     */
    public Image getImage()
    {
        return null;
    }

    /**
     * Width and height stay 0 here; only a subclass that reads image data reports a size.
     */
    public int getWidth()
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }

    /**
     * The name is kept as given.
     */
    public BaseImageResource(String name)
    {
        this.name = name;
    }
}
