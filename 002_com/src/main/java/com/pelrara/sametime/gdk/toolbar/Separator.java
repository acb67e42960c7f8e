/*
 * Draws a two-pixel etched line, shadow then highlight, along the height when vertical or the
 * width otherwise, and asks for only that thickness.
 */
package com.pelrara.sametime.gdk.toolbar;

import com.pelrara.sametime.gdk.RenderingComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

public class Separator extends RenderingComponent {
    private int orientation = ButtonBar.ORIENTATION_VERTICAL;

    public void paint(Graphics g) {
        super.paint(g);

        g.setColor(SystemColor.controlShadow);
        // Both lines are inset one pixel at each end; any orientation other than vertical draws
        // horizontally.
        if (orientation == ButtonBar.ORIENTATION_VERTICAL)
            g.drawLine(0, 1, 0, getSize().height -2);
        else
            g.drawLine(1, 0, getSize().width -2, 0);

        g.setColor(SystemColor.controlLtHighlight);
        if (orientation == ButtonBar.ORIENTATION_VERTICAL)
            g.drawLine(1, 1, 1, getSize().height -2);
        else
            g.drawLine(1, 1, getSize().width -2, 1);
    }

    public Dimension getMinimumSize() {
        Dimension result = null;

        // A thickness of 2 matches the two drawn lines; zero in the other direction leaves the
        // length to the layout.
        if (orientation == ButtonBar.ORIENTATION_VERTICAL)
            result = new Dimension(2, 0);
        else
            result = new Dimension(0, 2);

        return result;
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public Separator() {
    }

    public Separator(int orientation) {
        this.orientation = orientation;
    }
}
