package com.ibm.commerce.collaboration.livehelp.st.gui;

/**
 * This interface should be implemented by the class that is interested in a tab
 * events.
 */
public interface TabListener {

	/**
	 * Called when a tab is being selected.
	 **/
	public void tabChanged(String tab);
}
