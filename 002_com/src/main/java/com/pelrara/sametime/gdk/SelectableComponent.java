/*
 * A clickable button with push, toggle and radio modes that listens to its own mouse, key and
 * focus events. Input ends in performAction, which either fires an ActionEvent (push) or changes
 * state through setStateAndNotify; that method keeps the pressed look, the bound ButtonAction's
 * selected flag and any RadioGroup in step. A ButtonRenderer, created lazily by getPainter, holds
 * label, icon, alignment and size hints and draws the content after paint has drawn the background
 * and focus rectangle. setModel binds a ButtonAction both ways: the button hears its property
 * changes and the action hears the button's ActionEvents.
 */
package com.pelrara.sametime.gdk;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

public class SelectableComponent
        extends BaseCanvas
        implements ButtonLayoutOptions, PropertyChangeListener, KeyListener, FocusListener, MouseListener {

    /**
     * Set by RadioGroup.addButton; when non-null, turning this button on also makes it the group's
     * selection.
     */
    private RadioGroup group;
    private Color darkShadowColor;
    private Color shadowColor;
    private Color lightHighlightColor;
    private Color highlightColor;
    private Color textColor;
    private Color backgroundColor;
    private int paddingY;
    private int paddingX;
    /**
     * One of the STYLE_ constants; setVisualStyle maps unknown values to STYLE_PLAIN.
     */
    protected int visualStyle;
    /**
     * Logical selection, STATE_ON or STATE_OFF; kept apart from pressed, which only drives the
     * sunken drawing.
     */
    protected int state;
    private int mode;
    /**
     * When false, mouse handlers and performAction do nothing and the renderer draws the disabled
     * look.
     */
    protected boolean buttonEnabled;
    protected boolean focusEnabled;
    protected boolean sizeFixed;
    protected boolean compact;
    /**
     * Set by a press of Enter or Space and cleared on release, so a release acts only after a
     * press was seen here.
     */
    protected boolean keyHeld;
    /**
     * True while the pointer is over an enabled button; paint uses it to pick the highlighted
     * renderer state.
     */
    protected boolean hovered;
    /**
     * Drives the sunken background and the one-pixel content shift in paint.
     */
    protected boolean pressed;
    protected boolean focused;
    private String tooltipText;
    private int alignment;
    private ButtonAction model;
    private ButtonRenderer painter;
    private ImageSource icon;
    private String labelText;
    private Dimension size;
    /**
     * Listeners receiving this button's ActionEvents; a bound ButtonAction and a RadioGroup
     * register here.
     */
    private Vector actionListeners = new Vector();
    public static final int ALIGN_BOTTOM = 3;
    public static final int MODE_RADIO = 2;
    public static final int MODE_TOGGLE = 1;
    public static final int MODE_PUSH = 0;
    public static final int STYLE_BORDERED = 1;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_FILLED = 2;
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
    public static final int STATE_ARMED = 2;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_TOP = 0;
    private static final int PADDING_Y_LARGE = 8;
    private static final int PADDING_Y_SMALL = 4;
    private static final int PADDING_X_LARGE = 12;
    private static final int PADDING_X_SMALL = 4;
    protected static final int ALIGN_DEFAULT = 3;

    /**
     * Stores the description through the base class, then mirrors it to the renderer.
     */
    public void setDescription(String description) {
        super.setDescription(description);
        painter.setDescription(description);
        repaint();
    }

    public void setActive(boolean active) {
        super.setActive(active);
        painter.setActive(active);
        repaint();
    }

    /**
     * Unlike activate, also requires the button to be showing, and reports whether the action ran.
     */
    public boolean matchesKeyChar() {
        // Setup up some default values and check the state of the Button before you do anything
        boolean retVal = false;
        if (isVisible() && isShowing() && isButtonEnabled()) {
            performAction();
            retVal = true;
        }
        return retVal;
    }

    /**
     * Triggers the mode's action without input events, skipping hidden or disabled buttons.
     */
    public void activate() {
        if (isVisible() && isButtonEnabled()) {
            performAction();
        }
    }

    public int getMode() {
        return mode;
    }

    private void notifyClick() {
        // Every ActionEvent from this button carries the same fixed command string, whatever the
        // mode.
        dispatchActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                new String("com.pelrara.sametime.gdk.STButton")));
    }

    /**
     * Setting the state before calling the group is what ends the cycle: RadioGroup.selectButton
     * calls setState(STATE_ON) back on this button, and since state already equals the new value,
     * that call returns at once. The group also turns the previous selection off. A value other
     * than ON or OFF, such as STATE_ARMED, leaves state unchanged, but an event is still fired
     * when notify is true.
     */
    public void setStateAndNotify(int newState, boolean notify) {
        if (newState != state) {
            switch(newState) {
                case SelectableComponent.STATE_OFF:
                    state = newState;
                    setPressed(false);
                    if (getModel() != null) {
                        getModel().setSelected(false);
                    }
                    break;
                case SelectableComponent.STATE_ON:
                    state = newState;
                    setPressed(true);
                    if (getModel() != null) {
                        getModel().setSelected(true);
                    }
                    // Make this button the currently selected one in the group.
                    if (getGroup() != null) {
                        getGroup().selectButton(this);
                    }
                    break;
                default:
                    break;
            }

            // Notify the action listeners of the change if requested.
            if (notify) {
                notifyClick();
            }
        }
    }

    /**
     * Changes state without firing an ActionEvent; used for changes coming from the model or the
     * group, so they do not echo back as clicks.
     */
    public void setState(int newState) {
        setStateAndNotify(newState, false);
    }

    public int getState() {
        return state;
    }

    protected boolean isPressed() {
        return pressed;
    }

    private void setPressed(boolean newPressed) {
        pressed = newPressed;
        repaint();
    }

    private boolean isFocused() {
        return focused;
    }

    private void setFocused(boolean newFocused) {
        focused = newFocused;
        repaint();
    }

    // Catch changes from the ButtonAction.
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events from the current model are handled, so a model replaced in setModel no
        // longer drives this button.
        if (evt.getSource() == getModel()) {
            if (evt.getPropertyName().equals(ButtonAction.ENABLED)) {
                // Enabled changes go through setButtonEnabled so the tooltip text and focus also
                // follow the new value.
                setButtonEnabled(((Boolean) evt.getNewValue()).booleanValue());
            } else {
                boolean stateChange = ((Boolean) evt.getNewValue()).booleanValue();
                if (evt.getPropertyName().equals(ButtonAction.SELECTED)) {
                    if (stateChange) {
                        // Uses setState rather than performAction so a model-driven selection
                        // sends no ActionEvent back to the model.
                        setState(SelectableComponent.STATE_ON);
                    } else {
                        setState(SelectableComponent.STATE_OFF);
                    }
                } else if (evt.getPropertyName().equals(ButtonAction.VISIBLE)) {
                    setVisible(stateChange);
                    repaint();
                }
            }
        }
    }

    // Handle keyboard input
    public void keyTyped(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
            e.consume();
        }
    }

    /**
     * Only a key press seen earlier on this button counts; a release alone, for example after
     * focus arrives while the key is down, is ignored. Push buttons lose the pressed look before
     * the action runs; toggle and radio buttons take their look from setStateAndNotify.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
            if (true == keyHeld) {
                if (getMode() == SelectableComponent.MODE_PUSH) {
                    setPressed(false);
                }
                performAction();
                e.consume();
                keyHeld = false;
                repaint();
            }
        }
    }

    /**
     * Only push buttons sink while the key is down; toggle and radio buttons change appearance
     * only when the action runs on release.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
            keyHeld = true;
            if (getMode() == SelectableComponent.MODE_PUSH) {
                setPressed(true);
            }
            e.consume();
        }
    }

    public void focusLost(FocusEvent e) {
        setFocused(false);
    }

    public void focusGained(FocusEvent e) {
        setFocused(true);
    }

    // Handle mouse events. Ignore mouse events if not enabled.
    public void mouseExited(MouseEvent e) {
        // Toggle and radio buttons that are on keep their sunken look when the pointer leaves;
        // anything else is released, which abandons a press that drags off the button.
        if (isButtonEnabled()) {
            hovered = false;
            if (getMode() == SelectableComponent.MODE_TOGGLE ||
                    getMode() == SelectableComponent.MODE_RADIO) {
                if (getState() == SelectableComponent.STATE_OFF) {
                    setPressed(false);
                } else {
                    // Just repaint so the background for hovered state shows as expected.
                    repaint();
                }
            } else {
                setPressed(false);
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
        if (isButtonEnabled()) {
            hovered = true;
        }
        // Repaint or we won't get all the rendering behavior we should.
        repaint();
    }

    /**
     * The action runs only when released inside the bounds, so dragging off cancels. Afterwards
     * pressed is resynced with state, because performAction may just have changed it. Example: a
     * toggle that is off is pressed (sunken), released inside, turns on and stays sunken; released
     * outside, it stays off and is drawn raised.
     */
    public void mouseReleased(MouseEvent e) {
        if (isButtonEnabled()) {
            if (contains(e.getPoint())) {
                performAction();
            }

            // Button behavior check.
            if (getMode() == SelectableComponent.MODE_TOGGLE ||
                    getMode() == SelectableComponent.MODE_RADIO) {
                if (getState() == SelectableComponent.STATE_ON) {
                    setPressed(true);
                } else {
                    setPressed(false);
                }
            } else {
                setPressed(false);
            }
        }
    }

    /**
     * Taking focus here lets the focus rectangle and keyboard follow a mouse click. A toggle or
     * radio button that is already on is already drawn pressed, so only an off one changes.
     */
    public void mousePressed(MouseEvent e) {
        if (isButtonEnabled()) {
            requestFocus();
            // Button behavior check.
            if (getMode() == SelectableComponent.MODE_TOGGLE ||
                    getMode() == SelectableComponent.MODE_RADIO) {
                if (getState() == SelectableComponent.STATE_OFF) {
                    setPressed(true);
                }
            } else {
                setPressed(true);
            }
        }
    }

    /**
     * Push mode only fires an event. Toggle flips state and notifies. Radio only turns on, so
     * clicking a radio button that is already on fires nothing.
     */
    protected void performAction() {
        if (isButtonEnabled()) {
            switch(getMode()) {
                case SelectableComponent.MODE_PUSH:
                    notifyClick();
                    break;
                case SelectableComponent.MODE_TOGGLE:
                    // This means toggle on and off
                    if (getState() == SelectableComponent.STATE_ON) {
                        setStateAndNotify(SelectableComponent.STATE_OFF, true);
                    } else {
                        setStateAndNotify(SelectableComponent.STATE_ON, true);
                    }
                    break;
                case SelectableComponent.MODE_RADIO:
                    // This means only on.
                    if (getState() == SelectableComponent.STATE_OFF) {
                        setStateAndNotify(SelectableComponent.STATE_ON, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Pressed buttons draw sunken, or with the highlight fill when filled; raised buttons draw
     * with the background color. Bordered buttons show a raised border only while hovered and
     * otherwise just fill the background.
     */
    private void paintBackground(Graphics g, Dimension theSize) {
        if (isPressed()) {
            switch(getVisualStyle()) {
                case SelectableComponent.STYLE_PLAIN:
                    GdkDrawing.drawSunkenBox(
                            g,
                            new Rectangle(0, 0, theSize.width, theSize.height),
                            true,
                            highlightColor);
                    break;
                case SelectableComponent.STYLE_BORDERED:
                    GdkDrawing.drawSunkenBorder(
                            g,
                            new Rectangle(0, 0, theSize.width, theSize.height),
                            true,
                            highlightColor);
                    break;
                case SelectableComponent.STYLE_FILLED:
                    g.setColor(highlightColor);
                    g.fillRect(0, 0, theSize.width, theSize.height);
                    break;
                default:
                    break;
            }
        } else {
            switch(getVisualStyle()) {
                case SelectableComponent.STYLE_PLAIN:
                    GdkDrawing.drawRaisedBox(
                            g,
                            new Rectangle(0, 0, theSize.width, theSize.height),
                            true,
                            backgroundColor);
                    break;
                case SelectableComponent.STYLE_BORDERED:
                    if (hovered) {
                        GdkDrawing.drawRaisedBorder(
                                g,
                                new Rectangle(0, 0, theSize.width, theSize.height),
                                true,
                                backgroundColor);
                        break;
                    } else {
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, theSize.width, theSize.height);
                        break;
                    }
                case SelectableComponent.STYLE_FILLED:
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, theSize.width, theSize.height);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Order matters: background first, then the focus rectangle, then the renderer's content on
     * top. A pressed, non-filled button shifts the focus rectangle and content by one pixel to
     * look pushed in. Example: a 52x24 button draws its focus rectangle at (3,3) sized 45x17, or
     * at (4,4) when pressed.
     */
    public void paint(Graphics g) {
        Dimension myBounds = getSize();
        int padding = 0;
        ButtonRenderer painter = getPainter();

        painter.setFont(getFont());

        if (isPressed() && getVisualStyle() != SelectableComponent.STYLE_FILLED) {
            padding = 1;
        }
        paintBackground(g, myBounds);

        // Draw the focus rectangle
        if (isButtonEnabled() && isFocused() && isFocusEnabled()) {
            GdkDrawing.drawFocusRect(
                    g,
                    new Rectangle(
                            3 + padding, 3 + padding, myBounds.width - 7, myBounds.height - 7));
        }

        // Time to actually render: 0 normal, 1 disabled, 2 hovered or on.
        int rendererState = 0;
        if (!isButtonEnabled()) {
            rendererState = 1;
        } else if (hovered) {
            rendererState = 2;
        } else if (state == SelectableComponent.STATE_ON) {
            rendererState = 2;
        }
        painter.setState(rendererState);
        painter.paint(g, padding, padding, new Dimension(myBounds.width, myBounds.height));
    }

    /**
     * An override from the base class wins; otherwise the renderer's content size plus padding.
     * Example: content 40x16 with the constructor's padding of 12 and 8 gives 52x24.
     */
    public Dimension getMinimumSize() {
        Dimension size = null;
        if (super.minimumSizeOverride != null) {
            size = super.minimumSizeOverride;
        } else {
            ButtonRenderer painter = getPainter();

            painter.setFont(getFont());
            size = painter.getContentSize();
            size.setSize(size.width + paddingX, size.height + paddingY);
        }
        return size;
    }

    /**
     * Preferred size is always the minimum size.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public void dispatchActionEvent(ActionEvent theEvent) {
        ActionListener client = null;
        Vector lastUsers = null;
        Enumeration myAlertList = null;

        // Listeners are copied under the vector's lock and called outside it, so a listener may
        // add or remove listeners during delivery without upsetting the loop. Null entries are
        // skipped.
        if (actionListeners != null) {
            synchronized (actionListeners) {
                lastUsers = (Vector) actionListeners.clone();
            }
            myAlertList = lastUsers.elements();
            while (myAlertList.hasMoreElements()) {
                client = (ActionListener) myAlertList.nextElement();
                if (client != null) {
                    client.actionPerformed(theEvent);
                }
            }
        }
    }

    public void removeActionListener(ActionListener listener) {
        if (actionListeners != null) {
            actionListeners.removeElement((Object) listener);
        }
    }

    public void addActionListener(ActionListener listener) {
        if (actionListeners == null) {
            actionListeners = new Vector();
        }
        actionListeners.addElement((Object) listener);
    }

    public void setTooltipText(String theText) {
        tooltipText = theText;
    }

    public void setFlatNoFocus(boolean shouldBeFlat) {
        setFocusEnabled(false);
        setVisualStyle(SelectableComponent.STYLE_BORDERED);
    }

    public void setPadding(int paddingX, int paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    public boolean isButtonEnabled() {
        return buttonEnabled;
    }

    /**
     * Clears hovered because the pointer state is no longer tracked while disabled. With a model,
     * the tooltip becomes the model's disabled tooltip when disabling and one exists, otherwise
     * its normal tooltip. A focused button being disabled passes focus on, since a disabled button
     * is not focus traversable.
     */
    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        getPainter().setEnabled(buttonEnabled);
        hovered = false;
        if (model != null) {
            String newLabel = (String) model.getValue(ButtonAction.TOOLTIP_TEXT);
            if ((enabled == false) &&
                    (String) model.getValue(ButtonAction.DISABLED_TOOLTIP_TEXT) != null) {
                newLabel = (String) model.getValue(ButtonAction.DISABLED_TOOLTIP_TEXT);
            }
            setDisplayText(newLabel);
        }
        repaint();
        if (false == enabled && true == isFocused()) {
            transferFocus();
        }
    }

    /**
     * A disabled button is never traversable, whatever focusEnabled says.
     */
    public boolean isFocusTraversable() {
        if (isButtonEnabled()) {
            return focusEnabled;
        } else {
            return false;
        }
    }

    public int getVisualStyle() {
        return visualStyle;
    }

    public void setVisualStyle(int style) {
        switch (style) {
            case SelectableComponent.STYLE_BORDERED:
            case SelectableComponent.STYLE_FILLED:
            case SelectableComponent.STYLE_PLAIN:
                visualStyle = style;
                break;
            default:
                visualStyle = SelectableComponent.STYLE_PLAIN;
                break;
        }
        repaint();
    }

    public boolean isFocusEnabled() {
        return focusEnabled;
    }

    public void setFocusEnabled(boolean isFocusEnabled) {
        focusEnabled = isFocusEnabled;
        repaint();
    }

    public String paramString() {
        return null;
    }

    /**
     * Null colors and unrecognized roles are ignored, leaving the current color in place.
     */
    public void setColor(int colorRole, Color newColor) {
        if (newColor != null) {
            switch (colorRole) {
                case 17:
                    backgroundColor = newColor;
                    break;
                case 18:
                    textColor = newColor;
                    break;
                case 19:
                    highlightColor = newColor;
                    break;
                case 20:
                    lightHighlightColor = newColor;
                    break;
                case 21:
                    shadowColor = newColor;
                    break;
                case 22:
                    darkShadowColor = newColor;
                    break;
                default:
                    break;
            }
        }
    }

    public ButtonAction getModel() {
        return model;
    }

    /**
     * The new model must not be null; it is used directly. The old model is detached first so it
     * gets no more property callbacks or ActionEvents. State is copied from the model without
     * notification, then label, icon, tooltip, description, enabled and visibility are copied
     * over.
     */
    public synchronized void setModel(ButtonAction newModel) {
        // Remove us from the old model, if it existed.
        if (model != null) {
            model.removePropertyChangeListener(this);
            removeActionListener(model); // Don't send me notifications any more
        }

        model = newModel;
        model.addPropertyChangeListener(this);
        if (model.isSelected()) {
            setState(SelectableComponent.STATE_ON);
        } else {
            setState(SelectableComponent.STATE_OFF);
        }
        addActionListener(model); // send me notifications
        setLabelText((String) newModel.getValue(ButtonAction.LABEL));
        setIcon((ImageSource) newModel.getValue(ButtonAction.ICON));

        // Use the disabled tooltip text when the model is disabled and has one.
        String newLabel = (String) newModel.getValue(ButtonAction.TOOLTIP_TEXT);
        if (newModel.isEnabled() == false &&
                (String) newModel.getValue(ButtonAction.DISABLED_TOOLTIP_TEXT) != null) {
            newLabel = (String) newModel.getValue(ButtonAction.DISABLED_TOOLTIP_TEXT);
        }
        setDisplayText(newLabel);
        setDescription((String) newModel.getValue(ButtonAction.DESCRIPTION));
        setButtonEnabled(model.isEnabled());
        setVisible(model.isVisible());
    }

    /**
     * Created on first use so every setter that touches the renderer works, even before the
     * constructor assigns it.
     */
    private ButtonRenderer getPainter() {
        if (painter == null) {
            painter = new ButtonRenderer();
        }
        return painter;
    }

    public ImageSource getIcon() {
        return icon;
    }

    public void setIcon(ImageSource newIcon) {
        getPainter().setIcon(newIcon);
        icon = newIcon;
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    // This causes a repaint and a relayout.
    public void setAlignment(int align) {
        getPainter().setAlignment(align);
        switch (align) {
            case SelectableComponent.ALIGN_TOP:
            case SelectableComponent.ALIGN_LEFT:
            case 2:
            case SelectableComponent.ALIGN_BOTTOM:
                alignment = align;
                break;
            default:
                alignment = SelectableComponent.ALIGN_DEFAULT;
                break;
        }
        invalidate();
        Container parent = getParent();
        // Make a best guess effort at updating the whole tree.
        if (parent != null) {
            parent.validate();
        }
        repaint();
    }

    public boolean isSizeFixed() {
        return sizeFixed;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setSizeFixed(boolean fixed) {
        getPainter().setSizeFixed(fixed);
        sizeFixed = fixed;
    }

    /**
     * true selects padding 12 by 8, false selects 4 by 4; getMinimumSize adds this padding to the
     * content size.
     */
    public void setCompact(boolean makeCompact) {
        getPainter().setCompact(makeCompact);
        if (makeCompact) {
            setPadding(PADDING_X_LARGE, PADDING_Y_LARGE);
        } else {
            setPadding(PADDING_X_SMALL, PADDING_Y_SMALL);
        }
        compact = makeCompact;
    }

    /**
     * A new label can change the button's size, so the parent is invalidated and the grandparent,
     * or failing that the parent, is validated to relay out around it.
     */
    public void setLabelText(String newLabel) {
        labelText = newLabel;
        getPainter().setLabel(labelText);
        invalidate();
        Container parent = getParent();
        if (parent != null) {
            parent.invalidate();
            // This section assumes that layout managers will behave nice-like.
            Container grandparent = parent.getParent();
            if (null != grandparent) {
                grandparent.validate();
            } else {
                parent.validate();
            }
        }
        repaint();
    }

    public String getLabelText() {
        return labelText;
    }

    public String getTooltipText() {
        return tooltipText;
    }

    public String toString() {
        return new String("STButton[label=" + labelText +
                ", width=" + size.width +
                ", height=" + size.height + "]");
    }

    public RadioGroup getGroup() {
        return group;
    }

    public void setGroup(RadioGroup theGroup) {
        group = theGroup;
    }

    /**
     * Unknown modes fall back to MODE_PUSH.
     */
    public void setMode(int newMode) {
        /* If they pass in something we don't know, set to push to avoid problems later. */
        switch (newMode) {
            case SelectableComponent.MODE_PUSH:
            case SelectableComponent.MODE_TOGGLE:
            case SelectableComponent.MODE_RADIO:
                mode = newMode;
                break;
            default:
                mode = SelectableComponent.MODE_PUSH;
                break;
        }
    }

    /**
     * Routes the text into the tooltip handling as this component's own tooltip.
     */
    public void setDisplayText(String theText) {
        setToolTipText(this, theText);
    }

    /**
     * Clears the focus flag so a button added back later does not draw a stale focus rectangle.
     */
    public void removeNotify() {
        super.removeNotify();
        setFocused(false);
    }

    /**
     * Detaches all listeners and the model; afterwards the button ignores mouse, key and focus
     * input and sends no events.
     */
    public void cleanup() {
        actionListeners.removeAllElements();
        if (model != null) {
            model.removePropertyChangeListener(this);
            removeActionListener(model); // Don't send me notifications any more
            model = null;
        }
        removeFocusListener(this);
        removeMouseListener(this);
        removeKeyListener(this);
    }

    /**
     * The button listens to its own focus, mouse and key events, so the handlers above see all
     * input. With no label, padding drops to 4 by 4; with no icon, the size-fixed hint is cleared.
     * Example: a label-only button keeps 12 by 8 padding but is not size-fixed.
     */
    public SelectableComponent(String label, int theMode, ImageSource icon, String theText) {
        size = new Dimension(0, 0);
        labelText = null;
        this.icon = null;
        painter = null;
        model = null;
        alignment = 2;
        tooltipText = null;
        focused = false;
        pressed = false;
        hovered = false;
        keyHeld = false;
        compact = true;
        sizeFixed = true;
        focusEnabled = true;
        buttonEnabled = true;
        mode = SelectableComponent.MODE_PUSH;
        state = SelectableComponent.STATE_OFF;
        visualStyle = SelectableComponent.STYLE_BORDERED;
        paddingX = PADDING_X_LARGE;
        paddingY = PADDING_Y_LARGE;
        backgroundColor = SystemColor.control;
        textColor = SystemColor.controlText;
        highlightColor = SystemColor.controlHighlight;
        lightHighlightColor = SystemColor.controlLtHighlight;
        shadowColor = SystemColor.controlShadow;
        darkShadowColor = SystemColor.controlDkShadow;
        group = null;
        // This local hides the field; the getPainter call below still creates and stores the
        // field's renderer and gives the local the same object.
        ButtonRenderer painter = null;

        addFocusListener(this);
        addMouseListener(this);
        addKeyListener(this);

        setLabelText(label);
        setIcon(icon);

        // Handle components that have nothing on them.
        if (this.labelText == null) {
            setCompact(false);
        }
        if (this.icon == null) {
            setSizeFixed(false);
        }

        painter = getPainter();
        painter.setLabel(this.labelText);
        painter.setIcon(this.icon);
        setMode(theMode);
        if (theText != null) {
            setDisplayText(theText);
        }
    }

    public SelectableComponent(ImageSource icon, int theMode) {
        this(null, theMode, icon, null);
    }

    public SelectableComponent(ImageSource icon) {
        this(null, SelectableComponent.MODE_PUSH, icon, null);
    }

    public SelectableComponent(String label, int theMode) {
        this(label, theMode, null, null);
    }

    public SelectableComponent(String label) {
        this(label, SelectableComponent.MODE_PUSH, null, null);
    }

    /**
     * Label, icon and tooltip are read from the model for the main constructor; setModel then
     * binds the model and reapplies them with its enabled, visible and selected values.
     */
    public SelectableComponent(ButtonAction model, int theMode) {
        this((String) model.getValue(ButtonAction.LABEL), theMode,
                (ImageSource) model.getValue(ButtonAction.ICON),
                (String) model.getValue(ButtonAction.TOOLTIP_TEXT));
        setModel(model);
    }

    public SelectableComponent(int theMode) {
        this(null, theMode, null, null);
    }

    public SelectableComponent(ButtonAction model) {
        this(model, SelectableComponent.MODE_PUSH);
    }

    public SelectableComponent() {
        this(null, SelectableComponent.MODE_PUSH, null, null);
    }
}
