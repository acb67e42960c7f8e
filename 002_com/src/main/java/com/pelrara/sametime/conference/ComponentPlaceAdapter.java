/*
 * Listens on places for the owning meeting component, and when a place is left or entering it
 * fails, drops that place's cached component.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;

class ComponentPlaceAdapter extends PlaceAdapter {
    private final AbstractMeetingComponent component;
    
    public void left(PlaceEvent event){
        AbstractMeetingComponent.getLogger().trace("left place "+event.getPlace().getName());
        // This also detaches this listener from the place, so that place sends it no later events.
        component.removeComponent(event.getPlace());
    }
    
    public void enterFailed(PlaceEvent event){
        component.removeComponent(event.getPlace());
    }
    
    ComponentPlaceAdapter(AbstractMeetingComponent comp){
        component = comp;
    }
}
