/*
 * Moves the owning picker's cursor one UNIT per arrow key press; other keys are ignored.
 */
package com.pelrara.sametime.gdk.colorpicker;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyHandler
    extends KeyAdapter
{
    private final AbstractColorPicker owner;

    public void keyPressed( KeyEvent event )
    {
        if ( event.getKeyCode() == KeyEvent.VK_LEFT )
        {
            // moveCursor is supplied by the subclass (HuePicker clamps to the image) and ends in
            // setCursor, which clears the selected color, so the notify below reads the pixel
            // under the new cursor.
            owner.moveCursor( owner.getCursorPosition().x - owner.UNIT,
                    owner.getCursorPosition().y );
            owner.repaint();
            // A null source matches no listener, so none is skipped as the originator, and
            // listeners get the new color as a finished, non-drag change.
            owner.notifyListeners( null, false );
        }
        else if ( event.getKeyCode() == KeyEvent.VK_RIGHT )
        {
            owner.moveCursor( owner.getCursorPosition().x + owner.UNIT,
                    owner.getCursorPosition().y );
            owner.repaint();
            owner.notifyListeners( null, false );
        }
        else if ( event.getKeyCode() == KeyEvent.VK_UP )
        {
            owner.moveCursor( owner.getCursorPosition().x,
                    owner.getCursorPosition().y - owner.UNIT );
            owner.repaint();
            owner.notifyListeners( null, false );
        }
        else if ( event.getKeyCode() == KeyEvent.VK_DOWN )
        {
            owner.moveCursor( owner.getCursorPosition().x,
                    owner.getCursorPosition().y + owner.UNIT );
            owner.repaint();
            owner.notifyListeners( null, false );
        }
    } // keyPressed()

    KeyHandler( AbstractColorPicker owner )
    {
        super();
        this.owner = owner;
    } // KeyHandler()


} // class KeyHandler
