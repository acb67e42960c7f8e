package com.pelrara.sametime.gdk.toolbar;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * One listener shared by a ButtonBar; arrow keys move focus through owner.components in vector
 * order.
 */
class FocusKeyNavigator
    extends KeyAdapter
{
    /**
     * @see #keyPressed
     */
    private final ButtonBar owner;

    /**
     * Handle the focus traversal of buttons.
     * @param evt  The event that shows us which keys the user has pressed.
     */
    public void keyPressed(KeyEvent evt) {
        Component component = null;

        component = (Component)evt.getSource();
        int index = owner.components.indexOf(component);

        if (evt.getKeyCode() == KeyEvent.VK_LEFT || evt.getKeyCode() == KeyEvent.VK_UP)
            index -= 1;
        else if (evt.getKeyCode() == KeyEvent.VK_RIGHT || evt.getKeyCode() == KeyEvent.VK_DOWN)
            index += 1;

        // Wrap: left or up on the first element goes to the last, right or down on the last goes
        // to the first.
        if (index < 0)
            index = owner.components.size() - 1;
        else if (index > owner.components.size() - 1)
            index = 0;

        component = null;
        component = (Component)owner.components.elementAt(index);
        // If the target cannot take focus, focus stays where it is; no further element is tried.
        if (true == component.isFocusTraversable())
            component.requestFocus();
    }

    /**
     * Constructor, intialize the instance.
     * @param nn    Point to the {@link ButtonBar ButtonBar} that owns this instance.
     * @see   ButtonBar
     */
    FocusKeyNavigator(ButtonBar nn) {
        owner = nn;
    }
}
