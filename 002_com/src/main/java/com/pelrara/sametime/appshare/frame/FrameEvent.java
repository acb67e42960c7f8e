package com.pelrara.sametime.appshare.frame;

import com.pelrara.sametime.util.TypedValue;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.MemoryImageSource;

/**
 * This class represents a event object for receiving notification
 * of events associated with shared windows.
 *
 * @see FrameAdapter
 */
public class FrameEvent extends TypedValue
{
  private boolean dirty = false;

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////
  /**
   * This method invokes the appropriate method of the listener
   * to handle the event.
   */
  public void deliver( FrameListener listener )
  {
    // Unknown types reach no listener method. The type comes from the state passed to the
    // constructor.
    switch( getType() )
    {
    case TYPE_OPENED:
      listener.frameOpened( this );
      break;
    case TYPE_RESIZED:
      listener.frameResized( this );
      break;
    case TYPE_CHANGED:
      listener.frameChanged( this );
      break;
    case TYPE_UPDATED:
      listener.frameUpdated( this );
      break;
    case TYPE_MOVED:
      listener.frameMoved( this );
      break;
    case TYPE_RESTORED:
      listener.frameRestored( this );
      break;
    case TYPE_HIDDEN:
      listener.frameHidden( this );
      break;
    case TYPE_DETACHED:
      listener.frameDetached( this );
      break;
    case TYPE_REMOVED:
      listener.frameRemoved( this );
      break;
    }
  }

  /**
   * Access the current state of the frame represented
   * by this event object.
   */
  public int getFrameState()
  {
    // Starts at -1, which means no state has been set.
    return frameState;
  }
  /**
   * Change the current state of the frame represented
   * by this event object.
   */
  public void setFrameState( int state )
  {
    // No range check is made, so any int is stored.
    this.frameState = state;
  }
  /**
   * Access the coordinates of the upper-left corner of 
   * the frame represented by this event object.
   */
  public Point getOrigin()
  {
    return this.origin;
  }
  /**
   * Change the coordinates of the upper-left corner of 
   * the frame represented by this event object.
   */
  public void setOrigin( Point origin )
  {
    // The reference is stored as given, so later changes to the Point show through this event.
    this.origin = origin;
  }
  /**
   * Access the pixel source of the frame image represented 
   * by this event object.
   */
  public MemoryImageSource getPixelSource()
  {
    return this.pixelSource;
  }
  /**
   * Change the pixel source of the frame image represented 
   * by this event object.
   */
  public void setPixelSource( MemoryImageSource source )
  {
    // Stored as given, with no check against the data length.
    this.pixelSource = source;
  }
  /**
   * Access the number of bytes of pixel data for the frame 
   * image represented by this event object.
   */
  public int getDataLength()
  {
    return this.dataLength;
  }
  /**
   * Change the number of bytes of pixel data for the frame 
   * image represented by this event object.
   */
  public void setDataLength( int length )
  {
    // Not checked against the pixel source, so the two can disagree.
    this.dataLength = length;
  }
  /**
   * Access the pixel source of the mask image associated 
   * with the frame image represented by this event object.
   */
  public MemoryImageSource getMaskSource()
  {
    return this.maskSource;
  }
  /**
   * Change the pixel source of the mask image associated 
   * with the frame image represented by this event object.
   */
  public void setMaskSource( MemoryImageSource source )
  {
    this.maskSource = source;
  }
  /**
   * Access the current size of the frame represented
   * by this event object.
   */
  public Dimension getSize()
  {
    return size;
  }
  /**
   * Change the current size of the frame represented
   * by this event object.
   */
  public void setSize( Dimension size )
  {
    // A null size is allowed and is the initial value.
    this.size = size;
  }
  /**
   * Access the Image of the frame represented
   * by this event object.
   */
  public Image getImage()
  {
    return image;
  }
  /**
   * Change the Image of the frame represented
   * by this event object.
   */
  public void setImage( Image image )
  {
    this.image = image;
  }
  /**
   * Access the maximum size of the frame represented
   * by this event object.
   */
  public Dimension getMaxSize()
  {
    return maxSize;
  }
  /**
   * Change the maximum size of the frame represented
   * by this event object.
   */
  public void setMaxSize( Dimension size )
  {
    maxSize = size;
  }
  /**
   * Access the hot spot for the frame represented
   * by this event object.
   */
  public Point getHotSpot()
  {
    return hotSpot;
  }
  /**
   * Change the hot spot for the frame represented
   * by this event object.
   */
  public void setHotSpot( Point hotSpot )
  {
    this.hotSpot = hotSpot;
  }
  /**
   * Access the current retry count for the frame represented
   * by this event object.
   */
  public int getRetryCount()
  {
    return retryCount;
  }
  /**
   * Change the current retry count for the frame represented
   * by this event object.
   */
  public void setRetryCount( int count )
  {
    // Starts at 0; it is never incremented here, only replaced.
    retryCount = count;
  }
  /**
   * Returns the visible flag of this event object.
   */
  public boolean isVisible()
  {
    return visible;
  }
  /**
   * Change the visible flag of this event object.
   */
  public void setVisible( boolean isVisible )
  {
    visible = isVisible;
  }
  /**
   * Returns the enabled flag of this event object.
   */
  public boolean isEnabled()
  {
    return enabled;
  }
  /**
   * Change the enabled flag of this event object.
   */
  public void setEnabled( boolean isEnabled )
  {
    enabled = isEnabled;
  }
  /**
   * Determine if this is a dirty event.
   */
  public boolean isDirty()
  {
    return dirty;
  }
  /**
   * Set dirty value.
   */
  public void setDirty( boolean value )
  {
    // Starts false and is never changed by the constructor.
    dirty = value;
  }

  /**
   * The frame was removed from the shared desktop
   */
  public static final int TYPE_REMOVED = 9;
  /**
   * The frame was detached from the shared desktop
   */
  public static final int TYPE_DETACHED = 8;
  /**
   * The frame was hidden
   */
  public static final int TYPE_HIDDEN = 7;
  /**
   * The frame was restored
   */
  public static final int TYPE_RESTORED = 6;
  /**
   * The frame was moved
   */
  public static final int TYPE_MOVED = 5;
  /**
   * The frame was updated
   */
  public static final int TYPE_UPDATED = 4;
  /**
   * The frame was changed
   */
  public static final int TYPE_CHANGED = 3;
  /**
   * The frame was resized
   */
  public static final int TYPE_RESIZED = 2;
  /**
   * The frame was opened
   */
  public static final int TYPE_OPENED = 1;

  //
  // Frame data
  //
  private int frameState = -1;
  private Point origin;
  private Dimension size;
  private int dataLength;
  private MemoryImageSource pixelSource;
  private MemoryImageSource maskSource;
  private Image image;
  private Dimension maxSize;
  private Point hotSpot;
  private int retryCount;
  private boolean visible;
  private boolean enabled;

  /**
   * Constructs a frame event of the given type for the given source.
   */
  public FrameEvent( int state, Object source )
  {
    // The type given here selects the listener method in deliver(); a value from 1 to 9 is
    // expected.
    super( state, source );
    size = null;
    image = null;
    maxSize = null;
    hotSpot = null;
    retryCount = 0;
    // Origin, pixel and mask sources and data length are left at the Java defaults of null and 0.
    enabled = visible = false;
  }

}
