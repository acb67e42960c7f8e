package com.pelrara.sametime.directoryui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The directory dialog lists the server's directories to pick from. */
public class DirectoryDialogTest {
    private StandInCommunity community;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("directory", ".txt");
        FileWriter w = new FileWriter(file);
        // Two distinct titles, so the dialog's Choice should end up with two items.
        w.write("Staff|user|alice|Alice Archer|Al\nStaff|user|bob|Bob Baker|\nGuests|user|carol|Carol Cole|\n");
        w.close();
        System.setProperty("communityserver.directory", file.getPath());
        community = new StandInCommunity();
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Every open window is disposed so none leaks into later tests.
        for (Window w : Window.getWindows())
            w.dispose();
        community.close();
        file.delete();
    }

    @Test
    public void directoriesAreListed() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.directory.DirectoryComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        DirectoryDialog dialog = new DirectoryDialog(new Frame(), alice);
        dialog.setVisible(true);
        assertTrue(dialog.isShowing());

        Choice directories = find(dialog, Choice.class);
        // Directories arrive asynchronously, so this polls up to 100 × 100 ms = 10 seconds for
        // both items.
        for (int i = 0; i < 100 && directories.getItemCount() < 2; i++)
            Thread.sleep(100);
        assertEquals(2, directories.getItemCount());
    }

    /**
     * Depth-first search in component order. It returns the first match, or null if there is none.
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
