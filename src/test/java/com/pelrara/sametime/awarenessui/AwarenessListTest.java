package com.pelrara.sametime.awarenessui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.awt.Frame;
import java.awt.Window;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** A logged-in user's awareness list shows a watched user's status. */
public class AwarenessListTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        // Every window, this frame included, is disposed, so no AWT window outlives the test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void watchedUserStatusIsShown() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        STSession bob = community.login("bob", "bob-pw");
        ((CommunityService) bob.getCompApi("com.pelrara.sametime.community.STBase")).getLogin()
                .changeMyStatus(new STUserStatus(STUserStatus.ST_USER_STATUS_AWAY, 0, "at lunch"));

        Frame frame = new Frame();
        AwarenessList list = new AwarenessList(alice, false);
        frame.add(list);
        frame.setSize(200, 200);
        // The frame is shown, and the list is checked to be showing, before any user is added.
        frame.setVisible(true);
        assertTrue(list.isShowing());
        list.addUsers(new STUser[] { new STUser(new STId("bob", ""), "Bob Baker", "") });

        STWatchedUser[] items = list.getItems();
        // The loop polls up to 100 times at 100 ms, about 10 seconds. It stops once bob's status
        // is away, since the status can still be null or active at first.
        for (int i = 0; i < 100 && (items.length == 0 || items[0].getStatus() == null
                || items[0].getStatus().getStatusType() != STUserStatus.ST_USER_STATUS_AWAY); i++) {
            Thread.sleep(100);
            items = list.getItems();
        }
        assertEquals(1, items.length);
        assertEquals("bob", items[0].getId().getId());
        assertEquals(STUserStatus.ST_USER_STATUS_AWAY, items[0].getStatus().getStatusType());
        assertEquals("at lunch", items[0].getStatus().getStatusDescription());
    }
}
