/*
 * Represents one broadcast-stream notification as an integer type and a reference value kept by
 * TypedValue, plus a component state that callers may set. deliver maps the type onto exactly one
 * StreamedMediaBroadcastListener callback, so a constant and the callback it reaches must be
 * changed together. A type with no matching case goes to no listener and is logged at info level
 * through a class-wide Diagnostic.
 */
package com.pelrara.sametime.streamedmedia.event;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.TypedValue;

public class StreamedMediaBroadcastEvent
    extends TypedValue
{
  //
  // StreamedMedia broadcast event types.
  //


  public static final int STREAM_STATUS_ONDEMAND_NOSTREAMRENDERER = 17;
  public static final int STREAM_STATUS_ONDEMAND_FILEOPENFAILURE = 16;
  public static final int STREAM_STATUS_ONDEMAND_FILEVERSIONINVALID = 15;
  public static final int STREAM_STATUS_ONDEMAND_FILEDOESNOTEXIST = 14;
  public static final int STREAM_STATUS_SECURITY_IS_ENABLED = 13;
  
  /**
   * The on-demand status codes 8 to 12 sit between the control codes 1 to 7 and the file and
   * security codes 13 to 17. Every value must stay distinct, because each is a case label in
   * deliver and a repeated label would not compile.
   */
  public static final int STREAM_STATUS_ONDEMAND_TIME_LAPSED = 12;
  public static final int STREAM_STATUS_ONDEMAND_PAUSED = 11;
  public static final int STREAM_STATUS_ONDEMAND_PLAYING = 10;
  public static final int STREAM_STATUS_ONDEMAND_BUFFERING = 9;
  public static final int STREAM_STATUS_ONDEMAND_DURATION = 8;

  public static final int STREAM_CONTROL_PASSWORD_REQUIRED = 7;

  public static final int STREAM_CONTROL_PLAY = 6;
  public static final int STREAM_CONTROL_LOST = 5;
  public static final int STREAM_CONTROL_RELEASED = 4;
  public static final int STREAM_CONTROL_FAILED = 3;
  public static final int STREAM_CONTROL_CONNECTED = 2;
  public static final int STREAM_CONTROL_CONNECTING = 1;

  /**
   * One Diagnostic, looked up by this class's name, is shared by all instances and used only for
   * the unknown-type message in deliver.
   */
  private static Diagnostic diagnostics = Diagnostic.getDiagnostic(
      StreamedMediaBroadcastEvent.class.getName());

  /**
   * Starts at 0 and is never read by deliver; it travels with the event only for listeners that
   * call getComponentState.
   */
  private int componentState = 0;

  /**
   * Create a new StreamedMedia event with the specific type and value.
   *
   * @param type Type defining details of this streamed media event.
   * @param value Reference value associated with the type.
   */
  public StreamedMediaBroadcastEvent(int type, java.lang.Object value)
  {
    super(type, value);
  }

  /**
   * Notifies the specified listener of this event's occurrence.
   *
   * @param l Listener notified.
   * @see StreamedMediaBroadcastListener
   */
  public void deliver(StreamedMediaBroadcastListener l)
  {
    // The type read here decides the single callback reached; for example, an event created with
    // STREAM_CONTROL_LOST, value 5, calls only streamControlLost.
    switch (getType())
    {
      case STREAM_STATUS_ONDEMAND_NOSTREAMRENDERER:  {
        l.streamControlNoStreamRenderer( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_FILEOPENFAILURE:  {
        l.streamControlFileOpenFailure( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_FILEVERSIONINVALID:  {
        l.streamControlFileVersionInvalid( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_FILEDOESNOTEXIST:  {
        l.streamControlFileDoesNotExist( this );
        break;
      }

      case STREAM_STATUS_SECURITY_IS_ENABLED:  {
        l.streamControlSecurityIsEnabled( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_TIME_LAPSED:  {
        l.streamControlOnDemandTimeLapsed( this );
        break;
      }
      case STREAM_STATUS_ONDEMAND_PAUSED:  {
        l.streamControlOnDemandPaused( this );
        break;
      }
      case STREAM_STATUS_ONDEMAND_PLAYING:  {
        l.streamControlOnDemandPlaying( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_BUFFERING:  {
        l.streamControlOnDemandBuffering( this );
        break;
      }

      case STREAM_STATUS_ONDEMAND_DURATION:  {
        l.streamControlOnDemandDuration( this );
        break;
      }

      case STREAM_CONTROL_PASSWORD_REQUIRED:
      {
        l.streamControlPasswordRequired( this );
        break;
      }

      case STREAM_CONTROL_PLAY:
      {
        l.streamControlPlay( this );
        break;
      }
      case STREAM_CONTROL_LOST:
      {
        l.streamControlLost( this );
        break;
      }

      case STREAM_CONTROL_RELEASED:
      {
        l.streamControlReleased( this );
        break;
      }

      case STREAM_CONTROL_FAILED:
      {
        l.streamControlFailed( this );
        break;
      }

      case STREAM_CONTROL_CONNECTED:
      {
        l.streamControlConnected( this );
        break;
      }

      case STREAM_CONTROL_CONNECTING:
      {
        l.streamControlConnecting( this );
        break;
      }

      default: {
        // Reached for 0, negative values or values above 17. The type is logged so that an
        // unexpected code can be traced, and no callback runs.
        diagnostics.info( "(SMBE) unknown event type t:" + getType() );
        break;
      }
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
