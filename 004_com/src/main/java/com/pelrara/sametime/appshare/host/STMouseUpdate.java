package com.pelrara.sametime.appshare.host;

/**
 * This object handles the scanning in and sending out
 * of the raw mouse data.
 */

public class STMouseUpdate {

	// Update type
	public static final byte NOT_IN_WINDOW      = (byte)0x00;
	public static final byte NEW_POSITION       = (byte)0x01;
	public static final byte NEW_POSITION_AND_CURSOR = (byte)0x02;
	public static final byte NEW_MOUSE_CURSOR   = (byte)0x03;
	public static final byte NO_CHANGE = (byte)0x04;

	// Private Vars
	private byte[] Cursor_Data = null;
	private short Mouse_X = (short)0;
	private short Mouse_Y = (short)0;
	private byte Update_Type = (byte)0;
	private int Cursor_Handle = 0;


	/**
	 * Basic constructor
	 */

	public STMouseUpdate() {
		/* nothing */
	}


	/**
	 * Contructor that initalizes the mouse capture.
	 *
	 * @param mouseData   the mouse data to use on the update.
	 */

	public STMouseUpdate(byte[] mouseData) {
		parseValues(mouseData);
	}


	/**
 	 * Sets the mouse data.
	 *
	 * @param mouseData   the mouse data to use on the update.
 	 */

	public void setMouseData(byte[] mouseData) {
		parseValues(mouseData);
	}


	/**
	 * Gets the type of the update (new mouse position, etc).
	 *
	 * @return Returns a byte which represents the type.
	 */

	public byte getType() {
		return Update_Type;
	}


	/**
	 * Gets the x coordinate of the update.
	 *
	 * @return Returns a short value denoting x coordinate.
	 */

	public short getMouseX() {
		return Mouse_X;
	}


	/**
	 * Gets the y coordinate of the update.
	 *
	 * @return Returns a short value denoting y coordinate.
	 */

	public short getMouseY() {
		return Mouse_Y;
	}


	/**
	 * Gets the cursor handle for current update.
	 *
	 * @return Returns an int representing the cursor handle.
	 */

	public int getCursorHandle() {
		return Cursor_Handle;
	}


	/**
	 * Get the cursor data if this update is a new cursor.
	 *
	 * @return Returns a byte[] of cursor data.
	 */

	public byte[] getCursorData() {
		return Cursor_Data;
	}


	/**
	 * Gets the total lenght (in bytes) of the update.
	 *
	 * @return Returns an int representing the size of the update.
	 */

	public int getSize() {
		int totalLength = 0;

		if (Cursor_Data != null) {
			totalLength += Cursor_Data.length;
		}

		// Nine bytes are counted for the fixed header, matching the nine fixed bytes
		// (indices 0 to 8) that parseValues reads.
		totalLength += 9;

		return totalLength;
	}


	/**
	 * Interpret the passed in byte array, and store internal values.
	 *
	 * @param payload  	mouse update data to parse.
	 */

	private void parseValues(byte[] payload) {
		// A null payload leaves the previous values unchanged.
		if (payload == null) {
			return;
		}

		// The payload must be at least nine bytes long, or this throws
		// ArrayIndexOutOfBoundsException.
		Update_Type  = payload[0];
		// Big-endian; masking each byte stops sign extension. For example, 0x01 0xF4 gives 500.
		Mouse_X      = (short)((payload[1] << 8 & 0xff00) + (payload[2] << 0 & 0x00ff));
		Mouse_Y      = (short)((payload[3] << 8 & 0xff00) + (payload[4] << 0 & 0x00ff));
		Cursor_Handle= ((payload[5] << 24 & 0xff000000) + (payload[6] << 16 & 0x00ff0000) + (payload[7] << 8  & 0x0000ff00) + (payload[8] << 0  & 0x000000ff));

		// Cursor data is replaced only when bytes follow the header, so a nine-byte update keeps
		// the previous cursor data.
		if (payload.length > 9) {
			Cursor_Data = new byte[payload.length-9];
			System.arraycopy(payload, 9, Cursor_Data, 0, payload.length-9);
		}
	}
}
