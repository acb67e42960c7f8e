/*
 * On mouse release over an enabled picker, moves its cursor to the release point, repaints, and
 * tells listeners of the color as a finished selection.
 */
package com.pelrara.sametime.gdk.colorpicker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseHandler
    extends MouseAdapter
{
    private final AbstractColorPicker owner;

    public void mouseReleased( MouseEvent event )
    {
        // Releases on a disabled picker change nothing.
        if ( AbstractColorPicker.isEnabledFor( owner ) )
        {
            owner.moveCursor( event.getX(), event.getY() );
            owner.repaint();
            owner.notifyListeners( null, false );
        } // if
    } // mouseReleased()


    MouseHandler( AbstractColorPicker owner )
    {
        super();
        this.owner = owner;
    } // MouseHandler()


} // class MouseHandler
