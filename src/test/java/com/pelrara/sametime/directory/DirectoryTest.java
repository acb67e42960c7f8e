package com.pelrara.sametime.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The directories of the stand-in server's directory file are listed, opened and read. */
public class DirectoryTest {
    private static final String DIRECTORY_COMP = "com.pelrara.sametime.directory.DirectoryComp";
    private StandInCommunity community;
    private File file;
    private final BlockingQueue<DirectoryEvent> events = new LinkedBlockingQueue<DirectoryEvent>();

    @Before
    public void setUp() throws Exception {
        // Each line is title|kind|id|name|nickname or description, and a line starting with # is
        // skipped.
        file = File.createTempFile("directory", ".txt");
        FileWriter w = new FileWriter(file);
        w.write("# title|kind|id|name|nickname or description\n"
                + "Staff|user|alice|Alice Archer|Al\n"
                + "Staff|user|bob|Bob Baker|\n"
                + "Staff|group|devs|Developers|The developers\n"
                + "Guests|user|carol|Carol Cole|\n");
        w.close();
        // This is a JVM-wide system property. It is set before the server starts so the server
        // reads this file.
        System.setProperty("communityserver.directory", file.getPath());
        community = new StandInCommunity();
        // The community is built here rather than as a @Rule so the file and property exist before
        // the server starts.
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The server is closed before its directory file is deleted.
        community.close();
        file.delete();
    }

    /**
     * Events must come in order. Each call takes the next one and fails if it is absent within 10
     * seconds or carries another id.
     */
    private DirectoryEvent next(int id) throws InterruptedException {
        DirectoryEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event " + id, event);
        assertEquals(id, event.getId());
        return event;
    }

    /**
     * Joins the entry ids with single spaces, e.g. alice and bob give "alice bob".
     */
    private static String ids(STObject[] entries) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            s.append(i == 0 ? "" : " ").append(entries[i].getId().getId());
        }
        return s.toString();
    }

    @Test
    public void directoryIsListedOpenedAndRead() throws Exception {
        STSession alice = community.login("alice", "alice-pw", DIRECTORY_COMP);
        DirectoryService directories = (DirectoryService) alice.getCompApi(DIRECTORY_COMP);
        directories.addDirectoryServiceListener(new DirectoryServiceListener() {
            public void allDirectoriesQueried(DirectoryEvent event) {
                events.add(event);
            }

            public void allDirectoriesQueryFailed(DirectoryEvent event) {
                events.add(event);
            }

            public void serviceAvailable(DirectoryEvent event) {
            }

            public void serviceUnavailable(DirectoryEvent event) {
            }
        });
        directories.queryAllDirectories();
        // Two distinct titles give two directories, in the order they first appear in the file.
        Directory[] all = next(8).getDirectories();
        assertEquals(2, all.length);
        assertEquals("Staff", all[0].getTitle());
        assertEquals("Guests", all[1].getTitle());

        Directory staff = all[0];
        staff.addDirectoryListener(new DirectoryListener() {
            public void directoryOpened(DirectoryEvent event) {
                events.add(event);
            }

            public void directoryOpenFailed(DirectoryEvent event) {
                events.add(event);
            }

            public void entriesQueried(DirectoryEvent event) {
                events.add(event);
            }

            public void entriesQueryFailed(DirectoryEvent event) {
                events.add(event);
            }
        });
        staff.open();
        assertEquals(staff, next(10).getDirectory());

        // The returned request id comes back on the matching entries event.
        Integer request = staff.queryEntries(false);
        DirectoryEvent entries = next(12);
        assertEquals(request, entries.getRequestId());
        assertEquals("alice bob devs", ids(entries.getEntries()));
        // All three Staff entries, the group included, come in one reply that is both at start and
        // at end.
        assertTrue(entries.isAtStart() && entries.isAtEnd());

        // "bo" yields the entries from bob onwards, devs included, not only ids beginning with
        // "bo".
        staff.queryEntries("bo");
        assertEquals("bob devs", ids(next(12).getEntries()));
        staff.close();
    }
}
