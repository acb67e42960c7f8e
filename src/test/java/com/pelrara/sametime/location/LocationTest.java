package com.pelrara.sametime.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Alice sets her location and hears it is set; bob, who watches her, gets it, and its removal. */
public class LocationTest {
    /**
     * Class name of the location component; the same string loads it at login and fetches its API.
     */
    private static final String COMP = "com.pelrara.sametime.location.LocationComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Each listener call lands here as {method name, first argument}, so a test can wait for one
     * callback by name.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    private LocationService location(STSession session) {
        LocationService service = (LocationService) session.getCompApi(COMP);
        // The proxy handles every listener method alike, and the handler always returns null
        // whatever add returns.
        service.addLocationServiceListener((LocationServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { LocationServiceListener.class }, (proxy, method, args) -> events.add(new Object[] {
                        method.getName(), args[0] }) ? null : null));
        return service;
    }

    private LocationEvent next(String name) throws InterruptedException {
        // Events of other names are skipped, not failed on. Each wait gives up after 10 seconds
        // with a failed assertion.
        for (Object[] e = events.poll(10, TimeUnit.SECONDS); ; e = events.poll(10, TimeUnit.SECONDS)) {
            assertNotNull("no " + name, e);
            if (e[0].equals(name)) {
                return (LocationEvent) e[1];
            }
        }
    }

    @Test
    public void watcherGetsLocationAndItsRemoval() throws Exception {
        String[] comps = { "com.pelrara.sametime.awareness.AwarenessComp", COMP };
        LocationService alice = location(community.login("alice", "alice-pw", comps));
        LocationService bob = location(community.login("bob", "bob-pw", comps));
        // Bob watches alice before she sets her location, so his locationChanged is expected after
        // her change.
        bob.addWatchedUser(new STUser(new STId("alice", ""), "alice", ""));

        alice.setMyLocation(new Location(true, "Lyon", "France", "", "+33 4", "office", "69001", "Europe/Paris"));
        assertEquals("Lyon", next("myLocationChanged").getLocation().getCity());
        LocationEvent changed = next("locationChanged");
        assertEquals("alice", changed.getSTUser().getId().getId());
        assertEquals("office", changed.getLocation().getUserDefinedLocationName());

        alice.removeMyLocation();
        // A removal is reported with a null location.
        assertNull(next("locationRemoved").getLocation());
    }
}
