package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerAdapter;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;
import com.pelrara.sametime.diagnostics.STDiagnostics;

/**
 * The STAppShareViewer object listens to the events of an STAppShareController.
 */
public class STAppShareViewer {

    /** Diagnostics */
    private static STDiagnostics Diagnostics1 = STDiagnostics.createDiagnostics("AppShareViewer1");
    /** More Diagnostics, disabled */
    private static STDiagnostics Diagnostics2 = STDiagnostics.createDiagnostics("AppShareViewer2");

    static {
        // Runs once at class load, so Diagnostics2 output stays off unless it is enabled again
        // elsewhere.
        Diagnostics2.setEnabled(false);
    }

    /** AppShare Controller associated with this viewer. */
    private STAppShareController AppShare_Controller = null;
    /** Handler for AppShare events */
    private AppShareHandler App_Share_Viewer_Handler = null;

    /** Clear background? */
    private boolean Clear_Background = false;

    /** ZoomX */
    private float Scale_Factor_X = 0;
    /** ZoomY */
    private float Scale_Factor_Y = 0;
    /** Border allowance when scaling */
    private static final int SCALE_BORDER_ALLOWANCE = 2;

    /** Cursor type */
    private int Cursor_Type = 0;
    /** Cursor x position */
    private int Cursor_X_Coordinate = 0;
    /** Cursor y position */
    private int Cursor_Y_Coordinate = 0;
    /** Show or hide host cursor? */
    private boolean Show_Cursor = true;
    /** The current controller's initials */
    private String Controlling_Users_Initials = "";

    /**
     * STAppShareViewer constructor passing in the AppShare Controller.
     */
    public STAppShareViewer(STAppShareController controller) {
        // Reference to the controller
        AppShare_Controller = controller;

        // Registered at construction, so this viewer receives controller events even before
        // addNotify is called.
        App_Share_Viewer_Handler = new AppShareHandler();
        AppShare_Controller.addAppShareListener(App_Share_Viewer_Handler);
    }

    /**
     * This method must be called by the viewer when it is ready.  This
     * notifies the controller that you are ready to receive events.  If you
     * don't call this, the controller will never initialize.
     */
    public void addNotify() {
        // initialize also needs setConferenceInfo; whichever of the two calls comes second
        // triggers channel creation.
        AppShare_Controller.setViewerReady(true);
    }

    /**
     * This method kills the connection between the viewer and the controller.
     * @see STAppShareController
     */
    public synchronized void shutdown() {
        // Detach the App Share Viewer from the Controller
        if(AppShare_Controller != null) {
            // The handler is nulled after removal. A second shutdown therefore passes null, which
            // matches no listener and removes nothing.
            AppShare_Controller.removeAppShareListener(App_Share_Viewer_Handler);
            App_Share_Viewer_Handler = null;
        }
    }

    //
    // AppShareHandler is used to listen for events
    // fired by the controller.
    //
    class AppShareHandler extends STAppShareViewerAdapter {

        protected AppShareHandler() {
        }

        /**
         * This is called from the controller to signal whether or not the
         * image provider allows driving mode.
         */
        public void drivingEnabled(final STAppShareViewerEvent anEvent) {
            super.drivingEnabled( anEvent );
        }

        /**
         * This is called from the controller to signal that driving mode has
         * been turned on or off.
         */
        public void drivingModeChanged(STAppShareViewerEvent anEvent) {
            super.drivingModeChanged( anEvent );
        }

        /**
         * The image size has changed.
         */
        public void imageSizeChange(STAppShareViewerEvent anEvent) {
            super.imageSizeChange( anEvent );
        }

        /**
         * This is received from the controller whenever screen changes are
         * received from the image provider.  It is passed on to the
         * adapter's imageSizeChange.
         */
        public void repaintRequest(STAppShareViewerEvent anEvent) {
            super.imageSizeChange( anEvent );
        }

        /**
         * This is received from the controller when the host cursor changes.
         */
        public void setCursor(STAppShareViewerEvent anEvent) {
            super.setCursor( anEvent );
        }
    }
}
