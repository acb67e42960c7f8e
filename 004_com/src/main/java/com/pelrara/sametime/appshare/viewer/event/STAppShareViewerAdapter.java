package com.pelrara.sametime.appshare.viewer.event;

/**
 * The adapter class for handling application share viewer events.
 * An application handling application share viewer events may extend this class
 * and override the methods of interest.
 * <P>
 * <DL><STRONG>Lotus Sametime Connect</STRONG>
 * <DD>This class is the default implementation of STAppShareViewerListener interface.</DD>
 * </DL>
 * </P>
 * 
 * @see STAppShareViewerListener
 */
public class STAppShareViewerAdapter implements STAppShareViewerListener {

    /**
     * Notifies the STAppShareViewerListener of driving enabled change event.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void drivingEnabled(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener of driving mode change event.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void drivingModeChanged(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever a host is present.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void hostPresent(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever a host language has been updated.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void hostLanguageUpdate(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever the image size has changed.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void imageSizeChange(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever the memory image source has changed.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void setMemoryImageSource(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever a repaint request has been received.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void repaintRequest(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever a cursor update request has been received.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void setCursor(STAppShareViewerEvent event) {

    }

    /**
     * Notifies the STAppShareViewerListener whenever a error has occurred.
     * 
     * @param event
     *            The STAppShareViewerEvent target event.
     */
    public void handleError(STAppShareViewerEvent event) {

    }
}
// end of class STAppShareViewerAdapter
