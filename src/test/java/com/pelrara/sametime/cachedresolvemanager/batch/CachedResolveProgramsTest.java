/*
 * Runs the batch programs in child JVMs through run and reads the cache file they leave with
 * newestCache. It also drives the in-process CachedResolveComp through component, which copies
 * settings and points the cache folder at the test's folder. Each test gets a fresh temporary
 * folder from setUp, and tearDown empties and removes it. Errors reach the tests as strings of an
 * event id and an external user id.
 */
package com.pelrara.sametime.cachedresolvemanager.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.cachedresolvemanager.CachedResolveComp;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveErrorEvent;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveListener;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncMgr;
import com.pelrara.sametime.cachedresolvemanager.resolve.types.CacheMapValue;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.CommunityServer;

/**
 * Runs the three cached resolve programs as their own processes (they end with System.exit), each
 * in a folder of its own, which is also where they keep the cache files. The component that they
 * and the telephony adapter share is also driven in the test's own process, with no server session.
 */
public class CachedResolveProgramsTest {
    private File dir;
    /** settings the component of this process is started with, besides its folder */
    private final Properties settings = new Properties();

    @Before
    public void setUp() throws Exception {
        // createTempFile reserves a unique name, and deleting it lets the same path become a
        // folder.
        dir = File.createTempFile("cachedresolve", "");
        dir.delete();
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // Only plain files are removed, so dir.delete succeeds only if no program left a
        // subfolder.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    private void run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The child uses the same Java installation and class path as the test, so it finds the
        // program and the stub classes.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File log = new File(dir, "program.log");
        // The working folder is the test folder, so cache files land there. Output goes to
        // program.log, appended across runs within one test.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // A program still running after 90 seconds fails the test, as does any exit code but 0.
        assertTrue("program still running", p.waitFor(90, TimeUnit.SECONDS));
        assertEquals("exit code", 0, p.exitValue());
    }

    /** The contents of the newest cache file of the folder. */
    private HashMap newestCache() throws Exception {
        // Names are sorted as strings, so with names of equal length that differ only in their
        // stamp, the last CachedResolve_ name wins.
        String[] names = dir.list();
        Arrays.sort(names);
        File newest = null;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("CachedResolve_")) {
                newest = new File(dir, names[i]);
            }
        }
        assertTrue("no cache file", newest != null);
        return FileMemorySyncMgr.getInstance().readFromFile(newest);
    }

    private void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void buildPersistentFileWritesALoadableCacheFile() throws Exception {
        run(BuildPersistentFile.class.getName());

        HashMap cache = newestCache();
        assertEquals(15000, cache.size());
        CacheMapValue v = (CacheMapValue) cache.get("user7@host.example");
        assertEquals("uid=user7,cn=load,cn=users,DC=HOST,DC=EXAMPLE", v.getSTId().getId());
    }

    @Test
    public void refreshUtilityRemovesTheListedUsersFromTheCacheFile() throws Exception {
        run(BuildPersistentFile.class.getName());
        File csv = new File(dir, "refresh.csv");
        write(csv, "ID,Name\n"
                + "\"uid=user1,cn=load,cn=users,DC=HOST,DC=EXAMPLE\",\"User One\"\n"
                + "\"uid=user2,cn=load,cn=users,DC=HOST,DC=EXAMPLE\",\"User Two\"\n");

        run(CachedResolveRefreshUtility.class.getName(), csv.getPath());

        HashMap cache = newestCache();
        // Two listed ids removed from 15000 entries leave 14998.
        assertEquals(14998, cache.size());
        assertFalse(cache.containsKey("user1@host.example"));
        assertFalse(cache.containsKey("user2@host.example"));
        assertTrue(cache.containsKey("user3@host.example"));
    }

    @Test
    public void batchModeResolvesTheUsersFileThroughTheServer() throws Exception {
        File users = new File(dir, "server-users.txt");
        write(users, "alice alice-pw Alice Archer\nbob bob-pw Bob Baker\n");
        CommunityServer server = new CommunityServer(0, users.getPath());
        server.registerServices();
        server.start();
        try {
            File names = new File(dir, "external-users.txt");
            // One name is a user id, one a display name and one is unknown to the server, so only
            // the first two should be cached.
            write(names, "alice\nBob Baker\nnobody\n");

            run(CachedResolveBatchMode.class.getName(), "community", "localhost",
                    Integer.toString(server.getPort()), names.getPath(), "2", "100");
        } finally {
            server.stop();
        }

        HashMap cache = newestCache();
        // The cache is keyed by the names as given, "alice" and "Bob Baker", and holds nothing for
        // nobody.
        assertEquals(2, cache.size());
        assertEquals("alice", ((CacheMapValue) cache.get("alice")).getSTId().getId());
        assertEquals("bob", ((CacheMapValue) cache.get("Bob Baker")).getSTId().getId());
        assertNull(cache.get("nobody"));
    }

    /** The component of this process, keeping its cache files in the test's folder. */
    private CachedResolveComp component(final List<String> errors) {
        CachedResolveComp comp = CachedResolveComp.getInstance();
        comp.addListener(new CachedResolveListener() {
            public void nameResolved(String externalUserId, STId userId, STEvent event) {
            }

            public void errorEvent(CachedResolveErrorEvent event) {
                errors.add(event.getId() + " " + event.getExternalUserId());
            }

            public void resolverAvailable() {
            }

            public void resolverNotAvailable() {
            }

            public void flushMemoryToFileCompleted() {
            }

            public void loadFileToMemoryCompleted() {
            }
        });
        Properties properties = new Properties();
        // settings are copied first, so the folder path set next always overrides them.
        properties.putAll(settings);
        properties.setProperty("cache.persistent.file.path", dir.getPath());
        comp.initiate(properties);
        return comp;
    }

    @Test
    public void flushRefusedAfterAFailedLoadKeepsTheSavedFiles() throws Exception {
        run(BuildPersistentFile.class.getName());
        File saved = new File(dir, "CachedResolve_20200101_0000.txt");
        // The built file takes an older stamp, so the empty file created next is the newest.
        assertTrue(dir.listFiles((d, name) -> name.startsWith("CachedResolve_"))[0].renameTo(saved));
        // a newer file whose writing was cut off: it cannot be loaded
        assertTrue(new File(dir, "CachedResolve_20200102_0000.txt").createNewFile());
        List<String> errors = new ArrayList<String>();
        CachedResolveComp comp = component(errors);

        comp.flushMemoryToFile();

        // The error carries no external user id, so it is recorded as "604 null".
        assertTrue(errors.contains("604 null"));
        assertTrue("the saved cache file was deleted", saved.isFile());
        assertEquals(15000, FileMemorySyncMgr.getInstance().readFromFile(saved).size());
    }

    /** With entries valid for 30 days, a saved entry unused for 40 days is not written again. */
    @Test
    public void entryOlderThanTheObsoleteTimeIsDropped() throws Exception {
        long now = System.currentTimeMillis();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "CachedResolve_20200101_0000.txt")));
        out.writeObject("CR_CT_8.5.1_002");
        out.writeObject(new CacheMapValue(new STId("alice", ""), now, "alice"));
        // 40 days is 40*24*3600*1000 = 3,456,000,000 ms, above the int maximum of 2,147,483,647,
        // so the L on 1000 keeps the product from overflowing.
        out.writeObject(new CacheMapValue(new STId("bob", ""), now - 40 * 24 * 3600 * 1000L, "bob"));
        out.close();
        // 30 days lies between alice's 0 and bob's 40.
        settings.setProperty("cache.obsolete.time", "30");
        CachedResolveComp comp = component(new ArrayList<String>());

        comp.flushMemoryToFile();

        assertEquals("[alice]", newestCache().keySet().toString());
    }

    @Test
    public void nameAskedForWithNoServerSessionFailsAtOnce() throws Exception {
        List<String> errors = new ArrayList<String>();
        CachedResolveComp comp = component(errors);

        // There is no server session, so the test expects error 601 for bob at once, without
        // waiting for a server.
        comp.resolveUser("bob");

        assertTrue(errors.toString(), errors.contains("601 bob"));
    }
}
