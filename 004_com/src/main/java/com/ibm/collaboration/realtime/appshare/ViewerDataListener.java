package com.ibm.collaboration.realtime.appshare;

/**
 * Listener interface registered by application media implementations
 * on a {@link Viewer} object in order to recieve window data
 * from the host.
 */
public interface ViewerDataListener
{
	/**
	 * Called by the Viewer to tell the client application to
	 * resize the view container.
	 * @param width the number of pixels wide for the view container.
	 * @param height the number of pixels high for the view container.
	 */
	public void resizeContainer(int width, int height);

	/**
	 * This will display the image referenced by image with the upper left corner
	 * located at (x, y) and with the specified width and height.
	 * @param image opaque data given to  the Viewer by the Viewer implementation.
	 * @param x the coordinate of the left edge of the image location
	 * @param y the coordinate of the top edge of the image location
	 * @param width the width of the image.
	 * @param height the height of the image
	 * @param imageData the delta image data. If null, no data is
	 * sent and image display is optional.
	 */
	public void drawImage(Object image, int x, int y, int width, int height, byte[] imageData);

	/**
	 * Called by the Viewer implementation sometime after a number of calls to
     * drawImage have been made.  The application should now use the images
	 * drawn to add to its being drawn. In certain instances, drawImage will
	 * not be called, but it is required by the applciation to refresh its display.
     * For example, when new objects are passed to the viewer, and 
     * setCursor is called.
	 */
	public void repaintImages();

	/**
	 * Called when a new host may be available.
	 * @param displayName the display name of this host.
	 * This string may be null if no display name is available.
	 */
	public void hostJoined(String displayName);

	/**
	 * Called when host leaves meeting.
	 */
	public void hostLeft();

	/**
	 * Called when a remote cursor has moved.  The application should
	 * move the current cursor to the new location specified by the parameters
	 * supplied.
	 * @param xPos x pos of the cursor
	 * @param yPos y pos of the cursor
	 */
	public void moveCursor(int xPos, int yPos);

	/**
	 * Sets object to display in addition to the remote cursor's position.
     * This lets the viewer application change the appearance of the cursor.
     * For example, if the host has just entered text into an editbox control,
     * the cursor's new icon might be an I-beam.  The provided cursor object 
     * should be used to set the image being displayed at the location set in
     * moveCursor. Preferably, this cursor will be displayed along with all images
     * drawn in drawImage().
	 * @param cursorObject the application object to use for displaying
     * the remote cursor image.
	 */
	public void setCursor(Object cursorObject);

	/**
	 * A host id changed.
	 * @param displayName the display name of the new host.
	 * This string may be null if this information is unavailable.
	 */
	public void hostChanged(String displayName);

}
