package com.pelrara.sametime.telephony;

import java.util.logging.Logger;

/**
 * This class takes care of loading up the audiobridged service and keeping it's lifecycel going
 * Bootstrapping the telephonyservice entry point
 */
public class ServiceLauncher {

    private static Logger diagnostics = Logger.getLogger(ServiceLauncher.class.getName());

    public static void main(String[] x) {
        // Passes a null context to the service.
        new ServiceLauncher(null);
    }

    /**
     * The externally instantiated telephony service.
     */
    private TelephonyService service = null;

    private final Object waitLock = new Object();

    public ServiceLauncher(TelephonyServiceContext context) {
        //Create our telephony service
        service = new TelephonyService();

        // Initialize runs before the listener is added and the service is started, so a start
        // event cannot reach a service that is not yet initialized.
        service.initialize(context);

        //Register our service listener.
        service.addServiceListener(new ServiceHandler());

        synchronized (this) {
            service.startService();
        }

        boolean done = false;
        //
        // The logic below will ensure that we don't return until the
        // audio bridge is up; or we catch a Throwable and return.
        //
        while (!done) {
            // started is read without a lock, so seeing the change relies on the next poll. This
            // blocks until serviceStarted, checking every 2 seconds; an interrupt or other
            // Throwable during sleep ends the wait early.
            if (started)
                done = true;

            if (!done) {
                try {
                    Thread.sleep(2 * 1000);
                }
                catch (Throwable ex) {
                    done = true;
                }
            }
        }
    }

    /**
     * This handles our callback from the service
     * indicating that startup has completed.
     */
    protected synchronized void handleStarted() {
        diagnostics.fine("started");
        started = true;
    }

    /**
     * Was the started method called on the callback hander so that
     * the constructor can see that we have been started; kind of like
     * active/ok in the JMF Player.
     */
    private volatile boolean started = false;

    /**
     * Calls the stopService() method on the TelephonyService; which
     * will do the bulk of the work in the shutdown process.
     */
    public synchronized void shutdown() {
        diagnostics.fine("shutdown");
        // Guarded by the null check, so calling it again after a stop does nothing.
        if (service != null) {
            service.stopService();
            service = null;
        }
    }

    /**
     * Tracks pre telephonyservice start/stop events
     */
    class ServiceHandler implements ServiceListener {


        public void serviceStarted() {
            handleStarted();
        }




        public void serviceStopped() {
            // Clearing service before calling shutdown means stopService is not called again on a
            // service that has already stopped.
            synchronized (ServiceLauncher.this) {
                service = null;
                shutdown();
            }
        }
    }

}
