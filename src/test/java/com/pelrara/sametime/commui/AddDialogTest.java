package com.pelrara.sametime.commui;

import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** The add-user dialog opens with its labels from the commui bundle. */
public class AddDialogTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        // This also disposes the owner Frame the test creates.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void labelsComeFromBundle() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        // The new Frame is never shown and serves only as the dialog's owner.
        AddDialog dialog = new AddDialog(new Frame(), alice, "Add user");
        dialog.setVisible(true);
        assertTrue(dialog.isShowing());

        List<String> labels = new ArrayList<String>();
        collectLabels(dialog, labels);
        // The list is the failure message, so a miss shows which labels did appear.
        assertTrue(labels.toString(), labels.contains("Select a name:"));
        assertTrue(labels.toString(), labels.contains("Name"));
    }

    /**
     * Depth-first; a Label's own children are not searched.
     */
    private static void collectLabels(Container c, List<String> labels) {
        for (Component child : c.getComponents()) {
            if (child instanceof Label)
                labels.add(((Label) child).getText());
            else if (child instanceof Container)
                collectLabels((Container) child, labels);
        }
    }
}
