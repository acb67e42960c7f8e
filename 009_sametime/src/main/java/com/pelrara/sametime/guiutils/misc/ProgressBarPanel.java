package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.helpers.GraphicsHelpers;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;

/**
 * A sunken bar filled from the left to the set percentage.
 */
public class ProgressBarPanel extends Panel {

    private int percentage = 0;

    /** Sets the filled part, 0 to 100. */
    public void setPercentage(int percentage) {
        // Clamped so the fill stays inside the frame: 150 becomes 100 and -5 becomes 0.
        this.percentage = Math.max(0, Math.min(100, percentage));
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(200, 16);
    }

    public void paint(Graphics g) {
        int w = getSize().width;
        int h = getSize().height;
        GraphicsHelpers.draw3dRect(g, 0, 0, w - 1, h - 1, false);
        g.setColor(SystemColor.textHighlight);
        // The fill starts inside the two-pixel frame; multiplying before dividing keeps the
        // integer width: width 204 at 50 gives (204 - 4) * 50 / 100 = 100 pixels.
        g.fillRect(2, 2, (w - 4) * percentage / 100, h - 4);
    }
}
