/*
 * Scroll pane hosting one ChatTranscript, which holds and lays out the colored paragraphs. Text,
 * selection, clipboard and focus-listener calls are delegated to that transcript. The pane itself
 * draws only a 3D border and reports fixed sizes. Changes reach ChatAreaListeners: clear and the
 * write methods fire content events, while the protected statusChanged and requestURL fire
 * selection-status and URL-click events. Each event walks the listener vector in registration
 * order.
 */
package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.guiutils.helpers.GraphicsHelpers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ScrollPane;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;
import java.util.Vector;

/**
A multi-color, scrollable chat text area.
<p/>
Each entry may contain an optional prefix. The prefix is separated from the body
with a space.
*/

public final class ChatArea extends ScrollPane {
    private Vector listeners = new Vector();

    private ChatTranscript transcript;

    /**
     * Static, so the URL color is shared by every ChatArea, and setURLColor on one instance
     * changes it for all.
     */
    protected static Color m_urlColor = new Color(0, 128, 0);

    public Object getEventSource() {
        return transcript;
    }

    public void paint(Graphics g) {
        GraphicsHelpers.draw3dRect(g, 1, 0, getSize().width - 1, getSize().height, false);
    }

    public Dimension getPreferredSize() {
        return new Dimension(280, 90);
    }

    public Insets getInsets() {
        return new Insets(2, 3, 2, 3);
    }

    public String[] getAllText() {
        return transcript.getAllText();
    }

    /**
     * Minimum equals preferred, so the area reports 280 by 90 pixels as its minimum as well.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public String getSelectedText() {
        return transcript.getSelectedText();
    }

    /**
     * Calls paint directly and so skips the background clear that AWT's default update performs.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void removeSelection() {
        transcript.removeSelection();
    }

    public void selectAll() {
        transcript.selectAll();
    }

    public void copy() {
        transcript.copySelectionToClip();
    }

    /**
     * Removes the selection, empties the transcript, and then fires a content event with fromEmpty
     * false.
     */
    public void clear() {
        removeSelection();
        transcript.clear();
        fireContentChanged(false);
    }

    /** Set the color of URLs */
    public void setURLColor(Color urlcolor) {
        ChatArea.m_urlColor = urlcolor;
    }

    /**
    Write a string using the indicated prefix,body,and color.
    */
    public synchronized void write(String prefix, String string,
            Color color) {
        // The flag is true when the transcript was empty before this paragraph. The content event,
        // with fromEmpty true, therefore fires only for a write into an empty transcript.
        boolean nonEmpty = isEmpty();
        transcript.addParagraph(color, prefix, string);
        if (nonEmpty)
            fireContentChanged(true);
    }

    /**
    Write a string without a prefix.
    */
    public synchronized void writeSeparator(String string, Color color) {
        // Applies the same empty-before check as write; the paragraph is given an empty prefix.
        boolean nonEmpty = isEmpty();
        transcript.addParagraph(color, "", string);
        if (nonEmpty)
            fireContentChanged(true);
    }

    public boolean isEmpty() {
        return transcript.empty();
    }

    public void addFocusListener(FocusListener fl) {
        transcript.addFocusListener(fl);
    }

    public void addChatAreaListener(ChatAreaListener listener) {
        listeners.addElement(listener);
    }

    public void removeChatAreaListener(ChatAreaListener listener) {
        listeners.removeElement(listener);
    }

    private void fireContentChanged(boolean fromEmpty) {
        // The selected flag is always false for content events; fromEmpty tells listeners whether
        // the area had been empty.
        ChatAreaEvent event = new ChatAreaEvent(this, false, fromEmpty);

        for (int i = 0; i < listeners.size(); i++) {
            ChatAreaListener lis = (ChatAreaListener) listeners.elementAt(i);
            lis.chatAreaContentChanged(event);
        }
    }

    protected void statusChanged(boolean selected) {
        ChatAreaEvent event = new ChatAreaEvent(this, selected, false);
        for (int i = 0; i < listeners.size(); i++) {
            ChatAreaListener lis = (ChatAreaListener) listeners.elementAt(i);
            lis.chatAreaStatusChanged(event);
        }
    }

    protected void requestURL(String url) {
        ChatAreaEvent event = new ChatAreaEvent(this, url);

        for (int i = 0; i < listeners.size(); i++) {
            ChatAreaListener lis = (ChatAreaListener) listeners.elementAt(i);
            lis.chatURLClicked(event);
        }
    }

    /**
     * Delegates with a null bundle for the popup menu labels.
     */
    public ChatArea(int numLines, Font font, int maxNameChars) {
        this(numLines, font, maxNameChars, null);
    }

    /**
     * numLines, font, maxNameChars and the bundle of the popup menu's labels go to the
     * transcript, which holds the text.
     */
    public ChatArea(int numLines, Font font, int maxNameChars, ResourceBundle bundle) {
        // The transcript is built after the scroll pane and added as its only child, so it becomes
        // the scrolled content.
        super(SCROLLBARS_AS_NEEDED);
        transcript = new ChatTranscript(this, numLines, font, maxNameChars, bundle);
        add(transcript);
    }
}
