/*
 * Bundles a name and title with a key sequence; performAction hands the key sequence to the
 * controller's applyOverrides, and the getters return the name and title.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.channel.AppShareController;

/** AppShareIMEAction
 * 
 * A named action that passes its key sequence to the controller.
 */
public class AppShareIMEAction
{
	private String Action_Title = null;
	private String Key_Sequence = null;
	private AppShareController Controller = null;
	private String Name = null;

	/**
	 * The controller is stored unchecked, so a null one fails here when the action runs, not at
	 * construction.
	 */
	public void performAction() { Controller.applyOverrides(Key_Sequence); }

	public AppShareIMEAction(
		String proposedName,
		String proposedTitle, 
		String keyCodes,
		AppShareController controller)
	{
		Name = proposedName;
		Action_Title = proposedTitle;
		Key_Sequence = keyCodes;
		Controller = controller;
	}

	public String getActionTitle()
	{
		return Action_Title;
	}

	public String getName()
	{
		return Name;
	}

}
