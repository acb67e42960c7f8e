package com.ibm.commerce.collaboration.livehelp.st.gdk;

/**
 * This interface defines the appearance settings shared by STButton and its descendants.
*/
public interface STButtonAppearance
	{
	/**
	 * Appearance setters that STButton implements.
	 */
	public void setLabelVisible(boolean is_label_visible);
	public void setLabelPosition(int label_position);
	public void setIconVisible(boolean is_icon_visible);
	}
