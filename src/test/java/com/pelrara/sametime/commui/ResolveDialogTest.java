package com.pelrara.sametime.commui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** A name with several matches opens the resolve window, which lists the candidates online. */
public class ResolveDialogTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void candidatesAreListed() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp",
                "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
                "com.pelrara.sametime.commui.CommUIComp");
        // Bob loads no components; he only needs to be online to appear in the list.
        community.login("bob", "bob-pw");
        // Alice is one of the candidates, so the list should hold two entries, her and bob.
        STUser[] candidates = { new STUser(new STId("alice", ""), "Alice Archer", ""),
                new STUser(new STId("bob", ""), "Bob Baker", "") };
        new CommUIFactoryImpl().openResolveDialog(alice, new ResolveViewAdapter(), candidates, "B");

        Frame frame = null;
        // There is no polling here, so the window must already be showing when openResolveDialog
        // returns.
        for (Window w : Window.getWindows())
            if (w instanceof Frame && w.isShowing() && "Select a Name".equals(((Frame) w).getTitle()))
                frame = (Frame) w;
        assertNotNull("no resolve window", frame);
        AwarenessList list = find(frame, AwarenessList.class);
        // Entries can arrive after the window shows; wait up to 10 s for both.
        for (int i = 0; i < 100 && list.getItems().length < 2; i++)
            Thread.sleep(100);
        assertEquals(2, list.getItems().length);
    }

    /**
     * Depth-first in component order; returns the first match, or null.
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
