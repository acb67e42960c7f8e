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
 * This class represents Send Url dialog for Agent
 */
public class SendUrl extends Dialog implements ViewListener, TextListener, AgentResourceKeys
{
	/**
	 * CopyRight information
	 */

	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

	/**
	 * Preferable Dialog's width
	 */
	private static final int PREFERRED_WIDTH = 300;
	/**
	 * Preferable Dialog's height
	 */
	private static final int PREFERRED_HEIGHT = 400;

	/**
	 * CardPanel is a factory for cards
	 */
	private CardPanel factory = null;
	/**
	 * Panel that shows tool tips
	 */
	private DBToolTipPanel toolTip_Panel = new DBToolTipPanel();
	/**
	 * Model for TreeView
	 */
	private TreeModel treeModel = null;
    /**
     * Tree to choose Url path
     */

	private TreeView tree = null;
	/**
	 * Panel with label and Tree
	 */
	private Panel treePanel = null;
	/**
	 * Panel with buttons
	 */
	private Panel buttonsPanel = null;
    /**
     * Panel for text field
     */
	private Panel chosenUrl = null;
	/**
	 * TextField  to get Url
	 */
	private TextField url = null;
	/**
	 * Url description
	 */
	private String desc = "";
	/**
	 * Chosen Url path from Tree View
	 */
	private String url_toSend = "";
	/**
	 * Send Button
	 */
	private Button sendButton = null;
	/**
	 * Resource bundle
	 * @see com.pelrara.sametime.util.STResourceBundle
	 */

 	private STResourceBundle resourceBundle = null;
    /**
     * WCS applet
     */
	private AgentManager _agent = null;


	/**
	 * WindowAdapter.  It handles window events for SendUrl class.
	 */
	private static class WindowHandler extends WindowAdapter {
		/**
		 * The outer class (SendUrl) this class handles window events for.
		 */
		final SendUrl outer;
		/**
		 * The constructor.
		 * @param outer			the SendUrl instance that this object handles window events for.
		 */
		private WindowHandler(SendUrl outer) {
			// Keeps an explicit reference to the dialog because this handler is a static nested
			// class with no implicit outer instance.
			this.outer = outer;
		}
		/**
		 * Called when the window is closing.
		 * @param e			information about the window event.
		 */
		public void windowClosing(WindowEvent e) {
			// Closing the window hides the dialog rather than disposing it, and the card panel is
			// told the send page is no longer open so it can be requested again.
			outer.setVisible(false);
			outer.factory.setSendPageState(false);
		}
	}

	/**
	 * Handles mouse events from the Send Button.
	 */
	private class SendButtonHandler implements ActionListener {
		/**
		 * Called when a mouse button is clicked down and then released over the Send button.
		 * @param e			information about the mouse event.
		 */
		public void actionPerformed(ActionEvent e) {
			// The URL is sent only when the current card is an IMSession and the field holds more
			// than whitespace; otherwise the dialog still closes without sending anything.
			Object panel = CardPanel.getCurrentPanel();
			if ((panel instanceof IMSession) && (url.getText() != null) && !url.getText().trim().equals("")) {
				((IMSession)panel).sendUrl(url.getText(), desc);
			}
			// The send page state is cleared before dispose so the card panel never sees the page
			// as open once this dialog is gone.
			factory.setSendPageState(false);
			dispose();
		}
	}

	/**
	 * Handles mouse events from the Cancel Button.
	 */
	private class CancelButtonHandler implements ActionListener {
		/**
		 * Called when a mouse button is clicked down and then released over the Cancel button.
		 * @param ae			information about the mouse event.
		 */
		public void actionPerformed(ActionEvent ae) {
			factory.setSendPageState(false);
			dispose();
		}
	}

	/**
	 * The SendUrl constructor.  Creates a new SendUrl with the specified parent and IM.
	 * @param fictive_frame		the parent of the SendUrl.
	 * @param factory			the Card Panel of the SendUrl.
	 * @param mode				the modality of the SendUrl.
	 * @param agent
	 */

	public SendUrl(Frame fictive_frame, CardPanel factory, boolean mode, AgentManager agent) {
		// Modality is passed here and then forced to true below, so the mode argument has no
		// lasting effect.
		super(fictive_frame, mode);

		_agent = agent;

		// Keeps the inherited font style and size but swaps in the applet's font name; falls back
		// to plain 12 point when no font is inherited yet.
		Font defFont = null;
		if (this.getFont() != null)
			defFont = new Font(_agent.getAppletFontName(), this.getFont().getStyle(), this.getFont().getSize());
		else
			defFont = new Font(_agent.getAppletFontName(), Font.PLAIN, 12);
		setFont(defFont);

		resourceBundle = _agent.getResourceBundle();
		this.setModal(true);
		this.factory = factory;
		setLayout(new BorderLayout());
		setResizable(true);
		addWindowListener(new WindowHandler(this));
		setTitle(resourceBundle.getProperty("SendUrlTitle", "VALUE NOT FOUND"));

		// The model must have the view registered as a listener and sorting turned off before
		// insertNodes, so groups and pages appear in the order they occur in the XML.
		treeModel = new TreeModel();
		tree = new TreeView(treeModel, (short) 0, (short) 3);
		treeModel.addTreeModelListener(tree);
		treeModel.sortOnOff(false);
		insertNodes();
		arrange();
		// Selection events are connected only after the nodes exist, so filling the tree does not
		// fire selectionChanged.
		tree.addViewListener((ViewListener)this);
		
		pack();
		// The height grows by the warning strip when the card panel shows one, e.g. 400 + 30 = 430
		// for a 30 pixel warning; the width stays at 300.
		setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT + (factory.m_warningDisplayed ? factory.m_warningHeight : 0));

	}

	/**
	 * The SendUrl constructor.  Creates a new SendUrl with the specified parent and IM.
	 * @param fictive_frame		the parent of the SendUrl.
	 * @param factory			the Card Panel of the SendUrl.
	 * @param mode				the modality of the SendUrl.
	 * @param resourceBundle2	the resource bundle.
	 */
	private SendUrl(Frame fictive_frame, CardPanel factory, boolean mode, STResourceBundle resourceBundle2) {
		// Unlike the public constructor this one leaves _agent null, yet insertNodes reads from
		// _agent.
		super(fictive_frame, mode);

		resourceBundle = resourceBundle2;

		this.setModal(true);
		this.factory = factory;
		setLayout(new BorderLayout());
		setResizable(true);
		addWindowListener(new WindowHandler(this));
		setTitle(resourceBundle.getProperty("SendUrlTitle", "VALUE NOT FOUND"));

		treeModel = new TreeModel();
		tree = new TreeView(treeModel, (short) 0, (short) 3);
		treeModel.addTreeModelListener(tree);
		treeModel.sortOnOff(false);
		insertNodes();
		arrange();
		tree.addViewListener((ViewListener)this);
		pack();
		setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT + (factory.m_warningDisplayed ? factory.m_warningHeight : 0));
	}

	/**
	 * This method arrange components in panels.
	 */
	private void arrange() {

		// The tooltip panel is added with no constraint, so it takes the BorderLayout center and
		// is hidden again later when displayToolTip is not showing it.
		treePanel = new Panel(new BorderLayout());
		treePanel.add("North", new Label(resourceBundle.getProperty("SendUrlSelectUrlLabel", "VALUE NOT FOUND")));
		treePanel.add("Center", tree);

		add(toolTip_Panel);
		DBToolTipManager.getSharedInstance().setToolTipType(0);

		DBToolTipManager.getSharedInstance().addToolTip(tree);
		chosenUrl = new Panel(new BorderLayout());
		chosenUrl.add("North", new Label(resourceBundle.getProperty("SendUrlSendPageLabel", "VALUE NOT FOUND")));
		url = new TextField();
		url.setEnabled(true);
		url.addTextListener(this);
		chosenUrl.add("Center", url);
		buttonsPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
		Panel panel = new Panel();
		panel.setLayout(new GridLayout(1, 0, 5, 0));

		sendButton = new Button(resourceBundle.getProperty("SendUrlSendButton", "VALUE NOT FOUND"));
		sendButton.addActionListener(new SendButtonHandler());
		// Send starts disabled and is enabled only by textValueChanged or by choosing a page node
		// in the tree.
		sendButton.setEnabled(false);
		panel.add(sendButton);
		Button cancelButton = new Button(resourceBundle.getProperty("SendUrlCancelButton", "VALUE NOT FOUND"));
		cancelButton.addActionListener(new CancelButtonHandler());
		panel.add(cancelButton);
		buttonsPanel.removeAll();
		buttonsPanel.add(panel);

		Panel panelSouth = new Panel(new BorderLayout());
		panelSouth.add("North", chosenUrl);
		panelSouth.add("Center", buttonsPanel);
		add("Center", treePanel);
		add("South", panelSouth);
		pack();
	}

	/**
	 * Handles mouse events when the Delete button is pressed.
	 */
	public void deletePressed(Vector v) {
	}

	/**
	 * Is invoked to display a tool tip.
	 */
	public void displayToolTip(DBToolTip tip, Point component_location_on_screen, Point mouse_pos_in_component) {
		// The component location is converted from screen coordinates to coordinates inside this
		// dialog before the tip is placed.
		Point container_location = getLocationOnScreen();
		String tip_string = tip.getToolTipText(mouse_pos_in_component);
		Dimension tip_size = null;
		Dimension container_size = null;
		if (tip_string != null) {
			component_location_on_screen.translate(-container_location.x, -container_location.y);
			toolTip_Panel.setToolTipString(tip_string);
			tip_size = toolTip_Panel.getSize();
			container_size = getSize();
			// A negative adjustment means the tip would run past the right or bottom edge; it is
			// moved back by that amount plus a 4 pixel margin. Example: dialog width 300,
			// component x 250 and tip width 80 give -30, so x moves 34 to the left, to 216.
			int width_adjustment = container_size.width - (component_location_on_screen.x + tip_size.width);
			int height_adjustment = container_size.height - (component_location_on_screen.y + tip_size.height);
			if (width_adjustment < 0) {
				component_location_on_screen.translate(width_adjustment - 4, 0);
			}
			if (height_adjustment < 0) {
				component_location_on_screen.translate(0, height_adjustment - 4);
			}
			// Only x is clamped at 0; a tall tip can still end up with a negative y.
			component_location_on_screen.x = Math.max(component_location_on_screen.x, 0);
			toolTip_Panel.setLocation(component_location_on_screen);
			toolTip_Panel.setVisible(true);
		}
	}

	/**
	 * Returns insets for the section of the container.
	 * @return insets for the section of the container.
	 */
	public Insets getInsets() {
		// The insets are cloned so the 2 pixel side padding is added to a copy, leaving the insets
		// returned by the superclass unchanged.
		Insets insets = (Insets)super.getInsets().clone();
		insets.right += 2;
		insets.left += 2;
		return insets;
	}

	/**
	 * Is invoked to hide a tool tip.
	 */
	public void hideToolTip() {
		toolTip_Panel.setVisible(false);
	}

	/**
	 * Adds tree nodes
	 */
	private void insertNodes() {
		//site
		insertNodes(_agent.getSiteURLConfiguration(), "Site:");
		//store
		insertNodes(_agent.getStoreURLConfiguration(), "Store:");

	}

	/**
	 * Insert the XML data in the tree control
	 * 
	 * @param sXML
	 * @param sLevel
	 */
	private void insertNodes(String sXML, String sLevel) {
		// Empty or missing XML, an unparsable document or no URL_LIST element each skip this level
		// quietly, and the tree is left as it was.
		Image imgFolder = WCSImageResources.folder;
		if (sXML == null || sXML.equals("")) {
			return;
		}
		Document doc = CCXMLCenter.getInstance().getXMLDocumentFromString(sXML);
		if (doc == null) {
			return;
		}
		NodeList nlURL = doc.getElementsByTagName("URL_LIST");
		if (nlURL == null) {
			return;
		}
		for (int idx = 0; idx < nlURL.getLength(); idx++) {
			// get the node
			Node ndURL = nlURL.item(idx);
			// Only direct GROUP children of each URL_LIST are read; any other node, including text
			// nodes between elements, is skipped.
			for (Node ndGroup = ndURL.getFirstChild(); ndGroup != null; ndGroup = ndGroup.getNextSibling()) {
				if (!ndGroup.getNodeName().equals("GROUP")) {
					continue;
				}
				// get the name
				String sName = null;
				NamedNodeMap nnm = ndGroup.getAttributes();
				if (nnm != null) {
					Node ndGName = nnm.getNamedItem("NAME");
					if (ndGName != null) {
						sName = CCUtil.decode(ndGName.getNodeValue());
					}

					// A group without a NAME attribute adds no folder, and none of its pages are
					// added either.
					if (sName != null) {
						ModelNode root = new ModelNode(sName, sName, imgFolder);
						root.setExpanded(false);
						treeModel.insertNode(root, null);

						for (Node ndPage = ndGroup.getFirstChild(); ndPage != null; ndPage = ndPage.getNextSibling()) {
							if (!ndPage.getNodeName().equals("PAGE")) {
								continue;
							}
							// get the name
							String sPageName = null;
							String sPageURL = null;
							NamedNodeMap nnmPage = ndPage.getAttributes();
							if (nnmPage != null) {
								Node ndPageName = nnmPage.getNamedItem("NAME");
								Node ndPageURL = nnmPage.getNamedItem("URL");
								if (ndPageName != null) {
									sPageName = CCUtil.decode(ndPageName.getNodeValue());
								}
								if (ndPageURL != null) {
									sPageURL = CCUtil.decode(ndPageURL.getNodeValue());
								}
								// A page is added only when both NAME and URL are present; the
								// decoded URL becomes the node value and the name becomes its
								// label.
								if (sPageName != null && sPageURL != null) {
									ModelNode child = new ModelNode(sPageName, sPageName, sPageURL);
									treeModel.insertNode(child, root);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Invoked when a tree node has collapsed.
	 */
	public void nodeCollapsed(TreeNode node) {
	}

	/**
	 * Invoked when the user double clicks on a tree node.
	 */
	public void nodeDoubleClicked(TreeNode node) {
	//Is not necessary
	}

	/**
	 * Invoked when a tree node has expanded.
	 */
	public void nodeExpanded(TreeNode node) {
	}

	/**
	 * Invoked when the user requests the popup menu.
	 */
	public void popupMenuRequest(MouseEvent e, Vector v) {
	}

	/**
	 * Invoked when the selection changes.
	 * @param v	a vector containing the new selected nodes.
	 */
	public void selectionChanged(Vector v) {
		// Assumes the vector holds at least one node; an empty selection throws here. Only the
		// first selected node is used.
		ModelNode modelNode = (ModelNode)v.elementAt(0);
		// Level 1 is a group folder, which clears the field and disables Send; any deeper node
		// fills in the field.
		if (modelNode.getLevel() == 1) {
			sendButton.setEnabled(false);
			url.setText("");
			desc = "";
		} else {
			// The text field gets the node description and desc gets the node value;
			// SendButtonHandler sends the field text together with desc.
			url.setText(modelNode.getDescription());
			desc = modelNode.getValue();
			sendButton.setEnabled(true);
		}

		// This repeats what the else branch above has already set.
		if (((ModelNode)v.elementAt(0)).getLevel() != 1) {
			url.setText(((ModelNode)v.elementAt(0)).getDescription());
			desc = ((ModelNode)v.elementAt(0)).getValue();
		}
	}

	/**
	 * Shows or hides this Window.  When shown, the Window is placed beside the applet, kept on screen.
	
	 * @param show	if true, the Window is made visible, if false it will be hidden.
	 */
	public void setVisible(boolean show) {
		if (show) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Point appletLocation = factory.getApplet().getLocationOnScreen();
			Rectangle rectApplet = factory.getApplet().getBounds();
			Rectangle rectThis = this.getBounds();
			int offsetY = 0;
			int offsetX = 0;
			// When the applet's center is in the left half of the screen, the dialog goes to the
			// applet's right edge and is pulled back if it would run past the screen. Otherwise it
			// goes to the applet's left side, clamped at x = 0.
			if ((appletLocation.x + (rectApplet.width / 2)) < (screen.width / 2)) {
				offsetY = appletLocation.y;
				offsetX = appletLocation.x + rectApplet.width;
				if (offsetX + rectThis.width > screen.width) {
					offsetX = screen.width - rectThis.width;
				}
				// The vertical position is aligned with the applet top and moved up only when the
				// dialog would extend below the screen.
				if (offsetY + rectThis.height > screen.height) {
					offsetY = screen.height - rectThis.height;
				}
			} else {
				offsetY = appletLocation.y;
				offsetX = appletLocation.x - rectThis.width;
				if (offsetX < 0) {
					offsetX = 0;
				}
				if (offsetY + rectThis.height > screen.height) {
					offsetY = screen.height - rectThis.height;
				}
			}
			this.setLocation(offsetX, offsetY);
		}
		super.setVisible(show);
	}

	/**
	 * Invoked to inform the listener that the text value of the component has changed.
	 */
	public void textValueChanged(TextEvent e) {
		// Any non-empty text enables Send, including text that is only whitespace; the send
		// handler then ignores such text.
		if ((url.getText() != null) && (url.getText().length() != 0)) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}
}
