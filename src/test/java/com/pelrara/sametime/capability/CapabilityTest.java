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

/** A capability alice sets on her login reaches bob, who subscribed to it, through the login attributes service. */
public class CapabilityTest {
    private static final String COMP = "com.pelrara.sametime.capability.CapabilityComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void subscriberGetsCapability() throws Exception {
        String[] comps = { "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.loginattribute.LoginAttributeComp", COMP };
        STSession alice = community.login("alice", "alice-pw", comps);
        STSession bob = community.login("bob", "bob-pw", comps);
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        CapabilityService bobCaps = (CapabilityService) bob.getCompApi(COMP);
        bobCaps.addCapabilitiesServiceListener((CapabilitiesServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { CapabilitiesServiceListener.class },
                (proxy, method, args) -> events.add(new Object[] { method.getName(), args[0] }) ? null : null));
        bobCaps.subscribeToUserCapability(new STUser(new STId("alice", ""), "alice", ""), 7001);
        ((CapabilityService) alice.getCompApi(COMP)).setMyCapability(7001, "video".getBytes());

        for (Object[] e = events.poll(10, TimeUnit.SECONDS); ; e = events.poll(10, TimeUnit.SECONDS)) {
            assertNotNull("no capability for bob", e);
            if (e[0].equals("capabilityChanged")) {
                CapabilityEvent event = (CapabilityEvent) e[1];
                assertEquals("alice", event.getUser().getId().getId());
                assertEquals("video", new String(event.getCapabilities()[0].getValue()));
                return;
            }
        }
    }
}
