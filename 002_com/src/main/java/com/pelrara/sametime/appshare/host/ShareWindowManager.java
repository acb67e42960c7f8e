package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.host.platform.WindowListAdapter;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.util.Launchable;

/**
 * Builds HostShareWindow objects for native windows. Every lookup returns null unless the native
 * library reports that it is initialized.
 */
public class ShareWindowManager implements Launchable {

    private NativeWindowManager nativeLibrary = null;
    private ShareController owner = null;

    /**
     * Created lazily, with the Unix adapter or the native lister according to the platform.
     */
    protected synchronized NativeWindowManager getNativeLibrary() {
        if (null == nativeLibrary) {
            if (StaticProps.m_bUnixOS)
                nativeLibrary = new WindowListAdapter();
            else
                nativeLibrary = new NativeWindowLister();
        }
        return nativeLibrary;
    }

    public boolean hasFrameSharing() {
        return getNativeLibrary().isFrameSharingAvailable();
    }

    public boolean isLibraryLoaded2(){
        return getNativeLibrary().isLibraryLoaded();
    }

    public ShareWindow findWindowByTitle(String titleText){
        ShareWindow foundWindow = null;

        if (isReady()) {
            // find desired window and create an AppShareWindow object
            int handle = getNativeLibrary().getHandleByTitle(titleText);
            // A handle of 0 means no window has that title, so null is returned.
            if (0 != handle) {
                // Type flags used here: 2 for listed or found windows, 1 for the desktop, 0 for a
                // shared frame.
                foundWindow = newWindow(2, handle, titleText);
            }
        }

        return foundWindow;
    }

    public ShareWindow findWindowByHandle(int handle){
        ShareWindow window = null;

        if (isReady()) {
            // get window title
            String text = getNativeLibrary().getTitleByHandle(handle);
            if (null != text) {
                // create an AppShareWindow object
                window = newWindow(2, handle, text);
            }
        }

        return window;
    }

    /**
    * Get the window for the desktop.
    *
    * @return Window object.
    */
    public ShareWindow getDesktopWindow(){
        ShareWindow window = null;

        if (isReady()) {
            // get desktop handle
            int handle = getNativeLibrary().getDesktopHandle();
            // create an AppShareWindow object
            window = newWindow(1, handle, "Desktop");
        }

        return window;
    }

    public ShareWindow getSharedFrameWindow(String dllFileAndPath) {
        ShareWindow window = null;

        if (isReady()) {
            // get handle of shared frame
            int handle = getNativeLibrary().getSharedFrameHandle(dllFileAndPath);
            // create an AppShareWindow object
            window = newWindow(0, handle, "Shared Frame");
        }

        return window;

    }

    /**
     * Readiness is checked again, so this returns null if the library is not initialized.
     */
    protected ShareWindow newWindow(int typeFlag, int handle, String titleText) {
        ShareWindow window = null;

        if (isReady()) {
            // create an AppShareWindow object
            window = new HostShareWindow(getNativeLibrary(), getNativeLibrary().getInstanceId(),
                                         getOwner(), typeFlag, handle, titleText);
        }

        return window;
    }

    /**
    * Create an array of objects. Each object represents a
    * shareable window currently running on the client.
    *
    * @return ShareWindow [] - Array of available window objects.
    */
    public synchronized ShareWindow[] listWindows(){
        ShareWindow[] freeWindows = null;

        if (isReady()) {
            // create the window list
            int count = getNativeLibrary().createWindowList();
            freeWindows = new ShareWindow[count];

            // build an array of AppShareWindow objects
            for (int offset = 0; offset < count; offset++) {
                freeWindows[offset] = new HostShareWindow(getNativeLibrary(),
                                                          getNativeLibrary().getInstanceId(),
                                                          getOwner(),
                                                          2,
                                                          getNativeLibrary().getHandleByIndex(offset),
                                                          getNativeLibrary().getTitleByIndex(offset));
            }
            // delete the window list
            getNativeLibrary().deleteWindowList();

            return freeWindows;
        }

        return freeWindows;
    }

    // --- property getters/setters ---

    protected void setOwner(ShareController set) {
        this.owner = set;
    }

    public ShareController getOwner() {
        return owner;
    }

    // --- library lifecycle ---

    public boolean isReady() {
        return getNativeLibrary().isInitialized();
    }

    /**
    * Destroy the external library object.
    */
    public synchronized void shutdownLibrary() {
        getNativeLibrary().shutdown();
    }

    /**
    * Create the external library object.
    */
    public synchronized void initializeLibrary() {
        getNativeLibrary().initialize();
    }

    /** Create a window manager for the given controller.
    */
    public ShareWindowManager(ShareController callerObject) {
        setOwner(callerObject);
    }
}
