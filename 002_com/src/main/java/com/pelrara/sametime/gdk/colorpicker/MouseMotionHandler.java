/*
 * While the mouse is dragged over an enabled picker, the cursor follows the pointer and listeners
 * are notified on each event.
 */
package com.pelrara.sametime.gdk.colorpicker;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class MouseMotionHandler
    extends MouseMotionAdapter
{
    private final AbstractColorPicker owner;

    public void mouseDragged( MouseEvent event )
    {
        if ( AbstractColorPicker.isEnabledFor( owner ) )
        {
            owner.moveCursor( event.getX(), event.getY() );
            owner.repaint();
            // Passing drag as true makes listeners receive setColorAndDrag instead of
            // setColorAndNotify.
            owner.notifyListeners( null, true );
        } // if
    } // mouseDragged()


    MouseMotionHandler( AbstractColorPicker owner )
    {
        super();
        this.owner = owner;
    } // MouseMotionHandler()


} // class MouseMotionHandler
