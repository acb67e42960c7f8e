/*
 * Forwards keyboard focus changes to the owning picker's setFocused, which stores the flag and
 * repaints, so paint draws or drops the focus border inside its edge.
 */
package com.pelrara.sametime.gdk.colorpicker;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler
    extends FocusAdapter
{
    private final AbstractColorPicker owner;

    public void focusLost( FocusEvent event )
    {
        owner.setFocused( false );
    } // focusLost()


    public void focusGained( FocusEvent event )
    {
        owner.setFocused( true );
    } // focusGained()

    FocusHandler( AbstractColorPicker owner )
    {
        super();
        this.owner = owner;
    } // FocusHandler()


} // class FocusHandler
