package com.pelrara.sametime;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import stubs.community.CommunityServer;

/**
 * For the service tests: the stand-in community server on a free port with the users alice and
 * bob, and sessions logged in to it. As a rule, it starts the server before each test and closes
 * after it.
 */
public class StandInCommunity extends ExternalResource {
    public final CommunityServer server;
    private final File users;
    private final List<STSession> sessions = new ArrayList<STSession>();

    public StandInCommunity() {
        try {
            users = File.createTempFile("users", ".txt");
            FileWriter w = new FileWriter(users);
            w.write("alice alice-pw Alice Archer\nbob bob-pw Bob Baker\n");
            w.close();
            // Port 0 means a free port; the server only starts in before(), once per test.
            server = new CommunityServer(0, users.getPath());
            server.registerServices();
        } catch (IOException e) {
            // A rule built in a field initializer cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    protected void before() {
        server.start();
    }

    protected void after() {
        try {
            close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A started session with STBase and the components named, logged in as the user. */
    public STSession login(String user, String password, String... components) throws Exception {
        STSession session = new STSession();
        // Listed before loading, so close() stops it even if the login below fails.
        sessions.add(session);
        // STBase always comes first; names[0] is used below to get the CommunityService.
        String[] names = new String[components.length + 1];
        names[0] = "com.pelrara.sametime.community.STBase";
        System.arraycopy(components, 0, names, 1, components.length);
        session.loadComponents(names);
        // Runs after loading and before start.
        loaded(session);
        CommunityService community = (CommunityService) session.getCompApi(names[0]);
        community.setConnectivity(new Connection[] { new SocketConnection(server.getPort(), 5000) });
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // Added before start and login, so the login event cannot be missed.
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
        // Waits up to 10 s; "out" and a timeout both fail.
        if (!"in".equals(events.poll(10, TimeUnit.SECONDS))) {
            throw new IllegalStateException(user + " did not log in");
        }
        return session;
    }

    /** Before the session starts: a subclass adds the components that take more than the session. */
    protected void loaded(STSession session) throws Exception {
    }

    public void close() throws IOException {
        // Sessions stop and unload before the server they are connected to.
        for (STSession s : sessions) {
            s.stop();
            s.unloadSession();
        }
        server.stop();
        users.delete();
    }
}
