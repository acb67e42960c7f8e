package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.CCUtil;
import com.ibm.commerce.collaboration.livehelp.st.gui.CardPanel;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTip;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipManager;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipPanel;
import com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree.ModelNode;
import com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree.TreeModel;
import com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree.TreeNode;
import com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree.TreeView;
import com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree.ViewListener;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class CCQuestionListDialog
 *
 */
public class CCQuestionListDialog extends Dialog implements ViewListener, TextListener, AgentResourceKeys
{

     //---------------------------------------------------------------------------
     //
     //                      CLASS CONSTANTS
     //
     //---------------------------------------------------------------------------

     /**
      * class-level description and copyright constant
      */
     public static final String COPYRIGHT =
       "(c) Copyright International Business Machines Corporation 1996,2006";

     private static final int PREFERRED_WIDTH = 300;
     private static final int PREFERRED_HEIGHT = 400;


     //---------------------------------------------------------------------------
     //
     //                      BUTTON HANDLERS
     //
     //---------------------------------------------------------------------------

     private class SendButtonHandler implements ActionListener
     {
          public void actionPerformed(ActionEvent event)
          {
            Object panel = CardPanel.getCurrentPanel();
            // Only an IMSession card receives the question; any other current card just closes the
            // dialog without sending.
            if(panel instanceof IMSession)
            {
              ((IMSession)panel).setQuestion(url.getText());
            }
			// The send page state is cleared before dispose so the card panel no longer treats the
			// question list as open.
			factory.setSendPageState(false);
			dispose();
          }
     }


     private class CancelButtonHandler implements ActionListener
     {
          public void actionPerformed(ActionEvent event)
          {
			// Cancel clears the same send page state as Send, so both exits leave the card panel
			// in one state.
			factory.setSendPageState(false);
            dispose();
          }
     }


	//---------------------------------------------------------------------------
    //
    //                      CONSTRUCTORS
    //
    //---------------------------------------------------------------------------
        /**
         * CCQuestionListDialog - General constructor.
         *
         */
        public CCQuestionListDialog(Frame fictive_frame, CardPanel f,
               boolean modal,AgentManager agent)
        {

            // The modal flag passed in is overridden by setModal(true) below, so this dialog is
            // always modal.
            super(fictive_frame, modal);
            _agent=agent;

            //set the correct font
            Font defFont=null;
            // The applet font name replaces the family while the inherited style and size are
            // kept; with no inherited font it falls back to plain 12 point.
            if (getFont()!=null)
          	{
          		defFont=new Font(_agent.getAppletFontName(),getFont().getStyle(),getFont().getSize());
          	}
            else
            {
            	defFont=new Font(_agent.getAppletFontName(),Font.PLAIN,12);
            }
            setFont(defFont);

         	resourceBundle=_agent.getResourceBundle();

        	setModal(true);
            factory = f;

            setLayout(new BorderLayout());
            setResizable(true);

                // allow window manager to terminate us
            addWindowListener(new WindowHandler(this));

            // set the title
            setTitle(resourceBundle.getProperty("QuestionListTitle",
                        "VALUE NOT FOUND"));

            // The model must exist before the view is built on it, and the view must be registered
            // as a listener before insertNodes fills the model.
            treeModel = new TreeModel();
            // build the tree view
            tree = new TreeView(treeModel, (short) 0, (short) 3);
             treeModel.addTreeModelListener(tree);
                 // Sorting is turned off so groups and questions appear in the order they occur in
                 // the XML.
                 treeModel.sortOnOff(false);
            insertNodes();
          // arrange() adds the tree to a panel, so it runs after the tree is built and filled.
          arrange();
          tree.addViewListener(this);


            pack();
            // The height grows by the warning strip height when the card panel shows a warning,
            // e.g. 400 + 20 = 420 for a 20 pixel strip.
            setSize(PREFERRED_WIDTH,
                    PREFERRED_HEIGHT + (f.m_warningDisplayed ? f.m_warningHeight : 0));
    }

    /**
     * arrange
     */
     private void arrange()
     {
       treePanel = new Panel(new BorderLayout());
      treePanel.add("North", new Label
              (resourceBundle.getProperty("QuestionListSelectQuestionLabel",
                                "VALUE NOT FOUND")));
      treePanel.add("Center", tree);

      // now create a tool tip panel and associate it with the
      // tree.
      add(toolTip_Panel);
      // Set the kind of tool tip that will be displayed for this items
      // container
      DBToolTipManager.getSharedInstance().setToolTipType(0);
      // The tree is registered with the shared tool tip manager, whose tool tip type is set to 0
      // just above for every user of that manager.
      DBToolTipManager.getSharedInstance().addToolTip(tree);

      chosenUrl = new Panel(new BorderLayout());

      chosenUrl.add("North", new Label
                         (resourceBundle.getProperty("QuestionListTextLabel",
                          "VALUE NOT FOUND")));

     url = new TextField();
     url.setEnabled(true);
     url.addTextListener(this);
     chosenUrl.add("Center", url);

     buttonsPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
      Panel p = new Panel();
          p.setLayout(new GridLayout(1,0,5,0));
          sendButton = new Button(resourceBundle.getProperty("QuestionListSelectButton",
                              "VALUE NOT FOUND"));
          sendButton.addActionListener(new SendButtonHandler());
          // Send starts disabled; selectionChanged and textValueChanged enable it only when there
          // is question text to send.
          sendButton.setEnabled(false);
      p.add(sendButton);
          Button cancelButton = new Button(resourceBundle.getProperty("QuestionListCancelButton",
                                  "VALUE NOT FOUND"));

      cancelButton.addActionListener(new CancelButtonHandler());
     p.add(cancelButton);
     // The buttons panel was only just created, so removeAll clears nothing.
     buttonsPanel.removeAll();
     buttonsPanel.add(p);


     Panel southPanel = new Panel(new BorderLayout());

	 southPanel.add("North", chosenUrl);
	 southPanel.add("Center", buttonsPanel);
     // The tree panel takes the Center region and the text field with the buttons sits South, so
     // resizing gives all extra space to the tree.
     add("Center", treePanel);

     add("South", southPanel);

      pack();
        }

    //---------------------------------------------------------------------------
    //
    //                      TREE VIEW LISTENER METHODS
    //
    //---------------------------------------------------------------------------

    /**
     * popupMenuRequest - an event is fired to the Listener instance associated with
     *                         this view whenever the user right clicks on a node.  This
     *                         method is called by the TreeViewHandler instance in response
     *                         to each mouse up event fired by the view to each TreeView
     *                         listener registered with the view.
     *
     * @param : MouseEvent e - event indicating popup menu request
     * @param : Vector namesOfNodesSelectedForOperation - list of names of nodes which will
     *     be subjected to the operation corresponding to the supplied event (may be an
     *     empty list)
     */
    public void popupMenuRequest(MouseEvent e, Vector namesOfNodesSelectedForOperation)
    {
    }

    /**
     * nodeDoubleClicked - an event is fired to the Listener instance associated with
     *                         this view whenever the user double clicks on a node.
     *                         This method is called by the TreeViewHandler instance
     *                         in response to each double click event fired by the view
     *                         to each TreeView listener registered with the view.
     *
     * @param : TreeNode node - node for which the event has been fired
     */
    public void nodeDoubleClicked(TreeNode node)
    {
    }

    public void nodeExpanded(TreeNode node)
    {
    }

    public void nodeCollapsed(TreeNode node)
    {
    }

    /**
     * selectionChanged - an event is fired to the Listener instance associated
     *                         with this view whenever a new selection is made.
     *                         This method is called by the TreeViewHandler instance
     *                         passed into the TreeView upon creation.
     *
     * @param : Vector - namesOfNewlySelectedNodes - list of names of
     *              newly selected nodes
     */
    public void selectionChanged(Vector namesOfNewlySelectedNodes)
    {
        	// Only the first selected node is used. An empty vector makes elementAt throw.
        	ModelNode mn = (ModelNode) namesOfNewlySelectedNodes.elementAt(0);
        	// Level 1 nodes are the group folders, so selecting one clears the text and disables
        	// Send; deeper nodes are questions.
        	if (mn.getLevel() != 1)
        	{
        	  	url.setText(mn.getDescription());
        	  	desc=  mn.getValue();
        	  sendButton.setEnabled(true);
        	}
        	else
        	{
        	  	sendButton.setEnabled(false);
			url.setText("");
			desc="";
        	}



            // This repeats the question branch above with the same values, so it has no further
            // effect.
            if (((ModelNode) namesOfNewlySelectedNodes.elementAt(0)).getLevel() != 1)
            {
                url.setText(((ModelNode) namesOfNewlySelectedNodes.elementAt(0)).getDescription());
                desc=  ((ModelNode) namesOfNewlySelectedNodes.elementAt(0)).getValue();
            }
    }

    public void deletePressed(Vector selectedObjects)
    {
     
    }



    //---------------------------------------------------------------------------
    //
    //                      TOOL TIP METHODS
    //
    //---------------------------------------------------------------------------

    /**
     * displayToolTip - used to display a tool tip containing the supplied string
     *                      at the location on the screen specified by the supplied
     *                      point
     *
     * @param : DBToolTip tool_tip - the tool tip to be displayed
     * @param : Point tool_tip_location_on_screen - the anticipated location on the
     *                                              screen where the tool tip goes
     * @param : Point mouse_point_in_component - the point in the tool tip component
     *                                           where the mouse pointer is located
     */
    public void displayToolTip(DBToolTip tool_tip, Point tool_tip_location_on_screen,
                                 Point mouse_point_in_component)
    {
        // get the tool tip component and the tool tip string associated with
        // the object currently associated with the mouse point in the owner
        Point container_location = getLocationOnScreen();
        String tool_tip_string = tool_tip.getToolTipText(mouse_point_in_component);
        // declare the tool tip size, and the container size, which will be used to ensure the
        // tool tip panel is repositioned if necessary, so that it appears
        // completely in the container
        Dimension tool_tip_size = null;
        Dimension container_size = null;
        // if anticipated tool tip is nonnull, then do the following
        if (tool_tip_string != null)
        {
            // repositon the tool tip location relative to the currently
            // active origin of the container
            tool_tip_location_on_screen.translate(-container_location.x, -container_location.y);
            // set the tool tip string and obtain the dimensions of the tool tip panel
            toolTip_Panel.setToolTipString(tool_tip_string);
            // The panel size is read right after the text is set, so it has to reflect the new
            // string before the overflow checks below use it.
            tool_tip_size = toolTip_Panel.getSize();
            // determine whether the anticipated location of the tool tip panel is completely
            // within the visible area of the container
            container_size = this.getSize();
            // set adjustment to either the horizontal or vertical offset,
            // depending on which direction is not within bounds
            int width_adjustment = container_size.width -
                (tool_tip_location_on_screen.x + tool_tip_size.width);
            // A negative adjustment is how far the tip would run past the dialog edge. For a 300
            // wide dialog, a tip at x 250 that is 80 wide gives -30, and the tip moves left by 34.
            int height_adjustment = container_size.height -
                (tool_tip_location_on_screen.y + tool_tip_size.height);
            // check concerning width
            if (width_adjustment < 0)
            {
                // horizontal offest is not within bounds, so ajdust accordingly
                tool_tip_location_on_screen.translate(width_adjustment - 4, 0);
            }
            // check also concerning height
            if (height_adjustment < 0)
            {
                // vertical offest is not within bounds, so ajdust accordingly
                tool_tip_location_on_screen.translate(0, height_adjustment - 4);
            }
            // ensure the x coordinate is not less than 0
            tool_tip_location_on_screen.x = Math.max(tool_tip_location_on_screen.x, 0);
            // set the bounds for the tool tip panel
            toolTip_Panel.setLocation(tool_tip_location_on_screen);
            // set the state of the tool tip panel to visible
            toolTip_Panel.setVisible(true);
        }
    }


    public Insets getInsets()
    {
        // The insets are cloned so that widening them by 2 pixels a side does not change the
        // object returned by super.
        Insets insets = (Insets) super.getInsets().clone();
        insets.right += 2;
        insets.left += 2;
        return insets;
    }


    /**
     * hideToolTip - used to hide the currently visible tool tip
     */
    public void hideToolTip()
    {
        // set the visible state of the tool tip panel to false
        toolTip_Panel.setVisible(false);
    }

    //---------------------------------------------------------------------------
    //
    //                      INSTANCE FIELDS
    //
    //---------------------------------------------------------------------------

    // the factory in which this dialog box resides
    private CardPanel factory = null;

    /////////////////////////////////////////////////
    /////////////////////////////////////////////////
    //
    // tree components follows...
    // --------------------------
    //
    // a tool tip panel used to display tool tips for items in the
    // items container

    private DBToolTipPanel toolTip_Panel = new DBToolTipPanel();

    /** The associated tree model */
    private TreeModel treeModel = null;
    /** The main tree view within the dialog */
    private TreeView tree = null;

    private Panel treePanel = null;
    private Panel buttonsPanel = null;
    private Panel chosenUrl = null;

    private TextField url = null;

    private String desc = "";

    private Button sendButton = null;

    private STResourceBundle resourceBundle=null;

    private AgentManager _agent=null;

    /**
     * insertNodes - called from the constructor to insert the store
     *                  question nodes in the tree
     */

	private void insertNodes()
    {
		// Only the store question configuration is loaded, under the level name "Store", which
		// insertNodes does not use.
		insertNodes(_agent.getStoreQuestionConfiguration(),"Store");
    }

    /**
     * insertNodes - builds a folder node per GROUP and a child node per
     *                  QUESTION from the supplied question list XML
     */
    private void insertNodes(String sXML, String sLevel)
    {
        Image folder = WCSImageResources.folder;
        
        // An empty or missing configuration leaves the tree empty and never reaches the parser.
        if (sXML == null || sXML.equals(""))
        {
            return;
        }
        Document doc = CCXMLCenter.getInstance().getXMLDocumentFromString(sXML);
        if (doc == null)
        {
            return;
        }
        NodeList nlURL = doc.getElementsByTagName("QUESTION_LIST");
        
        if (nlURL != null)
        {
            // iterate through the list of question lists
            for (int idx = 0; idx < nlURL.getLength(); idx++)
            {
                // get Nodes under the question list
                Node ndURL = nlURL.item(idx);
                // iterate through the groups
                Node ndGroup = ndURL.getFirstChild();
                while (ndGroup != null)
                {
                    // Text and other non-GROUP children, such as whitespace between elements, are
                    // skipped.
                    if (ndGroup.getNodeName().equals("GROUP"))
                    {

                        // Find the group name
                        String sName = null;
                        NamedNodeMap nnm = ndGroup.getAttributes();
                        if (nnm != null)
                        {
                            Node ndGName = nnm.getNamedItem("NAME");
                            if (ndGName != null)
                            {
                                sName = CCUtil.decode(ndGName.getNodeValue());
                            }
                            // A GROUP without a NAME is skipped together with all of its
                            // questions.
                            if (sName != null)
                            {
                                // The group name serves as both key and label. Two groups with the
                                // same name each get their own root node.
                                ModelNode root = new ModelNode(sName, sName, folder);
                                root.setExpanded(false);
                                treeModel.insertNode(root, null);
                                // find the questions under the group

                                // iterate through the questions
                                Node ndPage = ndGroup.getFirstChild();
                                while (ndPage != null)
                                {
                                    if (ndPage.getNodeName().equals("QUESTION"))
                                    {
                                        String sPageName = null;
                                        String sPageURL = null;
                                        NamedNodeMap nnmPage = ndPage.getAttributes();
                                        if (nnmPage != null)
                                        {
                                            Node ndPageName = nnmPage.getNamedItem("TITLE");
                                            Node ndPageURL = nnmPage.getNamedItem("TEXT");
                                            if (ndPageName != null)
                                            {

                                                sPageName = CCUtil.decode(ndPageName.getNodeValue());
                                            }
                                            if (ndPageURL != null)
                                            {

                                                sPageURL = CCUtil.decode(ndPageURL.getNodeValue());

                                            }
                                            // A question is added only when both TITLE and TEXT
                                            // are present. The decoded TEXT is kept as the node
                                            // value and is what selectionChanged puts in the text
                                            // field.
                                            if (sPageName != null && sPageURL!= null)
                                            {
                                                ModelNode child = new ModelNode(sPageName, sPageName, sPageURL);
                                                treeModel.insertNode(child, root);
                                            }
                                        }

                                    }
                                    ndPage = ndPage.getNextSibling();
                                }
                                }
                        }

                    }
                    ndGroup = ndGroup.getNextSibling();
                    }
                }
            }
    }


  //--------------------------------------------------------------------------
  // TextListener implementation
  //--------------------------------------------------------------------------

  /**
   * textValueChanged -
   *
   * @param : event
   */
  public void textValueChanged(TextEvent event)
  {
    // Send follows the text field, so typed text enables it even when no question is selected, and
    // clearing the text disables it.
    if((url.getText()==null)||(url.getText().length()==0))
      sendButton.setEnabled(false);
    else
      sendButton.setEnabled(true);
  }

  /**
   * setVisible - displays this dialog box.
   * @param b      true if to be made visible otherwise false
   */
  public void setVisible(boolean b)
  {

      if (b)
      {
    		  Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      	    // The applet has to be showing for getLocationOnScreen, or AWT throws
      	    // IllegalComponentStateException.
      	    Point factoryLocation = factory.getApplet().getLocationOnScreen();
      	    Rectangle factoryBounds = factory.getApplet().getBounds();

      	    Rectangle bounds = getBounds();

      	    // Determine on which side of the screen's middle the factory is
      	    // positioned, and position the dialog bounds appropriately so that
      	    // the dialog appears next to the factory

      	    int newX = 0;
      	    int newY = 0;

            // calculate the location of the dialog bounds based on the
            // position and bounds of the factory
            int midLoc = factoryLocation.x + factoryBounds.width/2;
            int scrMid = d.width/2;

      	    // If left side
            if (midLoc < scrMid)
            {
      	   	  newX = factoryLocation.x + factoryBounds.width;
            	  newY = factoryLocation.y;

            	if (newX + bounds.width > d.width)
            	  newX = d.width - bounds.width;

      	   	  // newY is clamped only at the bottom, so a dialog taller than the screen gets a
      	   	  // negative y.
      	   	  if (newY + bounds.height > d.height)
            	  newY = d.height - bounds.height;
            }
      	  // else right side
            else
            {
            	  newX = factoryLocation.x - bounds.width;
            	  newY = factoryLocation.y;

      	   	  if (newX < 0)
      	   	   newX = 0;

      	   	  if (newY + bounds.height > d.height)
            	  newY = d.height - bounds.height;
            }

            setLocation(newX, newY);
      }

      super.setVisible(b);

  }


    //---------------------------------------------------------------------------
    //
    //                      HELPER CLASSES
    //
    //---------------------------------------------------------------------------

    /**
     * class WindowHandler
     *
     * @exceptions : (none)
     * @see : (related classes and methods)
     */
    private static class WindowHandler extends WindowAdapter
    {
        // dialog to which this handler is associated
        final CCQuestionListDialog dialog;
        // private constructor taking the associated dialog
        private WindowHandler(CCQuestionListDialog d)
        {
            dialog = d;
        }
        // hides the dialog and notifies the factory
        public void windowClosing(WindowEvent event)
        {
            // Closing the window hides the dialog instead of disposing it.
            dialog.setVisible(false);
            dialog.factory.setSendPageState(false);
        }
    }


}
