package com.pelrara.sametime.gdk.colorpicker;

import com.pelrara.sametime.gdk.event.ColorListener;
import com.pelrara.sametime.gdk.BaseCanvas;
import com.pelrara.sametime.gdk.GdkDrawing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;
import java.util.Enumeration;
import java.util.Vector;

/** <p>
    Class that defines the basic methods and behavior of a ColorPicker.
    This class can listen or broadcast color selection events. It also
    implements mouse and keyboard events.
*/
public abstract class AbstractColorPicker
    extends BaseCanvas
    implements ColorListener, ColorSource
{

    /**
     * Null means no explicit color; getColor then reads the color under the cursor from pixels.
     */
    private Color selectedColor;
    private Vector listeners;

    /**
     * Kept by the focus handler; hasFocus returns it in place of the component's own state.
     */
    public boolean focused;

    private boolean enabled = true;

    private int[] pixels;

    private Dimension size = new Dimension( 0, 0 );

    private Point cursor = new Point( 0, 0 );

    private Image grayImage = null;
    private Image colorImage = null;

    /**
     * Returned directly from getMinimumSize and getPreferredSize, so callers hold the live object
     * that resizeBuffers updates.
     */
    public Dimension minimumSize = new Dimension();

    private static final int BORDER = 3;

    protected static final int UNIT = 1;
    protected static final int CROSS_SIZE = 5;

    static boolean isEnabledFor( AbstractColorPicker colorPicker )
    {
        return colorPicker.enabled;
    }

    public boolean isFocusTraversable()
    {
        // designate the color picker as a tab focus stop
        return true;
    }

    public boolean hasFocus()
    {
        return focused;
    }

    public void setFocused( boolean b )
    {
        this.focused = b;
        repaint();
    }

    public void setColorAndNotify( Object source, Color color )
    {
        setColor( color );
        notifyListeners( source, false );
    } // setColorAndNotify()

    public void setColorAndDrag( Object source, Color color )
    {
        setColor( color );
        notifyListeners( source, true );
    } // setColorAndDrag()


    public AbstractColorPicker( int w, int h )
    {
        super();

        listeners = new Vector();

        // Sets the size before any image exists; images are built lazily on the first paint.
        resizeBuffers( w, h );

        addMouseListener( new MouseHandler( this ) );
        addMouseMotionListener( new MouseMotionHandler( this ) );
        addFocusListener( new FocusHandler( this ) );
        addKeyListener( new KeyHandler( this ) );

    } // AbstractColorPicker()

    /** <p>
        Abstract method that creates a color image. This is
        the main image that the color picker displays.
        @param width Width of image to create.
        @param height Height of image to create.
        @return An image.
    */
    abstract protected Image createColorImage(int width, int height);

    /** <p>
         Paints without clearing the background first.
     */
    public void update( Graphics g )
    {
        paint( g );
        // Painting automatically fills in background, so call paint.
    } // update()

    /** <p>
        Paints the component when it is visible or when a repaint call
        is made to an image.
    */
    public void paint( Graphics g )
    {
        updateBuffers();
        Graphics bufferGraphics = getBufferGraphics();

        if ( null != bufferGraphics )
        {
            Dimension size = getSize();

            // A layout size different from the buffers' size rebuilds the buffers and clears the
            // images, which also recenters the cursor.
            if ( size.width != this.size.width
                    || size.height != this.size.height )
            {
                resizeBuffers( size.width, size.height );
            } // if

            // Rebuilt on the next paint after any resize.
            if ( null == colorImage )
            {
                createImages();
            } // if
            if ( !enabled )
            {
                // Disabled pickers show the grayscale copy of the same image.
                bufferGraphics.drawImage( grayImage, 0, 0, null );
            } // if
            else
            {
                bufferGraphics.drawImage( colorImage, 0, 0, null );
            } // else
            drawCursor( bufferGraphics );

            if ( hasFocus() )
            {
                bufferGraphics.setColor( Color.white );
                bufferGraphics.drawRect( BORDER, BORDER, size.width
                        - BORDER * 2, size.height - BORDER * 2 );
                bufferGraphics.setColor( Color.black );
                GdkDrawing.drawChamferedBorder( bufferGraphics,
                        new Rectangle( BORDER, BORDER, size.width - BORDER
                                * 2, size.height - BORDER * 2 ) );
            } // if

            // Draws off screen first, then copies to the screen to avoid flicker.
            g.drawImage( getBufferImage(), 0, 0, size.width, size.height, null );
        } // if
    } // paint()

    /** <p>
        Creates the images that the color picker plane uses.
    */
    protected void createImages()
    {
        // create the pixels
        pixels = new int[ ( size.width + 1 ) * ( size.height + 1 )];

        // create the color picker image
        colorImage = createColorImage( size.width, size.height );

        // create the monochrome image
        grayImage = createImage( new FilteredImageSource( colorImage
                .getSource(), new GrayscaleFilter() ) );

    } // createImages

    /** <p>
         Draws the cursor at the correct color location  on the plane.
         @param g The graphics device on upon which the painting occurs.
     */
    public void drawCursor( Graphics g )
    {
        // Centers the 5 by 5 box on the cursor by starting 2 pixels up and left.
        GdkDrawing.drawRecessedBorder( g, new Rectangle( cursor.x - 2,
                cursor.y - 2, CROSS_SIZE, CROSS_SIZE ), false, null );

    } // drawCursor()

    /** <p>
        Returns the minimum size this color picker would like to be.
        @return The preferred size of the component.
    */
    public Dimension getMinimumSize()
    {
        return minimumSize;
    } // getMinimumSize()

    /** <p>
        Returns the size this component would like to be.
        @return The preferred size of the component.
    */
    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    } // getPreferredSize()

    /** <p>
        Abstract method that implements moving the cursor based on
        how the user interacts with the color picker.
        @param x New X position where the cursor will be moved.
        @param y New Y position where the cursor will be.
    */
    abstract protected void moveCursor(int x, int y) ;

    /** <p>
        Abstract method that implements moving the cursor based on
        the color that was selected.
        @param color Color selected.
    */
    abstract public void setCursorFromColor(Color color);

    /** <p>
        Sets the current cursor position.
        @param x X location of the cursor.
        @param y Y location of the cursor.
    */
    protected void setCursor(int x, int y)
    {
        cursor.x = x;
        cursor.y = y;
        // Moving the cursor clears the selected color, so getColor reads it again from the pixels.
        setColor( ( Color ) null );
    } // setCursor()

    /** <p>
        Returns the current cursor position.
        @return The cursor position.
    */
    protected Point getCursorPosition()
    {
        // Returns the live point; subclasses such as HuePicker change it in place.
        return cursor;
    } // getCursorPosition()

    /** <p>
        Returns the current size of the color image.
        @return The current size of the color image.
    */
    protected Dimension getColorSize()
    {
        return size;
    } // getColorSize()

    /** <p>
        Returns the pixels array.
        @return An array of integers.
    */
    protected int[] getPixels()
    {
        return pixels;
    } // getPixels()

    /** <p>
        Enables the color picker when it is disabled.
    */
    public void enablePicker()
    {
        enabled = true;
        repaint();
    } // enablePicker()

    /** <p>
        Disables the color picker.
    */
    public void disablePicker()
    {
        enabled = false;
        repaint();
    } // disablePicker()

    /** <p>
        This method asks if the color picker is currently enabled.
        @return <code>true</code> if the color picker is enabled ,
            <code>false</code> otherwise.
    */
    public boolean isPickerEnabled()
    {
        return enabled;
    } // isPickerEnabled()

    /** <p>
        Returns the current selected color. If no color has been set,
        the color under the cursor is selected and returned.
    @return The currently selected color.
     */
    public Color getColor()
    {
        Color newColor = null;

        if ( selectedColor == null )
        {
            // Row-major index; for example cursor (3, 2) in a width of 10 gives 23.
            int i = ( cursor.y * size.width ) + cursor.x;

            if ( i < ( size.width * size.height ) && i >= 0 )
            {
                newColor = new Color( pixels[i] );
            } // if
            else
            {
                // An index out of range falls back to the first pixel; pixels must already exist,
                // or this throws.
                newColor = new Color( pixels[0] );
            } // else
            setColor( newColor );
        } // if

        return selectedColor;

    } // getColor

    /** <p>
        Resizes the buffers.

        @param width new width to which to set thebuffers
        @param height new height to which to set the buffers
    */
    protected void resizeBuffers(int width, int height)
    {
        size.width = width;
        size.height = height;

        minimumSize.width = width;
        minimumSize.height = height;

        // Every resize puts the cursor back at the center, so a resize loses the selection point.
        cursor.x = size.width / 2;
        cursor.y = size.height / 2;

        colorImage = null;
        grayImage = null;

    } // resizeBuffers

    /** <p>
        Notifies all interested listeners that this color picker
        has a new color selected.
        @param source Object that is the source of the selected color.
        @param drag <code>true</code> if the user is dragging the mouse or
            cursor through the color picker; <code>false</code> if the user
            stopped the drag motion or any motion.
    */
    public void notifyListeners(Object source, boolean drag)
    {
        if( !listeners.isEmpty() )
        {
            ColorListener cl = null;

            for( Enumeration e = listeners.elements(); e.hasMoreElements(); )
            {
                cl = (ColorListener)e.nextElement();
                // Skips the listener that caused the change, so two linked sources do not echo
                // back and forth.
                if( cl != source )
                {
                    try
                    {
                        if(drag)
                        {
                            cl.setColorAndDrag(this, getColor());
                        } // if
                        else
                        {
                            cl.setColorAndNotify(this, getColor());
                        } // else
                    } catch( Exception ex)
                    {
                        // One listener's failure is printed and does not stop the rest from being
                        // notified.
                        ex.printStackTrace();
                    } // catch
                } // if
            } // for
        } // if
    } // notifyListeners()

    /**
	* Removes a listener from the list of listeners that are notified when
	* the selected color changes.
	* @param l Listener to remove.
	*/
    public void removeListener(ColorListener l)
    {
        listeners.removeElement(l);
    } // removeListener()

    /**
	* Adds a listener to the list of listeners that are notified when
	* the selected color changes.
	* @param l Listener to add.
	*/
    public void addListener(ColorListener l)
    {
        listeners.addElement(l);
    } // addListener()

    /**
	* Sets the selected color to the color passed to this method, without
	* notifying any listeners.
	* @param c New Color.
	*/
    public void setColor(Color c)
    {
        selectedColor = c;
    } // setColor()

    protected void finalize()
            throws Throwable
    {
        super.finalize();
        if( null != colorImage)
        {
            colorImage.flush();
            colorImage = null;
        } // if
        if( null != grayImage)
        {
            grayImage.flush();
            grayImage = null;
        } // if
    }

} // class AbstractColorPicker
