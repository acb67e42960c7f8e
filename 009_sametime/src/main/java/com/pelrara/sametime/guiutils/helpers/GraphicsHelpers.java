package com.pelrara.sametime.guiutils.helpers;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Drawing helpers for the AWT components of the toolkit. Rectangles are given by their
 * top-left (x1, y1) and bottom-right (x2, y2) corners.
 */
public class GraphicsHelpers {

    /** Draws a one-pixel raised or sunken frame. */
    public static void drawFlat3dRect(Graphics g, int x1, int y1, int x2, int y2, boolean raised) {
        // Top and left get the light color when raised, bottom and right the dark one; sunken
        // swaps them.
        g.setColor(raised ? Color.white : Color.gray);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(raised ? Color.gray : Color.white);
        // Drawn after the top and left, so the dark color wins at the corners (x2, y1) and (x1,
        // y2).
        g.drawLine(x1, y2, x2, y2);
        g.drawLine(x2, y1, x2, y2);
    }

    /** Draws a two-pixel raised or sunken frame. */
    public static void draw3dRect(Graphics g, int x1, int y1, int x2, int y2, boolean raised) {
        g.setColor(raised ? Color.lightGray : Color.gray);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(raised ? Color.black : Color.white);
        g.drawLine(x1, y2, x2, y2);
        g.drawLine(x2, y1, x2, y2);
        g.setColor(raised ? Color.white : Color.black);
        // Inner ring one pixel in: for a frame from 0 to 9 it runs from 1 to 8, so the rectangle
        // must be at least three pixels across.
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        g.setColor(raised ? Color.gray : Color.lightGray);
        g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
    }
}
