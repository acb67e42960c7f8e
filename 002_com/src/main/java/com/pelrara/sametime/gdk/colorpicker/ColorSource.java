package com.pelrara.sametime.gdk.colorpicker;

import com.pelrara.sametime.gdk.event.ColorListener;

import java.awt.Color;

/** <p>
    Interface for objects that can broadcast color changes.  Objects that
    implement this interface maintain the current color and
    broadcast to all ColorListeners when the current color changes.
 */
public interface ColorSource
{

    /** <p>
        Returns the current color.
	@return The last color picked.
     */
    public Color getColor();


    /** <p>
        Sets the current color.
	@param color The new color.
     */
    public void setColor( Color color );

    /** <p>
        Adds a listener to the list of listeners that are notified
        when the current color changes.
	@param c Listener to add.
     */
    public void addListener( ColorListener c );


    /** <p>
        Removes a listener from the list of listeners that are notified
        when the current color changes.
	@param c Listener to remove.
     */
    public void removeListener( ColorListener c );

} // interface ColorSource
