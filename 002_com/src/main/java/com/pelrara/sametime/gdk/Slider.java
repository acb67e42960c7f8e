package com.pelrara.sametime.gdk;

import com.pelrara.sametime.gdk.event.ResizeEvent;
import com.pelrara.sametime.gdk.event.ResizeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a slider bar that can range between a minimum
 * and maximum value.
 *
 */
public class Slider extends BaseCanvas
{
	private int minValue;
	private int maxValue;

   private Vector listeners = new Vector();
	private Dimension minimumSize = new Dimension();
   /**
    * Starts equal to minValue and matches the initial thumbPixel of 0.
    */
   private int value = 1;
   private int thumbPixel = 0;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private FontMetrics fontMetrics = getFontMetrics(font);
    public boolean focused = false;

   public boolean isFocusTraversable()
   {
		return true;
   }

   public boolean hasFocus()
   {
		return focused;
   }

   public void setFocused(boolean focused)
   {
      this.focused = focused;
      repaint();
   }
   // colors used while the slider is enabled
   private static final Color THUMB_COLOR 			= Color.blue;
   private static final Color BACKGROUND_COLOR 		= Color.white;
   private static final Color SHADOW_COLOR 			= SystemColor.controlDkShadow;

   private static final Color TEXT_COLOR = Color.white;

   private static final int THUMB_WIDTH = 5;
   private static final int MARGIN = 3;

	/**
	 * This method informs all the listeners, except the supplied one,
	 * that a change of the value has ended.
	 *
	 */
	public void fireEndChange(Object listener)
	{
        ResizeEvent event = null;
		ResizeListener rl = null;
		Enumeration iterator = null;

        if (false == listeners.isEmpty()) {
            // fire the end change
            event = null;
            // The event type 1 here differs from the 0 used by fireStartChange.
            event = new ResizeEvent ( 1, value, this );
            // more than one listener?
            if (listeners.size () != 1) {
                for ( iterator = listeners.elements(); iterator.hasMoreElements(); )
                {
                    rl = (ResizeListener)iterator.nextElement();
                    // The supplied object is skipped by identity; passing null notifies every
                    // listener.
                    if ( rl != listener )
                        rl.handleEvent( event );
                }
            } else {
                rl = (ResizeListener)listeners.elementAt(0);
                if ( rl != listener )
                    rl.handleEvent( event );
            }
        }
	}

	/**
	 * This method informs all the listeners, except the supplied one,
	 * that a change of the value has started.
	 */
	public void fireStartChange(Object listener)
	{
        ResizeEvent event = null;
		ResizeListener rl = null;
		Enumeration iterator = null;

        if (false == listeners.isEmpty()) {
            // fire the start change
            event = null;
            event = new ResizeEvent ( 0, value, this );
            // more than one listener?
            if (listeners.size () != 1) {
                for ( iterator = listeners.elements(); iterator.hasMoreElements(); )
                {
                    rl = (ResizeListener)iterator.nextElement();
                    if ( rl != listener )
                        rl.handleEvent( event );
                }
            } else {
                rl = (ResizeListener)listeners.elementAt(0);
                if ( rl != listener )
                    rl.handleEvent( event );
            }
        }
	}

	public void removeListener (ResizeListener resizeListener)
	{
		listeners.removeElement (resizeListener);
	}

	public void addListener (ResizeListener rl)
	{
		listeners.addElement (rl);
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Draws into the off-screen buffer and copies it in one drawImage. update calls paint
	 * directly, skipping the background clear.
	 */
	public synchronized void paint(Graphics graphics)
	{
		int[] x = {0,0,0};
		int[] y = {0,0,0};
		int fontHeight = 0;
		int baseline = 0;
		int textEndX = 0;
		Color textColor = null;

		updateBuffers();
		Graphics g = getBufferGraphics();

		if (null != g)
		{
			Dimension size = getSize();
			String str = null;
			Polygon poly = null;
			Color backgroundColor = null;
		    Color shadowColor = null;
			Color thumbColor = null;

			if (true == isEnabled()) {
				backgroundColor = BACKGROUND_COLOR;
				shadowColor = SHADOW_COLOR;
				thumbColor = THUMB_COLOR;
				textColor = TEXT_COLOR;
			}
			else {
				backgroundColor = SystemColor.control;
				shadowColor = SystemColor.controlShadow;
				thumbColor = SystemColor.controlShadow;
				textColor = SystemColor.control;
			}

			g.setColor(backgroundColor);
			g.fillRect(0,0,size.width,size.height);

			x[0] = 0;
			x[1] = size.width;
			x[2] = size.width;

			y[0] = size.height/2;
			// The wedge runs from the left middle to one pixel above the top-right corner and down
			// to the bottom-right, widening to the right.
			y[1] = -1;
			y[2] = size.height;
			poly = new Polygon(x,y,3);

			// shadow
			g.setColor(shadowColor);
			g.fillPolygon(poly);

			//thumb indicator for slider
			g.setColor(thumbColor);
			g.fillRect(thumbPixel - THUMB_WIDTH/2,0, THUMB_WIDTH ,size.height);

			//value text for slider
			str = new String("" + value);
			fontHeight = fontMetrics.getHeight();
			// Centers the text vertically: height 20, font height 15 and ascent 12 give baseline 2
			// + 12 = 14.
			baseline = ((size.height - fontHeight)/2) + fontMetrics.getAscent();
			// Right-aligns the text so that it ends THUMB_WIDTH pixels from the right edge.
			textEndX = size.width - THUMB_WIDTH - fontMetrics.stringWidth(str);
			g.setFont(font);
			g.setColor(textColor);
			g.drawString( str, textEndX , baseline);

			if ( hasFocus() )
			{
				// The slider has the focus

				// Draw a thin white frame around the slider:
				g.setColor( Color.white );
				g.drawRect( MARGIN, MARGIN,
							size.width  - 2 * MARGIN,
                            size.height - 2 * MARGIN);

				// Draw a black frame around the slider:
				g.setColor( Color.black );
				GdkDrawing.drawChamferedBorder (g, new Rectangle (
                    MARGIN, MARGIN, size.width-2*MARGIN, size.height-2*MARGIN));
			}

			graphics.drawImage(getBufferImage(), 0 , 0, size.width, size.height , null);
		}
	}

	/* This method sets the pixel location of the thumb to move to
	 * the value specified by the pixel on which a mouse event occurred.
	 *
	 */
	private void setThumbPixel(int pixel)
	{
		int thumbValue = 0;
		float thumbPercent = 0;

		// adjust the pixel of the thumb indicator
		pixel = Math.min(Math.max(pixel, 0), minimumSize.width - 1);
		// The pixel becomes a fraction of width - 1, and value = maxValue * fraction, truncated.
		// Width 101, maxValue 10 and pixel 55 give 0.55 and value 5. Pixel 0 gives 0, which is
		// clamped to minValue.
		thumbPercent = ((float)pixel / ((float)minimumSize.width - 1));
		thumbValue = (int)(maxValue * thumbPercent);

		// The thumb stays at the pointer pixel; false below keeps setValueInternal from snapping
		// it to the value position.
		thumbPixel = pixel;

		// adjust the value
		setValueInternal(thumbValue, false);
	}

	public int getValue()
	{
		return value;
	}

	private void setValueInternal(int newValue, boolean repaint)
	{
	   // keep value within limits
	   newValue = Math.max(Math.min(maxValue, newValue), minValue);
		if (newValue != value)
		{
			value = newValue;

			//update the pixel of the thumb
			if (true == repaint) {
			// Maps value back to a pixel only for programmatic and key changes. min 1, max 11,
			// width 101 and value 6 give (5 * 100) / 10 = 50.
			thumbPixel = (((value - minValue)*(minimumSize.width - 1))/(maxValue - minValue));
			}

			//inform all the listeners that something has changed
			fireStartChange(null);
		}
		// Repaints even when the value is unchanged, so the thumb moved by the mouse is redrawn.
		repaint();
	}

	public void setValue(int newValue)
	{
		setValueInternal(newValue, true);
	}

    public void setEnabled(boolean enabled)
    {
       super.setEnabled(enabled);
       repaint();
    }

	public Dimension getMinimumSize()
	{
		// Returns the internal Dimension, whose width also drives the pixel-to-value mapping.
		return minimumSize;
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	static void moveToPixel( Slider slider, int pixel )
	{
		slider.setThumbPixel(pixel);
	}

	public Slider(int width, int height, int maxValue)
	{
		// The minimum is fixed at 1; only the maximum comes from the caller.
		minValue = 1;
		minimumSize.width = width;
		minimumSize.height = height;
		this.maxValue = maxValue;

		addMouseListener(new SliderMouseListener( this ) );
		addMouseMotionListener(new SliderMouseMotionListener( this ));
        addFocusListener (new SliderFocusListener( this ));
        addKeyListener (new SliderKeyListener( this ));
	}
}
