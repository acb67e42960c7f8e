package com.pelrara.sametime.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.host.STShareController;
import com.pelrara.sametime.appshare.host.STShareWindowFactoryProxy;
import com.pelrara.sametime.appshare.viewer.STAppShareController;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerAdapter;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionAuto;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.stubs.meeting.MeetingServer;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two users in one place of the stand-in community meet on the stand-in meeting server: the host
 * shares the window of the stand-in capture helper (started by the host's window factory on this
 * machine), the viewer is admitted to the host's pool and receives the window's picture.
 */
public class AppShareMeetingServerTest {
    private static final String TOKEN = "(0123456789abcdef0123456789abcdef)";
    private static final STConferenceListener IGNORE = new STConferenceListener() {
        public void handleConferenceEvent(STConferenceEvent ce) {
        }
    };

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private MeetingServer server;
    private String userHome;

    @Before
    public void start() throws Exception {
        // the capture helper is installed under the user's home directory
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        server = new MeetingServer(0, TOKEN);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.setProperty("user.home", userHome);
    }

    /** The user's place "meeting-share", entered. */
    private Place enter(String user, String password) throws Exception {
        PlacesService places = (PlacesService) community.login(user, password, PLACES_COMP).getCompApi(PLACES_COMP);
        Place place = places.createPlace("meeting-share", "Sharing", EncLevel.ENC_LEVEL_ALL, 0);
        final BlockingQueue entered = new ArrayBlockingQueue(1);
        place.addPlaceListener(new PlaceAdapter() {
            public void entered(PlaceEvent event) {
                entered.offer(event);
            }
        });
        place.enter();
        assertNotNull(user + " is not in the place", entered.poll(10, TimeUnit.SECONDS));
        return place;
    }

    private STConference join(String user, Place place) throws Exception {
        STConnection connection = new STConnectionFactory().createConnection(null);
        Map properties = new HashMap();
        properties.put(STConnectionAuto.CONNECTION_LIST_PROPERTY,
                "direct://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + ":5000");
        connection.setProperties(properties);
        connection.openConnection(user, null, new STAccessToken(TOKEN, (byte) 1));
        STConference conference = new STConference(connection, place);
        conference.initialize(IGNORE);
        return conference;
    }

    @Test(timeout = 60000)
    public void aViewerReceivesTheSharedWindow() throws Exception {
        STProperties properties = new STProperties();

        Place hostPlace = enter("alice", "alice-pw");
        STConference hostConference = join("alice", hostPlace);
        int hostConflet = hostConference.registerConflet(IGNORE, (byte) 4, "AppShare", false);
        STShareController host = new STShareController(properties, hostConference, properties, hostConflet,
                new AppShareAdapter(), true, hostPlace.getMyselfInPlace());
        host.setPermissionEnabled(true);
        STShareWindowFactoryProxy windows = new STShareWindowFactoryProxy(host);
        windows.initialize(null);
        List shareable = windows.createWindowList();
        assertEquals(1, shareable.size());
        ShareWindow window = (ShareWindow) shareable.get(0);
        assertEquals("Stand-in window", window.getName());
        assertTrue(window.share(1, 1, "Sharing", "Stop Sharing", "Allow Control"));

        final BlockingQueue pictures = new ArrayBlockingQueue(16);
        Place viewerPlace = enter("bob", "bob-pw");
        STConference viewerConference = join("bob", viewerPlace);
        STAppShareController viewer = new STAppShareController(properties, viewerPlace.getMyselfInPlace());
        int viewerConflet = viewerConference.registerConflet(viewer, (byte) 4, "AppShare", false);
        viewer.addAppShareListener(new STAppShareViewerAdapter() {
            public void repaintRequest(STAppShareViewerEvent event) {
                if (event.getRepaintImage() != null) {
                    pictures.offer(event.getRepaintImage());
                }
            }
        });
        viewer.setInstanceID("viewer");
        viewer.setConferenceInfo(viewerConference, properties, viewerConflet);
        viewer.setViewerReady(true);

        ImageData picture = (ImageData) pictures.poll(30, TimeUnit.SECONDS);
        assertNotNull("the viewer got no picture", picture);
        assertEquals(64, picture.width);
        assertEquals(48, picture.height);
        assertEquals(new RGB(40, 80, 0x80), picture.palette.getRGB(picture.getPixel(10, 20)));

        viewer.shutdown();
        host.shutdown();
    }
}
