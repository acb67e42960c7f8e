package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.awt.Component;
import java.awt.Point;

/**
 * Interface which must be provided by any class for which an associated ToolTip is displayed.
 * It provides callback methods which manage the ToolTip.
 *
 *
 */
public interface DBToolTip {


	/*
	* Get Component with which ToolTip is associated. Callback method.
	*
	* @return	Component with which ToolTip is associated
	*/
    public Component getComponent();

	/*
	* Get Display Component with which ToolTip is associated. Callback method.
	*
	* @return	DisplayComponent with which ToolTip is associated
	*/
	public Component getDisplayComponent();


	/*
	* Set flag which indicates whether or not ToolTip is hover-based. Callback method.
	*/
    public void setIsHoverBased(boolean is_hover_based);

	/*
	* Returns flag which indicates whether or not ToolTip is hover-based. Callback method.
	*
	* @return	Flag indicating whether or not ToolTip is hover-based.
	*/
    public boolean isHoverBased();

	/*
	* Set String to be displayed in ToolTip. Callback method.
	*/
    public void setToolTipText(String tooltip_text);

	/*
	* Get String to be displayed in ToolTip. Callback method.
	*
	* @param	location	Mouse location
	*
	* @return	String to display
	*/
    public String getToolTipText(Point location);
}
