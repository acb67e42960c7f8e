package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.Place;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An abstract component which keeps track of meeting component instances, 
 * one per place, and disposes of them when the places are left.
 * @see com.pelrara.sametime.conference.MeetingComponentService
 */
public abstract class AbstractMeetingComponent extends STComp implements MeetingComponentService {
    /**
     * One adapter is shared by all places, so removePlaceListener finds the same object that was
     * added.
     */
    private ComponentPlaceAdapter placeListener;
    
    private Hashtable componentsByPlace = null;
    
    private static Diagnostic logger;
    static {
        logger = Diagnostic.getDiagnostic("MeetingComponentComp");
    }
    
    static Diagnostic getLogger(){
        return logger;
    }
    
    /**
     * Abstract factory method which subclasses should implement to create
     * instances of the meeting component. @see com.pelrara.sametime.conference.MeetingComponentService
     */
    protected abstract MeetingComponent createComponent(Place place, STSession session);

    /**
     * Gets the component hash table (a map of places to components).
     * @return component hashtable
     */
    protected synchronized Hashtable getComponentTable(){
        // Created lazily under the object monitor.
        if(null==componentsByPlace) componentsByPlace = new Hashtable();
        return componentsByPlace;
    }
    
    /**
     * Disposes of the cached component for the place (removes it from the cache)
     * and removes the listener from the place.
     * @param place to look up the corresponding cache
     */
    protected synchronized void removeComponent(Place place){
        // could be called w/ a null if enter failed
        if(null==place) return;
        Hashtable components = getComponentTable();
        MeetingComponentImpl comp = (MeetingComponentImpl)components.get(place);
        if(null!=comp){
            logger.trace("removeComponentForPlace");
            // The entry leaves the table before dispose, so a later getComponentForPlace creates a
            // fresh instance.
            if(components.remove(place)==null){
                logger.trace("removeComponentForPlace: component was NOT removed");
            }else{
                logger.trace("removeComponentForPlace: component WAS removed");
            }
            comp.dispose();
        }else{
            logger.trace("removeComponentForPlace: component was NOT found");
        }
        // The listener is removed even when no component was cached for the place.
        place.removePlaceListener(placeListener);
    }
    
    /**
     * @see com.pelrara.sametime.conference.MeetingComponentService#getComponentForPlace(com.pelrara.sametime.places.Place)
     */
    public synchronized MeetingComponent getComponentForPlace(Place place) {
        // Keeps one instance per place. The first call creates, stores and starts it and then
        // listens to the place. createComponent must return a MeetingComponentImpl, or the cast
        // fails.
        Hashtable components = getComponentTable();
        MeetingComponentImpl result = (MeetingComponentImpl)components.get(place);
        if(null==result){
            logger.trace("getComponentForPlace: creating component");
            MeetingComponentImpl comp = (MeetingComponentImpl)createComponent(place, getSession());
            components.put(place, comp);
            result = comp;
            result.start();
            place.addPlaceListener(placeListener);
        }else{
            logger.trace("getComponentForPlace: reusing component");
        }
        return result;
    }
    
    /**
     * Disposes of all cached component instances and calls super.stop.
     * @see com.pelrara.sametime.core.comparch.STComp#stop()
     */
    public synchronized void stop() {
        logger.debug("stop");
        // A failing dispose is logged and the rest are still disposed. Place listeners are not
        // removed here.
        Hashtable components = getComponentTable();
        MeetingComponentImpl component = null;
        Enumeration e = components.elements();
        while(true==e.hasMoreElements()){
            component = (MeetingComponentImpl)e.nextElement();
            try{
                component.dispose();
            }catch(Exception ex){
                logger.error("stop", ex);
            }
        }
        components.clear();
        super.stop();
    }

    /**
     * Constructor; registers the component with the session.
     * @param name of component
     * @param session the STSession which supports this component
     */
    public AbstractMeetingComponent(String name, STSession session) throws DuplicateObjectException {
        super(name, session);
        placeListener = new ComponentPlaceAdapter(this);
        // Registration happens after the adapter exists and throws DuplicateObjectException if the
        // name is taken.
        session.registerComponent(getName(), this);
    }
}
