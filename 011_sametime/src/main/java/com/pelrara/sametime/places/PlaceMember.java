package com.pelrara.sametime.places;

import com.pelrara.sametime.core.types.STExtendedAttribute;

import java.util.Enumeration;

/**
 * A member of a place: the place itself, a section, an activity or a user in the place.
 */
public interface PlaceMember {

	Integer getMemberId();

	Place getPlace();

	void sendText(String text);

	void sendData(int dataType, byte[] data);

	Enumeration getAttributes();

	void changeAttribute(STExtendedAttribute attr);

	void removeAttribute(int attrKey);

	void queryAttrContent(int attrKey);

	/**
	 * Entry point for events sent back to this member; Section overrides it to handle SectionEvent
	 * first.
	 */
	void processPlacesEvent(PlacesEvent evt);
}
