package com.pelrara.sametime.streamedmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveAdapter;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveEvent;
import com.pelrara.stubs.meeting.MeetingServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.PlacesHandler;

/**
 * Alice enters a place of the stand-in community with the stand-in meeting server as its meeting;
 * the streamed-media component creates her interactive audio/video for the place and starts it.
 */
public class InteractiveMediaTest {
    private static final String TOKEN = "community-token-for-media";
    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";

    private StandInCommunity community;
    private MeetingServer server;

    @Before
    public void start() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(PlacesHandler.SERVICE_TYPE, new PlacesHandler());
        community.server.start();
        server = new MeetingServer(0, TOKEN);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        community.close();
    }

    @Test(timeout = 30000)
    public void theComponentStartsForThePlace() throws Exception {
        STSession session = community.login("alice", "alice-pw", PLACES_COMP);
        new MeetingFactoryComp(session, null, null, null) {
            {
                processConnectionString("direct://127.0.0.1:" + server.getPort() + ":5000");
                processToken(TOKEN);
            }
        };
        Place place = ((PlacesService) session.getCompApi(PLACES_COMP)).createPlace("media-1", "Media",
                EncLevel.ENC_LEVEL_ALL, 0);
        final BlockingQueue entered = new ArrayBlockingQueue(1);
        place.addPlaceListener(new PlaceAdapter() {
            public void entered(PlaceEvent event) {
                entered.offer(event);
            }
        });
        place.enter();
        assertNotNull("not in the place", entered.poll(10, TimeUnit.SECONDS));

        StreamedMediaInteractive media = new StreamedMediaComp(session).getStreamedMediaForPlace(place);
        final BlockingQueue events = new ArrayBlockingQueue(4);
        media.addStreamedMediaInteractiveListener(new StreamedMediaInteractiveAdapter() {
            public void micRevokeDisabled(StreamedMediaInteractiveEvent e) {
                events.offer(e);
            }
        });
        StreamedMediaInteractiveEvent event = (StreamedMediaInteractiveEvent) events.poll(5, TimeUnit.SECONDS);
        assertNotNull("a new listener was not told the connection state", event);
        assertEquals(StreamedMediaInteractiveEvent.MIC_REVOKE_UNAVAILABLE, event.getType());
        ((MeetingComponentImpl) media).dispose();
    }
}
