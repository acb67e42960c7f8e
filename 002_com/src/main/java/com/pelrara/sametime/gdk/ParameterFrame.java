package com.pelrara.sametime.gdk;

import java.awt.Frame;

/**
 * A titled top-level window that holds a settings panel.
 */
public class ParameterFrame extends Frame {

    /** Lays out the panels added to the frame. */
    public void layoutContents() {
        // Lays out again only what has been invalidated, such as panels added since the last
        // layout.
        validate();
    }

    public ParameterFrame(String title) {
        super(title);
    }
}
