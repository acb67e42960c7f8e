package com.pelrara.sametime.gdk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps at most one member on. It listens to each member's action events and selects the event
 * source.
 */
public class RadioGroup implements ActionListener {
	private SelectableComponent selected = null;
	private SelectableComponent fallback = null;
	private Vector buttons = null;

	/*
	 * Represents a simple group of buttons -- only ONE can be on at a time.
	 *  No constructor argument -- members of the group added later.
	 */

	/**
	 * Selects the button that fired the event.
	 * @param event
	 */
	public void actionPerformed(ActionEvent event) {
		// The source is cast without a check; only buttons registered through addButton send
		// events here.
		SelectableComponent temp = (SelectableComponent) event.getSource();
		selectButton(temp);
	}

	/**
	 * Either enable or disable all buttons in the group.
	 * @param enabled
	 */
	public void setAllEnabled(boolean enabled) {
		SelectableComponent temp = null;

		// Notify
		for (Enumeration e = buttons.elements(); e.hasMoreElements();) {
			temp = (SelectableComponent) e.nextElement();
			temp.setButtonEnabled(enabled);
		}
	}

	/**
	 * Select a new button from the group.
	 * @param toSelect
	 */
	public synchronized void selectButton(SelectableComponent toSelect) {
		// A button that is not in the list is ignored and the selection stays. The old button is
		// turned off before the new one is turned on. setState(ON) calls back into this method
		// before selected is updated. The inner call finds both buttons already in their new
		// states, so it just records the selection.
		SelectableComponent candidate = null;

		// If we are already the chosen one, ignore.
		if (toSelect != selected) {
			// Perform the selection.
			for (Enumeration e = buttons.elements(); e.hasMoreElements();) {
				candidate = (SelectableComponent) e.nextElement();
				if (candidate == toSelect) {
					// Turn off the previous button.
					if (selected != null) {
						selected.setState(SelectableComponent.STATE_OFF);
					}
					// Update the record.
					candidate.setState(SelectableComponent.STATE_ON);
					selected = candidate;
				}
			}
		}
	}

	/**
	 * Retrieve the currently selected button.
	 * @return The currently selected button.
	 */
	public synchronized SelectableComponent getSelected() {
		return selected;
	}

	/**
	 * Functionality for fallback and failure.
	 * @return The button for fallback.
	 */
	public SelectableComponent getFallback() {
		return fallback;
	}

	/**
	 * Replace the button selected when the selected button is removed; if none
	 * is set, the first button of the group is used.
	 * @param newFallback The fallback to set.
	 */
	public void setFallback(SelectableComponent newFallback) {
		fallback = newFallback;
	}

	/**
	 * Allow external code to remove a given button from this group.  If the
	 * removed button is the selected one, the fallback or else the first
	 * element in the group becomes selected.
	 * @param button
	 */
	public synchronized void removeButton(SelectableComponent button) {
		// When the selected button is removed and others remain, the fallback or the first member
		// is turned on. The removed button keeps its state and its group reference.
		if (button != null) {
			buttons.removeElement(button);
			if (selected != null) { // Should help against nullPointerExceptions
				if (button == selected && buttons.size() > 0) {
					// Reset the state
					if (fallback != null && fallback != button) {
						selected = fallback;
					} else {
						selected = (SelectableComponent) buttons.firstElement();
					}
					selected.setState(SelectableComponent.STATE_ON);
				} else if (button == selected) {
					selected = null;
				}
			}
			button.removeActionListener(this);
		}
	}

	/**
	 * Add a button to this group.  The first button added becomes selected.
	 * @param button
	 */
	public synchronized void addButton(SelectableComponent button) {
		if (button != null) {
			// The group is set and the button listed before setState. The call back into
			// selectButton then finds it and records it as selected.
			button.setGroup(this);
			button.addActionListener(this);
			buttons.addElement(button);
			if (selected == null) {
				button.setState(SelectableComponent.STATE_ON);
				selected = button;
			} else {
				button.setState(SelectableComponent.STATE_OFF);
			}
		}
	}

	/**
	 * instantiate an empty group.
	 *
	 */
	public RadioGroup() {
		selected = null;
		fallback = null;
		buttons = new Vector();
	}
}
