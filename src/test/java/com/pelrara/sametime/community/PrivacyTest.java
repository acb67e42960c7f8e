package com.pelrara.sametime.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Alice keeps bob out with her privacy list: bob, who watches her, sees her offline, and her next login gets the list back. */
public class PrivacyTest {
    /**
     * Looked up on sessions that listed no components, so StandInCommunity.login loads STBase in
     * every case.
     */
    private static final String BASE = "com.pelrara.sametime.community.STBase";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void excludedWatcherSeesUserOffline() throws Exception {
        STSession alice = community.login("alice", "alice-pw");
        STSession bob = community.login("bob", "bob-pw", "com.pelrara.sametime.awareness.AwarenessComp");
        final BlockingQueue<STWatchedUser> seen = new LinkedBlockingQueue<STWatchedUser>();
        WatchList list = ((AwarenessService) bob.getCompApi("com.pelrara.sametime.awareness.AwarenessComp")).createWatchList();
        list.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                // Taking element 0 assumes each event carries one user; alice is the only item
                // watched.
                seen.add(event.getWatchedUsers()[0]);
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        list.addItem(new STUser(new STId("alice", ""), "alice", ""));
        // Alice shows active first, which proves bob sees her before the privacy change.
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, seen.poll(10, TimeUnit.SECONDS).getStatus().getStatusType());

        STPrivacyList privacy = new STPrivacyList(true);
        privacy.addUser(new STUser(new STId("bob", ""), "bob", ""));
        ((CommunityService) alice.getCompApi(BASE)).getLogin().changeMyPrivacy(privacy);
        // The privacy change must push a new status to bob's watch list within 10 s.
        STWatchedUser hidden = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status after the privacy change", hidden);
        assertEquals(STUserStatus.ST_USER_STATUS_OFFLINE, hidden.getStatus().getStatusType());

        // A second session for alice; the list has to come back from the server, not from the
        // first session.
        STSession again = community.login("alice", "alice-pw");
        // People are keyed by STId, so the key must equal new STId("bob", "").
        assertTrue(((CommunityService) again.getCompApi(BASE)).getLogin().getMyPrivacy().getPeople()
                .containsKey(new STId("bob", "")));
    }
}
