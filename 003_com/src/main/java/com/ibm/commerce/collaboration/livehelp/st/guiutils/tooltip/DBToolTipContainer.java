package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.awt.Point;

/**
 * Interface which must be provided by any {@link java.awt.Component Component} which contains
 * elements for which ToolTips will be displayed.  It provides callback methods which manage
 * the ToolTip.
 *
 *
 */
public interface DBToolTipContainer {

	/**
	 * Callback method call by ToolTip Manager to show ToolTip
	 *
	 * @param 	tooltip 		ToolTip which is to be displayed
	 * @param	absolute_location	Absolute location of ToolTip
	 * @param	relative_location	Relative location of ToolTip
	 */
	public void displayToolTip(DBToolTip tooltip, Point absolute_location, Point relative_location);

	/**
	 *	Callback method called by ToolTip Manager to hide ToolTip
	 */	
	public void hideToolTip();
}
