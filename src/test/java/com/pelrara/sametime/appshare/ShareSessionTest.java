package com.pelrara.sametime.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.appshare.frame.FrameAdapter;
import com.pelrara.sametime.appshare.frame.FrameEvent;
import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.stubs.meeting.MeetingServer;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.community.PlacesHandler;

/**
 * Two users' app-share components connect on the stand-in meeting server: the host's share
 * controller shares the window of the stand-in capture helper, the viewer's controller receives the
 * window's picture and the viewer component shows it.
 */
public class ShareSessionTest {
    private static final String TOKEN = "(0123456789abcdef0123456789abcdef)";
    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private StandInCommunity community;
    private MeetingServer server;
    private String userHome;

    @Before
    public void start() throws Exception {
        // the capture helper is installed under the user's home directory
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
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
        System.setProperty("user.home", userHome);
    }

    /** The user's app-share component in the place "meeting-share", as the app-share service creates it. */
    private AppShareManager enter(String user) throws Exception {
        STSession session = community.login(user, user + "-pw", PLACES_COMP);
        new MeetingFactoryComp(session, "", "", null);
        PlacesService places = (PlacesService) session.getCompApi(PLACES_COMP);
        Place place = places.createPlace("meeting-share", "Sharing", EncLevel.ENC_LEVEL_ALL, 0);
        final BlockingQueue entered = new ArrayBlockingQueue(1);
        place.addPlaceListener(new PlaceAdapter() {
            public void entered(PlaceEvent event) {
                entered.offer(event);
            }
        });
        place.enter();
        assertNotNull(user + " is not in the place", entered.poll(10, TimeUnit.SECONDS));
        return new AppShareManager(place, session);
    }

    /** Connects the component on the meeting server as its activity does, hosting and viewing allowed. */
    private void connect(String user, AppShareManager component) throws Exception {
        component.setProperties(new STProperties());
        component.setSettings(join(user, component.getPlace()));
        component.setSharingAvailable(true);
        component.setViewerAvailable(true);
        component.setRemoteControlAvailable(false);
        component.setSharing(true);
    }

    private ConferenceManager join(String user, Place place) throws Exception {
        SametimeConnection connection = new ConnectionFactory().createConnection(null, user, "community",
                new AccessToken(TOKEN, (byte) 1), InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(),
                5000, 0, 0, 0, null, -1, 5000, 0, 0, 0, 0, 1, null, null);
        return new ConferenceManager(connection, place);
    }

    @Test(timeout = 60000)
    public void aViewerReceivesTheSharedWindow() throws Exception {
        AppShareManager host = enter("alice");
        connect("alice", host);
        ShareWindow[] shareable = host.createWindowArray();
        assertEquals(1, shareable.length);
        assertEquals("Stand-in window", shareable[0].getName());
        assertTrue(shareable[0].share(0, 0, "alice", "1", "stand-in"));

        final BlockingQueue pictures = new ArrayBlockingQueue(16);
        AppShareManager viewer = enter("bob");
        connect("bob", viewer);
        AppShareManager.getViewer(viewer).addListener(new FrameAdapter() {
            public void frameHidden(FrameEvent event) {
                if (event.getImage() != null) {
                    pictures.offer(event.getImage());
                }
            }
        });
        Frame frame = new Frame();
        frame.add(viewer.getViewableComponent(false));
        frame.pack();

        Image picture = (Image) pictures.poll(30, TimeUnit.SECONDS);
        assertNotNull("the viewer got no picture", picture);
        int[] pixel = new int[1];
        PixelGrabber grabber = new PixelGrabber(picture, 10, 20, 1, 1, pixel, 0, 1);
        assertTrue(grabber.grabPixels(5000));
        assertEquals(0x285080, pixel[0] & 0xffffff);

        frame.dispose();
        viewer.dispose();
        host.dispose();
    }
}
