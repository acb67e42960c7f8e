/*
 * Implemented by the ancestor container that findHost locates; it supplies the manager and shows
 * or hides component-mode tips.
 */
package com.pelrara.sametime.gdk.tooltip;

import java.awt.Component;
import java.awt.Point;

public interface TipHost
{
    public abstract ToolTipManager getManager();

    public abstract void hideTip();
    public abstract void show(STToolTip provider, Component component,
            Point location, Point offset);
}
