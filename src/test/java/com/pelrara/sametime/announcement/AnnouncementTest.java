package com.pelrara.sametime.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** An announcement goes by multicast over the stand-in server to the user it names. */
public class AnnouncementTest {
    private static final String ANNOUNCEMENT_COMP = "com.pelrara.sametime.announcement.AnnouncementComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void announcementArrives() throws Exception {
        STSession alice = community.login("alice", "alice-pw", ANNOUNCEMENT_COMP);
        STSession bob = community.login("bob", "bob-pw", ANNOUNCEMENT_COMP);
        final BlockingQueue<AnnouncementEvent> received = new LinkedBlockingQueue<AnnouncementEvent>();
        ((AnnouncementService) bob.getCompApi(ANNOUNCEMENT_COMP)).addAnnouncementListener(new AnnouncementListener() {
            public void announcementReceived(AnnouncementEvent event) {
                received.add(event);
            }
        });

        ((AnnouncementService) alice.getCompApi(ANNOUNCEMENT_COMP)).sendAnnouncement(
                new STObject[] { new STUser(new STId("bob", ""), "bob", "") }, true, "Meeting at three");
        // Waits up to 10 s; null means nothing arrived.
        AnnouncementEvent event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no announcement", event);
        assertEquals("Meeting at three", event.getMsgText());
        assertEquals("alice", event.getSender().getId().getId());
        assertTrue(event.isResponseAllowed());
    }
}
