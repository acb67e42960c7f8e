package com.pelrara.sametime.gdk.tooltip;

import java.awt.Component;
import java.awt.Point;
import java.util.Vector;

/**
 * Supplies tip text for a set of components and tells the manager whether the tip follows the
 * mouse hover.
 */
public interface STToolTip
{
    public abstract Vector getToolTipComponents();

    /**
     * The text may depend on the point as well as the component.
     */
    public abstract String getToolTipText(Component component, Point point);

    public abstract void setHoverBased(boolean enable);

    public abstract boolean isHoverBased();

    public abstract void setToolTipText(Component component, String tip);
}
