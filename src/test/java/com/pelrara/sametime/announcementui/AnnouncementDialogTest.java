package com.pelrara.sametime.announcementui;

import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Dialog;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Asking to send an announcement opens the send dialog. */
public class AnnouncementDialogTest {
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
        community.close();
    }

    @Test
    public void sendDialogOpens() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.announcement.AnnouncementComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.announcementui.AnnouncementUIComp");
        AnnouncementUI ui = (AnnouncementUI) alice.getCompApi("com.pelrara.sametime.announcementui.AnnouncementUIComp");
        ui.sendAnnouncement(new STObject[] { new STUser(new STId("bob", ""), "Bob Baker", "") });

        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof SendAnnouncementDialog && w.isShowing())
                    dialog = (Dialog) w;
        }
        assertNotNull("no announcement dialog", dialog);
    }
}
