package com.pelrara.sametime.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;
import com.pelrara.stubs.meeting.MeetingServer;
import com.pelrara.stubs.meeting.WhiteboardRelay;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.PlacesHandler;
import stubs.community.TokenHandler;

/**
 * Alice and bob are in one place of the stand-in community; the whiteboard component creates each
 * one's whiteboard for it, and the whiteboards meet through the stand-in meeting server at the
 * stand-in whiteboard service. A stroke alice draws with the mouse appears on bob's page.
 */
public class WhiteboardStrokeTest {
    private static final String TOKEN = "community-token-for-whiteboards";
    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";
    private static final String TOKEN_COMP = "com.pelrara.sametime.token.TokenComp";
    private static final int WHITEBOARD_ACTIVITY = 37121;

    private StandInCommunity community;
    private MeetingServer server;

    @Before
    public void start() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(PlacesHandler.SERVICE_TYPE, new PlacesHandler());
        community.server.registerService(TokenHandler.SERVICE_TYPE, new TokenHandler());
        community.server.start();
        server = new MeetingServer(0, TOKEN);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        community.close();
    }

    private ConferenceManager conference(String user, Place place) throws Exception {
        return new ConferenceManager(new ConnectionFactory().createConnection(null, user, "community",
                new AccessToken(TOKEN, (byte) 1), "127.0.0.1", server.getPort(), 5000, 0, 0, 0, null, -1, 5000, 0, 0,
                0, 0, 1, null, null), place);
    }

    /** The user's place "board-1", entered; its activities go to the queue. */
    private Place enter(STSession session, final BlockingQueue activities) throws Exception {
        Place place = ((PlacesService) session.getCompApi(PLACES_COMP)).createPlace("board-1", "Board",
                EncLevel.ENC_LEVEL_ALL, 0);
        final BlockingQueue entered = new ArrayBlockingQueue(1);
        place.addPlaceListener(new PlaceAdapter() {
            public void entered(PlaceEvent event) {
                entered.offer(event);
            }

            public void activityAdded(PlaceEvent event) {
                activities.offer(event.getActivity());
            }
        });
        place.enter();
        assertNotNull("not in the place", entered.poll(10, TimeUnit.SECONDS));
        return place;
    }

    /**
     * Starts the whiteboard activity on the user's conference. The activity's properties (command
     * channel and token) come to a meeting component as the activity's attribute 1; here they are
     * handed to it directly.
     */
    private void connect(WhiteboardImpl whiteboard, Activity activity, ConferenceManager conference)
            throws Exception {
        STProperties properties = new STProperties();
        properties.setProperty("Channel0", "2101");
        properties.setProperty("Token0", "11");
        Method set = MeetingComponentImpl.class.getDeclaredMethod("setActivityProperties", Activity.class,
                STProperties.class);
        set.setAccessible(true);
        set.invoke(whiteboard, activity, properties);
        final BlockingQueue activated = new ArrayBlockingQueue(4);
        whiteboard.addDocumentManagerListener(new WhiteboardDocumentManagerAdapter() {
            public void whiteboardPageActivated(WhiteboardDocumentManagerEvent e) {
                activated.offer(e.getPage());
            }
        });
        whiteboard.onStateChanged(1, true);
        whiteboard.startActivity(activity, conference);
        assertNotNull("no page was activated", activated.poll(10, TimeUnit.SECONDS));
    }

    private static void mouse(Component surface, int id, int x, int y) {
        surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y,
                1, false));
    }

    private static int pixel(Component surface, int x, int y) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        surface.paint(image.getGraphics());
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test(timeout = 60000)
    public void aStrokeDrawnByOneParticipantAppearsAtTheOther() throws Exception {
        BlockingQueue aliceActivities = new ArrayBlockingQueue(4);
        BlockingQueue bobActivities = new ArrayBlockingQueue(4);
        STSession aliceSession = community.login("alice", "alice-pw", PLACES_COMP, TOKEN_COMP);
        STSession bobSession = community.login("bob", "bob-pw", PLACES_COMP, TOKEN_COMP);
        Place alicePlace = enter(aliceSession, aliceActivities);
        Place bobPlace = enter(bobSession, bobActivities);
        new WhiteboardRelay(conference("whiteboard", alicePlace), 2101, 11);

        // the meeting factories hold the resource location and wait for the place's connection
        new MeetingFactoryComp(aliceSession, null, null, null).start();
        new MeetingFactoryComp(bobSession, null, null, null).start();
        WhiteboardImpl alice = (WhiteboardImpl) new WhiteboardComp(aliceSession).getWhiteboardForPlace(alicePlace);
        WhiteboardImpl bob = (WhiteboardImpl) new WhiteboardComp(bobSession).getWhiteboardForPlace(bobPlace);

        alicePlace.addActivity(WHITEBOARD_ACTIVITY, new byte[0]);
        Activity aliceActivity = (Activity) aliceActivities.poll(10, TimeUnit.SECONDS);
        Activity bobActivity = (Activity) bobActivities.poll(10, TimeUnit.SECONDS);
        assertNotNull(aliceActivity);
        assertNotNull(bobActivity);
        connect(alice, aliceActivity, conference("alice", alicePlace));
        connect(bob, bobActivity, conference("bob", bobPlace));

        alice.setStrokeColor(Color.blue, false);
        alice.setStrokeWidth(6, false);
        Component surface = alice.getViewableComponent(false);
        mouse(surface, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(surface, MouseEvent.MOUSE_DRAGGED, 150, 120);
        mouse(surface, MouseEvent.MOUSE_DRAGGED, 200, 100);
        mouse(surface, MouseEvent.MOUSE_RELEASED, 200, 100);

        Component bobSurface = bob.getViewableComponent(false);
        long end = System.currentTimeMillis() + 10000;
        while (pixel(bobSurface, 150, 120) != 0x0000ff && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("bob's page lacks the stroke", 0x0000ff, pixel(bobSurface, 150, 120));
        assertEquals(0xffffff, pixel(bobSurface, 150, 60));
        alice.dispose();
        bob.dispose();
    }
}
