package com.pelrara.sametime.announcementui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.announcement.AnnouncementEvent;
import com.pelrara.sametime.announcement.AnnouncementListener;
import com.pelrara.sametime.announcement.AnnouncementService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** The send dialog sends the typed announcement to its recipient. */
public class AnnouncementDialogTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        // Disposes every window, so no dialog carries over into the next test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void typedAnnouncementReachesRecipient() throws Exception {
        // The UI needs the awareness, announcement and resource loader components as well.
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.announcement.AnnouncementComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.announcementui.AnnouncementUIComp");
        STSession bob = community.login("bob", "bob-pw", "com.pelrara.sametime.announcement.AnnouncementComp");
        final BlockingQueue<AnnouncementEvent> received = new LinkedBlockingQueue<AnnouncementEvent>();
        ((AnnouncementService) bob.getCompApi("com.pelrara.sametime.announcement.AnnouncementComp"))
                .addAnnouncementListener(new AnnouncementListener() {
                    public void announcementReceived(AnnouncementEvent event) {
                        received.add(event);
                    }
                });
        AnnouncementUI ui = (AnnouncementUI) alice.getCompApi("com.pelrara.sametime.announcementui.AnnouncementUIComp");
        // The dialog opens asynchronously; it is polled for up to 100 × 100 ms = 10 s.
        ui.sendAnnouncement(new STObject[] { new STUser(new STId("bob", ""), "Bob Baker", "") });

        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            // displayable: a dialog still in its constructor is listed and reads as showing
            for (Window w : Window.getWindows())
                if (w instanceof SendAnnouncementDialog && w.isShowing() && w.isDisplayable())
                    dialog = (Dialog) w;
        }
        assertNotNull("no announcement dialog", dialog);
        // The first TextArea found, depth first.
        find(dialog, TextArea.class, null).setText("Meeting at three");
        Button send = find(dialog, Button.class, "Send");
        // Dispatched directly to the button, without a mouse click.
        send.dispatchEvent(new ActionEvent(send, ActionEvent.ACTION_PERFORMED, send.getLabel()));

        AnnouncementEvent event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no announcement", event);
        assertEquals("alice", event.getSender().getId().getId());
        // The dialog appends "\r\n" to the typed text.
        assertEquals("Meeting at three\r\n", event.getMsgText());
    }

    @Test
    public void announcementShownWhenServiceLoadsAfterUi() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.announcement.AnnouncementComp");
        // Bob's UI is listed before the announcement service it uses, and must still show the
        // announcement.
        community.login("bob", "bob-pw", "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.announcementui.AnnouncementUIComp",
                "com.pelrara.sametime.announcement.AnnouncementComp");
        ((AnnouncementService) alice.getCompApi("com.pelrara.sametime.announcement.AnnouncementComp")).sendAnnouncement(
                new STObject[] { new STUser(new STId("bob", ""), "Bob Baker", "") }, false, "Hello");

        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                shown |= w instanceof AnnouncementDialog && w.isShowing() && w.isDisplayable();
        }
        assertTrue("bob was shown no announcement", shown);
    }

    /**
     * Depth-first search. A non-null label is read through a Button cast, so only pass one when
     * looking for Buttons; a null label matches the first of the type.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
