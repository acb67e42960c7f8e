/*
 * Runs a server-application session that serves one activity type and checks, through strings its
 * listeners queue, what it learns when user sessions open a place and add that activity. setUp
 * builds the application, hooks its login, activity, place, section and message listeners onto the
 * shared events queue, then logs in as a server application and waits for the login. Tests set
 * watchUsers or acceptAtOnce before adding the activity, because the activity listener reads them
 * when a request arrives. Each test then asserts the exact order of strings in events.
 */
package com.pelrara.sametime.placessa;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A server application that serves an activity type is brought into a place as that activity. */
public class ActivityPlaceTest {
    /**
     * The type the application announces at login and that users add to their place, so the
     * request for it reaches this application.
     */
    private static final int ACTIVITY_TYPE = 0x1234;

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private STSession app;
    /**
     * Shared by every listener; tests take its strings one at a time, in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /** whether the application watches the users of the place's sections */
    private boolean watchUsers = true;
    /** whether the application accepts an activity at once; else the test does, the activity asked for last */
    private boolean acceptAtOnce = true;
    /**
     * Written on the listener's thread and read on the test thread, hence volatile; it holds the
     * last requested activity for tests that accept it themselves.
     */
    private volatile MyActivity requested;
    private ActivityService activities;

    @Before
    public void setUp() throws Exception {
        // Built by hand rather than through the rule's login, because this session logs in as a
        // server application.
        app = new STSession();
        app.loadComponents(new String[] { "com.pelrara.sametime.community.STBase",
                "com.pelrara.sametime.placessa.ActivityComp" });
        CommunityService base = (CommunityService) app.getCompApi("com.pelrara.sametime.community.STBase");
        // Connects to the rule's server port; 5000 is passed through as given.
        base.setConnectivity(new Connection[] { new SocketConnection(community.server.getPort(), 5000) });
        base.addLoginListener(new LoginListener() {
            public void loggedIn(LoginEvent event) {
                events.add("app in");
            }

            public void loggedOut(LoginEvent event) {
            }
        });
        activities = (ActivityService) app.getCompApi("com.pelrara.sametime.placessa.ActivityComp");
        activities.addActivityServiceListener(new ActivityServiceListener() {
            public void activityRequested(ActivityServiceEvent event) {
                final Place place = event.getPlace();
                events.add("requested in " + place.getName());
                // Listeners are added inside the request callback, before the activity may be
                // accepted below.
                place.addPlaceListener(new PlaceAdapter() {
                    public void placeLeft(PlaceEvent event) {
                        events.add("left " + place.getName());
                    }

                    public void sectionAdded(PlaceEvent event) {
                        // Read only when a section is added, so a test must set it before adding
                        // the activity.
                        if (!watchUsers) {
                            return;
                        }
                        event.getSection().addSectionListener(new SectionAdapter() {
                            public void usersEntered(SectionEvent event) {
                                UserInPlace[] users = event.getEnteredUsers();
                                for (int i = 0; i < users.length; i++) {
                                    events.add("entered " + users[i].getId().getId());
                                }
                            }
                        });
                    }
                });
                // Each message produces a line such as "data 7 from alice", built from the data
                // type and the sender's id.
                event.getMyActivity().addIncomingMessageListener(new IncomingMessageAdapter() {
                    public void dataReceived(MessageEvent event) {
                        events.add("data " + event.getDataType() + " from " + ((UserInPlace) event.getSender()).getId().getId());
                    }
                });
                requested = event.getMyActivity();
                // When false, requested is left for the test to accept later through activities.
                if (acceptAtOnce) {
                    activities.acceptActivity(requested, new byte[0]);
                }
            }
        });
        // The session starts after every listener is attached, and the login follows the start;
        // the login event unblocks the poll below.
        app.start();
        ((ServerAppService) base).loginAsServerApp("localhost", (short) 0, "app", new int[] { ACTIVITY_TYPE });
        assertEquals("app in", events.poll(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the session before unloading it.
        app.stop();
        app.unloadSession();
    }

    /**
     * Logs a user in with the places component, creates place "room" and enters it, returning only
     * after the entered event. Every caller uses the same place name, so all users meet in one
     * place.
     */
    private com.pelrara.sametime.places.Place enter(String user) throws Exception {
        STSession session = community.login(user, user + "-pw", "com.pelrara.sametime.places.PlacesComp");
        com.pelrara.sametime.places.PlacesService places = (com.pelrara.sametime.places.PlacesService) session
                .getCompApi("com.pelrara.sametime.places.PlacesComp");
        // getName() gives "room", the name the application reports back as "requested in room".
        final com.pelrara.sametime.places.Place place = places.createPlace("room", "The Room", EncLevel.ENC_LEVEL_ALL, 0);
        final BlockingQueue<String> in = new LinkedBlockingQueue<String>();
        place.addPlaceListener(new com.pelrara.sametime.places.PlaceAdapter() {
            public void entered(com.pelrara.sametime.places.PlaceEvent event) {
                in.add("in");
            }
        });
        place.enter();
        assertEquals("in", in.poll(10, TimeUnit.SECONDS));
        return place;
    }

    @Test
    public void activityEntersThePlaceAndSeesAUserJoin() throws Exception {
        com.pelrara.sametime.places.Place alice = enter("alice");
        // Adding the activity makes the application get a request; it accepts at once, and its
        // section listener then reports alice, who is already in the place.
        alice.addActivity(ACTIVITY_TYPE, new byte[0]);
        assertEquals("requested in room", events.poll(10, TimeUnit.SECONDS));
        assertEquals("entered alice", events.poll(10, TimeUnit.SECONDS));

        // A second user entering the same place is reported through the same section listener.
        enter("bob");
        assertEquals("entered bob", events.poll(10, TimeUnit.SECONDS));
    }

    /** Data that a user sends the activity before its application knows of her: the server tells it who sent it. */
    @Test
    public void dataFromAUserTheActivityDoesNotKnowYetReachesIt() throws Exception {
        // With no section listener, the application has had no news of alice when her data
        // arrives.
        watchUsers = false;
        com.pelrara.sametime.places.Place alice = enter("alice");
        alice.addPlaceListener(new com.pelrara.sametime.places.PlaceAdapter() {
            public void activityAdded(com.pelrara.sametime.places.PlaceEvent event) {
                // Sent as soon as alice sees the activity: data type 7 with a single byte.
                event.getActivity().sendData(7, new byte[] { 1 });
            }
        });
        alice.addActivity(ACTIVITY_TYPE, new byte[0]);
        assertEquals("requested in room", events.poll(10, TimeUnit.SECONDS));
        assertEquals("data 7 from alice", events.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Data of a user that reached the server before the application accepted the activity comes
     * after her section told the application, which watches it, of her.
     */
    @Test
    public void dataFromAUserComesAfterHerSectionToldOfHer() throws Exception {
        // The test accepts the activity itself, so data can reach the server before acceptance.
        acceptAtOnce = false;
        final com.pelrara.sametime.places.Place alice = enter("alice");
        final BlockingQueue<String> echo = new LinkedBlockingQueue<String>();
        alice.getMyselfInPlace().addMyMsgListener(new com.pelrara.sametime.places.MyMsgAdapter() {
            public void textReceived(com.pelrara.sametime.places.MyselfEvent event) {
                echo.add(event.getText());
            }
        });
        alice.addPlaceListener(new com.pelrara.sametime.places.PlaceAdapter() {
            public void activityAdded(com.pelrara.sametime.places.PlaceEvent event) {
                event.getActivity().sendData(7, new byte[] { 1 });
                alice.getMyselfInPlace().sendText("sent"); // comes back once the server passed the data on
            }
        });
        alice.addActivity(ACTIVITY_TYPE, new byte[0]);
        assertEquals("requested in room", events.poll(10, TimeUnit.SECONDS));
        // The activity is accepted only after the echo, so the data was sent before acceptance.
        assertEquals("sent", echo.poll(10, TimeUnit.SECONDS));
        activities.acceptActivity(requested, new byte[0]);
        // Alice's entry must be reported before her data, even though the data reached the server
        // first.
        assertEquals("entered alice", events.poll(10, TimeUnit.SECONDS));
        assertEquals("data 7 from alice", events.poll(10, TimeUnit.SECONDS));
    }

    /** The place ends when its last user leaves: the activity still in it leaves with it. */
    @Test
    public void activityLeavesThePlaceItsLastUserLeft() throws Exception {
        com.pelrara.sametime.places.Place alice = enter("alice");
        alice.addActivity(ACTIVITY_TYPE, new byte[0]);
        assertEquals("requested in room", events.poll(10, TimeUnit.SECONDS));
        assertEquals("entered alice", events.poll(10, TimeUnit.SECONDS));
        // Alice is the only user, so her leaving ends the place, and the activity is expected to
        // leave with it.
        alice.leave(0);
        assertEquals("left room", events.poll(10, TimeUnit.SECONDS));
    }

    /** A place asked for before the application has logged in is refused through the listeners. */
    @Test
    public void placeAskedForBeforeLoginFailsThroughTheListeners() throws Exception {
        // A separate admin session that is started but never logged in.
        STSession admin = new STSession();
        admin.loadComponents(new String[] { "com.pelrara.sametime.community.STBase",
                "com.pelrara.sametime.placessa.PlacesAdminComp" });
        PlacesAdminService places = (PlacesAdminService) admin.getCompApi("com.pelrara.sametime.placessa.PlacesAdminComp");
        places.addPlacesAdminListener(new PlacesAdminAdapter() {
            public void createPersistentPlaceFailed(PlacesAdminEvent event) {
                events.add("not created " + event.getPlaceName());
            }
        });
        admin.start();
        try {
            // Called with no login; the failure is expected through createPersistentPlaceFailed
            // rather than as an exception.
            places.createPersistentPlace("room", "", "The Room", 0, "", EncLevel.ENC_LEVEL_DONT_CARE);
            assertEquals("not created room", events.poll(10, TimeUnit.SECONDS));
        } finally {
            admin.stop();
            admin.unloadSession();
        }
    }
}
