package com.pelrara.sametime.filetransferui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Once the server has told its file size limit (attribute 9009), sending a file opens the send
 * dialog, its labels from properties/filetransferui.
 */
public class FileTransferDialogTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        // Every open window is disposed after each test, dialogs included.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void sendDialogShowsBundleLabels() throws Exception {
        // Here the transfer component is loaded before the UI component. The second test loads
        // them the other way round.
        STSession alice = loginWithSizeLimit("com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.filetransfer.FileTransferComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.filetransferui.FileTransferUIComp");

        FileTransferUI ui = (FileTransferUI) alice.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
        // The dialog opens asynchronously, so the loop below polls up to 10 seconds for it.
        ui.sendFile(new STUser(new STId("bob", ""), "Bob Baker", ""));

        SendFileDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            // displayable: a dialog still in its constructor is listed and reads as showing
            for (Window w : Window.getWindows())
                if (w instanceof SendFileDialog && w.isShowing() && w.isDisplayable())
                    dialog = (SendFileDialog) w;
        }
        assertNotNull("no send file dialog", dialog);
        assertEquals("Send file to Bob Baker", dialog.getTitle());
        List<String> labels = new ArrayList<String>();
        labels(dialog, labels);
        assertTrue(labels.toString(), labels.contains("File to send"));
        // The session's limit of 1000 is shown as "1.0 MB".
        assertTrue(labels.toString(), labels.contains("Files up to 1.0 MB can be sent."));
    }

    @Test
    public void uiLoadedBeforeTransferServiceLearnsSizeLimit() throws Exception {
        loginWithSizeLimit("com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.filetransferui.FileTransferUIComp",
                "com.pelrara.sametime.filetransfer.FileTransferComp");
    }

    /** Logs alice in with the components in this order and waits until the session holds the size limit. */
    private STSession loginWithSizeLimit(String... components) throws Exception {
        STSession alice = community.login("alice", "alice-pw", components);
        // The loop waits only while the property is exactly Integer 0, up to 10 seconds. Any other
        // value, null included, ends the wait at once.
        for (int i = 0; i < 100 && Integer.valueOf(0).equals(alice.getSessionProperty("fileTransferMaxFileSize")); i++)
            Thread.sleep(100);
        // 1000 is boxed to Integer, so the property must be an Integer of 1000. A Long would fail.
        assertEquals(1000, alice.getSessionProperty("fileTransferMaxFileSize"));
        return alice;
    }

    /**
     * Collects the text of every Label, depth-first, in component order.
     */
    private static void labels(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof Label)
                texts.add(((Label) child).getText());
            if (child instanceof Container)
                labels((Container) child, texts);
        }
    }
}
