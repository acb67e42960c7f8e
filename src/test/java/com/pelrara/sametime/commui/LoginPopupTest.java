package com.pelrara.sametime.commui;

import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.awt.Dialog;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A refused login makes the community UI show its error popup. */
public class LoginPopupTest {
    private StandInCommunity community;
    private STSession session;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
        session.stop();
        session.unloadSession();
        community.close();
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
        base.loginByPassword("localhost", "alice", "wrong");

        Dialog popup = null;
        for (int i = 0; i < 100 && popup == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && "Error popup title".equals(((Dialog) w).getTitle()))
                    popup = (Dialog) w;
        }
        assertNotNull("no error popup", popup);
    }
}
