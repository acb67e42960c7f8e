/*
 * Service component that supplies an interactive streamed media object per place.
 * createComponentForPlace builds a StreamedMediaInteractiveImpl for the place and session, and
 * getStreamedMediaForPlace fetches a place's component from the base class and casts it.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.conference.MeetingComponentComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.streamedmedia.interactive.StreamedMediaInteractiveImpl;

public class StreamedMediaComp extends MeetingComponentComp implements StreamedMediaService {

protected MeetingComponent createComponentForPlace(
	Place place, STSession session )  {

	StreamedMediaInteractiveImpl streamedMediaInteractiveImpl = new
		StreamedMediaInteractiveImpl( place, session );

	return streamedMediaInteractiveImpl;
}

public StreamedMediaInteractive getStreamedMediaForPlace( Place place ) {
	return (StreamedMediaInteractive)getComponentForPlace( place );
}

/**
 * Passes the fixed service name to the base; the declared DuplicateObjectException comes from that
 * base constructor.
 */
public StreamedMediaComp( STSession session ) throws DuplicateObjectException {
	super( StreamedMediaService.COMP_NAME, session );
}

}
