/*
 * Wraps an awareness model in an AWT panel that holds a TreeView, and passes the public view calls
 * on to the model, the tree view or the current controller. The constructor builds the tree, then
 * commonInit loads the string bundle and subscribes both the tree and this view to the model.
 * Model events reach processAwarenessViewEvent, which fans them out to the registered
 * AwarenessViewListener objects and then updates the controller's service flag. setController must
 * run before user input or service events arrive, because those paths call m_controller directly.
 * Name-column and tooltip calls go to m_mcListView when it is set, and otherwise to the tree view
 * or nowhere.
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

/**
 * This class functions as a container for all
 * the non GUI issues concerning a single view. It 
 * translates public methods to AwarenessModel & AwarenessViewController 
 * methods, performs the GUI creation and some GUI manipulation (selection, 
 * expansion / collapse of nodes). This class includes some non visual 
 * issues as well, the model and the listeners machinery.   
 */
public abstract class AwarenessView extends Panel implements STToolTip {
	
       /**
        * Registered AwarenessViewListener objects, notified in insertion order by
        * processAwarenessViewEvent. Duplicates are kept and notified once per entry, and removal
        * drops only the first match.
        */
       protected Vector                 m_stListeners = new Vector();
	   protected AwarenessModel         m_model;
       protected AwarenessViewController m_controller;
	   protected STBundle				m_res;
       /**
        * Created by the three-argument constructor. The no-argument constructor leaves this and
        * the other fields null, so a subclass must set m_treeView before it calls commonInit,
        * which registers the tree with the model.
        */
       protected TreeView m_treeView;
       /**
        * Optional. Every use below is guarded by a null check except addColumn, which needs it
        * set.
        */
       protected McListView m_mcListView;

       /**
         ******* PROTECTED CONSTRUCTORS 		
    	 */
	
    protected AwarenessView(){
    }

	protected
	AwarenessView(AwarenessModel model, short modelSubType, boolean isGroup) {
	
            // Create the GUI.
            setLayout(new BorderLayout());
            // The tree view must exist before commonInit runs, because commonInit adds it as a
            // tree model listener.
            m_treeView = new TreeView(model, modelSubType, isGroup);
            add(m_treeView, BorderLayout.CENTER);
            commonInit(model);

	}

	protected
	void commonInit(AwarenessModel model){
		// The bundle is loaded first because the name-column title at the end of this method is
		// read from it.
		m_res = ((ResourceLoaderService)model.getSession().
					getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).
					getBundle("properties/awarenessui");
		m_model = model;
		
		// Lets the tree follow model changes. The anonymous listener below sends awareness events
		// through this view's dispatcher.
		m_model.addTreeModelListener(m_treeView);
		m_model.addAwarenessModelListener(
			new AwarenessModelListener() 
			{	public void processAwarenessViewEvent(AwarenessViewEvent ev) 
				{AwarenessView.this.processAwarenessViewEvent(ev);} 
			}
		);
	
        // Skipped when m_mcListView is null, so a subclass that uses it must set it before calling
        // commonInit, or the name column gets no title.
        if(null != m_mcListView)
            setNameColData(new CellData(m_res.getString("NAME_COLUMN_TITLE")));
	}

   // ------------------------ Methods ------------------------------------
	protected 
	void addAwarenessViewListener(AwarenessViewListener l){
		m_stListeners.addElement(l);
	}
	
	protected
	void removeAwarenessViewListener(AwarenessViewListener l){
		m_stListeners.removeElement(l);
	}
        
        /**
         * Detaches the previous controller's view and key listeners before attaching the new
         * one's, so tree input never reaches two controllers. The previous controller must be
         * non-null here, because its listeners are read without a check.
         */
        public
        void setController(AwarenessViewController controller){
            // The controller serves the view's listeners.

            // Remove the old controller's listeners.
            m_treeView.removeViewListener(m_controller.getViewListener());
            m_treeView.removeKeyListener(m_controller.getKeyListener());
            m_controller = controller;
            // Add the new controller's listeners.
            m_treeView.addViewListener(controller.getViewListener());
            m_treeView.addKeyListener(controller.getKeyListener()); 
        }

        public AwarenessViewController getController(){
            return m_controller;
        }
        
        /**
         * Enables the Delete or Backspace key.
         * @param enable true - enables the Delete or Backspace key.
         */
        public void enableDelete(boolean enable){
            m_controller.enableDelete(enable);
        }
        
		public
		boolean isShowOnlineOnly(){
			return m_model.isShowOnlineOnly();
		}
		
		public
		void showOnlineOnly(boolean online){
            m_model.showOnlineOnly(online);
        }
        
        public 
        void setSortMode(boolean enable){
            m_model.setSortMode(enable);
        }

        public
        void reset(){
                m_model.reset();
        }
        
        public
        void dispose(){
            m_model.dispose();
        }

	  /**
	   * Each listener gets the callback that matches the event id, and ids not in the switch are
	   * dropped. The controller's service flag changes only after every listener has run.
	   */
	  protected
	  void processAwarenessViewEvent(AwarenessViewEvent ev){
			Enumeration e = m_stListeners.elements();
			while(e.hasMoreElements()){
				AwarenessViewListener l = (AwarenessViewListener)e.nextElement();
				switch(ev.getId()){
					case AwarenessViewEvent.STATUS_CHANGED:
						l.statusChanged(ev);
						break;

					case AwarenessViewEvent.USERS_ADDED:
						l.usersAdded(ev);
						break;

					case AwarenessViewEvent.USERS_REMOVED:
						l.usersRemoved(ev);
						break;

					case AwarenessViewEvent.ADD_USER_FAILED:
						l.addUserFailed(ev);
						break;

					case AwarenessViewEvent.SELECTION_CHANGED:
						l.selectionChanged(ev);
						break;

					case AwarenessViewEvent.AWARENESS_SERVICE_AVAILABLE:
						l.serviceAvailable(ev);
						break;

					case AwarenessViewEvent.AWARENESS_SERVICE_UNAVAILABLE:
						l.serviceUnavailable(ev);
						break;
					}
			}
				
			// The controller's flag feeds applyServiceStateToItems, which greys out popup items
			// while the service is down.
			if(ev.getId() == AwarenessViewEvent.AWARENESS_SERVICE_AVAILABLE)
				m_controller.serviceUp();
			if(ev.getId() == AwarenessViewEvent.AWARENESS_SERVICE_UNAVAILABLE)
				m_controller.serviceDown();

	    }   
        
        public 
        AwarenessModel getModel(){
                return (AwarenessModel)m_treeView.getModel();
        }
        
        /**
         * The model assigns the column id, and the list view is given the column under that same
         * id so both stay keyed alike. m_mcListView must be set.
         */
        public
        void addColumn(ColumnAttributes colattrs) {
            AwarenessModel model = getModel();
            int colid = model.addColumn(colattrs);
            m_mcListView.addColumn(colid, colattrs);
        }
        
        protected
        void setTooltipForNameColumn(String tip) {
            if(null != m_mcListView) {
                m_mcListView.getTitleView().setTooltipForNameColumn(tip);
            }
        }
        
        protected
        void setSorterForNameColumn(Sorter sorter) {
            if(null != m_mcListView) {
                m_mcListView.getTitleView().setSorterForNameColumn(sorter);
            }
            // The model gets the sorter even when m_mcListView is null, so sorting still applies
            // without a title view.
            m_model.setSorter(sorter);
        }

        public
        void setTooltipProvider(TooltipProvider tp) {
            m_treeView.setTooltipProvider(tp);
        }

        protected
        void setNameColData(CellData cd) {
            if(null != m_mcListView) {
                m_mcListView.getTitleView().setNameColData(cd);
            }
        }

		/**
		 * Returns the components that show tooltips: the list view's own set when present,
		 * otherwise a new one-element vector holding the tree view.
		 */
		public 
		Vector getToolTipComponents(){
		    Vector result;
            if(null != m_mcListView) {
                result = m_mcListView.getToolTipComponents();
            }
			else {
			    result = new Vector();
			    result.addElement(m_treeView);
			}
			return result;
		}

		/**
		 * Hover mode is fixed. The setter ignores its argument, and isHoverBased always returns
		 * true.
		 */
		public 
		void setHoverBased(boolean isHoverBased){}

		public 
		boolean isHoverBased(){
			return true;
		}

		/**
		 * Ignored, because tooltip text is computed on demand by getToolTipText instead.
		 */
		public 
		void setToolTipText(Component comp, String tip){}

		public 
		String getToolTipText(Component comp, Point probe){
				// Returns no tooltip while the controller's popup menu is being shown, so no
				// tooltip appears over the open menu.
				if(getController().isPopupShowing())
					return null;
            if(null != m_mcListView) {
                return m_mcListView.getToolTipText(comp, probe);
            }
			return m_treeView.getToolTipText(comp, probe);
		}

        protected
        void setResortAttrs(int[] colIds) {
            m_model.setResortAttribs(colIds);
        }

        /**
         * Method informs the model that the user modified one or more cell
         * values and requests to re-sort the model.
         */
        public
        void reSort() {
            m_model.reSort();
        }

        /**
         * Method sets the minimal name (column) width.
         * @param minw -- minimal name (column) width.
         */
        public
        void setMinNameWidth(int minw) {
            m_treeView.setMinNameWidth(minw);
        }

        /**
         * Enables/disables the multiselection.
         * @param isEnabled -- true/false
         */
        public
        void enableMultiSelection(boolean isEnabled) {
            m_treeView.enableMultiSelection(isEnabled);
        }
		public
		boolean isFocusTraversable(){
			return true;
		}
}
