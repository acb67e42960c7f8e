/*
 * Popup window owned by the host frame that holds one tip component in its center and is sized to
 * it once, by pack, at construction.
 */
package com.pelrara.sametime.gdk.tooltip;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

class TipWindow extends Window {
    private final ToolTipManager manager;

    private Component content = null;

    private Frame frame = null;

    public void showAt(Point location) {
        setLocation(location);
        setVisible(true);
        // Focus goes back to the owning frame once the tip is shown.
        frame.requestFocus();
    } // showAt()

    public TipWindow(ToolTipManager tp, Frame frame, Component content) {
        super(frame);
        manager = tp;
        this.content = content;
        this.frame = frame;
        setLayout(new BorderLayout());
        add(this.content, BorderLayout.CENTER);
        pack();
    } // constructor
}
