/*
 * Service contract that adds a per-place lookup of StreamedMediaInteractive to the meeting
 * component service.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.conference.MeetingComponentService;
import com.pelrara.sametime.places.Place;

public interface StreamedMediaService extends MeetingComponentService {
/* Component name */
public static final String COMP_NAME = "Sametime Streamed Media Service";

public StreamedMediaInteractive getStreamedMediaForPlace( Place place );
}
