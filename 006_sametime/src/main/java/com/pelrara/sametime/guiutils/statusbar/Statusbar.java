/*
 * Draws a status bar that shows one line of status text and, when an image is set, a separate box
 * on the right that holds the image. setStatus, resetStatus and setEncImage only store a value and
 * call repaint, and paint reads those fields to draw the bar. getPreferredSize and getMinimumSize
 * both report a fixed width of 100 and the height given to the constructor.
 */
package com.pelrara.sametime.guiutils.statusbar;

import com.pelrara.sametime.guiutils.helpers.GraphicsHelpers;
import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A simple labeled statusbar, with optional image to display on the right.
 *
 */
public class Statusbar extends Panel
{
    private String status = "";
    private String defaultStatus = "";
    private int barHeight = 0;
    private Font font = null;
    private Image encImage = null;
    /**
     * Padding in pixels on each side of the image inside its box.
     */
    private int imageGap = 3;

    public Statusbar(String defaultStatus, Font font, int height, Image encImage)
    {
        this(defaultStatus, font, height);
        this.encImage = encImage;
    }

    public Statusbar(String defaultStatus, Font font, int height)
    {
        this.defaultStatus = defaultStatus;
        status = defaultStatus;
        this.font = font;
        barHeight = height;
    }

    public java.awt.Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public java.awt.Dimension getPreferredSize() {
        return new java.awt.Dimension(100, barHeight);
    }

    public void resetStatus() {
        status = defaultStatus;
        repaint();
    }

    public void setStatus(String newStatus) {
        status = newStatus;
        repaint();
    }

    public void setEncImage(java.awt.Image newImage) {
        this.encImage = newImage;
        repaint();
    }

    public void paint(Graphics g) {
        int encleft = 0; // x position of the left side of the encryption box
        if (encImage == null) {
            GraphicsHelpers.drawFlat3dRect(g, 0, 1,
                    getSize().width - 1, getSize().height - 2, false);
        } else {
            // draw encryption box on right
            int encWidth = encImage.getWidth(this) + (2 * imageGap);

            // For a 200-pixel-wide bar and a 16-pixel-wide image, encWidth is 16 + 6 = 22 and
            // encleft is 200 - 24 = 176.
            encleft = getSize().width - (encWidth + 2);
            GraphicsHelpers.drawFlat3dRect(g, 0, 1, encleft, getSize().height - 2, false);
            GraphicsHelpers.drawFlat3dRect(g, encleft + 2, 1, getSize().width - 1,
                    getSize().height - 2, false);
            // The image is drawn imageGap pixels inside its box at a fixed y of 6.
            g.drawImage(encImage, encleft + 2 + imageGap, 6, this);
        }

        // paint status text
        g.setColor(java.awt.Color.black);
        g.setFont(font);
        // The text is cut to end before the image box, or before width - 8 when encleft is 0. It
        // is drawn with its baseline at (4, 16).
        g.drawString(TextHelpers.truncateText(status, g.getFontMetrics(),
                (encleft != 0) ? encleft : getSize().width - 8), 4, 16);
    }

}
