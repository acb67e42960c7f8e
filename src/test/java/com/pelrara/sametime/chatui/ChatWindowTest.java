package com.pelrara.sametime.chatui;

import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.InstantMessagingService;

import java.awt.Frame;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.AwarenessHandler;

/** Starting a one-on-one chat opens the chat window. */
public class ChatWindowTest {
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(AwarenessHandler.SERVICE_TYPE, new AwarenessHandler(community.server));
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
        community.close();
    }

    @Test
    public void chatWindowOpens() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.im.ImComp",
                "com.pelrara.sametime.places.PlacesComp", "com.pelrara.sametime.post.PostComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp", "com.pelrara.sametime.commui.CommUIComp",
                "com.pelrara.sametime.chatui.ChatUIComp");
        STSession bob = community.login("bob", "bob-pw", "com.pelrara.sametime.im.ImComp");
        ((InstantMessagingService) bob.getCompApi("com.pelrara.sametime.im.ImComp")).registerImType(1);
        ChatUI chat = (ChatUI) alice.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        chat.create1On1ChatById(new STUser(new STId("bob", ""), "Bob Baker", ""));

        Frame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ChatFrame && w.isShowing())
                    frame = (Frame) w;
        }
        assertNotNull("no chat window", frame);
    }
}
