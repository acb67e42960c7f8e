package com.pelrara.sametime.awareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Two users logged in to the stand-in server: one sees the other's status through a watch list, online while one of his logins is on. */
public class AwarenessWatchTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void watcherSeesStatusChanges() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp");
        STSession bob = community.login("bob", "bob-pw");

        AwarenessService awareness = (AwarenessService) alice.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        // The queue is unbounded, and one status event can carry several users. Each user is
        // queued on its own, so one poll reads one user.
        final BlockingQueue<STWatchedUser> seen = new LinkedBlockingQueue<STWatchedUser>();
        WatchList list = awareness.createWatchList();
        list.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                STWatchedUser[] users = event.getWatchedUsers();
                for (int i = 0; i < users.length; i++) {
                    seen.add(users[i]);
                }
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        list.addItem(new STUser(new STId("bob", ""), "bob", ""));

        // The first event after addItem is bob's current status, which is active because he has
        // just logged in.
        STWatchedUser first = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status for bob", first);
        assertEquals("bob", first.getId().getId());
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, first.getStatus().getStatusType());

        CommunityService bobCommunity = (CommunityService) bob.getCompApi("com.pelrara.sametime.community.STBase");
        bobCommunity.getLogin().changeMyStatus(new STUserStatus(STUserStatus.ST_USER_STATUS_AWAY, 0, "at lunch"));
        // The change bob makes arrives as a new event that carries both the type and the
        // description.
        STWatchedUser away = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status change", away);
        assertEquals(STUserStatus.ST_USER_STATUS_AWAY, away.getStatus().getStatusType());
        assertEquals("at lunch", away.getStatus().getStatusDescription());

        // A second login by the same user also produces a status event. That event is consumed
        // here, so the next poll sees the logout.
        STSession bob2 = community.login("bob", "bob-pw");
        assertNotNull("no status for bob's second login", seen.poll(10, TimeUnit.SECONDS));
        bobCommunity.logout();
        // Bob stays active after this logout because his second login is still on.
        STWatchedUser stays = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status after one logout", stays);
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, stays.getStatus().getStatusType());

        ((CommunityService) bob2.getCompApi("com.pelrara.sametime.community.STBase")).logout();
        // Offline is reported only once his last login is gone.
        STWatchedUser gone = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no logout", gone);
        assertEquals(STUserStatus.ST_USER_STATUS_OFFLINE, gone.getStatus().getStatusType());
    }
}
