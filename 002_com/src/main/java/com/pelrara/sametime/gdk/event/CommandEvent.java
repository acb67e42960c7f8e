package com.pelrara.sametime.gdk.event;

import com.pelrara.sametime.gdk.ButtonAction;

import java.awt.event.ActionEvent;

/**
 * An ActionEvent that also carries the ButtonAction it was fired for, as passed in.
 */
public class CommandEvent extends ActionEvent {
    private ButtonAction action = null;
    
    /**
     * The action that is connected to this command event.
     *
     * @return The action that originated this event.
     */
    public ButtonAction getAction() {
        return action;
    }
    
    public CommandEvent(Object source, int id, String command, int modifiers, ButtonAction action) {
        super(source, id, command, modifiers);
        this.action = action;
    }
}
