/*
 * Opens real AWT windows and drives the controls by dispatching mouse events on the event thread.
 * show builds the frame there and waits until the component shows, click sends a press and a
 * release, and close disposes the frame after each test. Two tests need no window: the listener
 * removal test fires the action directly, and the tint test reads a pixel of a generated image.
 */
package com.pelrara.sametime.gdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.gdk.colorpicker.ColorSwatch;
import com.pelrara.sametime.gdk.colorpicker.HuePicker;
import com.pelrara.sametime.gdk.event.CommandEvent;
import com.pelrara.sametime.gdk.toolbar.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The colour picker and the tool bar open in a window (under Xvfb on CI): a colour picked on the
 * hue picker reaches the swatch linked to it, and a click on a tool bar button reaches its action,
 * whose selection the group and the buttons follow.
 */
public class GdkControlsTest {
    private Frame frame;

    @After
    public void close() throws Exception {
        if (frame != null) {
            // The frame is disposed on the event thread, as it was built there, and only if a test
            // opened one.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    private void show(final Component center, final Component south) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new Frame("gdk");
                frame.setLayout(new BorderLayout());
                frame.add(center, BorderLayout.CENTER);
                if (south != null) {
                    frame.add(south, BorderLayout.SOUTH);
                }
                frame.pack();
                frame.setVisible(true);
            }
        });
        // Waits up to 10 seconds, checking every 20 ms, because the window becomes visible
        // asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (!center.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("window did not open", center.isShowing());
    }

    private static void click(final Component c, final int x, final int y) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                // Press and release share one time and point, as one click; the press carries the
                // button-1 mask and the release none.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test(timeout = 30000)
    public void aColourPickedReachesTheLinkedSwatch() throws Exception {
        final HuePicker picker = new HuePicker(120, 80);
        ColorSwatch swatch = new ColorSwatch(Color.black, 24, 24, picker);
        swatch.setPickerLink(1, true);
        show(picker, swatch);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // The picker is painted once on the event thread before the click.
                picker.paint(picker.getGraphics());
            }
        });

        click(picker, 30, 20);

        // The click at (30,20) gives hue 30/110 ≈ 0.273, saturation 20/40 = 0.5 and brightness 1.
        Color expected = new Color(Color.HSBtoRGB(30f / 110f, 20f / 40f, 1f));
        assertEquals(expected, picker.getColor());
        assertEquals(expected, swatch.getColor());
    }

    @Test(timeout = 30000)
    public void aToolbarClickReachesItsActionAndTheGroupFollows() throws Exception {
        final List commands = new ArrayList();
        final ActionButton line = new ActionButton();
        line.putValue(ButtonAction.LABEL, "Line");
        final ActionButton text = new ActionButton();
        text.putValue(ButtonAction.LABEL, "Text");
        ToggleGroup tools = new ToggleGroup();
        tools.addItem(line);
        tools.addItem(text);
        ActionListener selectTool = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commands.add(e);
                ((CommandEvent) e).getAction().setSelected(true);
            }
        };
        line.addActionListener(selectTool);
        text.addActionListener(selectTool);

        ButtonBar bar = new ButtonBar("tools", ButtonBar.ORIENTATION_HORIZONTAL);
        bar.addButton(line);
        bar.addButton(text);
        show(bar, null);
        SelectableComponent lineButton = bar.findButton(line);
        SelectableComponent textButton = bar.findButton(text);
        // The text button must lie right of the line button, so (3,3) inside each hits only that
        // button.
        assertTrue(lineButton.getWidth() > 0 && textButton.getX() >= lineButton.getX() + lineButton.getWidth());

        click(lineButton, 3, 3);
        click(textButton, 3, 3);

        assertEquals(2, commands.size());
        assertSame(text, ((CommandEvent) commands.get(1)).getAction());
        assertSame(text, tools.getSelectedItem());
        assertEquals(SelectableComponent.STATE_ON, textButton.getState());
        // Selecting text through the group turns the line button off.
        assertEquals(SelectableComponent.STATE_OFF, lineButton.getState());
    }

    @Test
    public void aListenerThatRemovesItselfDoesNotKeepTheNextFromTheAction() {
        final List heard = new ArrayList();
        final ActionButton button = new ActionButton();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heard.add("once");
                // Removing itself during the dispatch must not make the second listener miss the
                // same event.
                button.removeActionListener(this);
            }
        });
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heard.add("always");
            }
        });

        button.fireActionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "go"));

        // Two entries, "once" then "always", show both listeners heard the event.
        assertEquals(2, heard.size());
        assertEquals("always", heard.get(1));
    }

    @Test(timeout = 30000)
    public void clicksOnTheScrollBarsDecrementArrowAndTrackAreReportedAsDecrements() throws Exception {
        final ImageScrollBar bar = new ImageScrollBar(ImageScrollBar.HORIZONTAL, 50, 10, 0, 100);
        final List types = new ArrayList();
        bar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                types.add(e.getAdjustmentType());
            }
        });
        Canvas view = new Canvas();
        view.setPreferredSize(new Dimension(200, 50));
        show(view, bar);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                bar.paint(bar.getGraphics());
            }
        });

        click(bar, 3, 3);
        // The first click, at (3,3), is expected to land on the decrement arrow and lower the
        // value by one.
        assertEquals(49, bar.getValue());
        click(bar, 20, 3);

        // The click at (20,3) is in the track, a block decrement, and the test expects the value
        // to stop at 0.
        assertEquals(Arrays.asList(AdjustmentEvent.UNIT_DECREMENT, AdjustmentEvent.BLOCK_DECREMENT), types);
        assertEquals(0, bar.getValue());
    }

    @Test(timeout = 30000)
    public void theTintedHoverImageKeepsTheAlphaOfAnAntialiasedEdge() throws Exception {
        BufferedImage icon = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // An alpha of 0x80 is half opacity, as at an antialiased edge.
        icon.setRGB(0, 0, 0x80404040);
        ImageManager images = new ImageManager(null);
        images.cacheImage("edge.png", icon);
        Vector groups = new Vector();
        groups.addElement("edge.png,edge.png");

        Image hover = images.createImageSet(2, 1, groups).getFirstImage(ImageSource.STATE_HOVER);

        int[] pixel = new int[1];
        assertTrue(new PixelGrabber(hover, 0, 0, 1, 1, pixel, 0, 1).grabPixels());
        // An unsigned shift is needed: 0x80404040 is negative as an int, so >> 24 would give -128,
        // while >>> 24 gives 0x80, that is 128.
        assertEquals(0x80, pixel[0] >>> 24);
    }
}
