package com.pelrara.sametime.gdk.toolbar;

import com.pelrara.sametime.gdk.ButtonAction;
import com.pelrara.sametime.gdk.BaseCanvas;
import com.pelrara.sametime.gdk.ButtonLayoutOptions;
import com.pelrara.sametime.gdk.SelectableComponent;
import com.pelrara.sametime.gdk.ToolbarLayout;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Children are also kept in components, in insertion order, for arrow-key navigation. Compact,
 * fixed-size and alignment settings are stored here and pushed to every ButtonLayoutOptions child
 * while propagateChanges is true.
 */
public class ButtonBar extends BaseCanvas implements ButtonLayoutOptions {
    private FocusKeyNavigator keyNavigator = null;
    private boolean propagateChanges = true;
    private boolean equalSize = true;
    private boolean stretch = true;
    /**
     * Alignment pushed to children; the default 2 is ALIGN_CENTER.
     */
    private int level2 = 2;    
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_FILL = 3;
    public static final int ALIGN_JUSTIFY = 4;
    /**
     * Read when the layout is built in initLayout and when a separator is created.
     */
    protected int orientation = ORIENTATION_VERTICAL;
    /**
     * Null until initLayout runs in the constructor; every add and remove needs it.
     */
    protected Vector components = null;
    
    /**
     * Find the Component that represent <code>action</code>.
     * <p>
     * The only components who can be returned with this method is of the type 
     * {@link com.pelrara.sametime.gdk.SelectableComponent SelectableComponent}.
     *
     * @param action    The ButtonAction that this component represent.
     * @return  The component associated with the model, or null.
     * @see com.pelrara.sametime.gdk.ButtonAction
     * @see com.pelrara.sametime.gdk.SelectableComponent
     */
    public SelectableComponent findButton(ButtonAction action) {
        Enumeration components = null;
        Component component = null;

        components = this.components.elements();
        // Matches by identity (==), not equals. component is cleared after each miss, so null is
        // returned when nothing matches or the bar is empty.
        while (true == components.hasMoreElements()) {
            component = (Component)components.nextElement();
            if ((component instanceof SelectableComponent) && (component != null)) {
                if (((SelectableComponent)component).getModel()  == action)
                    break;
            }

            component = null;
        }

        return (SelectableComponent)component;
    }

    /**
     * This will make sure all components in this component is recalculated. This should 
     * be done when the size of a component is changed. The parent container is 
     * revalidated as well.
     */
    public void revalidateAll() {
        Container container = null;
                
        setClearPending(true);
        invalidate();
        validate();

        // this code is placed here to notify the outer world that this toolbar has been changed.
        if (null != (container = getParent())) {
            container.invalidate();
            container.validate();
        }
        
        repaint();
    }

    /**
     * Determind if the buttons in this rendering component should have their 
     * features changed if the buttonbar is changed.
     * @param propagare  true if this should be done.
     */
    public void setPropagateChanges(boolean propagare) {
        propagateChanges = propagare;
    }


    /**
     * Set all components contained in this buttonbar to the same 
     * size if <b>min</b> is <code>true</code>
     * @param min   True if all components should have the same size.
     * @see com.pelrara.sametime.gdk.ButtonLayoutOptions#setSizeFixed
     */
    public void setSizeFixed(boolean min) {
        Enumeration components = null;
        Component component = null;

        // With propagation off the whole call is ignored, including the stored value that later
        // inserts use.
        if (true == propagateChanges) {
            equalSize = min;

            components = this.components.elements();
            while (true == components.hasMoreElements()) {
                component = (Component)components.nextElement();
                if (component instanceof ButtonLayoutOptions)
                    ((ButtonLayoutOptions)component).setSizeFixed(min);
            }
            
            revalidateAll();
            
            component = null;
            components = null;
        }    
    }

    /**
     * Call this method to specify the alignment of the components contained in
     * the buttonbar.
     * <p>
     * Accepted values are {@link #ALIGN_LEFT}, {@link #ALIGN_RIGHT}, {@link #ALIGN_CENTER} 
     * and {@link #ALIGN_FILL}; any other value is replaced by {@link #ALIGN_CENTER}.
     * @param align Alignment of the component.
     * @see com.pelrara.sametime.gdk.ButtonLayoutOptions#setAlignment
     * @see #ALIGN_LEFT
     * @see #ALIGN_RIGHT
     * @see #ALIGN_CENTER
     * @see #ALIGN_FILL
     */
    public void setAlignment(int align) {
        Enumeration components = null;
        Component component = null;

        // Ignored while propagateChanges is false, as in setSizeFixed.
        if (true == propagateChanges) {
            switch (align) {
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_CENTER:
            // ALIGN_JUSTIFY is not listed, so it also becomes ALIGN_CENTER.
            case ALIGN_FILL: level2 = align; break;
            default: level2 = ALIGN_CENTER; break;
            }

            components = this.components.elements();
            while (true == components.hasMoreElements()) {
                component = (Component)components.nextElement();
                if (component instanceof ButtonLayoutOptions)
                    ((ButtonLayoutOptions)component).setAlignment(level2);
            }

            revalidateAll();

            component = null;
            components = null;
        }
            
    }

    /**
     * Call this method to set the compact mode of the components inside the buttonbar.
     * 
     * @param stretch   The compact setting passed on to all contained components.
     * @see com.pelrara.sametime.gdk.ButtonLayoutOptions#setCompact
     */
    public void setCompact(boolean stretch) {
        Enumeration components = null;
        Component component = null;

        // Ignored while propagateChanges is false, as in setSizeFixed.
        if (true == propagateChanges) {
            this.stretch = stretch;

            components = this.components.elements();
            while (true == components.hasMoreElements()) {
                component = (Component)components.nextElement();
                if (component instanceof ButtonLayoutOptions)
                    ((ButtonLayoutOptions)component).setCompact(stretch);
            }

            revalidateAll();

            component = null;
            components = null;
        }
    }

    /**
     * Remove all component from this component.
     * @see java.awt.Container#removeAll  
     */
    public void removeAll() {
        super.removeAll();
        // Keeps the navigation vector in step with the container's child list.
        components.removeAllElements();
        revalidateAll();
    }

    /**
     * Remove a specific component from this component.
     * @param component The component that should be removed.
     * @see java.awt.Container#remove  
     */
    public void remove(Component component) {
        super.remove(component);
        components.removeElement(component);
        // The same navigator instance that insertComponent attached, so the removal matches.
        component.removeKeyListener(getKeyNavigator());
        revalidateAll();
    }

    /**
     * Insert a separator that is suitable for the current orientation.
     * @param indax Where in the component this separator should be inserted.
     * @see java.awt.Container#add  
     */
    public synchronized void addSeparator(int indax) {
        // Uses the orientation stored now, which may differ from the orientation the layout was
        // built with.
        add(new Separator(orientation), indax);
    }

    /**
     * Add a separator that is suitable for the current orientation.
     * @see java.awt.Container#add  
     */
    public synchronized void addSeparator() {
        add(new Separator(orientation));
    }

    /**
     * A helpmethod that insert a component into the component. This method will also take in charge to 
     * get the renedering features set corect to the current ButtonBar instance.
     * @param component The component that should be inserted.
     * @param indax Where in this toolbar this component should be placed.
     * @param stretch   The layout constraint used for the component.
     * @return  The inserted component instance.
     */
    public synchronized Component insertComponent(Component component, int indax, boolean stretch) {
        // The Boolean is the layout constraint; an index of -1 appends.
        super.add(component, new Boolean(stretch), indax);

        // The bar's current settings overwrite whatever the component had.
        if ((true == propagateChanges)) {
            if (component instanceof ButtonLayoutOptions) {
                ((ButtonLayoutOptions)component).setCompact(this.stretch);
                ((ButtonLayoutOptions)component).setSizeFixed(equalSize);
                ((ButtonLayoutOptions)component).setAlignment(level2);
            }
        }
        
        // Always appended at the end whatever indax is, so arrow-key order follows insertion
        // order.
        components.addElement(component);
        component.addKeyListener(getKeyNavigator());
        validate();

        return component;
    }

    /**
     * Overrides Container.add so every child, separators included, goes through insertComponent,
     * without stretch.
     */
    public synchronized Component add(Component component, int indax) {
        return insertComponent(component, indax, false);
    }
    
    public synchronized Component addComponent(Component component, boolean stretch) {
        return insertComponent(component, -1, stretch);
    }
    
    public synchronized Component add(Component component) {
        return insertComponent(component, -1, false);
    }

    /**
     * Created on first use and shared by all children, so remove can detach it again.
     */
    private FocusKeyNavigator getKeyNavigator() {
        if (null == keyNavigator)
            keyNavigator = new FocusKeyNavigator(this);

        return keyNavigator;
    }
    
    /**
     * Insert a button for <b>action</b> at a specified index.
     *
     * @param action    The ButtonAction that this component represent.
     * @param indax The position in this component that the button should be inserted.
     */
    public synchronized void addButton(ButtonAction action, int indax) {
        SelectableComponent button = new SelectableComponent(action, 0);
        
        if (true == propagateChanges) {
            button.setCompact(stretch);
            button.setSizeFixed(equalSize);
            button.setAlignment(level2);
        }

        button.setFlatNoFocus(true);
        
        // Buttons are inserted with the stretch constraint true, unlike add(Component, int).
        insertComponent(button, indax, true);
    }
    
    /**
     * Add a button for <b>action</b> at the end of the toolbar.
     *
     * @param action    The ButtonAction that this component represent.
     */
    public synchronized void addButton(ButtonAction action) {
        SelectableComponent button = new SelectableComponent(action, 0);
        
        if (true == propagateChanges) {
            button.setCompact(stretch);
            button.setSizeFixed(equalSize);
            button.setAlignment(level2);
        }
        
        button.setFlatNoFocus(true);
        addComponent(button, true);
    }

    /**
     * Remove all buttons and separators from the toolbar. The toolbar will call 
     * a removeAll method insted.
     * @see #removeAll
     */
    public synchronized void clear() {
        removeAll();    
    }
    
    /**
     * Set the horizontal gap between all components contained in this container
     * @param gap    The new gap to be used.
     * @see ToolbarLayout
     */
    public void setHorizontalGap(int gap) {
        ((ToolbarLayout)getLayout()).setHorizontalGap(gap);
        // The cast above requires the ToolbarLayout installed by initLayout; any other layout
        // makes it fail.
        validate();
    }

    /**
     * Set the vertical gap between all components contained in this container
     * @param gap    The new gap to be used.
     * @see ToolbarLayout
     */
    public void setVerticalGap(int gap) {
        ((ToolbarLayout)getLayout()).setVerticalGap(gap);
        validate();
    }

    /**
     * Set the alignment used by the layout of this container.
     * @param align    The new alignment to be used.
     * @see ToolbarLayout
     */
    public void setLayoutAlignment(int align) {
        ((ToolbarLayout)getLayout()).setAlignment(align);
        validate();
    }
    
    /**
     * Set the orientation used when the layout is created.
     * @param isVertical    The orientation, <code>ORIENTATION_HORIZONTAL</code> or <code>ORIENTATION_VERTICAL</code>.
     */
    public void setOrientation(int isVertical) {
        // Only stored. The layout is chosen once in initLayout, so a later call affects only
        // separators added afterwards.
        orientation = isVertical;
    }

    /**
     * Picks the layout from orientation and creates the components vector; runs once, from the
     * constructor.
     */
    protected void initLayout() {
        if (orientation == ORIENTATION_VERTICAL) {
            setLayout(new ToolbarLayout(0, 0, 2, 0, 0, 0, 0, 0, 0, 0));
        }
        else {
            setLayout(new ToolbarLayout(1, 2, 3, 0, 0, 0, 0, 0, 0, 0));
        }
        
        components = new Vector();
    }
    
    /**
     * Constructor, create a new vertical button bar.
     * @see #ButtonBar(String)
     */
    public ButtonBar() {
        this(null);
    }
    
    /**
     * Constructor, create a new vertical button bar.
     * @param name The name of this toolbar.
     * @see #ButtonBar(String, int)
     */
    public ButtonBar(String name) {
        this(name,  ORIENTATION_VERTICAL);
    }

    /**
     * Constructor, create a new button bar.
     * @param name The name of this toolbar.
     * @param orientation    The orientation of this ButtonBar <code>ORIENTATION_HORIZONTAL</code> or <code>ORIENTATION_VERTICAL</code>
     */
    public ButtonBar(String name, int orientation) {
        setName(name);
        // Must come before initLayout, which reads orientation.
        setOrientation(orientation);
        initLayout();
    }
}
