package com.pelrara.sametime.gdk.colorpicker;

import com.pelrara.sametime.gdk.event.ColorListener;
import com.pelrara.sametime.gdk.SelectableComponent;
import com.pelrara.sametime.gdk.GdkDrawing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/** <p>
    Class that represents a color swatch in the color picker.
    This class can listen or broadcast color selection events. It also
    implements mouse and keyboard events.
*/

public class ColorSwatch extends SelectableComponent implements ColorListener, ColorSource {

    /**
     * Unlike the picker, the swatch returns this field as is, even when it is null.
     */
    private Color color;
	private Vector listeners;

    private AbstractColorPicker picker = null;

    /** <p>
    	Preferred size -- will be fixed width and height.
    */
    private Dimension preferredSize = new Dimension();

	public void notifyListeners(Object source, boolean drag) {
	    if( !listeners.isEmpty() ) {
	        ColorListener cl = null;

		    for( Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
		        cl=(ColorListener)e.nextElement();
			    // Skips the listener that made the change, so linked sources do not call each
			    // other in a loop.
			    if( cl != source ) {
                    try {
        			    if(drag) {
            				cl.setColorAndDrag(this,getColor());
	    				} else {
		    				cl.setColorAndNotify(this,getColor());
			    		}
                    } catch( Exception ex) {
                        // Prints the error and goes on, so the other listeners are still notified.
                        ex.printStackTrace();
                    }
				}
		    }
	    }
	}

    public void removeListener(ColorListener l) {
        listeners.removeElement(l);
    }

    public void addListener(ColorListener l) {
        listeners.addElement(l);
    }

	public void setColorAndNotify(Object source, Color color)
    {
		setColor(color);
		notifyListeners(source, false);
	}

	public void setColorAndDrag(Object source, Color color)
    {
		setColor(color);
		notifyListeners(source, true);
    }

	public ColorSwatch ( Color color, int width, int height, AbstractColorPicker picker ) {

		// Builds the component with mode 1; the meaning of the mode is set by SelectableComponent.
		super(1);

		listeners = new Vector();

		this.color=null;

		setVisualStyle(0);
		this.color=color;

		preferredSize.width=width;
		preferredSize.height=height;

		this.picker=picker;

	}

	public ColorSwatch( int color, int width, int height, AbstractColorPicker picker ) {
		this( (new Color( color)), width, height, picker );
	}


	/**
     * Paint method. Simply draws a recessed border if selected.
     * @param gr Java.awt.Graphics
     */
    public void paint(Graphics gr) {
        super.paint(gr);

        int off=0;
        // Shifts the selection border down and right by one pixel while pressed, except in mode 2.
        if (isPressed() && getMode()!=2) {
            off = 1;
        }

        if( getState() == STATE_ON) {
            Dimension dim = getSize();
            // A 5 pixel margin on each side, so the border is 10 pixels smaller than the swatch.
            GdkDrawing.drawRecessedBorder(gr, new Rectangle(5+off, 5+off, dim.width-10,
                    dim.height-10), true, getColor() );
        }
    }


	/**
	 * Select method.
	 */
	public void select() {
		setState(STATE_ON);
	}

	/**
	 * Deselect method.
	 */
	public void deselect() {
		setState(STATE_OFF);
	}

	/** <p>
		Returns the color of the swatch.
	@return The color of the swatch.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the color of the swatch.
	 * @param color The new color.
	 */
	public void setColor( Color color ) {
		this.color = color;
		repaint();
	}

	/**
	 * Sets the rgb color value of the swatch.
	 * @param col An integer specifying the rgb color value.
	 */
	public void setRgb( int col ) {
		setColor(new Color(col));
	}

	/** <P>Associate this color swatch with a source color picker */
	public void setPickerLink(int style, boolean doRegister){
		// Style 0 removes this swatch from the picker's listeners and style 1 adds it; the picker
		// must be set for either.
		switch(style){
			case 0:
				picker.removeListener(this);
				break;
			case 1:
				picker.addListener(this);
				break;
		}
	}
	
	/**
	 * Fixed at the size given to the constructor, for both the minimum and the preferred size.
	 */
	public Dimension getMinimumSize()
    {
        return preferredSize;
    } // getMinimumSize()


	public Dimension getPreferredSize()
    {
        return getMinimumSize();
	} // getPreferredSize()

} // class ColorSwatch
