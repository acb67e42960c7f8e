/*
 * Turns each pixel into an opaque gray of its weighted brightness, using the same gray for all
 * three colour channels.
 */
package com.pelrara.sametime.gdk.colorpicker;

import java.awt.image.RGBImageFilter;

public class GrayscaleFilter extends RGBImageFilter {
    public int filterRGB(int x, int y, int rgb)
    {
        int r = 0;
        r = ((rgb >> 8) & 0xFF) * 59 + ((rgb >> 16) & 0xFF) * 30 + ((rgb >> 0) & 0xFF) * 11;
        // The weights sum to 100, so r stays 0–255; for example, pure red gives 255*30/100 = 76.
        r /= 100;  
        return 0xFF000000 | (r << 16) | (r << 8) | (r << 0);  
    }
    
    public GrayscaleFilter()
    {
        canFilterIndexColorModel = true;
    }
}
