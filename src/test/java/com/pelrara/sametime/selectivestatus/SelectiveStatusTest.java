package com.pelrara.sametime.selectivestatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** While alice is active, bob, on her selective status list, sees the list's display status; once she removes it, her own. */
public class SelectiveStatusTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Blocks for the next status bob sees for alice, and fails rather than hangs if none comes
     * within 10 seconds.
     */
    private static short next(BlockingQueue<Short> seen) throws InterruptedException {
        Short status = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status for alice", status);
        return status.shortValue();
    }

    @Test
    public void listedWatcherSeesDisplayStatus() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.selectivestatus.SelectiveStatusComp");
        STSession bob = community.login("bob", "bob-pw", "com.pelrara.sametime.awareness.AwarenessComp");
        final BlockingQueue<Short> seen = new LinkedBlockingQueue<Short>();
        WatchList watch = ((AwarenessService) bob.getCompApi("com.pelrara.sametime.awareness.AwarenessComp")).createWatchList();
        watch.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                // Only alice is on the watch list, so the first watched user is always her.
                seen.add(Short.valueOf(event.getWatchedUsers()[0].getStatus().getStatusType()));
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        watch.addItem(new STUser(new STId("alice", ""), "alice", ""));
        // Before any list exists, bob sees alice's own status.
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, next(seen));

        SelectiveStatusService service = (SelectiveStatusService) alice.getCompApi("com.pelrara.sametime.selectivestatus.SelectiveStatusComp");
        final BlockingQueue<String> told = new LinkedBlockingQueue<String>();
        // The proxy records the name of every listener method called, so no method of the
        // interface has to be written out; it always returns null.
        service.addSelectiveStatusListener((SelectiveStatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SelectiveStatusListener.class }, (proxy, method, args) -> told.add(method.getName()) ? null : null));
        // Bob alone is on the list, so only he should see AWAY while alice stays ACTIVE.
        SelectiveStatusList list = service.createList(false, false, STUserStatus.ST_USER_STATUS_AWAY,
                STUserStatus.ST_USER_STATUS_ACTIVE, new STUser[] { new STUser(new STId("bob", ""), "bob", "") });
        service.update(list);
        assertEquals(STUserStatus.ST_USER_STATUS_AWAY, next(seen));

        // Other callbacks may come first and are skipped; the list is removed only once
        // statusListUpdated has arrived, and the test fails if it never does within 10 seconds.
        String event;
        do {
            event = told.poll(10, TimeUnit.SECONDS);
            assertNotNull("the list was not kept", event);
        } while (!event.equals("statusListUpdated"));
        service.remove(list);
        // With the list removed, bob sees her own ACTIVE status again.
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, next(seen));
    }
}
