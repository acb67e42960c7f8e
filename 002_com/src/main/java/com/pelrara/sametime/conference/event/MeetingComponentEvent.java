package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.TypedValue;

/**
 * Event for meeting component state changes.
 **/


public class MeetingComponentEvent extends TypedValue
{

    private int activityType = 0; /* can be 0 */
    /**
     * Stays null unless the four-argument constructor supplied it.
     */
    private String activityVersion = null;

    /**
     * A component has been started.
     **/
    public static final int COMPONENT_STARTED    = 0x01;
    /**
     * A connection with other components has been established.
     **/
    public static final int COMPONENT_CONNECTED  = 0x02;
    /**
     * A connection with other components failed.
     **/
    public static final int COMPONENT_CONNECTION_FAILED = 0x03;
    /**
     * Only this type carries meaningful activityType and activityVersion values.
     */
    public static final int SUPPORTED_VERSION_CHANGED = 0x04;

 public MeetingComponentEvent(final int type, final Object source)
 {
    super(type,source);
 }

 /**
  * Use this form for SUPPORTED_VERSION_CHANGED so the getters return the activity details.
  */
 public MeetingComponentEvent(final int type, final Object source,
                              final int activityType,
                              final String activityVersion)
 {
    this(type,source);
          this.activityType    = activityType;
          this.activityVersion = activityVersion;
    }

    /**
     * Invoke different callback methods, depending what type of event
     * this is.
     **/
    public void deliver(final MeetingComponentListener l)
    {
      try {
         // Types outside the four constants are ignored.
         switch (getType()) {
         case COMPONENT_STARTED:
            l.componentStarted(this);
            break;
         case COMPONENT_CONNECTED:
            l.componentConnected(this);
            break;
         case COMPONENT_CONNECTION_FAILED:
            l.componentConnectionFailed(this);
            break;
         case SUPPORTED_VERSION_CHANGED:
            l.supportedVersionChanged(this);
            break;
         }
      }
    
      catch(Exception e) {
         // A listener exception is logged here and does not reach the caller.
         Diagnostics.error("deliver",e);
      }
    }

   /**
    * Return activityVersion if this
    * notification is of type SUPPORTED_VERSION_CHANGED
    **/

   public String getActivityVersion() {
     return activityVersion;
   }

   /**
    * Return activityType if this
    * notification is of type SUPPORTED_VERSION_CHANGED
    **/

   public int getActivityType() {
     return activityType;
   }

    /**
     * Initialized when the class loads, so it is set before any deliver call.
     */
    private static Diagnostic 
      Diagnostics = 
      Diagnostic.getDiagnostic("MeetingComponentEvent");
}
