package com.pelrara.sametime.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatSendField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The host's start-chat call opens the chat window with the partner named, and a line typed in it
 * shows in the partner's chat window.
 * STProxy.cStartChat hands the name to ChatUI.create1On1Chat; STProxy itself can't log in here,
 * since its login callback calls a native method no JUnit JVM has, so the test takes that path.
 */
public class StartChatTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        // Disposing every window keeps a chat frame from this test out of the next test's window
        // search.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void typedMessageReachesPartner() throws Exception {
        String[] components = { "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.im.ImComp",
                "com.pelrara.sametime.places.PlacesComp", "com.pelrara.sametime.post.PostComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp", "com.pelrara.sametime.commui.CommUIComp",
                "com.pelrara.sametime.chatui.ChatUIComp" };
        STSession alice = community.login("alice", "alice-pw", components);
        community.login("bob", "bob-pw", components);

        ((ChatUI) alice.getCompApi("com.pelrara.sametime.chatui.ChatUIComp")).create1On1Chat("bob");

        // null excludes no window, so the first showing chat frame here is alice's.
        ChatFrame frame = waitForFrame(null);
        assertNotNull("no chat window", frame);
        ChatSendField field = find(frame, ChatSendField.class);
        assertNotNull("no send field", field);
        // The header shows bob's display name, not his login id "bob".
        assertEquals("To: Bob Baker", find(frame, Label.class).getText());
        field.setText("hello bob");
        field.submitText();

        // Alice's frame is passed so it is skipped; bob's window is any other showing chat frame.
        ChatFrame bobFrame = waitForFrame(frame);
        assertNotNull("no chat window for bob", bobFrame);
        ChatArea transcript = find(bobFrame, ChatArea.class);
        // Wait up to 100 × 100 ms = 10 s for the transcript to fill.
        for (int i = 0; i < 100 && transcript.getAllText().length == 0; i++)
            Thread.sleep(100);
        // The line carries the sender's display name before the text.
        assertEquals("[Alice Archer hello bob]", Arrays.toString(transcript.getAllText()));
    }

    /**
     * The first showing chat window other than the one given. A window still in its constructor is
     * already listed and reads as showing until Window's own init clears visible; only a shown one
     * is displayable.
     */
    private static ChatFrame waitForFrame(ChatFrame other) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof ChatFrame && w != other && w.isShowing() && w.isDisplayable())
                    return (ChatFrame) w;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Depth-first in component order; returns the first match, or null if there is none.
     */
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
