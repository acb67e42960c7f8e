package com.pelrara.sametime;

import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.stubs.meeting.MeetingServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * For the meeting tests: the stand-in community (places and token services, started) and the
 * stand-in meeting server, set up by their settings: a user who enters a place gets the meeting
 * server's connection string as attribute 13, and the token service issues the token the meeting
 * server takes. Sessions load the token service and the meeting factory before they start, so the
 * meeting factory joins a place's meeting once the token and attribute 13 arrive.
 */
public class StandInMeeting extends StandInCommunity {
    public static final String TOKEN = "community-token-for-meetings";
    public static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";
    public final MeetingServer meetings;

    public StandInMeeting() {
        try {
            // The meeting server accepts TOKEN, which the token service is set to issue.
            meetings = new MeetingServer(0, TOKEN);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        meetings.start();
        // Set in the constructor, before before() starts the community server that reads them.
        System.setProperty("communityserver.meetingserver", "direct://localhost:" + meetings.getPort() + ":5000");
        System.setProperty("communityserver.token", TOKEN);
    }

    protected void loaded(STSession session) throws Exception {
        session.loadComponents(new String[] { "com.pelrara.sametime.token.TokenComp" });
        // Created before the session starts, so that it hears the token and attribute 13.
        new MeetingFactoryComp(session, null, null, null);
    }

    /**
     * The place of that name, entered by the session (logged in with PLACES_COMP); the listener, if
     * any, hears the place from before the entry.
     */
    public static Place enter(STSession session, String name, PlaceListener listener) throws Exception {
        Place place = ((PlacesService) session.getCompApi(PLACES_COMP)).createPlace(name, name,
                EncLevel.ENC_LEVEL_ALL, 0);
        // Capacity 1 with offer: a second entered event is dropped instead of blocking.
        final BlockingQueue entered = new ArrayBlockingQueue(1);
        // Both listeners are added before enter(), so neither misses the entry.
        place.addPlaceListener(new PlaceAdapter() {
            public void entered(PlaceEvent event) {
                entered.offer(event);
            }
        });
        if (listener != null) {
            place.addPlaceListener(listener);
        }
        place.enter();
        if (entered.poll(10, TimeUnit.SECONDS) == null) {
            throw new IllegalStateException("not in the place " + name);
        }
        return place;
    }

    public void close() throws IOException {
        // Sessions and the community go first, then the meeting server. The properties are cleared
        // so they do not reach later tests.
        super.close();
        meetings.stop();
        System.clearProperty("communityserver.meetingserver");
        System.clearProperty("communityserver.token");
    }
}
