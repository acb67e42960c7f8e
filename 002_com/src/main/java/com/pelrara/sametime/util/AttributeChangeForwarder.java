package com.pelrara.sametime.util;

import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;

/**
 * Used to forward attribute changes from an activity that is being tracked by the Activity Manager.
 * */
class AttributeChangeForwarder
extends ActivityAdapter
{
    
    /**
     * @param event The PlaceMemberEvent to forward to the Attribute Manager.
     */
    
    public void
    attributeChanged(PlaceMemberEvent event) {
        // Each changed attribute is stored, which may mark the manager complete and notify its
        // listeners.
        manager.storeAttribute(event.getAttribute());
    }
    
    private final ActivityAttributeManager manager;
    
    AttributeChangeForwarder(ActivityAttributeManager mgr) {
        super();
        manager = mgr;
    }
}
