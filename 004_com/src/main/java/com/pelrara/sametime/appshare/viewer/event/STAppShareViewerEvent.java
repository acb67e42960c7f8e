package com.pelrara.sametime.appshare.viewer.event;

import com.pelrara.sametime.util.STEvent;

/**
 * An event sent by a target of type STAppShareViewer.
 *
 * @see com.pelrara.sametime.util.STEvent
 */

public class STAppShareViewerEvent extends STEvent {

    /**
     * An event which indicates the remote host driving permission of application share client has been updated.
     */
    static public final int DRIVING_ENABLED_UPDATE 	    = 1;
    /**
     * An event which indicates the driving mode of application share client has been updated.
     */
    static public final int DRIVING_MODE_UPDATE 	    = 2;
    /**
     * An event which indicates the host is present for the viewer to see.
     */
    static public final int HOST_PRESENT_UPDATE 	    = 3;
    /**
     * An event which indicates the language of host has been update.
     */
    static public final int HOST_LANGUAGE_UPDATE 	    = 4;
    /**
     * An event which indicates the image size has changed.
     */
    static public final int IMAGE_SIZE_UPDATE 	        = 5;
    /**
     * An event which indicates the memory image source has changed.
     */
    static public final int MEMORY_IMAGE_SOURCE_UPDATE  = 6;
    /**
     * An event which indicates a call for repaint was initiated.
     */
    static public final int REPAINT_REQUEST             = 7;
    /**
     * An event which indicates a cursor update request has been received.
     */
    static public final int CURSOR_UPDATE               = 8;
    /**
     * An event which indicates some protocol error has occurred.
     */
    static public final int PROTOCOL_ERROR              = 9;

    /**
     * Every event carries every field, whatever its type. Only the fields that belong to the
     * event's type are expected to be set; the rest keep the defaults given here.
     */
    private boolean Is_Driving_Enabled = false;
    private boolean Is_Driving_On = false;
    private boolean Is_Host_Present = false;
    private int Host_Language = 0;

    /**
     * Repaint position and size are set by separate calls and never checked. Zero, negative or
     * out-of-image values reach the listener unchanged.
     */
    private int repaintX = 0;
    private int repaintY = 0;
    private int repaintHeight = 0;
    private int repaintWidth = 0;
    /**
     * Kept as a plain Object. Whoever reads it must know the concrete type the sender put in.
     */
    private Object Repaint_Image = null;

    private int imageHeight = 0;
    private int imageWidth  = 0;

    private Object Memory_Image_Source = null;

    private int Cursor_Type = 0;
    private Object Cursor_Memory_Image_Source = null;
    private int cursorPosX = 0;
    private int cursorPosY = 0;

    /**
     * Stays -1 until setErrorType is called. This is the only field whose default differs from 0,
     * false or null, so an unset error type can be told apart from an explicit 0.
     */
    private int Error_Type = -1;

    /**
     * Holds the array reference handed to setRawImageData. Changes the caller makes to that array
     * later are seen by getRawImageData.
     */
    private byte[] raw_image_data = null;

    //-------------------------------------------------------------------------------
    /**
     * Constructs STAppShareViewerEvent with the specified event type and target.
     *
     * @param type The event type of this event.
     * @param target The event target of this event.
     */
    //-------------------------------------------------------------------------------
    public STAppShareViewerEvent(int type, Object target) {
        // The type should be one of the constants above, because deliver picks the listener method
        // from it.
        super(type, target);
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets Remote Driving Enabled field of the message.  It indicates whether the
     * host has enabled driving or not.
     *
     * @param enabled The driving enabled flag.
     */
    //-------------------------------------------------------------------------------
    public void setDrivingEnabled(boolean enabled) {
        Is_Driving_Enabled = enabled;
    }
    //-------------------------------------------------------------------------------
    /**
     * Gets the Remote Driving Enabled field of the message.
     *
     * @return The flag indicating whether or not host allows driving.
     */
    //-------------------------------------------------------------------------------
    public boolean getDrivingEnabled() {
        return Is_Driving_Enabled;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the raw image received from the host to STAppShareViewerEvent.
     *
     * @param image The raw image sent from host.
     */
    //-------------------------------------------------------------------------------
    public void setRawImageData(byte[] image) {
        // Stores the reference as given, with no copy and no null or length check.
        raw_image_data = image;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return raw image for the viewer it can interpret with its own replay system.
     */
    //-------------------------------------------------------------------------------
    public byte[] getRawImageData() {
        return raw_image_data;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the Remote Driving On field of the message.  It indicates whether the host
     * is driving or not.
     *
     * @param on The driving state.
     */
    //-------------------------------------------------------------------------------
    public void setDrivingOn(boolean on) {
        Is_Driving_On = on;
    }
    //-------------------------------------------------------------------------------
    /**
     * Gets the Remote Driving On field of the message.  It indicates whether the host
     * is driving or not.
     *
     * @return The remote driving on state.
     */
    //-------------------------------------------------------------------------------
    public boolean getDrivingOn() {
        return Is_Driving_On;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets whether or not the host is present.
     *
     * @param present The host present state.
     */
    //-------------------------------------------------------------------------------
    public void setHostPresent(boolean present) {
        Is_Host_Present = present;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The host presence state.
     */
    //-------------------------------------------------------------------------------
    public boolean getHostPresent() {
        return Is_Host_Present;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the Host Language data.
     *
     * @param  language  The language of host.
     */
    //-------------------------------------------------------------------------------
    public void setHostLanguage(int language) {
        Host_Language = language;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The host side application language.
     */
    //-------------------------------------------------------------------------------
    public int getHostLanguage() {
        return Host_Language;
    }


    //-------------------------------------------------------------------------------
    /**
     * Sets the repaint image area's location.
     *
     * @param  x   The beginning of repaint X coordinate.
     * @param  y   The beginning of repaint Y coordinate.
     */
    //-------------------------------------------------------------------------------
    public void setRepaintPosition(int x, int y) {
        // Both coordinates are replaced together; there is no way to set only one.
        repaintX = x;
        repaintY = y;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The X coordinate of re-painting position.
     */
    //-------------------------------------------------------------------------------
    public int getRepaintX() {
        return repaintX;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The Y coordinate of re-painting position.
     */
    //-------------------------------------------------------------------------------
    public int getRepaintY() {
        return repaintY;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the repaint image area's size.
     *
     * @param w The width of repaint region.
     * @param h The height of repaint region.
     */
    //-------------------------------------------------------------------------------
    public void setRepaintSize(int w, int h) {
        // Width comes first, then height, the same order as setImageSize.
        repaintWidth = w;
        repaintHeight = h;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The width of re-painting region.
     */
    //-------------------------------------------------------------------------------
    public int getRepaintWidth() {
        return repaintWidth;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The height of re-painting region.
     */
    //-------------------------------------------------------------------------------
    public int getRepaintHeight() {
        return repaintHeight;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the repaint image object for Viewer to draw.
     *
     * @param image The repaint image object.
     */
    //-------------------------------------------------------------------------------
    public void setRepaintImage(Object image){
        Repaint_Image = image;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The object to draw on screen.
     */
    //-------------------------------------------------------------------------------
    public Object getRepaintImage() {
        return Repaint_Image;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the image size field of application share message.
     *
     * @param w The image width.
     * @param h The image height.
     */
    //-------------------------------------------------------------------------------
    public void setImageSize(int w, int h) {
        // Width comes first, even though the fields are declared height first.
        imageWidth = w;
        imageHeight = h;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The image width.
     */
    //-------------------------------------------------------------------------------
    public int getImageWidth() {
        return imageWidth;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The image height.
     */
    //-------------------------------------------------------------------------------
    public int getImageHeight() {
        return imageHeight;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the object of memory image source for viewer to show.
     *
     * @param imageSource The memory image source object.
     */
    //-------------------------------------------------------------------------------
    public void setMemoryImageSource(Object  imageSource) {
        // This setter shares its name with the listener callback for MEMORY_IMAGE_SOURCE_UPDATE.
        // This one only stores the object, and deliver is what calls the callback.
        Memory_Image_Source = imageSource;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The memory image to refresh screen.
     */
    //-------------------------------------------------------------------------------
    public Object getMemoryImageSource() {
        return Memory_Image_Source;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the cursor type CursorType field of the application share message.
     *
     * @param cursorType The cursor type.
     */
    //-------------------------------------------------------------------------------
    public void setCursorType(int cursorType) {
        Cursor_Type = cursorType;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The cursor type.
     */
    //-------------------------------------------------------------------------------
    public int getCursorType() {
        return Cursor_Type;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the object of memory image source for viewer to show cursor.
     *
     * @param cursorImageSource The object of cursor image.
     */
    //-------------------------------------------------------------------------------
    public void setCursorMemoryImageSource(Object cursorImageSource) {
        // Kept apart from Memory_Image_Source, so a cursor update does not replace the screen
        // image source held by the same event.
        Cursor_Memory_Image_Source = cursorImageSource;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The object of cursor image.
     */
    //-------------------------------------------------------------------------------
    public Object getCursorMemoryImageSource() {
        return Cursor_Memory_Image_Source;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the cursor position field of application share message.
     *
     * @param x The X coordinate of cursor image.
     * @param y The Y coordinate of cursor image.
     */
    //-------------------------------------------------------------------------------
    public void setCursorPosition(int x, int y) {
        cursorPosX = x;
        cursorPosY = y;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The X coordinate of cursor image.
     */
    //-------------------------------------------------------------------------------
    public int getCursorPosX() {
        return cursorPosX;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The Y coordinate of cursor image.
     */
    //-------------------------------------------------------------------------------
    public int getCursorPosY() {
        return cursorPosY;
    }

    //-------------------------------------------------------------------------------
    /**
     * Sets the application error type.
     *
     * @param errorType The error type.
     */
    //-------------------------------------------------------------------------------
    public void setErrorType(int errorType) {
        Error_Type = errorType;
    }
    //-------------------------------------------------------------------------------
    /**
     * @return The application sharing error type.
     */
    //-------------------------------------------------------------------------------
    public int getErrorType() {
        return Error_Type;
    }


    /**
     * Calls exactly one listener method, chosen by the type passed to the constructor. A type
     * outside 1 to 9 calls nothing, and the listener is not used at all. For any known type the
     * listener must be non-null.
     */
    public void deliver(STAppShareViewerListener listener) {
        switch (getType()) {
            case DRIVING_ENABLED_UPDATE:
                listener.drivingEnabled(this);
                break;
            case DRIVING_MODE_UPDATE:
                listener.drivingModeChanged(this);
                break;
            case HOST_PRESENT_UPDATE:
                listener.hostPresent(this);
                break;
            case HOST_LANGUAGE_UPDATE:
                listener.hostLanguageUpdate(this);
                break;
            case IMAGE_SIZE_UPDATE:
                listener.imageSizeChange(this);
                break;
            case MEMORY_IMAGE_SOURCE_UPDATE:
                // MEMORY_IMAGE_SOURCE_UPDATE goes to the listener's setMemoryImageSource, not the
                // setter on this event.
                listener.setMemoryImageSource(this);
                break;
            case REPAINT_REQUEST:
                listener.repaintRequest(this);
                break;
            case CURSOR_UPDATE:
                // CURSOR_UPDATE goes to setCursor. The listener method names do not match the
                // constant names one for one.
                listener.setCursor(this);
                break;
            // PROTOCOL_ERROR goes to handleError. getErrorType is -1 here unless the sender called
            // setErrorType.
            case PROTOCOL_ERROR:
                listener.handleError(this);
        }
    }

}
// end of class STAppShareViewerEvent
