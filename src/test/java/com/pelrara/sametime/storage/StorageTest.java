package com.pelrara.sametime.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** An attribute stored through the storage service is read back, in a later session too. */
public class StorageTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Answers and availability notices go to separate queues, so waiting for one never consumes
     * the other.
     */
    private final BlockingQueue<StorageEvent> events = new LinkedBlockingQueue<StorageEvent>();
    private final BlockingQueue<StorageEvent> available = new LinkedBlockingQueue<StorageEvent>();

    private StorageService storage(STSession session) {
        StorageService storage = (StorageService) session.getCompApi("com.pelrara.sametime.storage.StorageComp");
        // Each call adds a listener to that session's service, and both sessions feed the same
        // queues.
        storage.addStorageServiceListener(new StorageServiceListener() {
            public void attrQueried(StorageEvent event) {
                events.add(event);
            }

            public void attrStored(StorageEvent event) {
                events.add(event);
            }

            public void serviceAvailable(StorageEvent event) {
                available.add(event);
            }

            public void serviceUnavailable(StorageEvent event) {
            }

            public void attrUpdated(StorageEvent event) {
            }
        });
        return storage;
    }

    /**
     * Requests are made only after the service reports itself available; each call consumes one
     * notice.
     */
    private StorageService ready(StorageService storage) throws InterruptedException {
        assertNotNull("storage service not available", available.poll(10, TimeUnit.SECONDS));
        return storage;
    }

    /**
     * Events for other request ids are dropped, so answers may arrive in any order; fails if 10
     * seconds pass without an event.
     */
    private StorageEvent next(Integer requestId) throws InterruptedException {
        while (true) {
            StorageEvent event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer to request " + requestId, event);
            if (requestId.equals(event.getRequestId())) {
                return event;
            }
        }
    }

    @Test
    public void storedAttributeIsReadBack() throws Exception {
        String comp = "com.pelrara.sametime.storage.StorageComp";
        StorageService storage = ready(storage(community.login("alice", "alice-pw", comp)));
        // storeAttr returns the request id its answer carries; a result of 0 is success.
        Integer stored = storage.storeAttr(new STAttribute(1001, "blue"));
        assertEquals(0, next(stored).getRequestResult());

        // A second login as alice shows the value outlives the first session.
        StorageService later = ready(storage(community.login("alice", "alice-pw", comp)));
        StorageEvent queried = next(later.queryAttr(1001));
        assertEquals(0, queried.getRequestResult());
        STAttribute attr = (STAttribute) queried.getAttrList().elementAt(0);
        assertEquals(1001, attr.getKey());
        assertEquals("blue", attr.getString());

        StorageEvent missing = next(later.queryAttr(1002));
        // A key never stored is answered with result 0x11, not 0.
        assertEquals(0x11, missing.getRequestResult());
    }
}
