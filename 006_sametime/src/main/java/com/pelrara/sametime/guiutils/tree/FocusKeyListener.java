/*
 * Turns Tab and Space key presses into focus moves and simulated clicks on a McTitleView. Tab sets
 * the view's focusTraversed and reversed fields, then calls one of its focus methods through
 * reflection. Space, when focusIndex is not Integer.MAX_VALUE, passes a synthetic mouse-release
 * event to the view's mouseReleased handler.
 */
package com.pelrara.sametime.guiutils.tree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

class FocusKeyListener extends KeyAdapter
{
    final McTitleView titleView;
    
    public void keyPressed(KeyEvent e)
    {
        if(e.getKeyCode() == e.VK_TAB)
        {
            titleView.focusTraversed = true;
            // reversed is true only when Shift is held, so Shift+Tab picks backwardFocusMethod
            // below and plain Tab picks forwardFocusMethod.
            titleView.reversed = (e.getModifiers() & e.SHIFT_MASK) != 0;
            if(null != titleView.forwardFocusMethod)
            {
                try
                {
                    if(titleView.reversed)
                    {
                        titleView.backwardFocusMethod.invoke(titleView, null);
                    }
                    else
                    {
                        titleView.forwardFocusMethod.invoke(titleView, null);
                    }
                }
                catch(IllegalAccessException exception)
                {
                    // Reflection failures are printed to standard output and the key press is
                    // otherwise ignored.
                    System.out.println(exception);
                }
                catch(InvocationTargetException exception)
                {
                    System.out.println(exception);
                }
            }
        }
        else if(e.getKeyCode() == e.VK_SPACE && titleView.focusIndex != Integer.MAX_VALUE)
        {
            // The synthetic event has time 0, no modifiers, position (0,0) and a click count of 1.
            MouseEvent fakeIt = new MouseEvent(titleView,
                    MouseEvent.MOUSE_RELEASED,
                    0, 0, 0, 0, 1,
                    false);
            titleView.mouseReleased(fakeIt);
        }
    }

    FocusKeyListener(McTitleView tree)
    {
        titleView = tree;
    }
}
