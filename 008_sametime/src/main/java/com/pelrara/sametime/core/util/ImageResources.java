package com.pelrara.sametime.core.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

/**
 * Loads images from the class path and keeps each one once loaded.
 */
public class ImageResources
{
    private static ImageResources c_instance = null;

    private Hashtable m_images = new Hashtable();

    public static synchronized ImageResources getInstance()
    {
        // Created once, on first use, under the class lock.
        if (c_instance == null)
            c_instance = new ImageResources();
        return c_instance;
    }

    /**
     * @param name a class path resource; a name without a leading '/' is taken from the root too
     * @return the image, or null when there is no such resource
     */
    public synchronized Image getImage(String name)
    {
        // Cached under the name as given, so "a.png" and "/a.png" are separate entries.
        Image image = (Image) m_images.get(name);
        if (image == null)
        {
            // Class.getResource resolves a name without a leading '/' against this class's
            // package, hence the prefix.
            URL url = ImageResources.class.getResource(name.startsWith("/") ? name : "/" + name);
            // A missing resource is not cached, so each call looks again.
            if (url == null)
                return null;
            // Toolkit.getImage may load lazily; the image need not be loaded on return.
            image = Toolkit.getDefaultToolkit().getImage(url);
            m_images.put(name, image);
        }
        return image;
    }
}
