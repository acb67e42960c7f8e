package com.pelrara.sametime.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A name resolves to its user through the lookup service of the stand-in server. */
public class ResolveTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void nameResolvesToUser() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.lookup.LookupComp");
        LookupService lookup = (LookupService) alice.getCompApi("com.pelrara.sametime.lookup.LookupComp");
        final BlockingQueue<ResolveEvent> events = new LinkedBlockingQueue<ResolveEvent>();
        Resolver resolver = lookup.createResolver(true, false, true, false);
        // All three outcomes feed one queue, so the test checks the event id rather than which
        // callback ran.
        resolver.addResolveListener(new ResolveListener() {
            public void resolved(ResolveEvent event) {
                events.add(event);
            }

            public void resolveConflict(ResolveEvent event) {
                events.add(event);
            }

            public void resolveFailed(ResolveEvent event) {
                events.add(event);
            }
        });

        // Each resolve is awaited before the next, so the queue's head always answers the latest
        // request.
        resolver.resolve("Bob Baker");
        ResolveEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", event);
        assertEquals(ResolveEvent.NAMES_RESOLVED, event.getId());
        assertEquals("Bob Baker", event.getName());
        assertEquals("bob", event.getResolved().getId().getId());
        // The resolved entry must be exactly STUser, not a subclass of it.
        assertEquals(STUser.class, event.getResolved().getClass());

        resolver.resolve("nobody");
        event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", event);
        // An unknown name fails rather than conflicting, and it comes back as the first failed
        // name.
        assertEquals(ResolveEvent.RESOLVE_NAMES_FAILED, event.getId());
        assertEquals("nobody", event.getFailedNames()[0]);
    }
}
