/*
 * Logs in through the community rule with the storage and buddy list components, and sends BLEvent
 * requests on the session's dispatcher. A listener queues only the answers, and each test polls
 * them in order. The list written by one session is read by a fresh login. The second test
 * switches the shared static storage key and restores it in finally.
 */
package com.pelrara.sametime.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.storage.StorageService;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A buddy list saved under storage key 0 (or 8192 as XML) loads back with its groups. */
public class ClassicBuddyListStorageTest {
    /**
     * The storage component comes first because session() looks it up by index 0.
     */
    private static final String[] COMPONENTS = { "com.pelrara.sametime.storage.StorageComp",
            "com.pelrara.sametime.buddylist.BLComp" };

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private final BlockingQueue<BLEvent> events = new LinkedBlockingQueue<BLEvent>();

    private STSession session() throws Exception {
        // Each call is a new login, so the load in savedListLoadsBackWithGroups reads what an
        // earlier session stored.
        STSession session = community.login("alice", "alice-pw", COMPONENTS);
        ((StorageService) session.getCompApi(COMPONENTS[0])).enableBuffering(true);
        session.getDispatcher().addSTEventListener(new STEventListener() {
            public void processSTEvent(STEvent event) {
                // Requests 10 and 11 are dispatched on the same channel, so only ids from 103 up,
                // the answers, are queued.
                if (event instanceof BLEvent && event.getId() >= 103) {
                    events.add((BLEvent) event);
                }
            }

            public void componentLoaded(STCompApi comp) {
            }
        });
        return session;
    }

    @Test
    public void savedListLoadsBackWithGroups() throws Exception {
        Vector users = new Vector();
        users.addElement(new STBLUser(new STId("bob", "example"), "Bob Baker", "", "Bobby"));
        Vector groups = new Vector();
        groups.addElement(new PrivateGroup("My Work", "My Work", "", true, users));
        groups.addElement(new PublicGroup(new STId("sales-dept", "example"), "Sales", "", false));
        // Id 11 stores the list; 105 is the answer the test waits for.
        session().getDispatcher().sendEvent(new BLEvent(this, 11, new BL(groups)));
        // poll returns null after 10 seconds, which assertNotNull then reports.
        BLEvent stored = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("not stored", stored);
        assertEquals(105, stored.getId());

        // Id 10 asks a fresh session for the stored list, answered by 103.
        session().getDispatcher().sendEvent(new BLEvent(this, 10));
        BLEvent got = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("not retrieved", got);
        assertEquals(103, got.getId());
        Vector gotGroups = got.getBL().getblGroups();
        assertEquals(2, gotGroups.size());
        // The groups come back in the order they were saved: the private group first, the public
        // one second.
        PrivateGroup work = (PrivateGroup) gotGroups.elementAt(0);
        assertEquals("My Work", work.getName());
        assertTrue(work.getGroupOpenStatus());
        BLUser bob = (BLUser) work.getUsersInGroup().elementAt(0);
        assertEquals("bob", bob.getId().getId());
        assertEquals("example", bob.getId().getCommunityName());
        assertEquals("Bob Baker", bob.getName());
        assertEquals("Bobby", bob.getNickName());
        PublicGroup sales = (PublicGroup) gotGroups.elementAt(1);
        assertEquals("sales-dept", sales.getBLId());
        assertEquals("Sales", sales.getName());
    }

    @Test
    public void xmlListStoredAgainComesBackWithItsNewGroups() throws Exception {
        // The key is static and shared by every session, so it is set back in finally even when an
        // assertion fails.
        BLServiceImpl.m_buddyListAttrKey = BLServiceImpl.XML_BUDDY_LIST_ATTR_KEY;
        try {
            STSession session = session();
            for (String name : new String[] { "Work", "Team" }) {
                Vector groups = new Vector();
                groups.addElement(new PrivateGroup(name, name, "", true, new Vector()));
                session.getDispatcher().sendEvent(new BLEvent(this, 11, new BL(groups)));
                BLEvent stored = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("not stored", stored);
                assertEquals(105, stored.getId());
                // Each answer must carry the list just sent, so the second round must report Team,
                // not the earlier Work.
                assertEquals(name, ((BLGroup) stored.getBL().getblGroups().elementAt(0)).getName());
            }
        } finally {
            BLServiceImpl.m_buddyListAttrKey = BLServiceImpl.BUDDY_LIST_ATTR_KEY;
        }
    }
}
