package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

/**
 * Command abstraction that handles both action and item events. It keeps a property map, read and
 * written through getValue and putValue, using the key constants below. Property changes are
 * reported to registered listeners.
 */
public interface Action extends ActionListener, ItemListener{
	// ====================================================================
	// Command Constants
	// ====================================================================	
	final static public String	KEY							= new String("Key");
	/**
	 * The new String(...) constants are distinct objects from the equal literals. Look up keys
	 * with equals or by these constants, not by comparing with ==.
	 */
	final static public String	DEFAULT						= new String("Default");
	final static public String	LONG_DESCRIPTION			= new String("Long_Description");
	final static public String	NAME						= new String("Name");
	final static public String	MENU_NAME					= new String("MenuName");
	final static public String	SHORT_DESCRIPTION			= new String("Short_Description");
	final static public String	SHORT_DISABLED_DESCRIPTION	= new String("Short_Disabled_Description");
	final static public String	MENU_DESCRIPTION			= new String("Menu_Description");
	final static public String	SMALL_ICON					= new String("Small_Icon");
	final static public String	ICON						= new String("Icon");
	
	
	
    /**
     * Adds a listener for the PropertyChange properties.
     * 
     * @param listener The property change listener
     */
    void addPropertyChangeListener( PropertyChangeListener listener );

    /**
     * Removes a PropertyChangeListener.
     * 
     * @param listener The PropertyChangeListener to remove.
     */
    void removePropertyChangeListener( PropertyChangeListener listener );

    /**
     * Returns the property associated with a key.
     * 
     * @param key The key associated with the action you want to get.
     * @return Property associated with a key.
     */
    Object getValue( String key );

    /**
     * Associates an action and a key, placing the action in the key-to-action
     * map.
     * 
     * @param key The key associated with the action. 
     * @param action The action to be associated with the key.
     */
    void putValue(String key, Object action );

    /**
     * Returns true if the action can be triggered.
     * 
     * @return True or false.
     */
    boolean isEnabled();

    /**
     * Enables or disables the ability for this action to be triggered.
     * 
     * @param state Enable state
     */
    void setEnabled( boolean state );

    /**
     * Code to be executed when item event occurs.
     * 
     * @param e Item event
     */
    void itemStateChanged(ItemEvent e);

}
