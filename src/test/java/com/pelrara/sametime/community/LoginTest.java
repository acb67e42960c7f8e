package com.pelrara.sametime.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.token.Token;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.CommunityServer;

/**
 * Logs in through STBase, loaded into a session by its class name, to the stand-in community
 * server running in this process.
 */
public class LoginTest {
    private CommunityServer server;
    private File users;
    private STSession session;
    private CommunityService community;
    /**
     * The blocking queue lets the test thread wait, with a timeout, for each listener call.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Not volatile: it is read only after events.poll returns, and the queue hand-off orders the
     * write before that read.
     */
    private LoginEvent lastEvent;

    @Before
    public void setUp() throws Exception {
        users = File.createTempFile("users", ".txt");
        FileWriter w = new FileWriter(users);
        // The user "alice" with password "secret", which the tests log in with.
        w.write("alice secret Alice Example\n");
        w.close();
        // Port 0 lets the server take a free port, read back through getPort.
        server = new CommunityServer(0, users.getPath());
        server.start();

        session = new STSession();
        session.loadComponents(new String[] { "com.pelrara.sametime.community.STBase" });
        community = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        community.setConnectivity(new Connection[] { new SocketConnection(server.getPort(), 5000) });
        // The listener is added before start, so no login event can be missed.
        community.addLoginListener(new LoginListener() {
            public void loggedIn(LoginEvent event) {
                lastEvent = event;
                events.add("loggedIn");
            }

            public void loggedOut(LoginEvent event) {
                lastEvent = event;
                events.add("loggedOut");
            }
        });
        session.start();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
        session.unloadSession();
        server.stop();
        users.delete();
    }

    @Test
    public void logsInAndOut() throws Exception {
        community.loginByPassword("localhost", "alice", "secret");
        assertEquals("loggedIn", events.poll(10, TimeUnit.SECONDS));
        assertTrue(community.isLoggedIn());
        Login login = community.getLogin();
        assertNotNull(login);
        assertEquals("alice", login.getMyUserInstance().getId().getId());

        community.logout();
        assertEquals("loggedOut", events.poll(10, TimeUnit.SECONDS));
        assertFalse(community.isLoggedIn());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        community.loginByPassword("localhost", "alice", "wrong");
        // A refused login is reported as loggedOut, not as an exception, and carries a nonzero
        // reason.
        assertEquals("loggedOut", events.poll(10, TimeUnit.SECONDS));
        assertTrue("no failure reason", lastEvent.getReason() != 0);
        assertFalse(community.isLoggedIn());
    }

    @Test
    public void loginAfterEmptyTokenLogin() throws Exception {
        ((STBase) community).loginByTokens("localhost", "alice", new Token[0]);
        // The first event after both calls must be loggedIn, so the login with no tokens must not
        // report loggedOut first.
        community.loginByPassword("localhost", "alice", "secret");
        assertEquals("loggedIn", events.poll(10, TimeUnit.SECONDS));
    }
}
