package com.pelrara.sametime.gdk;

import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

/**
 * ImageScrollBar is a scrollbar which takes its arrow images from
 * fixed size arrays provided in the implementation.
 * @see java.awt.Scrollbar
 */
public class ImageScrollBar extends RenderingComponent implements
  java.awt.event.ActionListener,
  java.awt.Adjustable,
  java.awt.event.MouseMotionListener,
  java.awt.event.MouseListener
{
  //for creation of the scroll bar arrows
  private int[] leftArrowPixels;
  private int[] rightArrowPixels;
  private int[] downArrowPixels;
  private int[] upArrowPixels;
  private Image rightArrowImage;
  private Image leftArrowImage;
  private Image downArrowImage;
  private Image upArrowImage;
  private int backgroundRgb;
  private int foregroundRgb;
  private Color backgroundColor;
  private Color foregroundColor;
  private boolean initialized2;
  private boolean active; //true if the thumb is smaller than the track, false otherwise
  //mouse tracking flag
  private boolean pageIncrementing;
  private boolean pageDecrementing;
  private boolean lineIncrementing;
  private boolean lineDecrementing;
  //scrollbar attributes
  private int trackHeight;
  private int trackWidth;
  private int dragOrigin;
  private int dragAnchor;
  private int thumbSize;
  private int thumbPosition;
  private int value;
  private int visibleAmount;
  private int minimum;
  private int maximum;
  private int unitIncrement;
  private int blockIncrement;
  private int repeatCount;
  private int orientation;
  private ScheduledTimer repeatTimer;
  //AWT listener support
  private Vector adjustmentListeners = null; //registered listeners
  //data constants
  private static final int MIN_THUMB_SIZE                = 25; //min size of thumb nail
  private static final int PADDING                       = 8; //geometry
  private static final int IMAGE_SIZE                    = 9; // number of pixels for the image 
  public static final int ARROW_SIZE                     = 16; //width/height of the scrollbar arrows
  public static final byte DOWN_ARROW                    = 3;
  public static final byte RIGHT_ARROW                   = 2;
  public static final byte LEFT_ARROW                    = 1;
  public static final byte UP_ARROW                      = 0;
  public static final int VERTICAL                       = 1;
  public static final int HORIZONTAL                     = 0;

  /**
   * Called by the repeat timer; once the button has been held long enough,
   * repeats the pending arrow or track action.
   * @param event the ActionEvent that this listener is listening for.
   */
  public void actionPerformed(ActionEvent event)
  {
    // The first five ticks after a press only repaint. Stepping starts on the sixth tick and
    // continues each tick until mouseReleased resets the count.
    repeatCount++;  

    if (repeatCount > 5)
    {
      java.awt.event.AdjustmentEvent adjEvent = null;

      if (this.lineDecrementing == true)
      {
        this.setValue(this.value - this.unitIncrement);
        adjEvent = new java.awt.event.AdjustmentEvent(this, 
          0, java.awt.event.AdjustmentEvent.UNIT_DECREMENT, value);
        this.fireAdjustmentEvent(adjEvent);
      }
      else 
      if (this.lineIncrementing == true)
      {
        this.setValue(this.value + this.unitIncrement);
        adjEvent = new java.awt.event.AdjustmentEvent(this, 
          0, java.awt.event.AdjustmentEvent.UNIT_INCREMENT, value);
        this.fireAdjustmentEvent(adjEvent);
      }
      else 
      if (this.pageDecrementing == true)
      {
        if (this.orientation == ImageScrollBar.VERTICAL)
        {
          // The block increment is replaced by the whole track length in pixels on every page
          // step. Any value given to setBlockIncrement lasts only until the next track press.
          this.blockIncrement = this.trackHeight;
        }
        else
        {
          this.blockIncrement = this.trackWidth;
        }

        this.setValue(this.value - this.blockIncrement);
        adjEvent = new java.awt.event.AdjustmentEvent(this, 
          0, java.awt.event.AdjustmentEvent.TRACK, value);
        this.fireAdjustmentEvent(adjEvent);
      }
      else 
      if (this.pageIncrementing == true)
      {
        if (this.orientation == ImageScrollBar.VERTICAL)
        {
          this.blockIncrement = this.trackHeight;
        }
        else
        {
          this.blockIncrement = this.trackWidth;
        }

        this.setValue(this.value + this.blockIncrement);
        adjEvent = new java.awt.event.AdjustmentEvent(this, 
          0, java.awt.event.AdjustmentEvent.TRACK, value);
        this.fireAdjustmentEvent(adjEvent);
      }
    }

    this.repaint();
  }

  /**
   * Gets the visible (extent) property.
   * @return the visible amount, in pixels, or 'extent' property.
   */
  public int getVisibleAmount()
  {
    return this.getExtent();
  }

  /**
   * empty method - immutable.
   * @param visibleAmount the visible amount.
   */
  public void setVisibleAmount(int visibleAmount){}

  /**
   * Gets the block increment.
   *
   * @return the block increment, in pixels.
   */
  public int getBlockIncrement()
  {
    return this.blockIncrement;
  }

  /**
   * Sets the block increment amount - the amount
   * that the ValueAdjustable object will move if a click is performed on the scrollbar
   * 'track'.
   *
   * @param blockIncrement the new block increment value.
   */
  public void setBlockIncrement(int blockIncrement)
  {
    this.blockIncrement = blockIncrement;
  }

  /**
   * Gets the unit increment.
   *
   * @return the unit increment, in pixels.
   */
  public int  getUnitIncrement()
  {
    return this.getLineIncrement();
  }

  /**
   * Sets the unit increment amount - the amount
   * that the ValueAdjustable object will move if a click is performed on the scrollbar
   * arrow buttons.
   *
   * @param increment the new unit (line) increment value.
   */
  public void setUnitIncrement(int increment)
  {
    setClampedUnitIncrement(increment);
  }

  /**
   * Gets the orientation.
   *
   * @return the orientation, HORIZONTAL or VERTICAL.
   */
  public int getOrientation()
  {
    return this.orientation;
  }

  /**
   * Removes an Adjustment listener.
   *
   * @param adjustmentListener the adjustment listener to remove.
   */
  public void removeAdjustmentListener(java.awt.event.AdjustmentListener adjustmentListener)
  {
    this.adjustmentListeners.removeElement(adjustmentListener);
  }

  /**
   * Adds an Adjustment listener.
   *
   * @param adjustmentListener the adjustment listener to add.
   */
  public void addAdjustmentListener(java.awt.event.AdjustmentListener adjustmentListener)
  {
    this.adjustmentListeners.addElement(adjustmentListener);
  }

  /**
   * Fires an Adjustment Event on all registered listeners.
   *
   * @param event the event to fire.
   */
  public void fireAdjustmentEvent(java.awt.event.AdjustmentEvent event)
  {
    Vector listeners = null;
    java.util.Enumeration enumeration = null;
    java.awt.event.AdjustmentListener eventListener =  null;

    // The listener list is copied under its lock and delivered outside it, so a listener may
    // remove itself during delivery. Null entries are skipped, and an exception from one listener
    // does not stop the rest.
    synchronized (this.adjustmentListeners)
    {
      listeners = (Vector)this.adjustmentListeners.clone();
    }
    enumeration = listeners.elements();
    while (enumeration.hasMoreElements() == true)
    {
      eventListener = (java.awt.event.AdjustmentListener) enumeration.nextElement();
      if (eventListener != null)
      {
        try
        {
          eventListener.adjustmentValueChanged(event);
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
      }
    }
  }

  /**
   * Called by the listener to notify us of a mouse move.
   *
   * @param event the MouseEvent that triggered this method call.
   */
  public void mouseMoved (MouseEvent event)
  {
  }

  /**
   * Called by the listener to notify us of a mouse drag event.
   *
   * @param event the MouseEvent that triggered this method call.
   */
  public void mouseDragged (MouseEvent event)
  {
    java.awt.event.AdjustmentEvent adjEvent = null;

    // When the thumb fills the track, presses, drags and releases are all ignored.
    if (this.active == false)
    {
      return;
    }
    // Passing false only tests for a hit and leaves the line flags untouched.
    if (this.checkArrowHit(event, false) == true)
    {
      //ignore the mouse drag if it's over the up or down arrow
    }
    else
    {
      // A dragAnchor of -1 means no thumb drag is in progress. It is set only by a press on the
      // thumb and reset on release.
      if (this.dragAnchor > -1)
      {
        if (this.orientation == HORIZONTAL)
        {
          // The new position is the drag origin plus the mouse travel since the press. For
          // example, origin 40, press at 50 and pointer now at 65 gives 55, before clamping.
          this.thumbPosition = this.clampThumbPosition(this.dragOrigin + (event.getX() - this.dragAnchor));
        }
        else
        {
          this.thumbPosition = this.clampThumbPosition(this.dragOrigin + (event.getY() - this.dragAnchor));
        }
        this.updateValueFromThumb();
        adjEvent = new java.awt.event.AdjustmentEvent(this, 
          0, java.awt.event.AdjustmentEvent.TRACK, this.value);
        this.fireAdjustmentEvent(adjEvent);
      }
    }
    this.repaint();
  }

  /**
   * Called by the listener to notify us of a mouse click event.
   *
   * @param event the MouseEvent that triggered this method call.
   */
  public void mouseClicked(MouseEvent event){}

  public void mouseExited (MouseEvent event){}
  public void mouseEntered (MouseEvent event){} 

  /**
   * Called by the listener to notify us of a mouse release event.
   *
   * @param event the MouseEvent that triggered this method call.
   */
  public void mouseReleased (MouseEvent event)
  {
    java.awt.event.AdjustmentEvent adjEvent = null;

    if (this.active == false)
    {
      return;
    }
    this.dragAnchor = -1;

    // The release applies one more step on top of any timer repeats. Because repeats begin only
    // after five ticks, a quick click moves exactly one step. The flag, timer and count are then
    // reset so the next press starts fresh.
    if (this.lineDecrementing == true)
    {
      this.setValue(this.value - this.unitIncrement);
      adjEvent = new java.awt.event.AdjustmentEvent(this, 
        0, java.awt.event.AdjustmentEvent.UNIT_DECREMENT, value);
      this.fireAdjustmentEvent(adjEvent);
      this.lineDecrementing = false;
      this.repeatTimer.stop();
      this.repeatCount = 0;
    }
    else 
    if (this.lineIncrementing == true)
    {
      this.setValue(this.value + this.unitIncrement);
      adjEvent = new java.awt.event.AdjustmentEvent(this, 
        0, java.awt.event.AdjustmentEvent.UNIT_INCREMENT, value);
      this.fireAdjustmentEvent(adjEvent);
      this.lineIncrementing = false;
      this.repeatTimer.stop();
      this.repeatCount = 0;
    }
    else 
    if (this.pageDecrementing == true)
    {
      if (this.orientation == ImageScrollBar.VERTICAL)
      {
        this.blockIncrement = this.trackHeight;
      }
      else
      {
        this.blockIncrement = this.trackWidth;
      }

      this.setValue(this.value - this.blockIncrement);
      adjEvent = new java.awt.event.AdjustmentEvent(this, 
        0, java.awt.event.AdjustmentEvent.BLOCK_DECREMENT, value);
      this.fireAdjustmentEvent(adjEvent);
      this.pageDecrementing = false;
      this.repeatTimer.stop();
      this.repeatCount = 0;
    }
    else 
    if (this.pageIncrementing == true)
    {
      if (this.orientation == ImageScrollBar.VERTICAL)
      {
        this.blockIncrement = this.trackHeight;
      }
      else
      {
        this.blockIncrement = this.trackWidth;
      }

      this.setValue(this.value + this.blockIncrement);
      adjEvent = new java.awt.event.AdjustmentEvent(this, 
        0, java.awt.event.AdjustmentEvent.BLOCK_INCREMENT, value);
      this.fireAdjustmentEvent(adjEvent);
      this.pageIncrementing = false;
      this.repeatTimer.stop();
      this.repeatCount = 0;
    }

    this.repaint();
  }

  /**
   * Called by the listener to notify us of a mouse press event.
   *
   * @param event the MouseEvent that triggered this method call.
   */
  public void mousePressed(MouseEvent event)
  {
    if (this.active == false)
    {
      return;
    }
    // checkArrowHit with true sets the matching line flag. The timer only drives repeats; the
    // single step itself is applied on release.
    if (this.checkArrowHit(event, true) == true)
    {
      //a press on an arrow starts the repeat timer
      this.repeatTimer.start();
    }
    else
    {
      if (this.orientation == VERTICAL)
      {
        if (event.getY() >= this.thumbPosition && event.getY() < this.thumbPosition + this.thumbSize)
        {
          this.dragAnchor = event.getY();
          this.dragOrigin = this.thumbPosition;
        }
        else if (event.getY() < this.thumbPosition)
        {
          this.pageDecrementing = true;
          this.repeatTimer.start();
        }
        else if (event.getY() > this.thumbPosition + this.thumbSize)
        {
          this.pageIncrementing = true;
          this.repeatTimer.start();
        }
      }
      else
      {
        if (event.getX() >= this.thumbPosition && event.getX() < this.thumbPosition + this.thumbSize)
        {
          this.dragAnchor = event.getX();
          this.dragOrigin = this.thumbPosition;
        }
        else if (event.getX() < this.thumbPosition)
        {
          this.pageDecrementing = true;
          this.repeatTimer.start();
        }
        else if (event.getX() > this.thumbPosition + this.thumbSize)
        {
          this.pageIncrementing = true;
          this.repeatTimer.start();
        }
      }
    }
    this.repaint();
  }

  /**
   * Check if the mouse event is over an arrow button.
   *
   * @param event the mouse event to check against.
   * @param isClicking true if the mouse is being pressed; the hit arrow's flag is then set.
   * @return true if the event is over an arrow button.
   */
  private boolean checkArrowHit(MouseEvent event, boolean isClicking)
  {
    Dimension d = this.getSize();

    boolean mouseOver = false;

    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      // The increment arrow is tested first. In a bar shorter than two arrows the zones overlap,
      // and the overlap goes to increment. For example, at height 30, y of 14 to 16 increments.
      if (event.getY() >= d.height - ImageScrollBar.ARROW_SIZE)
      {
        if (isClicking == true)
        {
          this.lineIncrementing = isClicking;
        }
        mouseOver = true;
      }
      else if (event.getY() <= ImageScrollBar.ARROW_SIZE)
      {
        if (isClicking == true)
        {
          this.lineDecrementing = isClicking;
        }
        mouseOver = true;
      }
    }
    else
    {
      if (event.getX() >= d.width - ImageScrollBar.ARROW_SIZE)
      {
        if (isClicking == true)
        {
          this.lineIncrementing = isClicking;
        }
        mouseOver = true;
      }
      else if (event.getX() <= ImageScrollBar.ARROW_SIZE)
      {
        if (isClicking == true)
        {
          this.lineDecrementing = isClicking;
        }
        mouseOver = true;
      }
    }
    return mouseOver;
  }

  /**
   * Creates and initializes the images used for the scrollbars.
   */
  private void createArrowImages()
  {
    MediaTracker mediaTracker;
    mediaTracker = new MediaTracker(this);
    // Each pixel array must hold IMAGE_SIZE*IMAGE_SIZE = 81 entries, read row by row with offset 0
    // and a scan width of IMAGE_SIZE.
    this.upArrowImage = this.createImage(new MemoryImageSource(
        ImageScrollBar.IMAGE_SIZE, ImageScrollBar.IMAGE_SIZE, this.upArrowPixels, 0,ImageScrollBar.IMAGE_SIZE
      ));
    mediaTracker.addImage(this.upArrowImage, 0);
    this.downArrowImage = this.createImage(new MemoryImageSource(
        ImageScrollBar.IMAGE_SIZE, ImageScrollBar.IMAGE_SIZE, this.downArrowPixels, 0, ImageScrollBar.IMAGE_SIZE
      ));
    mediaTracker.addImage(this.downArrowImage, 1);
    this.leftArrowImage = this.createImage(new MemoryImageSource(
        ImageScrollBar.IMAGE_SIZE, ImageScrollBar.IMAGE_SIZE, this.leftArrowPixels, 0, ImageScrollBar.IMAGE_SIZE
      ));
    mediaTracker.addImage(this.leftArrowImage, 2);
    this.rightArrowImage = this.createImage(new MemoryImageSource(
        ImageScrollBar.IMAGE_SIZE, ImageScrollBar.IMAGE_SIZE, this.rightArrowPixels, 0, ImageScrollBar.IMAGE_SIZE
      ));
    mediaTracker.addImage(this.rightArrowImage, 3);
    try
    {
      // This blocks until all four arrow images are produced. An interruption is printed and
      // construction carries on.
      mediaTracker.waitForAll();
    }
    catch (InterruptedException interruptedException)
    {
      interruptedException.printStackTrace();
    }
  }

  /**
   * Draws the thumb.
   *
   * @param width the currently available width for drawing.
   * @param height the currently available height for drawing.
   */
  private void drawThumb(Graphics g, int width, int height)
  {
    int amount = ImageScrollBar.ARROW_SIZE;
    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      // The thumb spans ARROW_SIZE across and thumbSize-1 along the track.
      GdkDrawing.drawEtchedBorder(g, new Rectangle(0, this.thumbPosition, amount, this.thumbSize - 1), true, null);
    }
    else
    {
      GdkDrawing.drawEtchedBorder(g, new Rectangle(this.thumbPosition, 0, this.thumbSize - 1, amount), true, null);
    }
  }

  /**
   * Draws an arrow image at the specified location.
   *
   * @param g the Graphics context to draw into.
   * @param arrowId the arrow image to draw.
   * @param x the x location to draw it at.
   * @param y the y location to draw it at.
   * @param color the color of the line to draw.
   */
  private void drawArrowImage(Graphics g, byte arrowId, int x, int y, Color color)
  {
    Image arrowImage = null;

    switch (arrowId)
    {
      case ImageScrollBar.UP_ARROW:
        arrowImage = this.upArrowImage;
        break;
      case ImageScrollBar.LEFT_ARROW:
        arrowImage = this.leftArrowImage;
        break;
      case ImageScrollBar.RIGHT_ARROW:
        arrowImage = this.rightArrowImage;
        break;
      case ImageScrollBar.DOWN_ARROW:
        arrowImage = this.downArrowImage;
        break;
    }
    // An unknown arrow id draws nothing.
    if (arrowImage != null)
    {
      g.drawImage(arrowImage, x, y, null);
    }

  }

  /**
   * Draws the arrow buttons.
   *
   * @param g the Graphics context to draw into.
   * @param d the size of this scrollbar.
   */
  private void drawButtons(Graphics g, Dimension d)
  {
    // This offsets the 9-pixel arrow image inside the 16-pixel button: 4 pixels before it and 3
    // after.
    int adjust = ImageScrollBar.PADDING / 2;
    Rectangle incrementArrow = null;
    Rectangle decrementArrow = null;
    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      incrementArrow = new Rectangle(0, d.height - ImageScrollBar.ARROW_SIZE, ImageScrollBar.ARROW_SIZE, ImageScrollBar.ARROW_SIZE);
      decrementArrow = new Rectangle(0, 0, ImageScrollBar.ARROW_SIZE, ImageScrollBar.ARROW_SIZE);
    }
    else
    {
      incrementArrow = new Rectangle(d.width - ImageScrollBar.ARROW_SIZE, 0, ImageScrollBar.ARROW_SIZE, ImageScrollBar.ARROW_SIZE);
      decrementArrow = new Rectangle(0, 0, ImageScrollBar.ARROW_SIZE, ImageScrollBar.ARROW_SIZE);
    }

    // A pressed arrow is drawn recessed until mouseReleased clears its flag.
    if (this.lineIncrementing == true)
    {
      GdkDrawing.drawRecessedBorder(g, incrementArrow, true, null);
    }
    else
    {
      GdkDrawing.drawEtchedBorder(g, incrementArrow, true, null);
    }
    if (this.lineDecrementing == true)
    {
      GdkDrawing.drawRecessedBorder(g, decrementArrow, true, null);
    }
    else
    {
      GdkDrawing.drawEtchedBorder(g, decrementArrow, true, null);
    }

    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      this.drawArrowImage(
        g,
        ImageScrollBar.DOWN_ARROW,
        adjust,
        d.height - ImageScrollBar.ARROW_SIZE + adjust,
        Color.black
      );
      this.drawArrowImage(g, ImageScrollBar.UP_ARROW, adjust, adjust, Color.black);
    }
    else
    {
      this.drawArrowImage(
        g,
        ImageScrollBar.RIGHT_ARROW,
        d.width - ImageScrollBar.ARROW_SIZE + adjust,
        adjust,
        Color.black
      );
      this.drawArrowImage(g, ImageScrollBar.LEFT_ARROW, adjust, adjust, Color.black);
    }
  }

  /**
   * Draws the scrollbar.
   *
   * @param g the Graphics context to draw into.
   */
  public synchronized void paint(Graphics g)
  {
    Dimension d;
    Graphics bufferGraphics;
    boolean updated = this.ensureBuffer();
    d = this.getSize();
    // Track dimensions and the thumb are recomputed only when ensureBuffer reports a new buffer,
    // which follows a size change.
    if (true == updated)
    {
      this.trackWidth = d.width;
      this.trackHeight = d.height;
      this.updateThumb();
    }
    bufferGraphics = this.getBufferGraphics();
    if (null != bufferGraphics)
    {
      bufferGraphics.setColor(this.getBackground());
      bufferGraphics.fillRect(0, 0, d.width, d.height);
      // When the bar is inactive or disabled, only the background is drawn.
      if (this.active == true && this.isEnabled() == true)
      {
        this.drawThumb(bufferGraphics, d.width, d.height);
        this.drawButtons(bufferGraphics, d);
      }
      // The finished frame is copied in one drawImage call, so the screen never shows a partly
      // drawn bar.
      g.drawImage(this.getBufferImage(), 0, 0, d.width, d.height, null);
    }
  }

  /**
   * Updates the scrollbar.
   *
   * @param g the Graphics context to draw into.
   */
  public void update(Graphics g)
  {
    this.paint(g);
  }

  /**
   * Overrides the method from java.awt.Component to make the minimum size
   * ARROW_SIZE across by default.
   *
   * @return the minimum size this component would like to have.
   */
  public Dimension getMinimumSize()
  {
    // The bar is ARROW_SIZE thick with no minimum length. getPreferredSize returns the same size.
    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      return new Dimension(ImageScrollBar.ARROW_SIZE, 0);
    }
    return new Dimension(0, ImageScrollBar.ARROW_SIZE);
  }

  /**
   * Overrides the method from java.awt.Component to call getMinimumSize().
   *
   * @return the preferred size this component would like to have.
   */
  public Dimension getPreferredSize()
  {
    return this.getMinimumSize();
  }

  /**
   * Updates value based on current thumb position.
   */
  private void updateValueFromThumb()
  {
    int range = this.getScrollRange();
    if (range != 0)
    {
      // This maps the thumb's offset past the top or left arrow back into the value span. For
      // example, with a track of 200, a thumb of 40 and a span of 100, the range is 200-40-32 =
      // 128. A thumb at 80 then gives the minimum plus (80-16)*100/128 = 50. A range of 0 leaves
      // the value unchanged.
      this.value = this.minimum + ((this.thumbPosition - ImageScrollBar.ARROW_SIZE) * (this.maximum - this.minimum) / range);
    }
  }

  /**
   * Returns the track length.
   *
   * @return the track length, in pixels.
   */
  private int getTrackLength()
  {
    int length = 0;

    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      // The track length excludes both arrow buttons.
      length = this.trackHeight - 2 * ImageScrollBar.ARROW_SIZE;
    }
    else
    {
      length = this.trackWidth - 2 * ImageScrollBar.ARROW_SIZE;
    }
    return length;
  }
  
  /**
   * The intentional display range for the thumb nail.
   */
  private int getScrollRange()
  {
    int range = 0;

    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      // This is the free travel of the thumb's leading edge between the two arrows. updateThumb
      // reads it before the thumb size is recomputed.
      range = this.trackHeight - this.thumbSize - 2 * ImageScrollBar.ARROW_SIZE;
    }
    else
    {
      range = this.trackWidth - this.thumbSize - 2 * ImageScrollBar.ARROW_SIZE;
    }
    return range;
  }

  /**
   * Performs the appropriate clamping of a suggested position for
   * the thumb.
   *
   * @param position the thumb position to be clamped.
   * @return the new position, after clamping.
   */
  private int clampThumbPosition(int position)
  {
    // Clamping uses the current component size, not the cached track fields. It keeps the thumb
    // within [ARROW_SIZE, size - thumbSize - ARROW_SIZE]. If that upper bound falls below
    // ARROW_SIZE, the lower bound wins.
    Dimension d = this.getSize();
    int clampedPosition = position;

    if (this.orientation == ImageScrollBar.VERTICAL)
    {
      if (position < ImageScrollBar.ARROW_SIZE)
      {
        clampedPosition = ImageScrollBar.ARROW_SIZE;
      }
      else if (position > d.height - this.thumbSize - ImageScrollBar.ARROW_SIZE)
      {
        clampedPosition = d.height - this.thumbSize - ImageScrollBar.ARROW_SIZE;
      }
    }
    else
    {
      if (position < ImageScrollBar.ARROW_SIZE)
      {
        clampedPosition = ImageScrollBar.ARROW_SIZE;
      }
      else if (position > d.width - this.thumbSize - ImageScrollBar.ARROW_SIZE)
      {
        clampedPosition = d.width - this.thumbSize - ImageScrollBar.ARROW_SIZE;
      }
    }
    return clampedPosition;
  }

  /**
   * Updates the thumb's position and size.
   */
  private void updateThumb()
  {
    int arrowOffset;
    int position;
    int thumbSize = 0;
    int trackLength = this.getTrackLength();
    int range = this.getScrollRange();
    int parts = this.maximum - this.minimum;
    if (parts != 0)
    {
      // The thumb length is proportional to visible/total. For example, a track length of 168 with
      // visible 25 and a span of 100 gives 42. The active flag is decided before the
      // MIN_THUMB_SIZE floor is applied, so a thumb as long as the track disables all mouse
      // handling.
      thumbSize = trackLength * this.visibleAmount / parts;
    }
    if (thumbSize >= trackLength)
    {
      this.active = false;
    }
    else
    {
      this.active = true;
    }
    this.thumbSize = Math.max(thumbSize, ImageScrollBar.MIN_THUMB_SIZE);

    if (parts != 0)
    {
      arrowOffset = ImageScrollBar.ARROW_SIZE;
      // For example, a value 50 above the minimum with range 126 and a span of 100 gives 63+16 =
      // 79, which is then clamped between the arrows. If the span is 0, the thumb position keeps
      // its old value.
      position = (this.value - this.minimum) * range / parts + arrowOffset;
      this.thumbPosition = this.clampThumbPosition(position);
    }
  }

  /**
   * This method allows atomic value changes for all the component's properties.
   * The updateThumb() method is also called once whatever the properties were updated, and
   * the component is repainted
   * @param value the current value of the Scrollbar. 
   * @param visibleAmount the 'thumbnail' (thumb) size of the Scrollbar.
   * @param minimum the minimum value.
   * @param maximum the maximum value.
   */
  public void setValues (int value, int visibleAmount, int minimum, int maximum)
  {
    // The whole call is ignored unless minimum < maximum and value lies within [minimum, maximum].
    // visibleAmount is stored without any check.
    if (minimum < maximum && value >= minimum && value <= maximum)
    {
      this.minimum = minimum;
      this.maximum = maximum;
      this.visibleAmount = visibleAmount;
      this.value = value;
      this.updateThumb();
      this.repaint();
    }
  }

  /**
   * Sets the enabled state of this scrollbar.
   *
   * @param enable enable if true, disable if false.
   */
  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    this.repaint();
  }


  /**
   * Sets the scrollbar's value.
   *
   * @param value the new value.
   */
  public void setValue(int value)
  {
    // Out-of-range values are clamped to the nearest bound rather than rejected.
    if (value < this.minimum)
    {
      this.value = this.minimum;
    }
    else if (value > this.maximum)
    {
      this.value = this.maximum;
    }
    else
    {
      this.value = value;
    }
    this.updateThumb();
    this.repaint();
  }

  /**
  * Sets the scrollbar's line increment - the amount
  * to increment upon a click on the arrow.
  *
  * @param increment the new absolute line increment (unit increment).
  */
  public void setClampedUnitIncrement(int increment)
  {
    // The check uses the current minimum and maximum, so set the range first. An increment larger
    // than the span becomes 1.
    if (increment > this.maximum - this.minimum)
    {
      this.unitIncrement = 1;
    }
    else
    {
      this.unitIncrement = increment;
    }
  }

  /**
   * Gets the current extent of the scrollbar (the thumbnail).
   */
  public int getExtent()
  {
    return this.visibleAmount;
  }

  /**
   * Gets the current value of the scrollbar's value.
   */
  public int getValue()
  {
    return this.value;
  }

  /**
   * Sets the minimum value of the scrollbar.
   */
  public void setMinimum(int minimum)
  {
    // This does not recompute or repaint the thumb. The change shows at the next updateThumb.
    this.minimum = minimum;
  }

  /**
   * Sets the maximum value of the scrollbar.
   */
  public void setMaximum(int maximum)
  {
    this.maximum = maximum;
  }

  /**
   * Gets the current minimum value of the scrollbar.
   */
  public int getMinimum()
  {
    return this.minimum;
  }

  /**
   * Gets the current maximum value of the scrollbar.
   */
  public int getMaximum()
  {
    return this.maximum;
  }

  /**
   * Gets the scrollbar's line increment.
   */
  public int getLineIncrement()
  {
    return this.unitIncrement;
  }
  
  /**
   * This stops the repeat timer and flushes the arrow images. The image fields still refer to the
   * flushed images.
   */
  public synchronized void dispose()
  {
    if (this.repeatTimer != null)
    {
      this.repeatTimer.stop();
      this.repeatTimer = null;
    }
    if (null != this.upArrowImage)
    {
      this.upArrowImage.flush();
    }
    if (null != this.downArrowImage)
    {
      this.downArrowImage.flush();
    }
    if (null != this.leftArrowImage)
    {
      this.leftArrowImage.flush();
    }
    if (null != this.rightArrowImage)
    {
      this.rightArrowImage.flush();
    }
  }
  
  /**
   * Creates a string describing this scrollbar.  This method is
   * intended for debugging only.
   *
   * @return The String
   */
  public String toString() 
  {
    return new String
    (
      "com.databeam.gdk.DBScrollbar["+
      "orientation="+this.orientation+"["+
      "minimum value="+this.minimum+"["+ 
      "maximum value="+this.maximum+"["+ 
      "line increment="+this.unitIncrement+"["+
      "block increment="+this.blockIncrement+"["+
      "visible="+this.visibleAmount+"["+
      "value="+this.value+"]"
    );
  }

  /**
   * Creates a new instance of ImageScrollBar with the specified orientation,
   * value, page size, minimum, and maximum.
   *
   * @param orientation the orientation of this scrollbar component.
   * @param value the scrollbar's initial position.
   * @param amount the amount displayed in the 'thumb'.
   * @param minimum the minimum value for the position.
   * @param maximum the maximum value for the position.
   */
  public ImageScrollBar
  (
    int orientation, 
    int value, 
    int amount, 
    int minimum, 
    int maximum,
    TimerManager manager
  )
  {
    super();
    this.repeatTimer = null;
    this.repeatCount = 0;
    // These defaults are overwritten by the constructor arguments further down.
    this.orientation = ImageScrollBar.VERTICAL;
    this.minimum = 0;
    this.maximum = 1;
    this.unitIncrement = 1;
    this.blockIncrement = 1;
    this.visibleAmount = 0;
    this.value = 0;
    this.thumbPosition = 1;
    this.thumbSize = ImageScrollBar.MIN_THUMB_SIZE;
    this.dragAnchor = -1;
    this.dragOrigin =  -1;
    this.trackWidth = 0;
    this.trackHeight = 0;
    this.lineDecrementing = false;
    this.lineIncrementing = false;
    this.pageDecrementing = false;
    this.pageIncrementing = false;
    this.active = true;
    this.initialized2 = true;
    // The system colours are captured as fixed RGB values when the bar is constructed. The arrow
    // pixels use them.
    this.foregroundColor = new Color(SystemColor.controlText.getRGB());
    this.backgroundColor = new Color(SystemColor.control.getRGB());
    this.foregroundRgb = this.foregroundColor.getRGB();
    this.backgroundRgb = this.backgroundColor.getRGB();
    this.upArrowImage   = null;
    this.downArrowImage = null;
    this.leftArrowImage = null;
    this.rightArrowImage = null;
    this.upArrowPixels = new int[] {
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb 
    };
    this.downArrowPixels = new int[] {
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb 
    };
    this.leftArrowPixels = new int[] {
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb
    };
    this.rightArrowPixels = new int[] {
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb,
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb,
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, foregroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, 
      backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb, backgroundRgb
    };

    Color color = SystemColor.control;

    this.orientation = orientation;
    this.minimum = minimum;
    this.maximum = maximum;
    this.visibleAmount = amount;
    this.value = value;
    this.addMouseListener(this);
    this.addMouseMotionListener(this);
    // The background is the control colour moved halfway toward white. For example, a channel of
    // 192 becomes 192 + 63/2 = 223.
    this.setBackground
    (
      new Color
      (
        color.getRed()   + (255 - color.getRed())   / 2,
        color.getGreen() + (255 - color.getGreen()) / 2,
        color.getBlue()  + (255 - color.getBlue())  / 2
      )
    );
    this.adjustmentListeners = new Vector();
    this.repeatTimer = new ScheduledTimer(100, this, manager);
    // The timer repeats while running but is started only by presses and stopped on release.
    this.repeatTimer.setRecurring(true);
    // The arrow images are built last because they read the pixel arrays filled above.
    this.createArrowImages();
  }
  
  /**
   * Creates a new instance of ImageScrollBar with the specified orientation,
   * value, page size, minimum, and maximum.
   *
   * @param orientation the orientation of this scrollbar component.
   * @param value the initial position.
   * @param amount the page size amount.
   * @param minimum the minimum value for the position.
   * @param maximum the maximum value for the position.
   */
  public ImageScrollBar
  (
    int orientation, 
    int value, 
    int amount, 
    int minimum, 
    int maximum
  )
  {
    this(orientation, value, amount, minimum, maximum, null);
  }
}
