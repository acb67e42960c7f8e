package com.pelrara.sametime.awarenessui.placelist;

import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.places.Place;

/**
 * An AwarenessList of the people in the user's section of a place.
 */
public class PlaceAwarenessList extends AwarenessList {

    public PlaceAwarenessList(STSession session, boolean modifiable, ColumnAttributes[] columns) {
        // The model is always a PlaceListModel; bindToSection and bindPlace cast m_model to that
        // type, so it must not be replaced by another model.
        super(new PlaceListModel(session), modifiable, columns);
    }

    public PlaceAwarenessList(STSession session, boolean modifiable) {
        this(session, modifiable, null);
    }

    /**
     * Switches the list to the people of the given section.
     */
    public void bindToSection(com.pelrara.sametime.places.Section section) {
        ((PlaceListModel) m_model).changeSection(section);
    }

    /** Shows the people of the place; the list follows them as they enter and leave. */
    public void bindPlace(Place place) {
        ((PlaceListModel) m_model).setPlace(place);
    }
}
