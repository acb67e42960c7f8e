package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.PropertyContainer;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.event.PropertyContainerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract implementation of PropertyContainer.  Provides implementations for the setProperty methods.
 * Notifies PropertyContainerListeners of property changes.
 */
public abstract class AbstractPropertyContainer implements PropertyContainer {

	private static final Logger logger = Logger.getLogger(AbstractPropertyContainer.class.getName());
	private static String CNAME = AbstractPropertyContainer.class.getName();

	/**
	 * Listeners are copied under the object lock before events are delivered, so a listener may
	 * add or remove listeners during a callback without breaking the iteration.
	 */
	private List listenerList = new ArrayList();
	
	/**
	 * Map holding the Properties associated with this container.  Uses the Property name as the key in the map.
	 */
	private Map propertyMap = new HashMap();
	
	/**
	 * Read without the lock; setting it only suppresses later change events and does not stop
	 * properties being stored.
	 */
	private boolean hidePropertyEvents = false;

	/**
	 * When set, property listeners will not be notified of property changes. 
	 */
	protected void setHidePropertyEvents(boolean hide) {
		hidePropertyEvents = hide;
	}

	/******************* PropertyContainer ******************/

	/**
	 * Set a Property
	 *
	 * @param property the property
	 */
	public abstract void setProperty(Property property, ConferenceResponseHandler responseHandler);

	/**
	 * @see PropertyContainer
	 */
	public void setProperty(Property property) {
		
		// The guard avoids building the log string when FINER is off; a null property throws here
		// or in getName before anything is stored.
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "setProperty", "setProperty " + property.toString());
		}
		
		synchronized (this) {
			// When the name already exists, the stored Property is copied and only its value
			// replaced, so the other fields of the old entry are kept and the old state is
			// attached as the previous state.
			Property previousState = getProperty(property.getName());
			if (previousState != null) {
				String inValue = property.getValue();
				property = new Property(previousState);
				property.setValue(inValue);
				property.setPreviousState(previousState);
			}
			
			// Stored under the property name, so a second set with the same name replaces the
			// first entry.
			getPropertyMap().put(property.getName(), property);
		}
		// The event is fired outside the lock so listener code cannot block other threads that use
		// this container.
		if (!hidePropertyEvents) {
			// Event type 1 is the only type deliverEvent passes to propertyChanged.
			fireEvent(new PropertyContainerEvent(1, property, this));
		}
	}

	/**
	 * Set a list of Properties
	 */
	public void setProperties(AbstractPropertyContainer source) {
		// Works on copies from getProperties, so the source container's entries are never shared.
		setProperties(source.getProperties());
	}

	/**
	 * Set a list of Properties
	 */
	public void setProperties(List properties) {
		Iterator it = properties.iterator();
		while (it.hasNext()) {
			Property property = (Property)it.next();
			setProperty(property);
		}
	}
	/**
	 * Returns the Property associated with the given name in a copy of the Property. 
	 */
	public synchronized Property getProperty(String name) {
		return getProperty(name, true);
	}

	/**
	 * Returns the Property associated with the given name
	 * @param propertyName Name of the property to find
	 * @param copy If true a copy is returned. If false the original is returned. 
	 * @return the Property or null if not found
	 */
	protected synchronized Property getProperty(String propertyName, boolean copy) {
		// With copy false the caller gets the live stored object, and changes to it bypass events
		// and locking.
		Property ret = (Property)getPropertyMap().get(propertyName);
		if (copy && (ret != null)) {
			ret = new Property(ret);
		}
		return ret;				
	}

	/**
	 * Returns copies of all Properties in this container. 
	 */
	public synchronized List getProperties() {
		List ret = new ArrayList();
		Iterator it = getPropertyMap().values().iterator();
		while (it.hasNext()) {
			ret.add(new Property((Property)it.next()));
		}
		return ret;
	}
    
    protected void fireEvent(PropertyContainerEvent event) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "fireEvent", "fireEvent " + event);
		}

		 List listeners = null;
		   
		 synchronized (this) {
			 // A snapshot taken under the lock; listeners added after this point miss this event.
			 listeners = new ArrayList(getPropertyListenerList());
		 }
		 
		 Iterator it = listeners.iterator();
		 while (it.hasNext()) {
			 deliverEvent(event, (PropertyContainerListener)it.next());
		 }
	}

    protected void deliverEvent(PropertyContainerEvent event, PropertyContainerListener listener) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "deliverEvent", "deliverEvent " + event);
		}
		
		try {
			// Any other type is only logged as a warning and never delivered.
			switch (event.getType()) {
				case 1:
					listener.propertyChanged(event);
					break;
				default:
					logger.logp(Level.WARNING, AbstractPropertyContainer.class.getName(), "deliverEvent", 
								"Unhandled event " + this);
			}
		} catch(Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}	
		}
    }
    
    /**
     * Returns the List of PropertyContainerListeners.
     */
    protected synchronized List getPropertyListenerList() {
    	if (listenerList == null) {
    		listenerList = new ArrayList();
    	}
    	return listenerList;
    }
    
	/**
	 * Returns the Map of properties. 
	 */
	protected synchronized Map getPropertyMap() {
		if (propertyMap == null) {
			propertyMap = new HashMap();
		}
		return propertyMap;
	}
    
    // PropertyContainer interface implementation
	public void addPropertyContainerListener(PropertyContainerListener l) {	
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "addPropertyContainerListener", 
					"adding listener " + l + " to " + this);
		}
		
		Map current_properties = null;

		synchronized (this) {
			getPropertyListenerList().add(l);
			// A snapshot of the properties taken together with the registration, so the new
			// listener gets one replay of every current property.
			current_properties = new HashMap(getPropertyMap());
		}
		// Bring the new listener upto pace with the current list of properties.
		Iterator it = current_properties.values().iterator();
		while (it.hasNext()) {
			Property property = (Property)it.next();
			PropertyContainerEvent event = new PropertyContainerEvent(1, property, this);
			deliverEvent(event, l);
		}
	}

	public void removePropertyContainerListener(PropertyContainerListener l) {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "removePropertyContainerListener", 
					"removing listener " + l + " from " + this);
		}
		
		synchronized (this) {
			getPropertyListenerList().remove(l);
		}
	}	
}
