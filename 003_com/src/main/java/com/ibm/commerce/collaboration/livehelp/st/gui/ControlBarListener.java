package com.ibm.commerce.collaboration.livehelp.st.gui;

/**
 * Callbacks a control bar makes when its buttons are pressed, change type, or are added or
 * removed.
 */
public interface ControlBarListener {

/**
 * command is the action string for the press.
 */
public void buttonPressed(ControlButton button, String command);

/**
 * Called when a button's type changes. command gives the new type's command string.
 */
public void buttonTypeChanged(ControlButton button, String command);
/**
 * Invoked when a button has been added to a control bar.
 * 
 * @param button The ControlButton that was added to the ControlBar.
 * @param index Index of the ControlButton added.
 */
public void buttonAdded(ControlButton button, int index);
/**
 * Invoked when a button has been removed from a control bar.
 * 
 * @param button The ControlButton that was removed from the ControlBar.
 * @param index Index of the ControlButton removed.
 */
public void buttonRemoved(ControlButton button, int index);

}
