package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.conference.MeetingComponentComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;

/**
 * Creates one WhiteboardImpl per place. getWhiteboardForPlace returns that component cast to
 * Whiteboard.
 */
public class WhiteboardComp extends MeetingComponentComp implements WhiteboardService {
	protected MeetingComponent createComponentForPlace(Place place, STSession session) {
		// Each place gets its own WhiteboardImpl, built on the given session.
		return new WhiteboardImpl(place, session);
	}

	public Whiteboard getWhiteboardForPlace(Place place) {
		// Components made by createComponentForPlace are WhiteboardImpl, so the cast holds for
		// them.
		return (Whiteboard) getComponentForPlace(place);
	}

	public WhiteboardComp(STSession session) throws DuplicateObjectException {
		super(COMP_NAME, session);
	}
}
