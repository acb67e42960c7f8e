package com.pelrara.sametime.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A file goes from one user to another over the stand-in server, or is declined. */
public class FileTransferTest {
    private static final String FT_COMP = "com.pelrara.sametime.filetransfer.FileTransferComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private File source;
    private File target;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        source = File.createTempFile("source", ".bin");
        target = File.createTempFile("target", ".bin");
        byte[] data = new byte[10000];
        // A fixed seed gives the same 10000 bytes on every run. The offer event checks that size.
        new Random(1).nextBytes(data);
        Files.write(source.toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        source.delete();
        target.delete();
    }

    /** Records the end of a transfer as "who: how". */
    private FileTransferListener recorder(final String who) {
        return new FileTransferListener() {
            public void fileTransferStarted(FileTransferEvent event) {
            }

            public void bytesTransferredUpdate(FileTransferEvent event) {
            }

            public void fileTransferCompleted(FileTransferEvent event) {
                events.add(who + ": completed");
            }

            public void fileTransferDeclined(FileTransferEvent event) {
                // The reason is written in hex, and declinedFileIsReported compares against that
                // text.
                events.add(who + ": declined " + Integer.toHexString(event.getReason()));
            }

            public void fileTransferStopped(FileTransferEvent event) {
                events.add(who + ": stopped");
            }
        };
    }

    private FileTransfer send(boolean accept) throws Exception {
        STSession alice = community.login("alice", "alice-pw", FT_COMP);
        STSession bob = community.login("bob", "bob-pw", FT_COMP);
        // Copied to a final local so the anonymous listener can read it.
        final boolean bobAccepts = accept;
        ((FileTransferService) bob.getCompApi(FT_COMP)).addFileTransferServiceListener(new FileTransferServiceListener() {
            public void FileTransferInitiated(FileTransferEvent event) {
                FileTransfer ft = event.getFileTransfer();
                events.add("offered " + ft.getFileName() + " " + ft.getFileSize() + " " + ft.getFileDesc());
                // Bob's recorder is attached before accept or decline so his end event is not
                // missed.
                ft.addFileTransferListener(recorder("bob"));
                if (bobAccepts) {
                    try {
                        ft.accept(new FileOutputStream(target));
                    } catch (IOException e) {
                        events.add(e.toString());
                    }
                } else {
                    ft.decline();
                }
            }
        });
        FileTransfer ft = ((FileTransferService) alice.getCompApi(FT_COMP)).createFileTransfer(
                new STUser(new STId("bob", ""), "bob", ""), new FileInputStream(source), source.getPath(), "the data");
        // Alice's recorder is attached before start so no end event is missed.
        ft.addFileTransferListener(recorder("alice"));
        ft.start();
        // The first queued event must be the offer. Any end events come after it.
        assertEquals("offered " + source.getName() + " 10000 the data", next());
        return ft;
    }

    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    @Test
    public void fileArrivesWhole() throws Exception {
        FileTransfer ft = send(true);
        String first = next();
        String second = next();
        // Both completions can arrive in either order. Sorting the pair makes the check
        // independent of order.
        assertEquals("alice: completed bob: completed",
                first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
        assertEquals(10000, ft.getNumOfByteTransferred());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void declinedFileIsReported() throws Exception {
        send(false);
        // Alice hears the decline with its reason. No event from bob is checked.
        assertEquals("alice: declined 8000606", next());
    }
}
