package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.gdk.tooltip.STToolTip;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.McListView;
import com.pelrara.sametime.guiutils.tree.Sorter;
import com.pelrara.sametime.guiutils.tree.TooltipProvider;
import com.pelrara.sametime.guiutils.tree.TreeView;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
* The abstract base class for all the different awareness views. This base
* class implements the common functionality of an awareness view: it shows
* the nodes of an
* <A HREF="../../../com/pelrara/sametime/awarenessui/AwarenessModel.html">
* AwarenessModel</A> in a tree view, forwards awareness view events to the
* registered listeners and delegates user actions to its
* AwarenessViewController.
*/
public abstract class AwarenessView extends Panel implements STToolTip {

    /**
     * Loaded from the session's resource loader in bindModel; null until a model is bound, so the
     * name column title cannot be read before then.
     */
    protected STBundle              bundle;
    /**
     * Stays null unless a subclass sets it; every use checks for null and falls back to the tree
     * view alone.
     */
    protected McListView            listView;
    protected TreeView              treeView;
    /**
     * Holds AwarenessViewListener instances in registration order; processAwarenessViewEvent casts
     * each element, so only listeners may be added here.
     */
    protected Vector                listeners = new Vector();
    protected AwarenessViewController controller;
    protected AwarenessModel        model;

    public void setToolTipText (Component comp, String text) {
    }

    public AwarenessModel getModel() {
        // Reads the model from the tree view rather than the model field, so it reflects whatever
        // the TreeView was built with.
        return (AwarenessModel) treeView.getModel();
    }

    protected void setResortAttrs (int[] attribs) {
        model.setResortAttribs (attribs);
    }

    public boolean isHoverBased() {
        return true;
    }

    public void enableMultiSelection (boolean flag) {
        treeView.enableMultiSelection (flag);
    }

    protected void setSorterForNameColumn (Sorter sorter) {
        // The name column title exists only in list mode; the sorter still goes to the model in
        // either mode.
        if (listView != null)
            listView.getTitleView().setSorterForNameColumn (sorter);
        model.setSorter (sorter);
    }

    protected void removeAwarenessViewListener (AwarenessViewListener listener) {
        listeners.removeElement (listener);
    }


    public void dispose() {
        // Disposes only the model; the tree view and list view are left in place.
        model.dispose();
    }

    protected void setTooltipForNameColumn (String text) {
        if (listView != null)
            listView.getTitleView().setTooltipForNameColumn (text);
    }

    public void setTooltipProvider (TooltipProvider provider) {
        treeView.setTooltipProvider (provider);
    }

    /**
     * Re-sorts the nodes of the model this view is bound to.
     */
    public void reSort() {
        model.reSort();
    }


    public void setSortMode (boolean sortMode) {
        model.setSortMode (sortMode);
    }

    /**
     * Sets the "Show online users only" flag to the specified value. If this
     * is true,
     * then this view will only display online users. Offline users will not
     * be displayed.
     *
     * @param  flag  whether or not to only show online users.
     */
    public void showOnlineOnly (boolean flag) {
        model.showOnlineOnly (flag);
    }

    /**
     * Returns a boolean telling whether or not this view is currently only
     * displying online users.
     *
     * @return  boolean
     */
    public boolean isShowOnlineOnly() {
        return model.isShowOnlineOnly();
    }


    /**
     * Has no effect; isHoverBased always returns true.
     */
    public void setHoverBased (boolean hoverBased) {
    }

    /**
     * Adds the specified column to the model of this view and then to the
     * list view at the index returned by the model.
     */
    public void addColumn (ColumnAttributes col) {
        // The model decides the column index, and the list view must insert at that same index to
        // keep cells and titles aligned.
        int column = getModel().addColumn (col);
        listView.addColumn (column, col);
    }

    public AwarenessViewController getController() {
        return controller;
    }

    /**
     * Sets the controller that this view will use to service events. The
     * listeners of the previous controller are removed from the tree view and
     * those of the new controller are added.
     *
     * @param controller com.pelrara.sametime.awarenessui controller object
     */
    public void setController (AwarenessViewController controller) {
        //remove old listeners
        treeView.removeViewListener (this.controller.getViewListener());
        // Dereferences the current controller, so a controller must already be set before this is
        // called or it throws NullPointerException.
        treeView.removeKeyListener (this.controller.getKeyListener());

        //add new listeners
        this.controller = controller;
        // The new controller must be non-null; its listeners replace the old ones so key and view
        // events reach only one controller.
        treeView.addViewListener (controller.getViewListener());
        treeView.addKeyListener (controller.getKeyListener());
    }

    protected void bindModel (AwarenessModel model) {
        // The bundle must be loaded before the name column title is looked up at the end of this
        // method.
        bundle = ((ResourceLoaderService) model.getSession().getCompApi ("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle ("properties/awarenessui");
        this.model = model;
        // The tree view listens to model changes, so node updates are redrawn without extra calls
        // from this class.
        this.model.addTreeModelListener (treeView);
        this.model.addAwarenessModelListener (new ViewModelListener (this));
        // The title cell is set only in list mode, since the tree view alone has no title row.
        if (listView != null)
            setNameColData (new CellData (bundle.getString ("NAME_COLUMN_TITLE")));
    }


    /**
     * Leaves treeView and model null; a subclass using this must build the tree view and call
     * bindModel itself.
     */
    protected AwarenessView() {
    }

    /**
     * The primary constructor for an AwarenessView.
     *
     * @param model  The AwarenessModel for this view.
     * @param sameTimeSize  The Sametime size chosen for the text labels in this
     *     view.
     * @param sameTimeColors  The Sametime colors chosen for the text labels in
     *     this view.
     */
    protected AwarenessView (AwarenessModel model, short sameTimeSize, boolean sameTimeColors) {
        this.setLayout (new BorderLayout());
        // The tree view is created before bindModel because bindModel registers it as a model
        // listener.
        treeView = new TreeView (model, sameTimeSize, sameTimeColors);
        add (treeView, BorderLayout.CENTER);
        bindModel (model);
    }

    /**
     * Sets a basic width for when the name column is resizable.
     *
     * @param minNameWidth   The default minimum width for the name
     *                       column when it is a resizable column.
     */
    public void setMinNameWidth (int minNameWidth) {
        treeView.setMinNameWidth (minNameWidth);
    }


    /**
     * Broadcasts the incoming awarenessview event to all registered listeners,
     * then enables or disables the controller's menu items when the awareness
     * service becomes available or unavailable.
     *
     * @param  event  com.pelrara.sametime.awarenessui.event
     */
    protected void processAwarenessViewEvent (AwarenessViewEvent event) {
        // Each listener receives the event once, through the callback that matches its id; unknown
        // ids are dropped.
        Enumeration e = listeners.elements();

        while (e.hasMoreElements()) {
            AwarenessViewListener listener = (AwarenessViewListener) e.nextElement();
            switch (event.getId()) {
                case AwarenessViewEvent.USERS_ADDED:
                    listener.usersAdded (event);
                    break;
                case AwarenessViewEvent.ADD_USER_FAILED:
                    listener.addUserFailed (event);
                    break;
                case AwarenessViewEvent.USERS_REMOVED:
                    listener.usersRemoved (event);
                    break;
                case AwarenessViewEvent.STATUS_CHANGED:
                    listener.statusChanged (event);
                    break;
                case AwarenessViewEvent.SELECTION_CHANGED:
                    listener.selectionChanged (event);
                    break;
                case AwarenessViewEvent.AWARENESS_SERVICE_AVAILABLE:
                    listener.serviceAvailable (event);
                    break;
                case AwarenessViewEvent.AWARENESS_SERVICE_UNAVAILABLE:
                    listener.serviceUnavailable (event);
                    break;
                default:
                    break;
            }
        }

        // Menu state changes only after all listeners have been notified. controller must be set,
        // or service events throw NullPointerException.
        if (event.getId() == AwarenessViewEvent.AWARENESS_SERVICE_AVAILABLE) {
            controller.enableMenuItems();
        }
        if (event.getId() == AwarenessViewEvent.AWARENESS_SERVICE_UNAVAILABLE) {
            controller.disableMenuItems();
        }
    }

    /**
     * Removes all the users from the Awareness list and resets the model.
     */
    public void reset() {
        model.reset();
    }

    /**
     * Enables or disables the Delete key for this view. If it is disabled,
     * any requests to delete a node from this view are ignored.
     */
    public void enableDelete (boolean flag) {
        controller.enableDelete (flag);
    }

    /**
     * Updates the title of the list view to show that the passed CellData is
     * the column data for the Name column. Does nothing if this view has no
     * list view.
     *
     * @param cellData   The column data for the Name column.
     */
    protected void setNameColData (CellData cellData) {
        if (listView != null)
            listView.getTitleView().setNameColData (cellData);
    }

    public Vector getToolTipComponents() {
        // In list mode the list view supplies its own components; otherwise the tree view alone
        // takes tooltips.
        Vector vec = null;
        if (listView != null)
            vec = listView.getToolTipComponents();
        else {
            vec = new Vector();
            vec.addElement (treeView);
        }
        return vec;
    }

    public boolean isFocusTraversable() {
        return true;
    }

    protected void addAwarenessViewListener (AwarenessViewListener listener) {
        listeners.addElement (listener);
    }

    public String getToolTipText (Component c, Point p) {
        // No tooltip while the popup menu is showing, so the two do not overlap.
        if (getController().isPopupShowing())
            return null;

        if (listView != null)
            return listView.getToolTipText (c, p);
        else
            return treeView.getToolTipText (c, p);
    }

}
