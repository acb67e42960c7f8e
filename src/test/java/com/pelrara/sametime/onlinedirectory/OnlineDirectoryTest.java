/*
 * Posts three requests straight to a session's dispatcher after building the online directory on
 * that session, then counts the failure answers that a dispatcher listener picks out. Nothing
 * opens the directory's channel, so each request is expected to come back as a failure event.
 */
package com.pelrara.sametime.onlinedirectory;

import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * The online directory takes the user or group of each request it is posted and, while its channel
 * is not open, answers the request with a failure.
 */
public class OnlineDirectoryTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void requestsMadeBeforeTheServiceIsUpAreEachAnsweredWithAFailure() throws Exception {
        STSession session = community.login("alice", "alice-pw");
        // The reference is dropped; the test reaches the directory only through the session's
        // dispatcher.
        new OnlineDirectoryImpl(session);
        final BlockingQueue<STEvent> failures = new LinkedBlockingQueue<STEvent>();
        // The listener is added before any request is sent, so no answer can be missed.
        session.getDispatcher().addSTEventListener(new STEventListener() {
            public void processSTEvent(STEvent event) {
                // Only locate events with id -2147483645 count; the requests go out with ids 1 and
                // 2, so they are not counted. The alert's answer must also be a LocateEvent to be
                // counted.
                if (event instanceof LocateEvent && event.getId() == -2147483645) {
                    failures.add(event);
                }
            }

            public void componentLoaded(STCompApi api) {
            }
        });
        STUser bob = new STUser(new STId("bob", ""), "bob", "");
        // A locate for a user, one for a group, and an alert make three requests, so three
        // failures are awaited below.
        session.getDispatcher().sendEvent(new LocateEvent(this, 1, Integer.valueOf(7), bob, false));
        session.getDispatcher().sendEvent(new LocateEvent(this, 2, Integer.valueOf(8), new STGroup(new STId("team", ""), "team", "")));
        session.getDispatcher().sendEvent(new AlertEvent(this, 1, bob));
        for (int i = 0; i < 3; i++) {
            assertNotNull("request " + i + " was not answered", failures.poll(10, TimeUnit.SECONDS));
        }
    }
}
