package com.pelrara.sametime.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.chat.ChatSendField;
import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.AwarenessHandler;
import stubs.community.ResolveHandler;

/**
 * The host's start-chat call opens a chat window whose typed message the other user receives.
 * STProxy.cStartChat hands the name to ChatUI.create1On1Chat; STProxy itself can't log in here,
 * since its login callback calls a native method no JUnit JVM has, so the test takes that path.
 */
public class StartChatTest {
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(AwarenessHandler.SERVICE_TYPE, new AwarenessHandler(community.server));
        community.server.registerService(ResolveHandler.SERVICE_TYPE, new ResolveHandler(community.server));
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
        community.close();
    }

    @Test
    public void typedMessageReachesPartner() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.im.ImComp",
                "com.pelrara.sametime.places.PlacesComp", "com.pelrara.sametime.post.PostComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp", "com.pelrara.sametime.commui.CommUIComp",
                "com.pelrara.sametime.chatui.ChatUIComp");
        STSession bob = community.login("bob", "bob-pw", "com.pelrara.sametime.im.ImComp");
        InstantMessagingService bobIm = (InstantMessagingService) bob.getCompApi("com.pelrara.sametime.im.ImComp");
        bobIm.registerImType(1);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        bobIm.addImServiceListener(new ImServiceListener() {
            public void imReceived(ImEvent event) {
                event.getIm().addImListener(new ImAdapter() {
                    public void textReceived(ImEvent e) {
                        received.add(e.getText());
                    }
                });
            }
        });

        ((ChatUI) alice.getCompApi("com.pelrara.sametime.chatui.ChatUIComp")).create1On1Chat("bob");

        ChatFrame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ChatFrame && w.isShowing())
                    frame = (ChatFrame) w;
        }
        assertNotNull("no chat window", frame);
        ChatSendField field = find(frame, ChatSendField.class);
        assertNotNull("no send field", field);
        field.setText("hello bob");
        field.submitText();

        assertEquals("hello bob", received.poll(10, TimeUnit.SECONDS));
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
