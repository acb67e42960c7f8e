package com.pelrara.sametime.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.appshare.frame.FrameAdapter;
import com.pelrara.sametime.appshare.frame.FrameEvent;
import com.pelrara.sametime.conference.event.MeetingComponentAdapter;
import com.pelrara.sametime.conference.event.MeetingComponentEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.ModeratorCheck;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two users' app-share components connect on the stand-in meeting server: the host's share
 * controller shares the window of the stand-in capture helper, the viewer's controller receives the
 * window's picture and the viewer component shows it.
 */
public class ShareSessionTest {
    private static final String AWARENESS_COMP = "com.pelrara.sametime.awareness.AwarenessComp";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public final StandInMeeting community = new StandInMeeting();

    private String userHome;

    @Before
    public void start() throws Exception {
        // the capture helper is installed under the user's home directory
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void stop() throws Exception {
        System.setProperty("user.home", userHome);
    }

    /** The user's app-share component in the place "meeting-share", as the app-share service creates it. */
    private AppShareManager enter(String user) throws Exception {
        STSession session = community.login(user, user + "-pw", StandInMeeting.PLACES_COMP, AWARENESS_COMP);
        Place place = StandInMeeting.enter(session, "meeting-share", null);
        place.getMyselfInPlace().changeAttribute(new STExtendedAttribute(ModeratorCheck.ATTR_ACCESS, true));
        AppShareManager component = new AppShareManager(place, session);
        // listening before the start: an activity already in the place connects the component at once
        final BlockingQueue connected = new ArrayBlockingQueue(1);
        component.addMeetingComponentListener(new MeetingComponentAdapter() {
            public void componentConnected(MeetingComponentEvent event) {
                connected.offer(event);
            }
        });
        component.start();
        if (user.equals("alice")) {
            place.addActivity(AppShare.APPSHARE_ACTIVITY_TYPE, null);
        }
        assertNotNull(user + "'s component did not connect", connected.poll(10, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && !component.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(user + "'s app share did not connect", component.isConnected());
        return component;
    }

    @Test(timeout = 60000)
    public void aViewerReceivesTheSharedWindow() throws Exception {
        AppShareManager host = enter("alice");
        ShareWindow[] shareable = host.createWindowArray();
        assertEquals(1, shareable.length);
        assertEquals("Stand-in window", shareable[0].getName());
        assertTrue(shareable[0].share(0, 0, "alice", "1", "stand-in"));

        final BlockingQueue pictures = new ArrayBlockingQueue(16);
        AppShareManager viewer = enter("bob");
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
