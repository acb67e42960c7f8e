/*
 * Builds buddy lists through the XML buddy list service and saves them to the community's storage.
 * Later logins read them back through getBuddyList. A listener on each service queues every event
 * except ids 101 and 102, so events from all sessions share one queue and each poll takes the
 * next. Save answers carry id 7 and load answers id 3.
 */
package com.pelrara.sametime.buddylist.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.buddylist.xml.internal.XmlBaseGroup;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.storage.StorageService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A buddy list saved as XML in the community's storage loads back with its groups, merged with the classic one in the session that reads it. */
public class XmlBuddyListStorageTest {
    /**
     * service() looks up the storage component at index 0 and the list manager at index 1.
     */
    private static final String[] COMPONENTS = { "com.pelrara.sametime.storage.StorageComp",
            "com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr" };

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private final BlockingQueue<XmlBuddyListEvent> events = new LinkedBlockingQueue<XmlBuddyListEvent>();

    private XmlBuddyListService service(STSession session) {
        ((StorageService) session.getCompApi(COMPONENTS[0])).enableBuffering(true);
        XmlBuddyListService service = (XmlBuddyListService) session.getCompApi(COMPONENTS[1]);
        service.addBuddyListListener(new XmlBuddyListListener() {
            public void handleBuddyListEvent(XmlBuddyListEvent event) {
                // Ids 101 and 102 are left out, so the queue holds only the answers the tests wait
                // for.
                if (event.getId() != 101 && event.getId() != 102) {
                    events.add(event);
                }
            }
        });
        return service;
    }

    @Test
    public void savedListLoadsBackWithGroups() throws Exception {
        XmlBuddyListService service = service(community.login("alice", "alice-pw", COMPONENTS));
        XmlBuddyList list = service.createNewBuddyList();
        XmlPrivateGroup work = service.createPrivateGroup("Work");
        work.addPerson(service.createPerson("bob", false, "Bob Baker", ""));
        XmlPrivateGroup team = service.createPrivateGroup("Team");
        // Team is nested under Work rather than added as a root, which the load checks through
        // getSubGroups.
        work.addSubGroup(team);
        list.addRootGroup(work);
        list.addRootGroup(service.createPublicGroup("sales-dept", ""));
        // Saving is answered by event 7, polled next.
        service.saveBuddyList(list);
        XmlBuddyListEvent stored = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("not stored", stored);
        assertEquals(7, stored.getId());

        // A second login reads what the first stored, not that session's memory.
        XmlBuddyListService later = service(community.login("alice", "alice-pw", COMPONENTS));
        later.getBuddyList();
        XmlBuddyListEvent got = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("not retrieved", got);
        assertEquals(3, got.getId());
        // Roots come back in the order they were added: Work, then the public group.
        XmlGroup[] roots = got.getBuddyList().getRootGroups();
        assertEquals(2, roots.length);
        assertEquals("Work", roots[0].getName());
        assertTrue(roots[0] instanceof XmlPrivateGroup);
        XmlPrivateGroup gotWork = (XmlPrivateGroup) roots[0];
        assertEquals("bob", gotWork.getPersons()[0].getContactId());
        assertEquals("Bob Baker", gotWork.getPersons()[0].getDisplayName());
        assertEquals("Team", gotWork.getSubGroups()[0].getName());
        assertTrue(roots[1] instanceof XmlPublicGroup);
        assertEquals("sales-dept", roots[1].getId());
    }

    /** The user saves a list under both keys, then another under the XML key alone, so a new session merges them. */
    private void saveListsToMerge(String user, String password) throws Exception {
        // Each loop round saves a one-group list and waits for its 7 before going on, so the saves
        // cannot overlap.
        XmlBuddyListService first = service(community.login(user, password, COMPONENTS));
        for (String group : new String[] { "Work", "Team" }) {
            XmlBuddyList list = first.createNewBuddyList();
            list.addRootGroup(first.createPrivateGroup(group));
            first.saveBuddyList(list);
            assertEquals(7, events.poll(10, TimeUnit.SECONDS).getId());
            // Synchronizing is turned off after the first save, so the Team list goes only under
            // the XML key.
            first.setSynchronizeBuddyLists(false);
        }
    }

    @Test
    public void mergedListBelongsToTheSessionThatMergedIt() throws Exception {
        saveListsToMerge("alice", "alice-pw");
        // Alice's merge runs first, so the check below tells whether bob's merged list belongs to
        // bob's session.
        service(community.login("alice", "alice-pw", COMPONENTS)).getBuddyList();
        assertEquals(3, events.poll(10, TimeUnit.SECONDS).getId());

        saveListsToMerge("bob", "bob-pw");
        XmlBuddyListService bob = service(community.login("bob", "bob-pw", COMPONENTS));
        bob.getBuddyList();
        XmlBuddyListEvent merged = events.poll(10, TimeUnit.SECONDS);
        assertEquals(3, merged.getId());
        XmlPrivateGroup added = bob.createPrivateGroup("New");
        merged.getBuddyList().addRootGroup(added);
        // A group added to the merged list should take the community id of bob's service, the same
        // as a group bob creates now.
        assertEquals(((XmlBaseGroup) bob.createPublicGroup("sales-dept", "")).getUimCommunityId(),
                ((XmlBaseGroup) added).getUimCommunityId());
    }
}
