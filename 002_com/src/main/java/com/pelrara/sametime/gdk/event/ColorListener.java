package com.pelrara.sametime.gdk.event;

import java.awt.Color;

/**
 * Receives the colour chosen at a colour source, with the source that set it: once when the choice
 * is made, and repeatedly while the user drags through a picker.
 */
public interface ColorListener {
    void setColorAndNotify(Object objA, Color clrA);
    void setColorAndDrag(Object objA, Color clrA);
}
