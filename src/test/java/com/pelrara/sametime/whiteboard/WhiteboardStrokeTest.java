package com.pelrara.sametime.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Alice and bob are in one place of the stand-in community; the whiteboard component creates each
 * one's whiteboard for it. Alice adds the whiteboard activity, which the stand-ins serve (its
 * properties, and the whiteboard service in the place's meeting), and the whiteboards meet through
 * the stand-in meeting server. A stroke alice draws with the mouse appears on bob's page, and so
 * does a filled rectangle, restyled once she selects it.
 */
public class WhiteboardStrokeTest {
    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";
    private static final int WHITEBOARD_ACTIVITY = 37121;

    @Rule
    public final StandInMeeting community = new StandInMeeting();

    /** The user's whiteboard in the place, as the whiteboard component creates it; its activated pages go to the queue. */
    private WhiteboardImpl whiteboard(STSession session, Place place, final BlockingQueue activated)
            throws Exception {
        // The whiteboard comes from the component, not a constructor, so the test exercises the
        // same path a client uses.
        WhiteboardImpl whiteboard = (WhiteboardImpl) new WhiteboardComp(session).getWhiteboardForPlace(place);
        whiteboard.addDocumentManagerListener(new WhiteboardDocumentManagerAdapter() {
            public void whiteboardPageActivated(WhiteboardDocumentManagerEvent e) {
                activated.offer(e.getPage());
            }
        });
        return whiteboard;
    }

    /**
     * Events go straight to the component through dispatchEvent with button 1 and a click count of
     * 1, so no window has to be shown.
     */
    private static void mouse(Component surface, int id, int x, int y) {
        surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y,
                1, false));
    }

    private static int pixel(Component surface, int x, int y) {
        // The surface paints into an offscreen 640x480 image, so every probed point must lie
        // inside it. Alpha bits are masked off so results compare with plain 0xRRGGBB values.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        surface.paint(image.getGraphics());
        return image.getRGB(x, y) & 0xffffff;
    }

    /** The pixel once it has the colour, or after ten seconds. */
    private static int awaitPixel(Component surface, int x, int y, int rgb) throws InterruptedException {
        // Returns the last reading, so on timeout the caller's assert reports the colour actually
        // seen.
        long end = System.currentTimeMillis() + 10000;
        while (pixel(surface, x, y) != rgb && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return pixel(surface, x, y);
    }

    @Test(timeout = 60000)
    public void aStrokeDrawnByOneParticipantAppearsAtTheOther() throws Exception {
        STSession aliceSession = community.login("alice", "alice-pw", PLACES_COMP);
        STSession bobSession = community.login("bob", "bob-pw", PLACES_COMP);
        Place alicePlace = StandInMeeting.enter(aliceSession, "board-1", null);
        Place bobPlace = StandInMeeting.enter(bobSession, "board-1", null);

        // Capacity is 4. The listener uses offer, so further pages are dropped rather than
        // blocking it.
        BlockingQueue aliceActivated = new ArrayBlockingQueue(4);
        BlockingQueue bobActivated = new ArrayBlockingQueue(4);
        WhiteboardImpl alice = whiteboard(aliceSession, alicePlace, aliceActivated);
        WhiteboardImpl bob = whiteboard(bobSession, bobPlace, bobActivated);
        // The listeners are attached before the activity is added, so the first page activation is
        // not missed.
        alicePlace.addActivity(WHITEBOARD_ACTIVITY, new byte[0]);
        assertNotNull("no page was activated at alice", aliceActivated.poll(10, TimeUnit.SECONDS));
        assertNotNull("no page was activated at bob", bobActivated.poll(10, TimeUnit.SECONDS));

        // A width of 6 through the drag point (150,120) makes that pixel blue at bob. Point
        // (150,60) lies 40 pixels off the stroke and must stay white.
        alice.setStrokeColor(Color.blue, false);
        alice.setStrokeWidth(6, false);
        Component surface = alice.getViewableComponent(false);
        mouse(surface, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(surface, MouseEvent.MOUSE_DRAGGED, 150, 120);
        mouse(surface, MouseEvent.MOUSE_DRAGGED, 200, 100);
        mouse(surface, MouseEvent.MOUSE_RELEASED, 200, 100);

        Component bobSurface = bob.getViewableComponent(false);
        assertEquals("bob's page lacks the stroke", 0x0000ff, awaitPixel(bobSurface, 150, 120, 0x0000ff));
        assertEquals(0xffffff, pixel(bobSurface, 150, 60));

        // a rectangle drawn filled shows filled at bob; selected and given another fill, it changes there
        alice.setTool(WhiteboardObject.TYPE_4);
        alice.setFillColor(Color.red, false);
        ((WhiteboardPanel) surface).setFillStyle(1, false);
        mouse(surface, MouseEvent.MOUSE_PRESSED, 300, 200);
        mouse(surface, MouseEvent.MOUSE_DRAGGED, 400, 300);
        mouse(surface, MouseEvent.MOUSE_RELEASED, 400, 300);
        // The rectangle spans (300,200) to (400,300). Its centre, (350,250), is red only if the
        // rectangle is filled.
        assertEquals("bob's rectangle is not filled", 0xff0000, awaitPixel(bobSurface, 350, 250, 0xff0000));
        // A press and release at the rectangle's centre select it. The new fill must then reach
        // bob's page.
        alice.setTool((byte) 0);
        mouse(surface, MouseEvent.MOUSE_PRESSED, 350, 250);
        mouse(surface, MouseEvent.MOUSE_RELEASED, 350, 250);
        alice.setFillColor(Color.green, true);
        assertEquals("bob's rectangle was not restyled", 0x00ff00, awaitPixel(bobSurface, 350, 250, 0x00ff00));
        alice.dispose();
        bob.dispose();
    }
}
