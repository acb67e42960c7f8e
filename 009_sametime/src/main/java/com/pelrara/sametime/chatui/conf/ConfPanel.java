/*
 * Runs a multi-person chat panel on top of a ConfModel: a transcript area and send field fill the
 * centre, and a people list sits east inside a card layout that can swap it for a blank panel.
 * Typed text goes from the send field through an optional TextModifier to the model's sendMessage,
 * while messages and arrivals come back through the ConfModelListener callbacks. Focus, selection
 * and content flags from both chat components are kept in fields and merged by updateEditStatus
 * into a ChatEditEvent for the edit listeners. Cut, copy, paste and clear act only on whichever
 * component currently holds focus.
 */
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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A panel to allow multiple people to chat.
 */
public class ConfPanel extends Panel implements ConfModelListener,ChatSendFieldListener,
                                                ChatAreaListener, FocusListener,ContentProvider {

	private static final Integer MY_LINE = new Integer(0);
	private static final Integer PARTNER_LINE = new Integer(1);
	/**
	 * messageReceived picks MY_TEXT_COLOR when the message reports isMyText, otherwise
	 * PARTNER_TEXT_COLOR.
	 */
	private static final Color MY_TEXT_COLOR = Color.blue;
	private static final Color PARTNER_TEXT_COLOR = Color.black;
	
	/**
	 * Supplies the session, people, transcript and place; init and createList read it, so it must
	 * be set before init runs.
	 */
	private ConfModel m_confModel;

	private ChatArea m_chatArea;

	private ChatSendField m_sendField;

	/** 
	 * We use a base list which know only about user objects 
	 * that extends out to handle place info.
	 */
	private AwarenessView m_peopleList;

	/**
	 * Holds the "people here" title above m_cardPanel; being a PeoplePanel, it passes focus on to
	 * the list.
	 */
	private Panel m_peoplePanel;
	
	private TextModifier m_textModifier = null;
	
	/**
	 * Shows the card "Enabled" (the people list) or "Disabled" (a blank bordered panel);
	 * enableSendMessage uses the same two names.
	 */
	private CardLayout m_listLayout;
	
	private Panel m_cardPanel;
	
	private Font m_font;

	private STBundle m_resourceFile;

	/**
	 * The four has/selected flags are set by the send-field and chat-area callbacks and read
	 * together in updateEditStatus.
	 */
	private boolean m_chatAreaSelected = false;

	private boolean m_sendFieldSelected = false;

	private boolean m_chatAreaHasContent = false;

	private boolean m_sendFieldHasContent = false;

	private final int NOT_ON_CHAT_FOCUS = 0;

	private final int CHAT_AREA_FOCUS = 1;

	private final int SEND_FIELD_FOCUS = 2;

	/**
	 * Set to the send-field or chat-area value in focusGained and back to NOT_ON_CHAT_FOCUS in
	 * focusLost; the edit methods act only on the component it names.
	 */
	private int m_currentFocus = NOT_ON_CHAT_FOCUS;

	/**
	 * Every listener here receives a ChatEditEvent each time updateEditStatus runs.
	 */
	private Vector m_editListenersList = new Vector();	

	/**
	 * Stays null if getting the system clipboard throws a SecurityException; updateEditStatus then
	 * treats the clipboard as empty.
	 */
	private Clipboard m_clipboard;
	/** 
	 * to show that the other side is composing a message
	 */
	private Image m_typingImg;
	/**
	 * Chat-area listeners added while m_chatArea is still null are parked here, and init registers
	 * them once the area exists.
	 */
	private Vector m_waitingChatAreaListeners = new Vector();
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");
    
	/**
	 * Service Constructor.
	 *
	 * @param confModel
	 */
	public ConfPanel ( 
			final ConfModel confModel ) 
	{
		m_confModel = confModel;
		// The model is assigned first because init and createList read it through m_confModel.
		init(m_confModel.getSession());
	}
	
	/**
	 * Service Constructor.
	 *
	 * @param session
	 * @param name
	 * @param encryptionLevel
	 * @param invitees
	 * @param baseTopic
	 */
	public ConfPanel (final STSession session, final String name , final EncLevel encryptionLevel, 
	                   final STUser[] invitees, final String baseTopic) 
	{
		

		// This constructor builds its own model from the arguments instead of taking an existing
		// one.
		m_confModel = new ConfModelImpl(session, name, 
							encryptionLevel,
							invitees, baseTopic);
		init(session);
	}
	
	private void init(STSession session) {
		// get image and resource library.
		ResourceLoaderService resourceLoader =	(ResourceLoaderService)
			session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		// The bundle supplies the font, the chat area limits and the label strings used below.
		m_resourceFile = resourceLoader.getBundle
			("properties/chatui");
		m_typingImg = resourceLoader.getImage("images/typing.gif");

		// get font.
		m_font = m_resourceFile.getFont (
				"FONT_PLAIN_NAME",
				"FONT_PLAIN_STYLE",
				"FONT_PLAIN_SIZE");
			
		// If the bundle gives no font, falls back to the first font name the toolkit lists, plain
		// style at size 10.
		if (null == m_font) {
			String[] fontNameList = Toolkit.getDefaultToolkit().getFontList();
			m_font = new Font(
					fontNameList[0], 
					Font.PLAIN, 
					10);
			}

		try
		{
			m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		}
		catch(SecurityException se)
		{
			System.out.println("Security violation on getSystemClipboard");
		}
		
		// Gaps are 10 pixels horizontally between centre and east, 2 vertically.
		setLayout (new BorderLayout(10, 2));
		setBackground(SystemColor.control);
		

		m_chatArea = new ChatArea(
			m_resourceFile.getInt("CHATAREA_MAX_PARAGRAPH_NUM"),
			m_font,
			m_resourceFile.getInt("CHATTRANS_NAME_MAXWIDTH"),
			m_resourceFile
			);
		

        // The panel tracks the chat area's selection and content changes and its focus for the
        // edit status.
        m_chatArea.addChatAreaListener(this);
        m_chatArea.addFocusListener(this);

		// register listeners that were added before the chat area existed
		Enumeration iter = m_waitingChatAreaListeners.elements();
		while (iter.hasMoreElements()) {
			ChatAreaListener l = (ChatAreaListener)iter.nextElement();
			m_chatArea.addChatAreaListener(l);
		}
		// The queue is emptied so that later additions go straight to the chat area.
		m_waitingChatAreaListeners.removeAllElements();
		
        Panel sendInnerPanel = new Panel();
		
		sendInnerPanel.setLayout(new BorderLayout());
		
        Label typeHereLabel = new Label();
        typeHereLabel.setBackground(SystemColor.control);
		sendInnerPanel.add("North", typeHereLabel);

		m_sendField = new ChatSendField (
			2, 
			2,
			m_font,
			m_resourceFile
			);

		m_sendField.addFocusListener(this);
		sendInnerPanel.add("Center", m_sendField);
			
    	Panel sendPanel = new Panel();
		sendPanel.setLayout(new BorderLayout());

		sendPanel.add("Center", m_chatArea);

		sendPanel.add("South", sendInnerPanel);

		typeHereLabel.setText(m_resourceFile.getString("LBL_TYPEHERE"));

		this.add ("Center", sendPanel);

		// Which list type is built depends on whether the model has a place; getSelectedUsers,
		// userEntered and userLeft cast on the same test.
		m_peopleList = createList();
		
		m_cardPanel = new Panel();
		m_peoplePanel=new PeoplePanel();
		
		m_peoplePanel.setLayout(new BorderLayout(3, 0));
		
		m_listLayout = new CardLayout();
		m_cardPanel.setLayout(m_listLayout);
	
		m_cardPanel.add("Enabled", m_peopleList);
		Panel blank = new Panel();
		blank.setBackground(SystemColor.control);
		m_cardPanel.add("Disabled", new BorderPanel(blank));
		
		Label listTitle = new Label(m_resourceFile.getString("LBL_PEOPLEHERE"));
        listTitle.setBackground(SystemColor.control);
		m_peoplePanel.add("North", listTitle);	
		m_peoplePanel.add("Center", m_cardPanel);
		this.add("East", m_peoplePanel);

		m_sendField.addSendFieldListener(this);
		// Existing people and transcript are then replayed through the same callbacks the model
		// uses for live updates, so the list and area start filled.
		m_confModel.addConfModelListener(this);
	
		STUser[] people = m_confModel.getPeople();
		for(int i = 0; i < people.length; i++)
			userEntered(people[i]);
		ChatMessage[] chatTranscript = m_confModel.getChatTranscript();
		for(int i = 0; i < chatTranscript.length; i++)
			messageReceived(chatTranscript[i]);
		
		// A disabled view disables the send field and hides the people list behind the blank card.
		if (!m_confModel.isViewEnabled() )
			enableSendMessage(false);
		
	}


	
	/**
	 * A focusable container that hands any focus it receives to the people list.
	 */
	private class PeoplePanel extends Panel implements FocusListener {
		
		public PeoplePanel(){
		super();
			addFocusListener(this);
		}
		public boolean isFocusTraversable(){
			return true;
		}
		public void focusGained(FocusEvent fe){
			m_peopleList.requestFocus();
		}
		public void focusLost(FocusEvent fe){
		}	
	}
	
	/**
	 * With a place, builds a PlaceAwarenessList with one extra column whose cells come from this
	 * panel's ContentProvider methods (the typing icon), binds it to the place and then makes an
	 * AVController from its model. Without a place, builds a plain AwarenessList with a
	 * ConfController. In both cases the controller is created after the list because it wraps
	 * av.getModel().
	 */
	private AwarenessView createList() {
		AwarenessView av;
		ChatController avController;
		
		if (m_confModel.getPlace() != null) {
			
			int[] avColumnIds = { 8 };
			ColumnAttributes av_column_attr = new ColumnAttributes(avColumnIds, -1, this);
			ColumnAttributes[] column_attrs = { av_column_attr };
			av = new PlaceAwarenessList(m_confModel.getSession(), true, column_attrs);
			
			// first bind to the place
			((PlaceAwarenessList)av).bindPlace(m_confModel.getPlace());
			
			// create the controller after the new list
			avController = new AVController(av.getModel());
			
		} else {
			av = new AwarenessList(m_confModel.getSession(), true);
		
			//dont add the av column - we only have av when on a place	
			avController = new ConfController(m_confModel.getSession(), av.getModel());
			
		}

		av.setController(avController);

		return av;
		
	}
	
    ////////////////////////////
	// public methods
	////////////////////////////

    public void requestFocus() {
        m_sendField.requestFocus();
    }

	/**
	 * The cast matches the branch createList took, since both test getPlace().
	 */
	public STUser[] getSelectedUsers() {
		if (m_confModel.getPlace() != null) {
			return ((PlaceAwarenessList)m_peopleList).getSelectedItems();
		} else {
			return ((AwarenessList)m_peopleList).getSelectedItems();
		}
		
	}
	
	/**
	 * Keeps the send field's emptiness for the "clear all" decision; e.g. typing "hi" gives
	 * m_sendFieldHasContent true.
	 */
	public synchronized void contentChanged(ChatSendFieldEvent e){
			m_sendFieldHasContent = !e.getIsEmpty();
			updateEditStatus();
	}
	/**
	 * Typing start and stop are forwarded to the model as response-started and response-cleared
	 * notices.
	 */
	public synchronized void startedResponse(ChatSendFieldEvent e){
		m_confModel.sendResponseStarted();
	}

	public synchronized void stoppedResponse(ChatSendFieldEvent e){
		m_confModel.sendResponseCleared();
	}

	// pass the outgoing text
	public synchronized void textSubmitted(ChatSendFieldEvent e){
		String text = e.getMsg();
		
		// A registered modifier may rewrite the text before it is sent; without one the text is
		// sent unchanged.
		if (m_textModifier != null) {
			text = m_textModifier.TextSubmitted(text);
		}
		m_confModel.sendMessage(text);
	}
	
	public void selectionChanged(ChatSendFieldEvent e){
		m_sendFieldSelected = e.getIsSelected();
		updateEditStatus();
	}

	/**
	 * Overridden with an empty body, so calls to setVisible on this panel have no effect.
	 */
	public void setVisible(boolean visible){}

	public void setTextModifier(TextModifier modifier) {
		m_textModifier = modifier;
	}

	public void toFront(){}

	/**
	 * Turns the send field on or off and switches the east card to match.
	 */
	public void enableSendMessage(boolean enable) {
		m_sendField.setEnabled(enable);
		m_listLayout.show(m_cardPanel, enable ? "Enabled" : "Disabled");
	}
	
	public void toolsEnabled(ServerAttributes stAttrs){}

	public void switchToMeeting(final MeetingInfo newMtgInfo){
		//do nothing here
	}

	
	////////////////////////////////////////
	// implements ConfModelListener
	////////////////////////////////////////
	public void messageReceived(ChatMessage message) {
    	// Writes the sender name and text into the transcript in the colour chosen by isMyText.
    	m_chatArea.write(message.getName(), message.getText(), message.isMyText() ? MY_TEXT_COLOR : PARTNER_TEXT_COLOR );
	}

	public void responseStarted(STUser user){}
	public void responseCleared(STUser user) {}

	/**
	 * A failed send is only logged at FINER; nothing is shown in the panel.
	 */
	public void sendFailed(int reason) {
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(), "sendFailed", "Failed to send message, reason:" + reason);

	}

	/**
	 * With a place, the people list is a PlaceAwarenessList bound to that place, so no user is
	 * added here; only a plain AwarenessList gets the user as a one-element array.
	 */
	public void userEntered(STUser user){
		//if we are connected to a place, then dont add the user
		if (m_confModel.getPlace() != null) {
			return;
		} else {
			STUser[] addable = new STUser[1];
			addable[0] = user;
			((AwarenessList)m_peopleList).addUsers(addable);
		}
		
	}
	/**
	 * Mirrors userEntered: removes the user only when there is no place.
	 */
	public void userLeft(STUser user){ 
	
		if (m_confModel.getPlace() != null) {
			return;
		} else {
			STUser[] leaveable= new STUser[1];
			leaveable[0] = user;
			((AwarenessList)m_peopleList).removeUsers(leaveable);
		}
		
	}
	public void encryptionModeChanged(boolean encrypted) { }
	
	/////////////////////////////////////////////////////////
	// edit functions
	/////////////////////////////////////////////////////////

	public void  sendAllText(){
		// Submits whatever text the send field currently holds.
		m_sendField.submitText();
	}

	public void invitationDeclined(STUser user, int reason){
	}

	/**
	 * Cuts only from the send field, and only when its selected text is non-empty.
	 */
	public void cut(){
		if (SEND_FIELD_FOCUS == m_currentFocus){
			if (0!=m_sendField.getSelectedText().length()){
				m_sendField.cut();
			}
		}
	}

	/**
	 * Copies from whichever chat component has focus; with focus elsewhere nothing happens.
	 */
	public void copy(){
		if (CHAT_AREA_FOCUS == m_currentFocus){
				m_chatArea.copy();
		} else if (SEND_FIELD_FOCUS == m_currentFocus ){
				m_sendField.copy();
		}
	}

	/**
	 * Pasting is allowed only into the send field.
	 */
	public void paste(){
		if (SEND_FIELD_FOCUS == m_currentFocus)
				m_sendField.paste();
	}

	/**
	 * Clears the transcript or the send field, depending on focus.
	 */
	public void clearAll(){
		if (CHAT_AREA_FOCUS == m_currentFocus){
				m_chatArea.clear();
		}else if (SEND_FIELD_FOCUS == m_currentFocus ){
			m_sendField.clear();
		}
	}

	public void addChatEditListener(ChatEditListener listener){
		m_editListenersList.addElement(listener);
	}

	public void removeChatEditListener(ChatEditListener listener){
		m_editListenersList.removeElement(listener);
	}

   	/**
   	 * Returns a new Vector of the same listeners, so changes to it do not alter the registered
   	 * list.
   	 */
   	public Vector getChatEditListeners(){
        Vector chatEditListenerList = new Vector();
		for(int i=0;i<m_editListenersList.size();i++) {
			chatEditListenerList.addElement(m_editListenersList.elementAt(i));
		}
		return chatEditListenerList;
	}

	public void removeAllChatEditListeners(){
		m_editListenersList.removeAllElements();
	}

	/**
	 * Before init creates the chat area, listeners are queued and registered later by init.
	 */
	public void addChatAreaListener(ChatAreaListener theListener) {
		if (m_chatArea != null) {
			m_chatArea.addChatAreaListener(theListener);
		} else {
			m_waitingChatAreaListeners.addElement(theListener);
		}
		
   	}

   	/**
   	 * Removal reaches only a chat area that already exists.
   	 */
   	public void removeChatAreaListener(final ChatAreaListener theListener) {
    	if (m_chatArea != null) {
           	m_chatArea.removeChatAreaListener(theListener);
    	}
   	}

	////////////////////////////////////////
	// FocusListener code
	////////////////////////////////////////

	public void focusGained(FocusEvent e) {
		// The chat area is matched through getEventSource rather than the ChatArea object itself.
		if (e.getSource().equals(m_sendField)) {
			m_currentFocus =  SEND_FIELD_FOCUS;
		} else if(e.getSource().equals(m_chatArea.getEventSource())) {
			m_currentFocus = CHAT_AREA_FOCUS;
		}
		updateEditStatus();
	}

	public void focusLost(FocusEvent e) {
		if(e.getSource().equals(m_sendField)){
			m_currentFocus = NOT_ON_CHAT_FOCUS;
			// Leaving the send field also drops its selection.
			m_sendField.removeSelection();
		} else if(e.getSource().equals(m_chatArea.getEventSource())) {
			m_currentFocus = NOT_ON_CHAT_FOCUS;
		}
	}

	////////////////////////////////////////
	// ChatAreaListener code
	////////////////////////////////////////
	public void chatAreaStatusChanged(final ChatAreaEvent e) {
		m_chatAreaSelected = e.getSelectionStatus();
		updateEditStatus();
    }

    public void  chatAreaContentChanged(final ChatAreaEvent e) {
		m_chatAreaHasContent = e.getContentStatus();
		updateEditStatus();
	}

	public void chatURLClicked(final ChatAreaEvent e){}


	/**
	 * Fire an edit event based on which chat component has focus,
	 * its selection and content state and access to the Clipboard,
	 * and notify the registered edit listeners.
	 */
	protected void updateEditStatus() {
		// All flags start false; without clipboard access only clearAll can become true.
		boolean removeSelectedEnabled=false;
		boolean selectAllEnabled=false;
		boolean pasteEnabled=false;
		boolean clipboardEmpty=false;
		if(m_sendField.hasClipboardAccess()){
			try{
				// A null clipboard, null contents or an IllegalStateException all count as an
				// empty clipboard, which disables paste.
				if((null==m_clipboard) || (null==m_clipboard.getContents(this))){
					clipboardEmpty=true;
				}
			}
			catch(IllegalStateException istill){
				clipboardEmpty=true;
			}
			// Example: focus in the send field with text selected and something on the clipboard
			// gives selectAll, removeSelected and paste all true; focus in the chat area with a
			// selection gives only selectAll.
			selectAllEnabled = (((m_currentFocus==SEND_FIELD_FOCUS) & m_sendFieldSelected) || (((m_currentFocus==CHAT_AREA_FOCUS)) & m_chatAreaSelected));
			removeSelectedEnabled = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldSelected);
			pasteEnabled = (m_currentFocus == SEND_FIELD_FOCUS & !(clipboardEmpty) );
		}
		// True when the focused component has content, e.g. chat-area focus with a non-empty
		// transcript.
		boolean clearAllEnabled =  (((m_currentFocus==SEND_FIELD_FOCUS) & m_sendFieldHasContent) || (((m_currentFocus==CHAT_AREA_FOCUS)) & m_chatAreaHasContent));
		ChatEditEvent chatEditEvent = new ChatEditEvent(this,removeSelectedEnabled,selectAllEnabled,pasteEnabled,clearAllEnabled);

		// Listeners are notified in the order they were added.
		for(int i=0;i<m_editListenersList.size();i++) {
			((ChatEditListener)(m_editListenersList.elementAt(i))).editStatusChanged(chatEditEvent);
		}
	}	
	/** ContentProvider implementation */
	public CellData getColumnHeader(ColumnAttributes columnProperty){
		// The extra column has an empty header.
		return new CellData("");
	}
	/**
	 * Every row gets the typing image, whatever userData holds.
	 */
	public CellData getContent(ColumnAttributes columnProperty, Hashtable userData) {
		// show the typing icon
		return new CellData(m_typingImg,1);
	}
	
	/**
	 * Rows with no content show an empty cell.
	 */
	public CellData getEmptyContent(ColumnAttributes columnProperty) {
		return new CellData("");
	}

	/**
	 * Gives callers direct access to the send field created in init.
	 */
	public ChatSendField getChatSendField(){
		return m_sendField;
	}
}
