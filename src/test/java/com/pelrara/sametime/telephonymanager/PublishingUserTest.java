/*
 * Drives telephony status publication end to end against the community the JUnit rule provides. A
 * watcher session logs in, watches bob and puts its status and attribute events into one queue,
 * while the adapter's session puts the ids of its telephony events into a second queue. The test
 * starts the adapter with the community's port and a temporary resolve cache directory and waits
 * for event 900. It then posts three telephony events and checks, in order, the attribute, a user
 * attribute and the removal the watcher sees.
 */
package com.pelrara.sametime.telephonymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The telephony adapter of an application reads the servers of the community, logs in to them as
 * a server application, resolves a telephony user by name and publishes the user's telephony status; a
 * user watching that user sees it, its removal, and a user attribute the adapter publishes.
 */
public class PublishingUserTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making a directory of the
        // same name gives each test its own empty cache directory.
        cacheDir = File.createTempFile("telephony", "");
        cacheDir.delete();
        cacheDir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Only the files directly inside are removed before the directory itself, since
        // File.delete does not remove a non-empty directory.
        File[] files = cacheDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        cacheDir.delete();
    }

    /** The next event of the queue that is of the type, failing after ten quiet seconds. */
    private static <T> T next(BlockingQueue<Object> queue, Class<T> type, String what) throws InterruptedException {
        Object event;
        do {
            // Each poll waits up to ten seconds, and a null result fails the test with the given
            // message; events of other types are dropped and the loop polls again.
            event = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(what, event);
        } while (!type.isInstance(event));
        return type.cast(event);
    }

    @Test
    public void watcherSeesTheStatusTheAdapterPublishes() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp");
        AwarenessService awareness = (AwarenessService) alice.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        WatchList list = awareness.createWatchList();
        list.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                seen.add(event);
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        list.addAttrListener(new AttributeAdapter() {
            public void attrChanged(AttributeEvent event) {
                seen.add(event);
            }

            public void attrRemoved(AttributeEvent event) {
                seen.add(event);
            }
        });
        // Waiting for bob's first status event makes sure the watch is in place before the adapter
        // publishes anything.
        list.addItem(new STUser(new STId("bob", ""), "bob", ""));
        next(seen, StatusEvent.class, "no status for bob");

        STSession application = new STSession("telephony application");
        TelephonyAdapterImpl adapter = new TelephonyAdapterImpl(application);
        final BlockingQueue<Object> told = new LinkedBlockingQueue<Object>();
        // Registered before start, so no telephony event of the application session is missed;
        // only the numeric ids of TelephonyEvents are queued.
        application.getDispatcher().addSTEventListener(new STEventListener() {
            public void processSTEvent(STEvent event) {
                if (event instanceof TelephonyEvent) {
                    told.add(Integer.valueOf(event.getId()));
                }
            }

            public void componentLoaded(STCompApi api) {
            }
        });
        application.start();
        Properties telephony = new Properties();
        telephony.setProperty("connecting.server.dns", "localhost");
        telephony.setProperty("connecting.server.port", String.valueOf(community.server.getPort()));
        Properties resolve = new Properties();
        resolve.setProperty("cache.persistent.file.path", cacheDir.getPath());
        // Only the telephony server address and port and the resolve cache path are given; the
        // other arguments are null or zero.
        adapter.initiate(null, null, 0, telephony, null, resolve);
        Object state;
        // Ids other than 900 are skipped, and each poll allows ten seconds, so the test fails if
        // 900 does not come within ten seconds of the previous event.
        do {
            state = told.poll(10, TimeUnit.SECONDS);
            assertNotNull("the community did not become available", state);
        } while (!Integer.valueOf(900).equals(state));

        // Event 702 names the user by the display name "Bob Baker" and carries 2; the watcher sees
        // it on bob's watched object as attribute key 0x190 with the string "2".
        adapter.postEvent(new TelephonyEvent(this, 702, null, "Bob Baker", 2, -1));
        AttributeEvent attr = next(seen, AttributeEvent.class, "no attribute for bob");
        STExtendedAttribute attribute = attr.getAttributeList()[0];
        assertEquals("bob", attr.getWatchedObject().getId().getId());
        assertEquals(0x190, attribute.getKey());
        assertEquals("2", attribute.getString());

        // Event 704 brings its own attribute key 0x191 and text, and both arrive unchanged in the
        // next attribute event.
        adapter.postEvent(new TelephonyEvent(this, 704, null, "Bob Baker", -1, 0x191, "on a call"));
        attr = next(seen, AttributeEvent.class, "no user attribute for bob");
        assertEquals(0x191, attr.getAttributeList()[0].getKey());
        assertEquals("on a call", attr.getAttributeList()[0].getString());

        // Event 703 for the same user leads to an attribute event with id 602 naming key 0x190,
        // the key that event 702 published.
        adapter.postEvent(new TelephonyEvent(this, 703, null, "Bob Baker", 0, -1));
        AttributeEvent removed = next(seen, AttributeEvent.class, "the attribute was not removed");
        assertEquals(602, removed.getId());
        assertEquals(0x190, removed.getAttributeKey());
    }
}
