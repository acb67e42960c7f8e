/*
 * A base panel for an awareness list. It places a TreeView over an AwarenessModel, sends the
 * model's tree events to that tree and its awareness view events back here through a
 * ModelViewEventListener, and fans them out to AwarenessViewListener objects by event id. Most
 * public methods forward to the model, the tree view or the optional multi-column list view,
 * which, when present, takes over the name-column title and tooltips. A controller supplies the
 * tree's view and key listeners and handles delete, menu and action updates, so setController must
 * come before enableDelete or any event with id 9.
 */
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

public abstract class AwarenessView extends Panel implements STToolTip {

	/**
	 * Called in registration order by processAwarenessViewEvent.
	 */
	protected Vector awarenessViewListeners = new Vector();

	protected AwarenessModel model;
	protected STBundle bundle;

	protected TreeView treeView;
	/**
	 * Stays null unless a subclass creates it; every use checks for null, and the tooltip methods
	 * fall back to the tree view.
	 */
	protected McListView listView;
	
	protected AwarenessViewController controller;

	/**
	 * The tree view must exist before bindModel runs, since bindModel registers it as a tree
	 * listener of the model.
	 */
	protected AwarenessView(AwarenessModel model, short firstColumn, boolean multiSelection) {
		super();
		setLayout(new BorderLayout());
		treeView = new TreeView(model, firstColumn, multiSelection);
		add(treeView, BorderLayout.CENTER);
		bindModel(model);
	}
	
	/**
	 * Creates no tree view and binds no model; a subclass using it has to set treeView and call
	 * bindModel before using the other methods.
	 */
	protected AwarenessView() {}


	/**
	 * Loads the same bundle the model uses, keeps the model, then registers the tree view and a
	 * new ModelViewEventListener with it. The name column title is set only when listView already
	 * exists, so a subclass must create the list view before calling this.
	 */
	protected void bindModel(AwarenessModel model) {
		ResourceLoaderService loaderService = (ResourceLoaderService) model.getSession().getCompApi("Resource loader");
		bundle = loaderService.getBundle("properties/awarenessui");
		this.model = model;
		this.model.addTreeModelListener(treeView);
		this.model.addAwarenessModelListener(new ModelViewEventListener(this));
		if (listView != null) {
			setNameColData(new CellData(bundle.getString("NAME_COLUMN_TITLE")));
		}
	}
	protected void addAwarenessViewListener(com.pelrara.sametime.awarenessui.AwarenessViewListener awarenessViewListener) {
		awarenessViewListeners.addElement(awarenessViewListener);
	}
	/**
	 * Adds the column to the model and, if it exists, to the list view.
	 */
	public void addColumn(ColumnAttributes col) {
		// The signed order returned by the model goes to the list view unchanged.
		int realOrder = getModel().addColumn(col);
		if (listView != null) {
			listView.addColumn(realOrder, col);
		}
	}
	public void dispose() {
		model.dispose();
	}
	public AwarenessViewController getController() {
		return controller;
	}
	/**
	 * Reads the model from the tree view rather than from the model field; the two agree when the
	 * tree was built on the bound model.
	 */
	public AwarenessModel getModel() {
		return (AwarenessModel) treeView.getModel();
	}
	/**
	 * The list view, when present, answers instead of the tree view.
	 */
	public String getToolTipText(Component item, Point where) {
		return listView != null ? listView.getToolTipText(item, where) : 
		treeView.getToolTipText(item, where);
	}
	
	public Vector getToolTipComponents() {		
		Vector components;
		if (listView != null) {
			components = listView.getToolTipComponents();
		} else {
			components = new Vector();
			components.addElement(treeView);
		}
		return components;
	}
	public boolean isHoverBased() {
		return true;
	}
	

	public boolean isShowOnlineOnly() {
		return model.isShowOnlineOnly();
	}
	
	public void setToolTipText(Component item, java.lang.String text) {
		return;
	}
	public void setController(AwarenessViewController controller) {
		// The listeners of the current controller, if any, are detached before the
		// new ones are added.
		if (this.controller != null) {
			treeView.removeViewListener(this.controller.getViewListener());
			treeView.removeKeyListener(this.controller.getKeyListener());
		}
		this.controller = controller;
		treeView.addViewListener(controller.getViewListener());
		treeView.addKeyListener(controller.getKeyListener());
	}
	public void enableMultiSelection(boolean flag) {
		treeView.enableMultiSelection(flag);
	}
    /**
     * Needs a controller to be set first.
     */
    public void enableDelete(boolean enable) {
		controller.enableDelete(enable);
	}	
	public void reSort() {
		model.reSort();
	}
	
	public void reset() {
		model.reset();
	}
	protected void setResortAttrs(int[] item) {
		model.setResortAttribs(item);
	}
	public void setHoverBased(boolean useTooltip) {
		return;
	}
	
	/**
	 * The same sorter goes to the list view's name-column title and to the model.
	 */
	protected void setSorterForNameColumn(Sorter sorter) {
		if (listView != null) {
			listView.getTitleView().setSorterForNameColumn(sorter);
		}
		model.setSorter(sorter);
	}

	public void setSortMode(boolean sortOn) {
		model.setSortMode(sortOn);
	}
	public void setTooltipProvider(TooltipProvider provider) {
		treeView.setTooltipProvider(provider);
	}
	protected void setTooltipForNameColumn(String tip) {
		if (listView != null) {
			listView.getTitleView().setTooltipForNameColumn(tip);
		}
	}
	protected void setNameColData(CellData data) {
		if (listView  != null) {
			listView.getTitleView().setNameColData(data);
		}
	}
	public void showOnlineOnly(boolean onlineOnly) {
		model.showOnlineOnly(onlineOnly);
	}
	/**
	 * Dispatches the event to the registered view listeners.
	 */
	protected void processAwarenessViewEvent(AwarenessViewEvent ev) {
		for (Enumeration en = awarenessViewListeners.elements(); en.hasMoreElements();) {
			AwarenessViewListener listener = (AwarenessViewListener)en.nextElement();
			// Ids 1, 2, 12, 7, 8, 9 and 10 each map to one listener method, and other ids are
			// dropped; the model code sends only 1 and 12.
			switch (ev.getId()) {
				case 1: 
        	    	listener.usersAdded(ev);
    	        	break;

				case 2: 
        	    	listener.addUserFailed(ev);
    	        	break;

				case 12: 
        	    	listener.usersRemoved(ev);
    	        	break;

				case 7: 
					listener.statusChanged(ev);
    	        	break;
	            case 8:
					listener.selectionChanged(ev);
					break;
				case 9:
					listener.serviceAvailable(ev);
					break;
				case 10:
					listener.serviceUnavailable(ev);
					break;
            	default:
            	    break;
	        }
		}

		// After the listeners have run, id 9 also enables the controller's menu and updates its
		// actions, which needs a controller to be set.
		if (ev.getId() == 9) {
			controller.enableMenu();
		}
		if (ev.getId() == 9) {
			controller.updateActions();
		}
	}
	protected void removeAwarenessViewListener(com.pelrara.sametime.awarenessui.AwarenessViewListener listener) {
		awarenessViewListeners.removeElement(listener);
	}
	public void setMinNameWidth(int width) {
		treeView.setMinNameWidth(width);
	}
}
