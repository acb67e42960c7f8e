package com.pelrara.sametime.telephony;

import com.pelrara.sametime.placessa.MyActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class is used to represent the telephony plugin assigned to
 * the activity
 *
 */
public class TelephonyActivityPlugin implements TelephonyPlugin {

    // this is the context that was passed to the plugin during
    // initialization
    private  PluginContext context = null;

    // a map of the activities to corresponding telephony activity
    // this is used for dispatching the correct activity proxy
    // and for disposing of activities
    private Map activityMap = new HashMap();


    /**
     * The context stays null until init runs; processActivity depends on it.
     */
    public TelephonyActivityPlugin() {
    }

    //
    // PUBLIC API //
    //

    /**
     * This method is called by the configuration when the
     * plugin is being created.  The plugins can use this
     * during processing
     *
     * @param context PluginContext
     */
    public void init(PluginContext context) {
       // Must be called before processActivity, which reads the conference manager and dispatcher
       // from this context.
       this.context = context;
    }

    /**
     * This method will be called by the configuration when
     * it is started
     */
    public void start() {
        // we don't have much to do here
    }

    public void stop() {
        // we don't have much to do here
    }

    /**
     * This method is responsible for processing the activity.
     *
     * @param activity MyActivity
     */
    public void processActivity(MyActivity activity, Properties properties) {
        // Delegates with no external conference, so the one from the context is used.
        processActivity(activity, properties, null);
    }

    /**
     * This method will process the activity.  In addition the caller is
     * passing in an external conference implementation that the plugin may
     * choose to use instead of the conference implementation provided by the
     * PluginContext provided during create time
     *
     * @param activity MyActivity
     * @param properties Properties
     * @param conference The external conference
     *
     * @see ExternalConference
     */
    public void processActivity(MyActivity activity, Properties properties, Object conference) {
        // create the activity proxy for the activity
        TelephonyActivity telephonyActivity = new TelephonyActivity(activity,
                                                                    context.getConferenceManager(),
                                                                    context.getCommandDispatcherManager().getCommandDispatcher(),
                                                                    properties);
        // Check if an external conferencing implementation has been passed in
        if (conference != null && conference instanceof ExternalConference) {
             // Any object that is not an ExternalConference is ignored, and the proxy then uses
             // the context's conference manager. The instanceof test already rejects null.
             telephonyActivity.setExternalConference((ExternalConference) conference);
        }

        // add telephony mapping to the activity
        activityMap.put(activity, telephonyActivity);
    }

    /**
     * This method will be calling when the agent is disposing
     * of the specified activity.
     *
     * @param activity MyActivity
     */
    public void disposeActivity(MyActivity activity) {
        // get the corresponding telephony activity
        TelephonyActivity telephonyActivity = (TelephonyActivity)activityMap.remove(activity);
        // Removing before disposing means a second dispose call for the same activity finds
        // nothing and does nothing.
        if (telephonyActivity != null) {
            // dispose of it
            telephonyActivity.dispose();
        }
    }

    /**
     * Returns the telephony activity given the MyActivity
     * passed in
     *
     * @param activity MyActivity
     * @return TelephonyActivity
     */
    public TelephonyActivity getTelephonyActivity(MyActivity activity) {
        // Returns null for an activity that was never processed or has already been disposed.
        return (TelephonyActivity)activityMap.get(activity);
    }
}
