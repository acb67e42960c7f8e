package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.helpers.GraphicsHelpers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Holds one component inside a sunken frame.
 */
public class BorderPanel extends Panel {

    public BorderPanel(Component inner) {
        super(new BorderLayout());
        add("Center", inner);
    }

    public Insets getInsets() {
        // Two pixels on each side keep the child off the two-pixel frame drawn in paint.
        return new Insets(2, 2, 2, 2);
    }

    public void paint(Graphics g) {
        // Width minus one is the last pixel inside: width 100 draws the edges at x 0 and 99. The
        // frame is drawn before the children are painted.
        GraphicsHelpers.draw3dRect(g, 0, 0, getSize().width - 1, getSize().height - 1, false);
        super.paint(g);
    }
}
