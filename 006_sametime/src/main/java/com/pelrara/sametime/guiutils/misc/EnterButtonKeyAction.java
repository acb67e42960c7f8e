/*
 * Enter key handling for UbqDialog: when the focused component is a Button, the first buttonLabels
 * index equal to its label becomes pressedButton and the dialog is hidden. Any other focus owner
 * leaves the dialog open.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.accessibility.KeyAction;

import java.awt.Button;
import java.awt.Component;

class EnterButtonKeyAction extends KeyAction {
		
	final com.pelrara.sametime.guiutils.misc.UbqDialog dialog;
	
	EnterButtonKeyAction (com.pelrara.sametime.guiutils.misc.UbqDialog newDialog, int newKeyCode) {
		super (newKeyCode);
		this.dialog = newDialog;
	}
	
	public void executeKeyMethod () {
		Component comp = dialog.getFocusOwner();
		if ((comp != null) && (comp instanceof Button)) {
			Button button = (Button)comp;
			for (int label=0; label < dialog.buttonLabels.length; label++)
				if (button.getLabel().equals (dialog.buttonLabels [label])) {
			  		dialog.pressedButton = label;
			  		break;
				}
			// Hiding fires the dialog's close listeners; with no matching label, pressedButton
			// keeps its prior value.
			dialog.setVisible (false);
		}
	}
	
}
