package com.pelrara.sametime.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Two users enter one place on the stand-in server, see each other there and get a place message. */
public class PlacesTest {
    private static final String PLACES_COMP = "com.pelrara.sametime.places.PlacesComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /** A user in the place: what it hears of the place, of its section and of messages. */
    private static class Visitor {
        final Place place;
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        Visitor(STSession session) {
            PlacesService places = (PlacesService) session.getCompApi(PLACES_COMP);
            // Both visitors create a place of the same name, so they meet in one place.
            place = places.createPlace("room", "The Room", EncLevel.ENC_LEVEL_ALL, 0);
            place.addPlaceListener(new PlaceAdapter() {
                public void entered(PlaceEvent event) {
                    // These listeners are added on entering, where the place's own section and
                    // self are asked for.
                    place.getMySection().addSectionListener(new SectionAdapter() {
                        public void usersEntered(SectionEvent event) {
                            UserInPlace[] users = event.getUsers();
                            for (int i = 0; i < users.length; i++) {
                                events.add("entered " + users[i].getId().getId());
                            }
                        }

                        public void userLeft(SectionEvent event) {
                            events.add("left " + event.getUser().getId().getId());
                        }
                    });
                    place.getMyselfInPlace().addMyMsgListener(new MyMsgAdapter() {
                        public void textReceived(MyselfEvent event) {
                            events.add(((UserInPlace) event.getSender()).getId().getId() + ": " + event.getText());
                        }
                    });
                    events.add("in place");
                }

                public void enterFailed(PlaceEvent event) {
                    // The reason is shown in hex. await skips this event, so a failed entry
                    // surfaces as a timeout of the awaited one.
                    events.add("enter failed " + Integer.toHexString(event.getReason()));
                }
            });
            place.enter();
        }

        /** Waits for the event, skipping the others. */
        void await(String expected) throws InterruptedException {
            // Events other than the expected one are dropped. Ordering is checked only between
            // successive awaits.
            while (true) {
                String event = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + expected, event);
                if (event.equals(expected)) {
                    return;
                }
            }
        }
    }

    @Test
    public void usersSeeEachOtherAndAPlaceMessage() throws Exception {
        Visitor alice = new Visitor(community.login("alice", "alice-pw", PLACES_COMP));
        alice.await("in place");
        // A visitor also hears of itself entering its section.
        alice.await("entered alice");
        assertTrue(alice.place.isInPlace());
        assertEquals("The Room", alice.place.getDisplayName());

        Visitor bob = new Visitor(community.login("bob", "bob-pw", PLACES_COMP));
        bob.await("in place");
        // Bob, entering second, is told of alice already there.
        bob.await("entered alice");
        alice.await("entered bob");

        alice.place.sendText("hello room");
        bob.await("alice: hello room");
        // The sender receives its own place message too.
        alice.await("alice: hello room");

        bob.place.leave(0);
        alice.await("left bob");
    }
}
