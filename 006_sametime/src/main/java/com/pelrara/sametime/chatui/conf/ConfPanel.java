package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.awarenessui.AwarenessView;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.awarenessui.placelist.PlaceAwarenessList;
import com.pelrara.sametime.chatui.ChatEditEvent;
import com.pelrara.sametime.chatui.ChatEditListener;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.ServerAttributes;
import com.pelrara.sametime.chatui.TextModifier;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldEvent;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldListener;
import com.pelrara.sametime.guiutils.misc.BorderPanel;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This UI component is a visual panel {@link java.awt.Panel} that provides the ability
 * to send and receive group chat messages and to see who is participating.
 * The <code>ConfPanel</code> is a container panel that includes several other Sametime
 * UI components.  The panel's southern part contains the send field.  The panel's center contains the
 * chat transcript or text received.  The eastern side of the panel contains the awareness list.
 * For more information about chat users, go to
 * {@link com.pelrara.sametime.awarenessui.AwarenessView}.
 * <p>
 * ConfPanel class handles selection changes of the chat text area and the send text area, and
 * data transfers between these two text area components. It also contains an awareness list.
 * </p>
 *
 * @see com.pelrara.sametime.chatui.conf.ConfModel
 */
public class ConfPanel extends Panel implements ContentProvider, FocusListener, ChatAreaListener, ChatSendFieldListener, 
		ConfModelListener {

	private Vector chatEditListeners; 
	private Vector pendingChatAreaListeners;
	private Image typingImage;
	
	private Clipboard clipboard;
	private int focusState; 
	private final int sendFieldFocusState = 2;
	private final int chatAreaFocusState = 1;
	private final int noFocusState = 0;   
   
	private boolean sendFieldHasText;
	private boolean chatAreaHasContent;
	private boolean sendFieldHasSelection;
	private boolean chatAreaHasSelection;
	
	private STBundle bundle;
	private Font font;
	
	private Panel cardPanel;
	private CardLayout cardLayout;

	private TextModifier textModifier = null;
	private Panel peoplePanel;
	
	// AwarenessView
	AwarenessView awarenessView;
	
	private ChatSendField sendField;
	private ChatArea chatArea;
	
	private ConfModel model;

	private static final Color otherTextColor;
	private static final Color myTextColor;
	private static final Integer integerZero = new Integer(0);
	private static final Integer integerOne = new Integer(1);
	
	static {
		myTextColor = Color.blue;
		otherTextColor = Color.black;
	}
	
	/**
	 * Intentionally empty override, so setVisible calls on this panel have no effect.
	 */
	public void setVisible(boolean bool) {
	
	}
	
	/**
	 * Only the plain AwarenessList is updated by hand; with a place the bound PlaceAwarenessList
	 * tracks people itself.
	 */
	public void userLeft(STUser user) {
		if(model.getPlace() == null) {
			STUser[] users = {user};
			((AwarenessList)awarenessView).removeUsers(users);
		}
	}
	
	/**
	 * Focus state records which text area owns edit commands; events from other sources leave it
	 * unchanged but still refresh enablement.
	 */
	public void focusGained(FocusEvent evt) {
		if (evt.getSource().equals(sendField)) { 
		    focusState = sendFieldFocusState;
		} else if (evt.getSource().equals(chatArea.getEventSource())) { 
		    focusState = chatAreaFocusState;
		}
		fireEditStatusChanged();
	}
	
	public void sendFailed(int reason) {
	    Debug.println("Failed to send message, reason:" + reason) ;
	}
	
	public void responseCleared(STUser who) {
	}
		
	/**
	 * Builds the whole panel and then replays the model's current people and transcript. Listener
	 * registration with the model comes before the replay, so events are delivered through the
	 * same handlers as the initial state.
	 */
	private void initialize(STSession session) {
    
        ResourceLoaderService rls = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        bundle = rls.getBundle("properties/chatui");
        typingImage = rls.getImage("images/typing.gif");
        
		// set chat text font
        font = bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
        // When the bundle gives no font, the first name from the toolkit font list is used at size
        // 10; an empty font list would throw here.
        if (font == null) {
        	// default font
        	String[] fontlist = Toolkit.getDefaultToolkit().getFontList();
        	font = new Font(fontlist[0], Font.PLAIN, 10);
        }
        
        // getSystemClipboard can be refused by a security manager; the panel still builds, and
        // fireEditStatusChanged then treats the clipboard as unavailable for paste.
        try {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (SecurityException e) {
            System.out.println("Security violation on getSystemClipboard");
        }

		setLayout(new BorderLayout(10, 2));
		setBackground(SystemColor.control);

		// create the chat text area (upper text area)
		chatArea = new ChatArea(bundle.getInt("CHATAREA_MAX_PARAGRAPH_NUM"),font, bundle.getInt("CHATTRANS_NAME_MAXWIDTH"), bundle);
		chatArea.addChatAreaListener(this);
		chatArea.addFocusListener(this);
		
		// add any registered ChatAreaListeners
		for (Enumeration enumeration = pendingChatAreaListeners.elements(); enumeration.hasMoreElements();) {
			ChatAreaListener listener = (ChatAreaListener) enumeration.nextElement();
			chatArea.addChatAreaListener(listener);
		}
		
		pendingChatAreaListeners.removeAllElements();
		

        
		Panel panel0 = new Panel();
		panel0.setLayout(new BorderLayout());

		Label sep1 = new Label();
		sep1.setBackground(SystemColor.control);
		panel0.add("North", sep1);
		
		
		
		// create send text area (lower text area)
		sendField = new ChatSendField(2, 2, font, bundle);
		sendField.addFocusListener(this);
		panel0.add("Center", sendField);

		Panel chatPanel = new Panel();
		chatPanel.setLayout(new BorderLayout());
		chatPanel.add("Center", chatArea);
		chatPanel.add("South", panel0);
		
		// set label for send text field
		sep1.setText(bundle.getString("LBL_TYPEHERE"));
		
		// place chat area panel
		add("Center", chatPanel);

		// awareness list panel placed to the East
		awarenessView = createAwarenessView();
		
		// The card panel swaps between the awareness view ("Enabled") and an empty bordered panel
		// ("Disabled"); enableSendMessage selects between these two card names, so they must
		// match.
		cardPanel = new Panel();
		peoplePanel = new PeoplePanel(this);
		peoplePanel.setLayout(new BorderLayout(3, 0));
				
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		cardPanel.add("Enabled", awarenessView );
		
		Panel temp = new Panel();
		temp.setBackground(SystemColor.control);
		
		cardPanel.add("Disabled", new BorderPanel(temp));
		
		Label label = new Label(bundle.getString("LBL_PEOPLEHERE"));
		label.setBackground(SystemColor.control);
		
		peoplePanel.add("North", label);
		peoplePanel.add("Center", cardPanel);
		
		add("East", peoplePanel);
		
		sendField.addSendFieldListener(this);
	
		// listen for room events
		model.addConfModelListener(this);
	   
		// get current participation
		STUser[] people = model.getPeople();
		for(int counter = 0; counter < people.length; ++counter) {
			userEntered(people[counter]);
		}
		
		// get transcript so far
		ChatMessage[] messages = model.getChatTranscript();
		for(int counter = 0; counter < messages.length; ++counter) {
			messageReceived(messages[counter]);
		}
	
	
		// A model whose view is disabled starts with the send field disabled and the people list
		// hidden.
		if (model.isViewEnabled() == false) {
			enableSendMessage(false);
		}
	 }
	
	 public void addChatEditListener(ChatEditListener listener) {
		 chatEditListeners.addElement(listener);
	 }

	 /**
	  * Returns an empty column header.
	  */
	 public CellData getColumnHeader(ColumnAttributes attrs) {
		 return new CellData("");
	 }

	
	
	/**
	 * Method Name:  sendAllText
	 * <p>
	 * Use this method to send text from the <code>ConfPanel</code> send text area.</p>
	 */
	public void sendAllText() {
			sendField.submitText();
	}

	
	/**
	 * Method Name:  copy
	 * <p>
	 * Use this method to enact a copy operation within the focused 
	 * text area (upper or lower) of the <code>ConfPanel</code>.
	 */
	public void copy() {
		if (focusState == chatAreaFocusState) {
			chatArea.copy();
		} 
		else if (focusState == sendFieldFocusState) { 
			sendField.copy();
		}
	}

	/**
	 * Return the selected users
	 */
	public STUser[] getSelectedUsers(){
		if (model.getPlace() != null) {	
			return ((PlaceAwarenessList)awarenessView).getSelectedItems();
		} else {
			return ((AwarenessList)awarenessView).getSelectedItems();
		}
	}
	
	/**
	 * Method Name:  switchToMeeting
	 * <p>
	 * This panel ignores switching to a meeting.
	 * </p>
	 */
	public void switchToMeeting(MeetingInfo info) {
		
	}
	
	/*
	 *  Create the awareness list
	 */
	private AwarenessView createAwarenessView() {
		
		AwarenessView view;
		ChatController controller;
		
			
		// The view type depends on whether the model has a place, and the same test decides the
		// cast in getSelectedUsers, userEntered and userLeft; the place list follows the place
		// itself, so only the plain list gets users added and removed here.
		if (model.getPlace() != null) {
			// Place awareness list
			int[] columns = { 8 };
 			// One column set, with this panel as its ContentProvider, so getContent supplies the
 			// typing image for that column.
 			ColumnAttributes[] columnAttributes = {new ColumnAttributes(columns, -1, this)};
			view = new PlaceAwarenessList(model.getSession(), true, columnAttributes);
			((PlaceAwarenessList)view).bindPlace(model.getPlace());
			controller = new AVController(view.getModel());
		} else {
			// normal awareness list
			view = new AwarenessList(model.getSession(), true);
			controller = new ConfController(model.getSession(), view.getModel());
		}
		
		// attach the controller
		view.setController(controller);
		
		return(view);
	}

	
	public void chatURLClicked(ChatAreaEvent event) {
		// do nothing
	}
	
	/**
	 * Method Name:  selectionChanged 
	 * <p>
	 * This method notifies when selection within the chat send 
	 * field/text area has changed.  This 
	 * allows access enablement to adjust according to the match of that selection:
	 * Cut, Copy, and Paste
	 * </p>
	 *
	 */
	public void selectionChanged(ChatSendFieldEvent event) {
		sendFieldHasSelection = event.getIsSelected();
		fireEditStatusChanged();
	}


	public void toFront() {

	}

	/**
	 * Method Name:  focusLost
	 * <p>
	 * Notifies a <code>ConfPanel</code> component when one of its text 
	 * areas loses focus.  This method will reset the focus state 
	 * to "no focus" depending on which text area lost it.  </p>
	 *
	 * 
	 */
	public void focusLost(FocusEvent evt) {
		// Losing focus in the send field also drops its selection. Unlike focusGained, no
		// edit-status event is fired here.
		if (evt.getSource().equals(sendField)) { 
		    focusState = noFocusState;
		    sendField.removeSelection();
		} else if (evt.getSource().equals(chatArea.getEventSource())) { 
		    focusState = noFocusState;
		}
	}

	/**
	 * Method Name:  removeChatEditListener
	 * <p>
	 * Use this method to remove a <code>ChatEditListener</code> that 
	 * has been previously added through <code>addChatEditListener</code>.</p>
	 *
	 * 
	 */
	public void removeChatEditListener(ChatEditListener listener) {
		chatEditListeners.removeElement(listener);


	}
		
	
	
	
	/**
	 * Method Name:  setTextModifier
	 * <p>
	 * Allows a client to install a text modifier interface.  This interface is called on every submitted chat message before it is sent.  The client can choose to modify the text in any way.  When the transform is complete, it returns a string that is sent.</p>
	 * 
	 *@param textModifier TextMod of type TextModifier.
	 */
	public void setTextModifier(TextModifier textModifier) {
	    this.textModifier = textModifier;
	}
	

	/**
	 * Method Name:  ConfPanel
	 * <p>
	 * This method is the <code>ConfPanel</code> constructor, which 
	 * accepts a <code>ConfModel</code> object to construct the panel.
	 * </p>
	 * 
	 * @param model 
	 *			 The conference model shown by this panel
	 */
	 public ConfPanel(ConfModel model) {
	 	this.model = model;

		chatEditListeners = new Vector();
		pendingChatAreaListeners = new Vector();
		
		initialize(model.getSession());
	 }
	 
	 /**
	 * Method Name:  ConfPanel
	 * <p>
	 * This method is the <code>ConfPanel</code> constructor, which 
	 * creates its own conference model from the required pieces of
	 * information needed to hold a chat session.</p>
	 * 
	 * @param            session
	 *                   An instance of STSession
	 * @param            name
	 *                   Name passed to the conference model
	 * @param            level
	 * 					 The encryption status
	 * @param            people
	 *                   Array of people for this session
	 * @param            topic
	 *                   Topic passed to the conference model
	 */
	public ConfPanel(STSession session, String name, EncLevel level, STUser[] people, String topic) {
	 
		// Both constructors must create the model and both listener vectors before calling
		// initialize, which reads the model and drains pendingChatAreaListeners; reordering would
		// throw a NullPointerException.
		model = new DefaultConfModel(session, name, level, people, topic);
	 
		chatEditListeners = new Vector();
		pendingChatAreaListeners = new Vector();
	 
		initialize(session);

	}
	
	
	/** 
	 * Use to request focus for the send text field.
	 */
	public void requestFocus() {
		sendField.requestFocus();		
	}
	

	/**
	 * Use this method to remove all the ChatEditEvent listeners.
	 *
	 * @see            com.pelrara.sametime.chatui.ChatEditListener#editStatusChanged
	 */
	public void removeAllChatEditListeners() { chatEditListeners.removeAllElements(); }
	
	/**
	 * Returns a copy of the chatEditListeners.
	 */
	public Vector getChatEditListeners() {
		Vector v = new Vector();
		  for (int i = 0; i < chatEditListeners.size(); i++) {
	 	  	v.addElement(chatEditListeners.elementAt(i));
		  }
		  return v;
	}
	
	
	public void chatAreaContentChanged(ChatAreaEvent event) {
		chatAreaHasContent = event.getContentStatus(); 
		fireEditStatusChanged();
	}
	
	public void chatAreaStatusChanged(ChatAreaEvent event) {
		chatAreaHasSelection = event.getSelectionStatus();
		fireEditStatusChanged();
	}
	
	/**
	 * Method Name:  contentChanged
	 * <p>
	 * This method notifies when the content of the send field is changed.</p>
	 *
	 */
	synchronized public void contentChanged(ChatSendFieldEvent event) {
 		sendFieldHasText = !event.getIsEmpty();
		fireEditStatusChanged();
	}
	
	

	/**
	 * Method Name:  cut
	 * <p>
	 * Use this method to enact a send field cut operation within the sending field 
	 * of the <code>ConfPanel</code>.</p>
	 *
	 * 
	 */
	public void cut() {
		// Cut applies only to a focused send field with a non-empty selection; the chat transcript
		// is never cut.
		if (focusState == sendFieldFocusState && sendField.getSelectedText().length() != 0) { 
			sendField.cut();
		}
	}

	/**
	 * Method Name:  removeChatAreaListener
	 * <p>
	 * Use this method to remove a chat area listener.</p>
	 */
	public void removeChatAreaListener(ChatAreaListener listener) {
		if (chatArea != null) {
			chatArea.removeChatAreaListener(listener);
		}
	}
	

	synchronized public void stoppedResponse(ChatSendFieldEvent event) {
		model.sendResponseCleared();
	}
	
	/**
	 * Method Name:  enableSendMessage 
	 * <p>
	 * Use this method to enable or disable the send field and the
	 * awareness list.</p>
	 */
	public void enableSendMessage(boolean flag) {
		sendField.setEnabled(flag);
		cardLayout.show(cardPanel, flag ? "Enabled" : "Disabled");
	}
	
	/**
	 * Method Name:  clearAll
	 * <p>
	 * Use this method to issue a clear operation on the text area 
	 * that has focus, either upper or lower.</p>
	 */
	public void clearAll() {
		// Clears only the focused area; with no focus nothing is cleared.
		if (focusState == chatAreaFocusState) {
			chatArea.clear();
		} else if (focusState == sendFieldFocusState) { 
			sendField.clear();
		}
	}

	

	public ChatSendField getChatSendField() {
		return sendField;
	}
	
	/**
	 * Method Name:  textSubmitted 
	 * <p>
	 * Called when text has been submitted from the sending field of the
	 * <code>ConfPanel</code> component; the text is passed through the
	 * text modifier, if any, and sent.</p>
	 */
	synchronized public void textSubmitted(ChatSendFieldEvent event) {
		// filter
		String text = event.getMsg();
		// The modifier's returned string replaces the typed text and is what the model sends.
		if (textModifier != null) {
		    text = textModifier.TextSubmitted(text);
		}
		model.sendMessage(text);
	}


	public void toolsEnabled(ServerAttributes which) {
	}
	
	public void responseStarted(STUser who) {
	}

	
	/**
	 * Writes a received chat message to the chat area.
	 */
	public void messageReceived(ChatMessage message) {
	
		// The local user's messages are drawn in blue and others' in black.
		chatArea.write(message.getName(), message.getText(), message.isMyText() ? myTextColor : otherTextColor);
	}
	
	/**
	 * Returns empty cell content.
	 */
	public CellData getEmptyContent(ColumnAttributes attrs) {
		return new CellData("");
	}
	

	synchronized public void startedResponse(ChatSendFieldEvent event) {
		model.sendResponseStarted();
	}
	

	public void encryptionModeChanged(boolean secure) {
	}

	/**
	 * Method Name:  paste
	 * <p>
	 * Use this method to enact a paste operation within the sending 
	 * field of the <code>ConfPanel</code>.</p>
	 *
	 * 
	 */
	public void paste() {
		if (focusState == sendFieldFocusState) { 
			sendField.paste();
		} 
	}
	

	public void invitationDeclined(STUser user, int reason){
	}
	

	/**
	 * Returns cell content showing the typing image.
	 */
	public CellData getContent(ColumnAttributes attrs, Hashtable columnData) {


		// Every content cell shows the typing image regardless of the column data passed in.
		return new CellData(typingImage, 1);

	}


	
	public void userEntered(STUser user) {
		
		if(model.getPlace() == null) {
			STUser[] users = {user};
			((AwarenessList)awarenessView).addUsers(users);	
		}
	}
	
	

	/**
	 * Recomputes edit-menu enablement from the focus state and the cached selection and content
	 * flags, then notifies every ChatEditListener. Cut, copy and paste stay false unless the send
	 * field reports clipboard access.
	 */
	protected void fireEditStatusChanged() {

		boolean cutEnabled = false;
		boolean copyEnabled = false;
		boolean pasteEnabled = false;

		if (sendField.hasClipboardAccess()) {
			int error;
			// Paste is allowed only when a clipboard was obtained and currently holds contents;
			// error is 1 otherwise, including when getSystemClipboard threw a SecurityException
			// and left clipboard null.
			if (clipboard == null || clipboard.getContents(this) == null) {
				error = 1;
			} else {
				error = 0;
			}
			// Non-short-circuit & is used on booleans here; the result is the same as &&. Copy
			// follows whichever text area has focus; cut and paste apply only to the send field.
			copyEnabled = (focusState == sendFieldFocusState & sendFieldHasSelection) || (focusState == chatAreaFocusState & chatAreaHasSelection);
			cutEnabled = focusState == sendFieldFocusState & sendFieldHasSelection;
			pasteEnabled = focusState == sendFieldFocusState & error == 0;
	
		}
	
		// Undo is driven by content, not selection: a non-empty send field or a chat area with
		// content, again only for the focused area.
		boolean undoEnabled = (focusState == sendFieldFocusState & sendFieldHasText) || (focusState == chatAreaFocusState & chatAreaHasContent);
		
		ChatEditEvent editEvent = new ChatEditEvent(this, cutEnabled, copyEnabled, pasteEnabled, undoEnabled);
		
		// Listeners are called in the order they were added, on the caller's thread, with one
		// shared event.
		for (int i = 0; i < chatEditListeners.size(); i++) {
			((ChatEditListener) chatEditListeners.elementAt(i)).editStatusChanged(editEvent);
		}
	}
		 
	/**
	 * Until initialize has created chatArea, listeners are held in pendingChatAreaListeners and
	 * attached later. Once chatArea exists they are attached directly.
	 */
	public void addChatAreaListener(ChatAreaListener listener) {
		if (chatArea != null) {
			chatArea.addChatAreaListener(listener);
		} else {
			pendingChatAreaListeners.addElement(listener);
		}
	}


}
