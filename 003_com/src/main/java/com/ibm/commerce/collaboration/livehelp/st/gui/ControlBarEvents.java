/*
 * Event from a control bar holding its source, an id such as BUTTON_PRESSED (0) or
 * BUTTON_TYPE_CHANGED (1), and a command string.
 */
package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.util.EventObject;

public class ControlBarEvents 
	extends EventObject
{
	private String command;
	private int id;

	public static final int BUTTON_PRESSED = 0;
	public static final int BUTTON_TYPE_CHANGED = 1;

	public ControlBarEvents(Object source, int id, String command) {
		super(source);
		this.command = command;
		this.id = id;
	}

	public String getCommand() { return command; }
	public int getID() { return id; }	
}
