package com.pelrara.sametime.gdk.tooltip;

import java.awt.Component;
import java.awt.Point;
import java.util.Vector;

/**
 * Supplies tip text for a set of components and tells the manager whether the tip is inline.
 */
public interface TipProvider
{
    public abstract Vector getComponents();

    public abstract String getTipText(Component component, Point point);

    public abstract void setActive(boolean enable);

    public abstract boolean isInline();

    public abstract void setTipText(Component component, String tip);
}
