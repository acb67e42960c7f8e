package com.pelrara.sametime.offlinemessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A message alice left for bob waits in the service's file and reaches bob once, when he logs in; an expired one does not. */
public class OfflineMessageTest {
    private static final String COMP = "com.pelrara.sametime.offlinemessages.OfflineMessageComp";
    private final BlockingQueue<OfflineMessageEvent> events = new LinkedBlockingQueue<OfflineMessageEvent>();
    private StandInCommunity community;
    private File messages;

    @Before
    public void setUp() throws Exception {
        messages = File.createTempFile("offline", ".txt");
        FileWriter w = new FileWriter(messages);
        // Two messages from alice to bob. Per the class comment, the first is the expired one, so
        // only the second is expected at login.
        w.write("1000|2000|alice|bob|expired long ago\n1000|4102444800000|alice|bob|see you tomorrow\n");
        w.close();
        // Set before the server starts below.
        System.setProperty("communityserver.offlinemessages", messages.getPath());
        // Not a @Rule, because the property must be set first. Listening in loaded registers on
        // each session as its components load, so the event sent at login is not missed.
        community = new StandInCommunity() {
            protected void loaded(STSession session) {
                ((OfflineMessageComp) session.getCompApi(COMP)).addOfflineMessageListener(events::add);
            }
        };
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The file is deleted only after the server is closed.
        community.close();
        messages.delete();
    }

    @Test
    public void waitingMessageDeliveredOnce() throws Exception {
        STSession bob = community.login("bob", "bob-pw", COMP);
        OfflineMessageEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no offline messages at login", event);
        assertEquals(1, event.getOfflineMessages().size());
        OfflineMessage m = (OfflineMessage) event.getOfflineMessages().get(0);
        assertEquals("alice", m.getSenderUID());
        // The file holds only the id "alice", so the display name comes from the server's users.
        assertEquals("Alice Archer", m.getSenderName());
        assertEquals("see you tomorrow", m.getMessage());

        ((OfflineMessageComp) bob.getCompApi(COMP)).getOfflineMessages();
        // A request after delivery gets an empty list, which shows the message was handed out
        // once.
        event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to the request", event);
        assertEquals(0, event.getOfflineMessages().size());
    }
}
