package com.pelrara.sametime.guiutils.accessibility;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

/**
 * Attaches a key listener to a component and everything inside it, so its keys work whichever
 * control has the focus.
 */
public class AccessibilityHelpers {

    /**
     * Walks the tree as it is at call time; components added later do not get the listener.
     */
    public static void addKeyListenerToSubComponents(Component c, KeyListener l) {
        c.addKeyListener(l);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                addKeyListenerToSubComponents(children[i], l);
        }
    }

    /**
     * Undoes addKeyListenerToSubComponents over the current children; pass the same listener
     * instance that was added.
     */
    public static void removeKeyListenerFromSubComponents(Component c, KeyListener l) {
        c.removeKeyListener(l);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                removeKeyListenerFromSubComponents(children[i], l);
        }
    }
}
