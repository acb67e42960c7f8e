package com.pelrara.sametime.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerAdapter;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;

import java.util.List;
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
 * Alice and bob in one place of the stand-in community, each with the app-share component the
 * session loads: once alice adds the app-share activity, both components join the place's meeting
 * on the stand-in meeting server; alice shares the window of the stand-in capture helper (started
 * by her window factory on this machine) and bob's viewer receives its picture.
 */
public class AppShareTest {
    private static final String AWARENESS_COMP = "com.pelrara.sametime.awareness.AwarenessComp";
    private static final String APPSHARE_COMP = "com.pelrara.sametime.appshare.AppShareComp";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public final StandInMeeting community = new StandInMeeting();

    private String userHome;

    @Before
    public void start() throws Exception {
        // the capture helper is installed under the user's home directory
        userHome = System.getProperty("user.home");
        // The temporary folder becomes the home directory, so the capture helper is installed
        // there. stop puts the real value back after each test.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void stop() throws Exception {
        System.setProperty("user.home", userHome);
    }

    /** The user's app-share component in the place "meeting-share", once it is available. */
    private AppShare enter(String user) throws Exception {
        STSession session = community.login(user, user + "-pw", StandInMeeting.PLACES_COMP, AWARENESS_COMP,
                APPSHARE_COMP);
        Place place = StandInMeeting.enter(session, "meeting-share", null);
        AppShare appShare = ((AppShareService) session.getCompApi(AppShareService.COMP_NAME))
                .getAppShareForPlace(place, null);
        // offer, not add, is used, so a fifth event is dropped instead of throwing on the
        // listener's thread.
        final BlockingQueue available = new ArrayBlockingQueue(4);
        appShare.addAppShareListener(new AppShareAdapter() {
            public void appshareAvailable(AppShareEvent event) {
                available.offer(event);
            }
        });
        // Only alice adds the activity. Bob's wait for availability relies on the activity she
        // already added, so alice must enter first.
        if (user.equals("alice")) {
            place.addActivity(AppShare.APPSHARE_ACTIVITY_TYPE, null);
        }
        // poll returns null after 20 seconds, so a component that never becomes available fails
        // here instead of hanging.
        assertNotNull(user + "'s app share is not available", available.poll(20, TimeUnit.SECONDS));
        return appShare;
    }

    @Test(timeout = 60000)
    public void aViewerReceivesTheSharedWindow() throws Exception {
        AppShare host = enter("alice");
        assertTrue(host.isSharingAvailable());
        List shareable = host.createWindowList();
        // The helper's window is expected to be the only shareable one.
        assertEquals(1, shareable.size());
        ShareWindow window = (ShareWindow) shareable.get(0);
        assertEquals("Stand-in window", window.getName());
        assertTrue(window.share(1, 1, "Sharing", "Stop Sharing", "Allow Control"));

        final BlockingQueue pictures = new ArrayBlockingQueue(16);
        AppShare viewer = enter("bob");
        // The listener is in place before the viewer is marked ready, so the first picture cannot
        // be missed.
        viewer.getViewerController().addAppShareListener(new STAppShareViewerAdapter() {
            public void repaintRequest(STAppShareViewerEvent event) {
                // Repaint events without an image are skipped, so only real pictures are queued.
                if (event.getRepaintImage() != null) {
                    pictures.offer(event.getRepaintImage());
                }
            }
        });
        viewer.getViewerController().setViewerReady(true);

        ImageData picture = (ImageData) pictures.poll(30, TimeUnit.SECONDS);
        assertNotNull("the viewer got no picture", picture);
        assertEquals(64, picture.width);
        assertEquals(48, picture.height);
        // The pixel at x 10, y 20 is mapped through the palette and must come out as RGB 40, 80,
        // 128.
        assertEquals(new RGB(40, 80, 0x80), picture.palette.getRGB(picture.getPixel(10, 20)));
    }
}
