package com.pelrara.sametime.commui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.guiutils.misc.TextPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** A refused login makes the community UI show its error popup, which says why. */
public class LoginPopupTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Kept in a field so tearDown can stop and unload this session, which the test builds itself
     * rather than taking from the community rule.
     */
    private STSession session;

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
        session.stop();
        session.unloadSession();
    }

    @Test
    public void badPasswordShowsErrorPopup() throws Exception {
        session = new STSession();
        session.loadComponents(new String[] { "com.pelrara.sametime.community.STBase",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.commui.CommUIComp" });
        CommunityService base = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        base.setConnectivity(new Connection[] { new SocketConnection(community.server.getPort(), 5000) });
        session.start();
        // The password is wrong, so the login is refused and CommUIComp answers with the popup.
        base.loginByPassword("localhost", "alice", "wrong");

        Dialog popup = null;
        // Sleeping before each look gives the refusal time to arrive; the wait is at most 10 s.
        for (int i = 0; i < 100 && popup == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && "Error".equals(((Dialog) w).getTitle()))
                    popup = (Dialog) w;
        }
        assertNotNull("no error popup", popup);
        String message = text(popup);
        assertTrue(message, message.contains("user name or password is not correct"));
    }

    /** The lines of the popup's text panel, which draws them and keeps no label. */
    private static String text(Container c) throws Exception {
        for (Component child : c.getComponents()) {
            if (child instanceof TextPanel) {
                // The text lives in TextPanel's private field "lines", so renaming that field
                // breaks this test.
                Field lines = TextPanel.class.getDeclaredField("lines");
                lines.setAccessible(true);
                return Arrays.toString((String[]) lines.get(child));
            }
            // Each child container is searched twice, once to test and once to return; the first
            // panel in component order wins.
            if (child instanceof Container && text((Container) child) != null)
                return text((Container) child);
        }
        // null when no TextPanel is found anywhere below c.
        return null;
    }
}
