package com.pelrara.sametime.telephony;

import com.pelrara.sametime.placessa.MyActivity;

import java.util.Properties;

/**
 * This class defines the API used to process an activity
 *
 *
 */
public interface TelephonyPlugin {

    /**
     * This method is called by the configuration to
     * initialize the plugin
     *
     * @param context PluginContext
     */
    public void init(PluginContext context);

    /**
     * This method is called  by the configuration agent after
     * the plugin has been created and the context set
     */
    public void start();

    /**
     * This method is called by the configuration agent prior to
     * disposing of the plugin
     */
    public void stop();

    /**
     * This method will be called when the activity is to be
     * processed
     *
     * @param activity MyActivity
     * @param properties Properties
     */
    public void processActivity(MyActivity activity, Properties properties);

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
    public void processActivity(MyActivity activity, Properties properties, Object conference);

    /**
     * This method will be called to dispose of the specified activity
     * @param activity MyActivity
     */
    public void disposeActivity(MyActivity activity);
}
