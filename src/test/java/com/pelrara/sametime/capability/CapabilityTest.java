package com.pelrara.sametime.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/**
 * A capability alice sets on her login reaches bob, who subscribed to it, through the login attributes service,
 * also when he subscribes after alice is watched and holds it; the removal of one he did not subscribe to does not.
 */
public class CapabilityTest {
    private static final String COMP = "com.pelrara.sametime.capability.CapabilityComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /** The next event of that listener method, failing after ten quiet seconds. */
    private static CapabilityEvent next(BlockingQueue<Object[]> events, String name) throws InterruptedException {
        // Events of other listener methods are skipped. Each poll waits up to ten seconds.
        Object[] e;
        do {
            e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + name + " for bob", e);
        } while (!e[0].equals(name));
        return (CapabilityEvent) e[1];
    }

    @Test
    public void subscriberGetsCapability() throws Exception {
        String[] comps = { "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.loginattribute.LoginAttributeComp", COMP };
        STSession alice = community.login("alice", "alice-pw", comps);
        STSession bob = community.login("bob", "bob-pw", comps);
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        CapabilityService bobCaps = (CapabilityService) bob.getCompApi(COMP);
        // The proxy records every listener call as its method name and first argument. The lambda
        // always returns null, as the interface's void methods require.
        bobCaps.addCapabilitiesServiceListener((CapabilitiesServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { CapabilitiesServiceListener.class },
                (proxy, method, args) -> events.add(new Object[] { method.getName(), args[0] }) ? null : null));
        STUser aliceUser = new STUser(new STId("alice", ""), "alice", "");
        // Bob subscribes to 7002 before alice sets anything. 8001 and 7001 are not subscribed yet,
        // so the first change he sees is 7002.
        bobCaps.subscribeToUserCapability(aliceUser, 7002);
        CapabilityService aliceCaps = (CapabilityService) alice.getCompApi(COMP);
        aliceCaps.setMyCapability(8001, "audio".getBytes());
        aliceCaps.setMyCapability(7001, "video".getBytes());
        aliceCaps.setMyCapability(7002, "chat".getBytes());
        assertEquals(7002, next(events, "capabilityChanged").getCapabilityId());

        // alice holds 7001 by now, and is watched already
        bobCaps.subscribeToUserCapability(aliceUser, 7001);
        CapabilityEvent event;
        // Change events for other ids that may still arrive are skipped until the one for 7001
        // comes.
        do {
            event = next(events, "capabilityChanged");
        } while (event.getCapabilityId() != 7001);
        assertEquals("alice", event.getUser().getId().getId());
        assertEquals("video", new String(event.getCapabilities()[0].getValue()));

        // the removal of 8001 would reach bob before that of 7001
        aliceCaps.removeMyCapability(8001);
        aliceCaps.removeMyCapability(7001);
        // Bob never subscribed to 8001, so the first removal he sees must be 7001.
        assertEquals(7001, next(events, "capabilityRemoved").getCapabilityId());
    }
}
