package com.pelrara.sametime.streamedmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveAdapter;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveEvent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Alice enters a place of the stand-in community with the stand-in meeting server as its meeting;
 * the streamed-media component creates her interactive audio/video for the place and starts it.
 */
public class InteractiveMediaTest {
    @Rule
    public final StandInMeeting community = new StandInMeeting();

    @Test(timeout = 30000)
    public void theComponentStartsForThePlace() throws Exception {
        STSession session = community.login("alice", "alice-pw", StandInMeeting.PLACES_COMP);
        Place place = StandInMeeting.enter(session, "media-1", null);

        StreamedMediaInteractive media = new StreamedMediaComp(session).getStreamedMediaForPlace(place);
        // Capacity 4; offer never blocks the listener's thread, and extra events are dropped.
        final BlockingQueue events = new ArrayBlockingQueue(4);
        media.addStreamedMediaInteractiveListener(new StreamedMediaInteractiveAdapter() {
            public void micRevokeDisabled(StreamedMediaInteractiveEvent e) {
                events.offer(e);
            }
        });
        // Nothing else happens after the listener is added, so this waits for the event the
        // component sends to a new listener.
        StreamedMediaInteractiveEvent event = (StreamedMediaInteractiveEvent) events.poll(5, TimeUnit.SECONDS);
        assertNotNull("a new listener was not told the connection state", event);
        // The state reported is MIC_REVOKE_UNAVAILABLE.
        assertEquals(StreamedMediaInteractiveEvent.MIC_REVOKE_UNAVAILABLE, event.getType());
        ((MeetingComponentImpl) media).dispose();
    }

    /** The video player's monitor is paused before its view is asked for: the view then comes hidden. */
    @Test(timeout = 30000)
    public void theVideoMonitorPausesBeforeItsViewIsShown() throws Exception {
        STSession session = community.login("alice", "alice-pw", StandInMeeting.PLACES_COMP);
        StreamedMediaInteractive media = new StreamedMediaComp(session).getStreamedMediaForPlace(
                StandInMeeting.enter(session, "media-2", null));
        VideoController player = media.getVideoPlayer();
        // Paused before getViewableComponent is called, so the view is expected to be hidden.
        player.pauseMonitor();
        assertFalse(player.getViewableComponent().isVisible());
        ((MeetingComponentImpl) media).dispose();
    }
}
