package com.pelrara.sametime.gdk.color;

import java.awt.Color;

/**
 * Separate callbacks for foreground and background colour changes, each passing an Object and a
 * Color.
 */
public interface ColorListener {
    void onForegroundChanged(Object objA, Color clrA);
    void onBackgroundChanged(Object objA, Color clrA);
}
