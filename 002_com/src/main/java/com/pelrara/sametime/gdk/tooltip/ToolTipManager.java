/*
 * Shows tooltips for components registered through their STToolTip providers, driven by mouse
 * events on those components and by four timers from a TimerManager. register maps each component
 * to its provider and adds this manager as its mouse listener; the mouse handlers start or stop
 * timers, and actionPerformed then calls showTip, which finds the TipHost ancestor and either
 * opens a TipWindow holding a TipLabel or lets the host show the tip. Current component and
 * provider, last pointer point, tipVisible, quickMode and countdown are shared by all handlers.
 * initialize must run before any mouse event, setEnabled(false) or dispose, because the timers are
 * null until then.
 */
package com.pelrara.sametime.gdk.tooltip;

import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class ToolTipManager implements ActionListener, MouseMotionListener,
            MouseListener {
    private boolean enabled;
    /**
     * Set after the show or quick timer shows a tip, so the next delayed tip waits QUICK_DELAY
     * instead of SHOW_DELAY; the reset timer clears it.
     */
    private boolean quickMode;
    private boolean tipVisible;
    /**
     * Pointer position within the current component, from the last enter or move; null after
     * disabling, which makes showTip do nothing.
     */
    private Point lastPoint;
    private TimerManager timerService;
    private ScheduledTimer quickTimer;
    private ScheduledTimer hideTimer;
    private ScheduledTimer resetTimer;
    private ScheduledTimer showTimer;
    /**
     * Ticks of the recurring hide timer still to pass before a hover-based tip shows; set back to
     * COUNTDOWN_START by enter, move and press.
     */
    private int countdown;
    private int displayMode;
    private STToolTip currentProvider;
    private Component currentComponent;
    private TipLabel tipLabel;
    private TipWindow tipWindow;
    private Hashtable providers = null;

    /**
     * Offset of the tip from the pointer, added to the component's screen location in showTip.
     */
    private static final int CURSOR_OFFSET_Y = 20;
    private static final int CURSOR_OFFSET_X = 10;
    private static final int COUNTDOWN_START = 2;
    private static final int HIDE_DELAY = 500;
    private static final int RESET_DELAY = 300;
    private static final int QUICK_DELAY = 100;
    private static final int SHOW_DELAY = 1000;

    public static final int MODE_WINDOW = 1;
    public static final int MODE_COMPONENT = 0;

    public static final String NAME = new String("ToolTipManager");

    public static ToolTipManager getManager(Component source) {
        TipHost host = null;
        ToolTipManager tm = null;

        host = ToolTipManager.findHost(source);
        if(host != null) {
            tm = host.getManager();
        }
        return tm;
    }

    public static TipHost findHost(Component comp) {
        TipHost host = null;
        boolean found = false;
        Component source = comp;
        // The search starts at the parent, so the component itself never counts as its own host;
        // if no ancestor is a TipHost, the loop ends with parent null and null is returned.
        Component parent = source.getParent();

        while(!found && (parent != null)) {
            if(parent instanceof TipHost) {
                found = true;
            } else {
                parent = parent.getParent();
            }
        }
        host = (TipHost) parent;
        return host;
    } // findHost()

    private void showTip(Component comp) {
        Component source = null;
        String text = null;
        Point anchor = null;
        STToolTip tp = null;
        TipHost host = null;

        source = comp;
        tp = (STToolTip) getProviders().get(source);
        host = ToolTipManager.findHost(source);
        // Components not registered here, or without a host, get no tip.
        if(null == tp || null == host) {
            return;
        } // if
        // getLocationOnScreen below needs the component on screen, so hidden or not-yet-showing
        // components are skipped.
        if(true != source.isVisible() || true != source.isShowing()) {
            return;
        } // if
        if(lastPoint != null) {
            // The anchor is the component's screen location plus the pointer point plus the cursor
            // offset: a component at (100, 200) with the pointer at (5, 5) gives (115, 225).
            anchor = source.getLocationOnScreen();
            anchor.translate(lastPoint.x + CURSOR_OFFSET_X, lastPoint.y +
                    CURSOR_OFFSET_Y);

            // Window mode needs a Frame host to own the TipWindow; with any other host in window
            // mode, neither branch shows anything and tipVisible is left as it was.
            if(displayMode == MODE_WINDOW && host instanceof Frame) {
                if(tipLabel == null) {
                    tipLabel = new TipLabel();
                } // if
                text = tp.getToolTipText(source, lastPoint);
                if(text != null) {
                    tipLabel.setText(text);
                    // Any earlier window is disposed and a new one built, since TipWindow sizes
                    // itself only at construction and the label now holds new text.
                    if(tipWindow != null) {
                        tipWindow.setVisible(false);
                        tipWindow.dispose();
                    }
                    tipWindow = new TipWindow(this, (Frame) host, tipLabel);
                    tipWindow.showAt(anchor);
                    tipVisible = true;
                } else {
                    tipVisible = false;
                }
            } else {
                if(displayMode == MODE_COMPONENT) {
                    // The text is fetched only to test for null; the host is handed the provider,
                    // the component, the screen anchor and the local pointer point.
                    if(null != tp.getToolTipText(source, lastPoint)) {
                        host.show(tp, source, anchor, lastPoint);
                        tipVisible = true;
                    } else {
                        tipVisible = false;
                    }
                }
            }
        }
    } // showTip()

    private void hideTip(Component comp) {
        Component source = null;
        STToolTip tp = null;
        TipHost host = null;

        source = comp;
        tp = (STToolTip) getProviders().get(source);
        host = ToolTipManager.findHost(source);

        // Unregistered components, or ones without a host, return early and leave tipVisible
        // unchanged.
        if(null == tp || null == host) {
            return;
        } // if
        // In window mode the current window is closed whatever component was passed.
        if(displayMode == MODE_WINDOW) {
            if(tipWindow != null) {
                tipWindow.setVisible(false);
                tipWindow.dispose();
                tipWindow = null;
            }
        } else {
            if(displayMode == MODE_COMPONENT) {
                host.hideTip();
            } // if
        } // if
        tipVisible = false;
    } // hideTip()

    public void actionPerformed(ActionEvent ae) {
        if(isEnabled()) {
            // Timers are told apart by comparing the event source with each timer field; events
            // arriving while disabled are ignored.
            if(ae.getSource() == showTimer || ae.getSource() == quickTimer) {
                // show the tip

                showTip(currentComponent);
                quickMode = true;
            } else {
                // reset quick mode to inactive

                if(ae.getSource() == resetTimer) {
                    quickMode = false;
                } else {
                    // countdown before showing the tip of an inline provider

                    if(ae.getSource() == hideTimer) {
                        // The hide timer recurs, so countdown keeps falling: from 2 it goes to 1,
                        // then 0 and the tip shows, then -1 and lower, so the tip is shown once
                        // until countdown is reset.
                        countdown--;
                        if(countdown == 0) {
                            showTip(currentComponent);
                        }
                    }
                }
            }
        }
    } // actionPerformed()

    public void mouseExited(MouseEvent me) {
        // currentProvider is null after setEnabled(false) until the next mouseEntered.
        if(isEnabled() && currentProvider != null) {
            // For delayed tips, pending shows are cancelled; the reset timer starts only if a tip
            // was visible, so quick mode ends after RESET_DELAY unless another tipped non-hover
            // component is entered first.
            if(!currentProvider.isHoverBased()) {
                showTimer.stop();
                hideTimer.stop();

                // stop the quick timer
                quickTimer.stop();

                if(tipVisible) {
                    hideTip(currentComponent);
                    resetTimer.start();
                }
            } else {
                hideTimer.stop();
                if(tipVisible) {
                    hideTip(currentComponent);
                }
            } // if
        } // if
    } // mouseExited()

    public void mouseEntered(MouseEvent me) {
        if(isEnabled()) {
            // tipVisible may still refer to the previous component, so its tip is hidden before
            // the current component is replaced.
            if(tipVisible) {
                hideTip(currentComponent);
            } // if
            currentComponent = (Component) me.getSource();
            currentProvider = (STToolTip) getProviders().get(
                    currentComponent);
            lastPoint = me.getPoint();
            // Non-hover providers with text wait for the show timer, or the quick timer right
            // after another tip; hover-based providers, and providers with no text at the entry
            // point, take the countdown path.
            if(!(currentProvider.isHoverBased()) &&
                    (null != currentProvider.getToolTipText(currentComponent,
                            lastPoint))) {
                // Stopping the reset timer keeps quick mode on when moving straight from one
                // tipped component to another.
                resetTimer.stop();
                if(quickMode) {
                    quickTimer.start();
                } else {
                    showTimer.start();
                }
            } else {
                countdown = COUNTDOWN_START;
                hideTimer.start();
            }
        } // if
    } // mouseEntered()

    public void mousePressed(MouseEvent me) {
        if(isEnabled() && currentProvider != null) {
            if(tipVisible) {
                hideTip(currentComponent);
            } // if
            // A press hides the tip; for delayed tips it cancels a pending show, while hover-based
            // tips restart the countdown so they can show again after the pointer rests.
            if(!currentProvider.isHoverBased()) {
                showTimer.stop();
            } else {
                countdown = COUNTDOWN_START;
            } // if
        } // if
    } // mousePressed()

    public void mouseMoved(MouseEvent me) {
        if(isEnabled()) {
            // Every move updates the anchor point; only hover-based tips are hidden and
            // re-counted, so a delayed tip stays where it first appeared.
            lastPoint = me.getPoint();
            if(currentProvider != null && currentProvider.isHoverBased()) {
                countdown = COUNTDOWN_START;
                if(tipVisible) {
                    hideTip(currentComponent);
                } // if
            } // if
        } // if
    } // mouseMoved()

    /**
     * Releases, clicks and drags are ignored; drag positions do not update lastPoint.
     */
    public void mouseReleased(MouseEvent me) {
    } // mouseReleased()

    public void mouseClicked(MouseEvent me) {
    } // mouseClicked()

    public void mouseDragged(MouseEvent me) {
    } // mouseDragged()

    /**
     * Values other than the two mode constants are ignored and the previous mode is kept.
     */
    public void setDisplayMode(int mode) {
        switch(mode) {
        case MODE_WINDOW:
        case MODE_COMPONENT: {
            displayMode = mode;
            break;
        }
        default: {
            break;
        }
        }
    } // setDisplayMode()

    public synchronized void unregister(STToolTip tp) {
        Hashtable hashtable = null;
        Enumeration enumtable = null;
        Enumeration enumcomp = null;
        STToolTip provider = null;
        Component source = null;

        hashtable = getProviders();

        enumtable = null;
        enumcomp = null;
        provider = null;
        // Uses the provider's current component list: each component is removed from the table and
        // stops sending mouse events here.
        enumtable = tp.getToolTipComponents().elements();
        while(enumtable.hasMoreElements()) {
            source = (Component) enumtable.nextElement();
            hashtable.remove(source);
            source.removeMouseListener(this);
            source.removeMouseMotionListener(this);
        } // while
    } // unregister()

    public synchronized void register(STToolTip tp) {
        Hashtable hashtable = null;
        Enumeration enumtable = null;
        Enumeration enumcomp = null;
        STToolTip provider = null;
        Component source = null;

        hashtable = getProviders();
        enumtable = null;
        enumcomp = null;
        provider = null;

        enumtable = tp.getToolTipComponents().elements();
        while(enumtable.hasMoreElements()) {
            source = (Component) enumtable.nextElement();
            // The table is keyed by component, so registering a component under a second provider
            // replaces the first.
            hashtable.put(source, tp);
            source.addMouseMotionListener(this);
            source.addMouseListener(this);
        } // while
    } // register()

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling stops every timer, hides a visible tip and clears the tracked component,
        // provider and point; enabling again only sets the flag, and state is rebuilt on the next
        // mouseEntered.
        if(!enabled) {
            showTimer.stop();
            resetTimer.stop();
            hideTimer.stop();
            quickTimer.stop();
            if(tipVisible) {
                hideTip(currentComponent);
            } // if
            countdown = COUNTDOWN_START;
            lastPoint = null;
            currentComponent = null;
            currentProvider = null;
        } // if
    } // setEnabled()

    public synchronized void dispose() {
        Hashtable hashtable = null;
        Enumeration enumtable = null;
        Enumeration enumcomp = null;
        Component source = null;

        hashtable = getProviders();
        if(hashtable != null) {
            // Listeners are removed from each component of each registered provider before the
            // table is cleared.
            enumtable = hashtable.elements();
            while(enumtable.hasMoreElements()) {
                enumcomp = null;
                enumcomp = ((STToolTip) enumtable.nextElement())
                        .getToolTipComponents().elements();
                while(enumcomp.hasMoreElements()) {
                    source = (Component) enumcomp.nextElement();
                    source.removeMouseMotionListener(this);
                    source.removeMouseListener(this);
                } // while
            } // while
            hashtable.clear();
            hashtable = null;
        } // if
        if(tipWindow != null) {
            tipWindow.setVisible(false);
            tipWindow.dispose();
            tipWindow = null;
        }
        tipLabel = null;
        currentComponent = null;
        currentProvider = null;
        if(showTimer != null) {
            showTimer = null;
        } // if
        if(resetTimer != null) {
            resetTimer = null;
        } // if
        if(hideTimer != null) {
            hideTimer = null;
        } // if
        if(quickTimer != null) {
            quickTimer = null;
        } // if
        // The timer service is stopped even when it was passed in to initialize; afterwards
        // enabled is false and mouse events are ignored.
        timerService.stop();
        quickMode = false;
        enabled = false;
    } // dispose()

    protected synchronized Hashtable getProviders() {
        if(providers == null) {
            providers = new Hashtable();
        }
        return providers;
    } // getProviders()

    public void hideCurrentTip() {
        hideTip(currentComponent);
    } // hideCurrentTip()

    public void initialize(TimerManager tm) {
        timerService = tm;
        // With no TimerManager supplied, a private one is created.
        if(null == timerService) {
            timerService = new TimerManager();
        } // if
        showTimer = new ScheduledTimer(SHOW_DELAY, this, timerService);
        resetTimer = new ScheduledTimer(RESET_DELAY, this, timerService);
        hideTimer = new ScheduledTimer(HIDE_DELAY, this, timerService);
        quickTimer = new ScheduledTimer(QUICK_DELAY, this, timerService);
        // Only the hide timer recurs, because it drives the countdown ticks; each of the four
        // timers is given this manager as its listener.
        hideTimer.setRecurring(true);
    }

    /**
     * Starts enabled in component mode with no timers, so initialize must be called before use.
     */
    public ToolTipManager() {
        tipWindow = null;
        tipLabel = null;
        currentComponent = null;
        currentProvider = null;
        displayMode = MODE_COMPONENT;
        countdown = COUNTDOWN_START;
        showTimer = null;
        resetTimer = null;
        hideTimer = null;
        quickTimer = null;
        timerService = null;
        lastPoint = null;
        tipVisible = false;
        quickMode = false;
        enabled = true;
    }

} // ToolTipManager
