package com.pelrara.sametime.streamedmedia.event;

import com.pelrara.sametime.util.TypedValue;

/**
 * Typed event for media controller changes. The type decides which MediaControllerListener
 * callback deliver calls.
 */
public class MediaControllerEvent
    extends TypedValue
{
  //
  // Media controller event types.
  //
  public static final int MONITOR_IS_INACTIVE = 11;
  /**
   * Each type needs its own value because deliver switches on them. A duplicate case label would
   * not compile.
   */
  public static final int MONITOR_IS_ACTIVE = 10;
  public static final int MONITOR_IS_RESUMED = 9;
  public static final int MONITOR_IS_PAUSED = 8;
  public static final int STREAM_IS_RESUMED = 3;
  public static final int STREAM_IS_PAUSED = 2;
  public static final int COMPONENT_STATE_CHANGE = 1;

  /**
   * Stays 0 unless setComponentState is called, because the constructor does not take it.
   */
  private int componentState = 0;

  /**
   * Create a new MediaControllerEvent event with the specific type and value.
   *
   * @param type Type defining details of this streamed media event.
   * @param value Reference value associated with type.
   */
  public MediaControllerEvent(int type, java.lang.Object value)
  {
    super(type, value);
  }

  /**
   * Notifies the specified listener of this event's occurrence.
   *
   * @param l Listener notified.
   * @see MediaControllerListener
   */
  public void deliver(MediaControllerListener l)
  {
    // An unknown type falls through to default, reaches no listener and is not logged.
    switch (getType())
    {
      case MediaControllerEvent.MONITOR_IS_INACTIVE:
      {
        l.monitorInactivated(this);
        break;
      }

      case MediaControllerEvent.MONITOR_IS_ACTIVE:
      {
        l.monitorActivated(this);
        break;
      }

      case MediaControllerEvent.MONITOR_IS_RESUMED:
      {
        l.monitorResumed(this);
        break;
      }

      case MediaControllerEvent.MONITOR_IS_PAUSED:
      {
        l.monitorPaused(this);
        break;
      }

      case MediaControllerEvent.STREAM_IS_RESUMED:
      {
        l.streamResumed(this);
        break;
      }

      case MediaControllerEvent.STREAM_IS_PAUSED:
      {
        l.streamPaused(this);
        break;
      }

      case MediaControllerEvent.COMPONENT_STATE_CHANGE:
      {
        l.stateChanged(this);
        break;
      }

      default:
        break;
    }
  }

  public int getComponentState()
  {
    return componentState;
  }

  public void setComponentState(int cState)
  {
    componentState = cState;
  }
}
