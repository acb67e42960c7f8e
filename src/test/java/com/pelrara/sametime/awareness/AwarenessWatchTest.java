package com.pelrara.sametime.awareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.AwarenessHandler;
import stubs.community.CommunityServer;

/** Two users logged in to the stand-in server: one sees the other's status through a watch list. */
public class AwarenessWatchTest {
    private CommunityServer server;
    private File users;
    private final List<STSession> sessions = new ArrayList<STSession>();

    @Before
    public void setUp() throws Exception {
        users = File.createTempFile("users", ".txt");
        FileWriter w = new FileWriter(users);
        w.write("alice alice-pw Alice Archer\nbob bob-pw Bob Baker\n");
        w.close();
        server = new CommunityServer(0, users.getPath());
        server.registerService(AwarenessHandler.SERVICE_TYPE, new AwarenessHandler(server));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        for (STSession s : sessions) {
            s.stop();
            s.unloadSession();
        }
        server.stop();
        users.delete();
    }

    private STSession login(String user, String password) throws Exception {
        STSession session = new STSession();
        sessions.add(session);
        session.loadComponents(new String[] { "com.pelrara.sametime.community.STBase",
                "com.pelrara.sametime.awareness.AwarenessComp" });
        CommunityService community = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        community.setConnectivity(new Connection[] { new SocketConnection(server.getPort(), 5000) });
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        community.addLoginListener(new LoginListener() {
            public void loggedIn(LoginEvent event) {
                events.add("in");
            }

            public void loggedOut(LoginEvent event) {
                events.add("out");
            }
        });
        session.start();
        community.loginByPassword("localhost", user, password);
        assertEquals("in", events.poll(10, TimeUnit.SECONDS));
        return session;
    }

    @Test
    public void watcherSeesStatusChanges() throws Exception {
        STSession alice = login("alice", "alice-pw");
        STSession bob = login("bob", "bob-pw");

        AwarenessService awareness = (AwarenessService) alice.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        final BlockingQueue<STWatchedUser> seen = new LinkedBlockingQueue<STWatchedUser>();
        WatchList list = awareness.createWatchList();
        list.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                STWatchedUser[] users = event.getWatchedUsers();
                for (int i = 0; i < users.length; i++) {
                    seen.add(users[i]);
                }
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        list.addItem(new STUser(new STId("bob", ""), "bob", ""));

        STWatchedUser first = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status for bob", first);
        assertEquals("bob", first.getId().getId());
        assertEquals(STUserStatus.ST_USER_STATUS_ACTIVE, first.getStatus().getStatusType());

        CommunityService bobCommunity = (CommunityService) bob.getCompApi("com.pelrara.sametime.community.STBase");
        bobCommunity.getLogin().changeMyStatus(new STUserStatus(STUserStatus.ST_USER_STATUS_AWAY, 0, "at lunch"));
        STWatchedUser away = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no status change", away);
        assertEquals(STUserStatus.ST_USER_STATUS_AWAY, away.getStatus().getStatusType());
        assertEquals("at lunch", away.getStatus().getStatusDescription());

        bobCommunity.logout();
        STWatchedUser gone = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull("no logout", gone);
        assertEquals(STUserStatus.ST_USER_STATUS_OFFLINE, gone.getStatus().getStatusType());
    }
}
