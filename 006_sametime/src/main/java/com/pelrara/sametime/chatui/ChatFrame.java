/*
 * An AWT window for one chat session. It lays out a chat panel, a button row, menus and a status
 * bar, and it keeps them in step with a ChatModel. Each constructor resets the state flags, looks
 * up services from the session, creates the handler objects, builds the layout and registers model
 * listeners. `chatMode` decides which title, buttons, menus and key bindings are built: 1 in send
 * mode, 2 for a one-to-one chat, 3 for a conference. `setVisible` defers a show until the layout
 * exists; the first real show packs, positions and fills the frame. The package-private methods
 * are the entry points the handler objects call back into.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.filetransferui.FileTransferUI;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImagePanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ChatFrame extends Frame {

	/**
	 * Before `initLayout` has created the status bar this returns without effect; otherwise it
	 * shows the USER_LEFT text formatted with the user's display name.
	 */
	void showUserLeftStatus(STUser stuser) {
		if(statusBar == null)
			return;
		String username = stuser.getDisplayName();
		String s1 = bundle.formatString("USER_LEFT", username);
		statusBar.setStatus(s1);
	}

	/**
	 * Drops the invite dialog reference and acts only when the meeting type derived from `users`
	 * is a chat meeting. If the model is already in conference mode the users are invited with the
	 * welcome text; otherwise the model is asked to switch the session to a conference at the
	 * given encryption level.
	 */
	void switchToConference(Dialog dialog, String groupName, String welcome, STUser user[], EncLevel encLevel, Vector users) {
		inviteDialog = null;
		if(ChatConstants.getMeetingType(users).equals(MeetingTypes.ST_CHAT_MEETING))
			if(chatModel.isInConfMode())
				chatModel.inviteToConference(user, welcome);
			else
				chatModel.switchToConference(chatModel.getSession(), groupName, encLevel, user, welcome);
	}

	/**
	 * Blanks the status bar whichever user is passed; does nothing while the status bar does not
	 * exist yet.
	 */
	void clearUserStatus(STUser stuser) {
		if(statusBar != null)
			statusBar.setStatus("");
	}

	/**
	 * Builds the whole component tree once per frame. Setting `ignoreWindowEvent` makes the next
	 * `onWindowDeactivated` call be swallowed instead of marking the window inactive and stopping
	 * the blink.
	 */
	private void initLayout(String title) {
		ignoreWindowEvent = true;
		// Send mode gets a fixed title; the other modes get the name plus the current time from
		// `setConversationTitle`.
		if(chatMode == 1)
			setTitle(bundle.getString("SEND_TITLE"));
		else
			setConversationTitle(title);
		DefaultChatFactory chatFactory = (DefaultChatFactory)chatUI.getChatFactory();
		if(StaticProps.m_bUnixOS)
			setBackground(Color.lightGray);
		else
			setBackground(SystemColor.control);
		// Final structure: an optional factory panel at North, the chat panel in the centre, and
		// at South a stack. From top to bottom the stack holds factory panel 2, then the button
		// row with the partner icon on its west side and factory panel 3 under it, then the status
		// bar.
		setLayout(new BorderLayout(0, 4));
		Panel topPanel = chatFactory.getCustomizedPanels(1, this);
		if(topPanel != null)
			add("North", topPanel);
		add("Center", chatPanel);
		Container buttonPanelWrap = new Panel(new BorderLayout(0, 4));
		buttonsPanel = new ButtonsPanel();
		Panel partnerIconPanel = createPartnerIconPanel();
		buttonPanelWrap.add("Center", buttonsPanel);
		buttonPanelWrap.add("West", partnerIconPanel);
		Panel bottomPanelWrap = new Panel(new BorderLayout(0, 4));
		Panel bottomPanel = chatFactory.getCustomizedPanels(3, this);
		bottomPanelWrap.add("North", buttonPanelWrap);
		if(bottomPanel != null)
			bottomPanelWrap.add("South", bottomPanel);
		Panel statusbarPanelWrap = new Panel(new BorderLayout(0, 4));
		Panel statusbarPanel = chatFactory.getCustomizedPanels(2, this);
		if(statusbarPanel != null)
			statusbarPanelWrap.add("North", statusbarPanel);
		statusbarPanelWrap.add("Center", bottomPanelWrap);
		// Must run before the next line, which adds `statusBar` to the layout.
		createStatusBar();
		statusbarPanelWrap.add("South", statusBar);
		add("South", statusbarPanelWrap);
		registerWindowListener();
		blinkThread = new BlinkingThread(this, (String) bundle.getString("BLINKING_MESSAGE"));
		// Set before the queued show is replayed, so `setVisible` takes its full branch (pack,
		// position, rebuild) instead of only recording the request again.
		uiBuilt = true;
		if(visibleRequested)
			setVisible(true);
		// `setInputEnabled` also writes a status message, which the following line then replaces
		// with an empty one.
		if(!chatModel.isViewEnabled())
			setInputEnabled(false);
		statusBar.setStatus("");
	}

	/**
	 * Each handler receives this frame as its target. This must run before the `ChatPanel` is
	 * created and the model listeners are added, because the constructors pass these handlers
	 * there, and `buildMenus` later attaches `menuActionHandler`.
	 */
	private void initListeners() {
		inviteDialogHandler = new InviteDialogHandler(this);
		chatModelHandler = new ChatModelHandler(this);
		imModelHandler = new ImModelHandler(this);
		confModelHandler = new ConferenceModelHandler(this);
		menuActionHandler = new MenuActionHandler(this);
		chatEditHandler = new ChatEditHandler(this);
	}

	/**
	 * Placement is left to the chat factory. `setVisible` calls this once, right after the first
	 * pack.
	 */
	protected void positionFrame() {
		chatUI.getChatFactory().position(this);
	}

	/**
	 * Raises each dimension to at least `minimumSize`. For example, a super size of 300x200 with a
	 * minimum of 400x150 gives 400x200.
	 */
	public Dimension getPreferredSize() {
		Dimension superSize = super.getPreferredSize();
		int width = superSize.width < minimumSize.width ? minimumSize.width : superSize.width;
		int height = superSize.height < minimumSize.height ? minimumSize.height : superSize.height;
		return new Dimension(width, height);
	}

	/**
	 * Rebuilds the button row from scratch. There are three buttons (Send, Invite, Close) unless
	 * the frame is in send mode or the partner is external; then there are two (Send, Close).
	 * Close always takes the last slot, so with an external partner in mode 2 it sits at index 1.
	 */
	private void updateButtons() {
		buttonsPanel.removeAll();
		String buttons[] = new String [((chatMode != 1) && !isPartnerExternal()) ? 3 : 2];
		buttons[0] = bundle.getString("BTN_LBL_SEND");
		if((chatMode != 1) && !isPartnerExternal())
			buttons[1] = bundle.getString("BTN_LBL_INVITE");
		String closeResID = chatMode != 3 ? "BTN_LBL_CLOSE" : "BTN_LBL_CLOSE_CONF";
		buttons[buttons.length - 1] = bundle.getString(closeResID);
		buttonsPanel.setButtons(buttons, menuActionHandler, (short) 2);
		// Buttons are looked up by their label. Re-applying `sendEnabled` keeps a disabled state
		// set by `setInputEnabled` across rebuilds.
		sendButton = buttonsPanel.getButton(buttons[0]);
		sendButton.setEnabled(sendEnabled);
		if((chatMode != 1) && !isPartnerExternal()) {
			inviteButton = buttonsPanel.getButton(buttons[1]);
			inviteButton.setEnabled(sendEnabled);
		}
		closeButton = buttonsPanel.getButton(buttons[buttons.length - 1]);
	}

	/**
	 * The two-argument selection query sets `nonSTUser` when the selection holds a non-ST user. In
	 * that case an alert is shown and nothing is sent. A file is offered only when exactly one
	 * user is selected; zero or several selected users do nothing.
	 */
	protected void sendFileToSelected() {
		STBoolean nonSTUser = new STBoolean(false);
		STUser selectedUsers[] = chatPanel.getSelectedUsers(true, nonSTUser);
		if(nonSTUser.getValue()) {
			Image imageObject = ImageResources.getInstance().getImage("images/alert.gif");
			UbqDialog ubqDialog = new UbqDialog(getMainFrame(), bundle.getString("SAMETIME_TITLE"), bundle.formatStringArray("NON_ST_USERS_IN_CHAT"), bundle.formatStringArray("BTN_LBL_OK"));
			ubqDialog.setImage(imageObject);
			ubqDialog.setVisible(true);
			return;
		}
		if(selectedUsers.length == 1)
			fileTransferUI.sendFile(selectedUsers[0]);
	}

	/**
	 * Edit items start disabled; `updateEditMenuItems` enables them later from chat edit events.
	 */
	private void disableEditItems() {
		cutItem.setEnabled(false);
		copyItem.setEnabled(false);
		pasteItem.setEnabled(false);
		clearAllItem.setEnabled(false);
	}

	/**
	 * A chat request with exactly one selected user opens a one-on-one chat instead of a meeting.
	 * Otherwise the selection is read again with the non-ST flag, a meeting is created with any ST
	 * users, and an alert follows if non-ST users were selected. Both can happen for one call.
	 */
	private void startMeeting(MeetingTypes type) {
		STUser selectedUsers[] = chatPanel.getSelectedUsers();
		if(type.equals(MeetingTypes.ST_CHAT_MEETING) && selectedUsers.length == 1) {
			chatUI.create1On1ChatById(selectedUsers[0]);
			return;
		}
		STBoolean nonSTUser = new STBoolean(false);
		STUser selectedUsers2[] = chatPanel.getSelectedUsers(true, nonSTUser);
		if(selectedUsers2.length > 0)
			chatUI.createMeeting(type, "", "", true, selectedUsers2);
		if(nonSTUser.getValue()) {
			// Chat meetings, and any type not tested below, keep this default message key.
			String nonSTUsersResKey = "NON_ST_USERS_IN_CHAT";
			if(type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING))
				nonSTUsersResKey = "NON_ST_USERS_IN_AUDIOBRIDGE_MEETING";
			else
			if(type.equals(MeetingTypes.ST_VIDEO_MEETING))
				nonSTUsersResKey = "NON_ST_USERS_IN_VIDEO_MEETING";
			else
			if(type.equals(MeetingTypes.ST_AUDIO_MEETING))
				nonSTUsersResKey = "NON_ST_USERS_IN_AUDIO_MEETING";
			else
			if(type.equals(MeetingTypes.ST_COLLABORATION_MEETING))
				nonSTUsersResKey = "NON_ST_USERS_IN_COLLABORATION_MEETING";
			else
			if(type.equals(MeetingTypes.ST_SHARE_MEETING))
				nonSTUsersResKey = "NON_ST_USERS_IN_APPSHARE_MEETING";
			Image imageObject = ImageResources.getInstance().getImage("images/alert.gif");
			UbqDialog ubqDialog = new UbqDialog(getMainFrame(), bundle.getString("SAMETIME_TITLE"), bundle.formatStringArray(nonSTUsersResKey), bundle.formatStringArray("BTN_LBL_OK"));
			ubqDialog.setImage(imageObject);
			ubqDialog.setVisible(true);
		}
	}

	/**
	 * Only modes 1 and 2 have a single partner, so a conference gets an empty panel that just
	 * fills the West slot. A partner status matching 512 shows the mobile image, and that check
	 * wins over the external-user image.
	 */
	private Panel createPartnerIconPanel() {
		STUserStatus status = chatModel.getPartnerStatus();
		if(chatMode != 1 && chatMode != 2)
			return new Panel();
		STUser user = chatModel.getPartner();
		boolean isExt = user.isExternalUser();
		if(status != null && status.isStatus((short) 512)) {
			Image imageObject = resourceLoader.getImage("images/mobile.gif");
			ImagePanel imagePanel = new ImagePanel(imageObject, 0, 1);
			return imagePanel;
		}
		if(isExt) {
			Image imageObject = resourceLoader.getImage("images/external.gif");
			ImagePanel imagePanel = new ImagePanel(imageObject, 0, 1);
			return imagePanel;
		} else {
			return new Panel();
		}
	}

	/**
	 * Shows a hidden frame before raising it. Focus goes to the chat panel through the overridden
	 * `requestFocus`.
	 */
	public void toFront() {
		Debug.println(3, (new StringBuffer()).append("Chat Frame To Front ").append(getTitle()).toString());
		if(!isVisible())
			setVisible(true);
		super.toFront();
		requestFocus();
	}

	/**
	 * Installs the factory's text modifier for this frame on the chat panel; both constructors
	 * call it after `initLayout`.
	 */
	public void setTextModifier() {
		DefaultChatFactory chatFactory = (DefaultChatFactory)chatUI.getChatFactory();
		chatPanel.setTextModifier(chatFactory.getTextModifier(this));
	}

	/**
	 * Before `uiBuilt` this only records the requested visibility for `initLayout` to replay.
	 * Afterwards it completes any one-time setup first, then shows or hides the frame.
	 */
	public void setVisible(boolean visible) {
		if(uiBuilt) {
			if(chatPanel != null)
				chatPanel.setVisible(visible);
			// `layoutDone` is set by `rebuildFrame`, so pack and position happen only on the first
			// show. Later mode switches call `rebuildFrame` directly and keep the frame's
			// position.
			if(!layoutDone) {
				pack();
				positionFrame();
				rebuildFrame();
			}
			// Key bindings depend on the mode. They are attached to every subcomponent once here;
			// mode switches replace them on their own.
			if(!keyListenersAttached) {
				if(chatMode == 1)
					keyHandler = createSendModeKeyHandler();
				else
					keyHandler = createConfKeyHandler();
				AccessibilityHelpers.addKeyListenerToSubComponents(this, keyHandler);
				keyListenersAttached = true;
			}
			// `sendDisabledOnce` starts true in both constructors. So in send mode the first show
			// disables Send after `rebuildFrame` has applied `sendEnabled`, and the flag is then
			// cleared so later shows leave the button alone.
			if(chatMode == 1 && sendDisabledOnce) {
				sendButton.setEnabled(false);
				sendDisabledOnce = false;
			}
			// The send-field listener is attached at most once, and only when the panel has a send
			// field.
			if(chatPanel.getChatSendField() != null && sendFieldHandler == null) {
				sendFieldHandler = new SendFieldHandler(this);
				chatPanel.getChatSendField().addSendFieldListener(sendFieldHandler);
			}
			super.setVisible(visible);
			// Recording a real show lets a later hide reach the dispose branch below.
			if(visible)
				visibleRequested = true;
		} else {
			visibleRequested = visible;
		}
		// Hiding the frame also disposes an open invite dialog and forgets it.
		if(!visible && inviteDialog != null) {
			inviteDialog.dispose();
			inviteDialog = null;
		}
		// Hiding always stops the blink thread. The frame is disposed only while visibleRequested
		// is true, meaning it was shown or a show was queued before the UI existed. The flag is
		// cleared first, so dispose runs once.
		if(!visible) {
			if(blinkThread != null)
				blinkThread.terminateThread();
			if(visibleRequested != visible) {
				visibleRequested = visible;
				dispose();
			}
		}
	}

	/**
	 * Escape (key code 27) plus the Send and Close keys, whose codes come from the bundle's
	 * mnemonic strings.
	 */
	private KeyHandler createSendModeKeyHandler() {
		Vector keyCombos = new Vector();
		keyCombos.addElement(new SendModeEscapeKey(this, 27));
		keyCombos.addElement(new SendModeSendKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_SEND"))));
		keyCombos.addElement(new SendModeCloseKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_CLOSE"))));
		return new KeyHandler(keyCombos);
	}

	/**
	 * Used by the Close button, the Close item and window closing. It detaches the stored chat
	 * area listener, closes the chat in the model and ends the blink thread.
	 */
	protected void closeFrame() {
		if(chatAreaListener != null)
			chatPanel.removeChatAreaListener(chatAreaListener);
		chatModel.closeChat();
		blinkThread.terminateThread();
	}

	/**
	 * Clearing this lets the next received message start blinking again.
	 */
	void onWindowActivated(WindowEvent windowEvent) {
		windowInactive = false;
	}

	/**
	 * Conference frame: mode 3, conference model listener, title from the conference display name,
	 * shown immediately.
	 */
	public ChatFrame(ChatModel chatModel) {
		windowInactive = false;
		keyListenersAttached = false;
		visibleRequested = false;
		uiBuilt = false;
		sendEnabled = true;
		layoutDone = false;
		sendDisabledOnce = true;
		ignoreWindowEvent = false;
		this.chatModel = chatModel;
		STSession session = chatModel.getSession();
		// Services are fetched from the session by component name; the bundle must exist before
		// `minimumSize` is read from it.
		resourceLoader = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		bundle = resourceLoader.getBundle("properties/chatui");
		// The send-frame dimensions act as the minimum size in every mode, through
		// `getPreferredSize`.
		minimumSize = new Dimension(bundle.getInt("FRM_SEND_WIDTH"), bundle.getInt("FRM_SEND_HEIGHT"));
		chatUI = (ChatUI) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		fileTransferUI = (FileTransferUI) session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
		initListeners();
		chatMode = 3;
		chatPanel = new ChatPanel(this.chatModel);
		chatPanel.addChatEditListener(chatEditHandler);
		this.chatModel.addConfModelListener(confModelHandler);
		// `chatPanel` and `chatMode` must be set first, because `initLayout` adds the panel and
		// picks the title by mode.
		initLayout(chatModel.getConfInfo().getDisplayName());
		// The chat model listener is added only after the layout exists, when the status bar and
		// blink thread that the frame's event methods use are present.
		chatModel.addChatModelListener(chatModelHandler);
		setTextModifier();
		setVisible(true);
	}

	/**
	 * One-to-one frame: mode 1 when `sendMode` is true, mode 2 otherwise, with the IM model
	 * listener.
	 */
	public ChatFrame(ChatModel chatModel, boolean sendMode, String title) {
		windowInactive = false;
		keyListenersAttached = false;
		visibleRequested = false;
		uiBuilt = false;
		sendEnabled = true;
		layoutDone = false;
		sendDisabledOnce = true;
		ignoreWindowEvent = false;
		this.chatModel = chatModel;
		STSession session = chatModel.getSession();
		resourceLoader = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		bundle = resourceLoader.getBundle("properties/chatui");
		minimumSize = new Dimension(bundle.getInt("FRM_SEND_WIDTH"), bundle.getInt("FRM_SEND_HEIGHT"));
		chatUI = (ChatUI) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		fileTransferUI = (FileTransferUI) session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
		initListeners();
		chatMode = sendMode ? 1 : 2;
		chatPanel = new ChatPanel(this.chatModel, sendMode, title);
		chatPanel.addChatEditListener(chatEditHandler);
		this.chatModel.addImModelListener(imModelHandler);
		initLayout(title);
		chatModel.addChatModelListener(chatModelHandler);
		setTextModifier();
		STUserStatus status = chatModel.getPartnerStatus();
		// Only a send-mode frame whose partner status is known and matches neither 0 nor 128 is
		// shown here. Any other frame stays hidden until a later `setVisible` call, for example
		// from `onMessageReceived` on a partner message.
		if(sendMode && status != null && !status.isStatus((short) 0) && !status.isStatus((short) 128))
			setVisible(true);
	}

	/**
	 * Forgets the dialog without disposing it, so the next `showInviteDialog` creates a new one.
	 */
	void clearInviteDialog(Dialog dialog) {
		inviteDialog = null;
	}

	void showUserEnteredStatus(STUser user) {
		if(statusBar == null)
			return;
		String username = user.getDisplayName();
		String s1 = bundle.formatString("USER_ENTERED", username);
		statusBar.setStatus(s1);
	}

	/**
	 * The old key handler is removed before `chatMode` changes, because `createConfKeyHandler`
	 * picks its last key by mode. With mode 3 set first, `rebuildFrame` builds the conference
	 * menus and buttons and the new handler gets the Leave key.
	 */
	void switchToConferenceMode() {
		AccessibilityHelpers.removeKeyListenerFromSubComponents(this, keyHandler);
		chatModel.removeImModelListener(imModelHandler);
		chatModel.addConfModelListener(confModelHandler);
		chatMode = 3;
		rebuildFrame();
		keyHandler = createConfKeyHandler();
		AccessibilityHelpers.addKeyListenerToSubComponents(this, keyHandler);
		keyListenersAttached = true;
	}

	/**
	 * Focus requests on the frame are redirected to the chat panel.
	 */
	public void requestFocus() {
		chatPanel.requestFocus();
	}

	/**
	 * In send mode, and before the first rebuild, the edit items do not exist, so edit events are
	 * ignored then.
	 */
	void updateEditMenuItems(ChatEditEvent chatEditEvent) {
		if(cutItem == null || copyItem == null || pasteItem == null || clearAllItem == null)
			return;
		cutItem.setEnabled(chatEditEvent.getCutEnabled());
		copyItem.setEnabled(chatEditEvent.getCopyEnabled());
		pasteItem.setEnabled(chatEditEvent.getPasteEnabled());
		clearAllItem.setEnabled(chatEditEvent.getClearAllEnabled());
	}

	/**
	 * Reuses an open invite dialog and creates one only when none is held. A conference title is
	 * passed only when the model is in conference mode; otherwise it is null.
	 */
	protected void showInviteDialog() {
		if(inviteDialog == null) {
			String conferenceTitle = (String)null;
			if(chatModel.isInConfMode())
				conferenceTitle = chatModel.getConfInfo().getDisplayName();
			ChatConstants.getActivities(MeetingTypes.ST_CHAT_MEETING, false);
			ChatFactory chatFactory = chatUI.getChatFactory();
			inviteDialog = chatFactory.doInviteDialog(chatModel.getSession(), MeetingTypes.ST_CHAT_MEETING, conferenceTitle, "", null, false, inviteDialogHandler);
		}
		inviteDialog.toFront();
		inviteDialog.requestFocus();
	}

	/**
	 * Used for modes 2 and 3. The final key is Close in mode 2 and Leave otherwise.
	 */
	private KeyHandler createConfKeyHandler() {
		Vector keyVec = new Vector();
		keyVec.addElement(new ConfEscapeKey(this, 27));
		keyVec.addElement(new ConfSendKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_SEND"))));
		keyVec.addElement(new ConfInviteKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_INVITE_OTHERS"))));
		keyVec.addElement(new ConfTypeTextKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_TEXT_TYPE_YOUR_TEXT"))));
		if(chatMode == 2)
			keyVec.addElement(new ConfCloseKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_CLOSE"))));
		else
			keyVec.addElement(new ConfLeaveKey(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_LEAVE"))));
		return new KeyHandler(keyVec);
	}

	/**
	 * Stores the state so `updateButtons` re-applies it after a rebuild. Invite controls stay
	 * disabled for an external partner even when input is enabled.
	 */
	void setInputEnabled(boolean enabled) {
		sendEnabled = enabled;
		if(sendButton != null)
			sendButton.setEnabled(enabled);
		if(inviteButton != null)
			inviteButton.setEnabled(enabled && !isPartnerExternal());
		// Disabling forces the upgrade item off; enabling routes through `updatePlacesState`
		// instead of setting the item directly.
		if(upgradeItem != null)
			if(!enabled)
				upgradeItem.setEnabled(false);
			else
				updatePlacesState();
		if(addToListItem != null)
			addToListItem.setEnabled(enabled);
		if(inviteItem != null)
			inviteItem.setEnabled(enabled && !isPartnerExternal());
		if(peopleMenu != null)
			peopleMenu.setEnabled(enabled);
		// The status text is CONNECTED when input is enabled. Otherwise it is CHAT_CANT_CONTINUE
		// while still logged in to the community, and DISCONNECTED when logged out.
		if(statusBar != null) {
			String status;
			if(enabled)
				status = bundle.getString("CONNECTED");
			else
			if(communityService.isLoggedIn())
				status = bundle.getString("CHAT_CANT_CONTINUE");
			else
				status = bundle.getString("DISCONNECTED");
			statusBar.setStatus(status);
		}
	}

	/**
	 * Leaves send mode for a one-to-one chat. The title becomes the partner's conversation title,
	 * and the rebuild adds the menus that send mode lacked plus the Invite button unless the
	 * partner is external.
	 */
	private void switchToDirectChat() {
		AccessibilityHelpers.removeKeyListenerFromSubComponents(this, keyHandler);
		chatMode = 2;
		STUser user = chatModel.getPartner();
		setConversationTitle(user.getDisplayName());
		rebuildFrame();
		keyHandler = createConfKeyHandler();
		AccessibilityHelpers.addKeyListenerToSubComponents(this, keyHandler);
		keyListenersAttached = true;
	}

	/**
	 * The time is formatted in `DateFormat` style 3, the SHORT style, and fixed at the moment of
	 * the call. The title does not update later.
	 */
	private void setConversationTitle(String username) {
		Date currentDate = new Date();
		DateFormat timeFormat = DateFormat.getTimeInstance(3);
		String dateTime = timeFormat.format(new Date(System.currentTimeMillis()));
		String params[] = {
			username, dateTime
		};
		String title = bundle.formatString("CONVERSATION_TITLE", params);
		setTitle(title);
	}

	/**
	 * Send mode has no menu bar. Item fields are recreated on every rebuild, so `handleAction`
	 * always compares against the current instances.
	 */
	private void buildMenus() {
		if(chatMode == 1)
			return;
		boolean fileTransferEnabled = true;
		// File transfer is offered only when the session property is present as a non-zero
		// `Integer`. A missing property or a value of 0 hides the Send File item.
		Integer maxFileSize = (Integer) chatModel.getSession().getSessionProperty("fileTransferMaxFileSize");
		if(maxFileSize == null || maxFileSize.intValue() == 0)
			fileTransferEnabled = false;
		Menu fileMenu = new Menu(bundle.getString("MENU_MEETING"));
		upgradeItem = new MenuItem(bundle.getString("MENUITEM_UPGRADE"));
		// On Mac OS X the upgrade item is created disabled whatever else applies.
		if(StaticProps.m_bMacOSX)
			upgradeItem.setEnabled(false);
		if(chatModel.isMeetingEnabled()) {
			upgradeItem.addActionListener(menuActionHandler);
			fileMenu.add(upgradeItem);
		}
		if(!isPartnerExternal()) {
			inviteItem = new MenuItem(bundle.getString("MENUITEM_INVITE"));
			inviteItem.addActionListener(menuActionHandler);
			fileMenu.add(inviteItem);
		}
		addFrameMenuItems(fileMenu);
		fileMenu.addSeparator();
		if(chatMode == 3) {
			boolean isAudioEnabled = chatUI.isAudioEnabled();
			boolean isVideoEnabled = chatUI.isVideoEnabled();
			boolean isABEnabled = chatUI.isAudioBridgeEnabled();
			peopleMenu = new Menu(bundle.getString("MENU_PEOPLE"));
			chatItem = new MenuItem(bundle.getString("MENUITEM_CHAT"));
			chatItem.addActionListener(menuActionHandler);
			peopleMenu.add(chatItem);
			audioBridgeItem = new MenuItem(bundle.getString("MENUITEM_AUDIOBRIDGE"));
			audioBridgeItem.addActionListener(menuActionHandler);
			if(isABEnabled && chatModel.isMeetingEnabled())
				peopleMenu.add(audioBridgeItem);
			audioItem = new MenuItem(bundle.getString("MENUITEM_AUDIO"));
			audioItem.addActionListener(menuActionHandler);
			if(isAudioEnabled && chatModel.isMeetingEnabled()) {
				// On Unix the audio and video items are listed but disabled.
				if(StaticProps.m_bUnixOS)
					audioItem.setEnabled(false);
				peopleMenu.add(audioItem);
			}
			videoItem = new MenuItem(bundle.getString("MENUITEM_VIDEO"));
			videoItem.addActionListener(menuActionHandler);
			if(isVideoEnabled && chatModel.isMeetingEnabled()) {
				if(StaticProps.m_bUnixOS)
					videoItem.setEnabled(false);
				peopleMenu.add(videoItem);
			}
			if(chatModel.isMeetingEnabled() && (chatUI.isAppShareEnabled() || chatUI.isWhiteBoardEnabled())) {
				shareItem = new MenuItem(bundle.getString("MENUITEM_SHARE"));
				shareItem.addActionListener(menuActionHandler);
				peopleMenu.add(shareItem);
			}
			if(chatModel.isMeetingEnabled()) {
				collaborateItem = new MenuItem(bundle.getString("MENUITEM_COLLABORATE"));
				collaborateItem.addActionListener(menuActionHandler);
				peopleMenu.add(collaborateItem);
			}
			sendFileItem = new MenuItem(bundle.getString("MENUITEM_SEND_FILE"));
			sendFileItem.addActionListener(menuActionHandler);
			if(fileTransferEnabled) {
				peopleMenu.addSeparator();
				peopleMenu.add(sendFileItem);
			}
			fileMenu.add(peopleMenu);
			fileMenu.addSeparator();
		} else {  
			sendFileItem = new MenuItem(bundle.getString("MENUITEM_SEND_FILE"));
			sendFileItem.addActionListener(menuActionHandler);
			if(fileTransferEnabled) {
				fileMenu.add(sendFileItem);
				fileMenu.addSeparator();
			}
		}  
		String closeResID = chatMode != 3 ? "MENUITEM_CLOSE" : "MENUITEM_CLOSE_CONF";
		closeItem = new MenuItem(bundle.getString(closeResID));
		closeItem.addActionListener(menuActionHandler);
		fileMenu.add(closeItem);
		Menu editMenu = new Menu(bundle.getString("MENU_EDIT"));
		cutItem = new MenuItem(bundle.getString("MENUITEM_CUT"));
		cutItem.addActionListener(menuActionHandler);
		editMenu.add(cutItem);
		copyItem = new MenuItem(bundle.getString("MENUITEM_COPY"));
		copyItem.addActionListener(menuActionHandler);
		editMenu.add(copyItem);
		pasteItem = new MenuItem(bundle.getString("MENUITEM_PASTE"));
		pasteItem.addActionListener(menuActionHandler);
		editMenu.add(pasteItem);
		editMenu.addSeparator();
		clearAllItem = new MenuItem(bundle.getString("MENUITEM_CLEAR_ALL"));
		clearAllItem.addActionListener(menuActionHandler);
		editMenu.add(clearAllItem);
		MenuBar menuBar = new MenuBar();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		// The edit items are reset to disabled on every rebuild until the next chat edit event
		// arrives.
		updatePlacesState();
		disableEditItems();
		((DefaultChatFactory)chatUI.getChatFactory()).getCustomizedMenu(menuBar);
		setMenuBar(menuBar);
	}

	/**
	 * Clearing the reference lets `showUpgradeDialog` create a fresh dialog next time; the chosen
	 * activities go to the model with `true`.
	 */
	void upgradeToMeeting(Vector activities) {
		upgradeDialog = null;
		chatModel.upgradeToMeeting(activities, true);
	}

	/**
	 * Dispatches by identity of the event source against the current button and item fields. The
	 * first match wins and unknown sources are ignored. Sending returns focus to the chat panel so
	 * typing can continue.
	 */
	void handleAction(ActionEvent actionEvent) {
		Object source = actionEvent.getSource();
		if(source == sendButton) {
			chatPanel.sendAllText();
			chatPanel.requestFocus();
		}
		else
		if(source == inviteButton || source == inviteItem)
			showInviteDialog();
		else
		if(source == closeButton || source == closeItem)
			closeFrame();
		else
		if(source == addToListItem)
			addToList();
		else
		if(source == upgradeItem)
			showUpgradeDialog();
		else
		if(source == audioBridgeItem)
			startMeeting(MeetingTypes.ST_AUDIOBRIDGE_MEETING);
		else
		if(source == audioItem)
			startMeeting(MeetingTypes.ST_AUDIO_MEETING);
		else
		if(source == videoItem)
			startMeeting(MeetingTypes.ST_VIDEO_MEETING);
		else
		if(source == shareItem)
			startMeeting(MeetingTypes.ST_SHARE_MEETING);
		else
		if(source == collaborateItem)
			startMeeting(MeetingTypes.ST_COLLABORATION_MEETING);
		else
		if(source == chatItem)
			startMeeting(MeetingTypes.ST_CHAT_MEETING);
		else
		if(source == sendFileItem)
			sendFileToSelected();
		else
		if(source == cutItem)
			chatPanel.cut();
		else
		if(source == copyItem)
			chatPanel.copy();
		else
		if(source == pasteItem)
			chatPanel.paste();
		else
		if(source == clearAllItem)
			chatPanel.clearAll();
	}

	void showUserRespondingStatus(STUser stuser) {
		if(statusBar == null)
			return;
		String username = stuser.getDisplayName();
		String s1 = bundle.formatString("USER_RESPONDING", username);
		statusBar.setStatus(s1);
	}

	/**
	 * The one event armed by `initLayout` is consumed here. Each later deactivation marks the
	 * window inactive and stops the blink.
	 */
	void onWindowDeactivated(WindowEvent windowEvent) {
		if(ignoreWindowEvent) {
			ignoreWindowEvent = false;
			return;
		} else {
			windowInactive = true;
			blinkThread.stopBlinking();
			return;
		}
	}

	/**
	 * Ignored until the layout exists. A hidden frame is shown only for a message the user did not
	 * write.
	 */
	void onMessageReceived(ChatMessage message) {
		if(!uiBuilt)
			return;
		requestFocus();
		if(!isVisible() && !message.isMyText()) {
			setVisible(true);
			chatPanel.setVisible(true);
		}
		statusBar.setStatus("");
		// In send mode the first message of either origin turns the frame into a direct chat, and
		// the status then reads WAITING_FOR_RESPONSE.
		if(chatMode == 1) {
			switchToDirectChat();
			String responseText = bundle.getString("WAITING_FOR_RESPONSE");
			statusBar.setStatus(responseText);
		}
		if(chatUI != null && chatUI.getToFrontOnMessage()) {
			toFront();
		} else
		if(!isShowing() && !message.isMyText())
			toBack();
		// Blinking is stopped and then restarted only for a partner message, only when blinking is
		// enabled and only while the window is not marked inactive.
		blinkThread.stopBlinking();
		if(!windowInactive && chatUI != null && chatUI.getBlinkOnMessage() && !message.isMyText())
			blinkThread.startBlinking();
		if(chatUI != null) {
			DefaultChatFactory chatFactory = (DefaultChatFactory)chatUI.getChatFactory();
			chatFactory.messageReceived(message, chatUI.getBeepOnMessage());
		}
	}

	/**
	 * Rebuilds only when meetings are enabled, so the meeting-related menu items can appear.
	 */
	public void toolsEnabled(ServerAttributes serverattributes) {
		if(serverattributes.isMeetingEnabled())
			rebuildFrame();
	}

	public ChatModel getChatModel() {
		return chatModel;
	}

	/**
	 * Resizes only for events raised by this frame itself.
	 */
	void resizeToPreferred(WindowEvent windowEvent) {
		if(windowEvent.getSource() == this)
			setSize(getPreferredSize());
	}

	/**
	 * A conference never counts as external; a null partner also yields false.
	 */
	private boolean isPartnerExternal() {
		boolean isExternalUser = false;
		if(chatMode == 3)
			return isExternalUser;
		STUser partner = chatModel.getPartner();
		if(partner != null)
			isExternalUser = partner.isExternalUser();
		return isExternalUser;
	}

	/**
	 * Dialog owner: the session's main frame, or a new, never-shown `Frame` when the session has
	 * none.
	 */
	protected Frame getMainFrame() {
		Frame mainFrame = (Frame)chatModel.getSession().getSessionProperty("mainFrame");
		if(mainFrame == null)
			mainFrame = new Frame();
		return mainFrame;
	}

	/**
	 * The Add to List item appears only when the factory has a listener for it. The loop appends
	 * each of the factory's items in its update clause.
	 */
	protected void addFrameMenuItems(Menu fileMenu) {
		DefaultChatFactory chatFactory = (DefaultChatFactory)chatUI.getChatFactory();
		if(chatFactory.getAddToListListener() != null) {
			addToListItem = new MenuItem(bundle.getString("MENUITEM_ADD_TO_LIST"));
			addToListItem.addActionListener(menuActionHandler);
			fileMenu.add(addToListItem);
		}
		for(Enumeration enumeration = chatFactory.getFrameMenuItems(); enumeration.hasMoreElements(); fileMenu.add((MenuItem)enumeration.nextElement()));
	}

	private void updatePlacesState() {
		if(chatMode == 3) {
			chatModel.isPlacesModel();
			return;
		}
		boolean isPlaces = chatModel.isPlacesSupported(chatModel.getSession());
		boolean isExternalUser = chatModel.getPartner().isExternalUser();
		isPlaces = isPlaces && !isExternalUser;
	}

	/**
	 * Only closing events from this frame close the chat.
	 */
	void onWindowClosing(WindowEvent windowEvent) {
		if(windowEvent.getSource() == this)
			closeFrame();
	}

	void setEncryptionIcon(boolean isEncrypted) {
		if(statusBar == null)
			return;
		if(isEncrypted)
			statusBar.setEncImage(resourceLoader.getImage("images/encrypt_key.gif"));
		else
			statusBar.setEncImage(resourceLoader.getImage("images/no_encrypt_key.gif"));
	}

	public ChatPanel getChatPanel() {
		return chatPanel;
	}

	/**
	 * The reason is always logged. Two reason pairs each pick an alert (USER_DND_CONF, or
	 * ENC_NOT_SUPPORTED_CONF with the conference title); any other reason shows nothing. The
	 * dialog is non-modal.
	 */
	void showInvitationDeclined(STUser user, int reason) {
		Debug.println((new StringBuffer()).append("invitation declined, reason = ").append(reason).toString());
		UbqDialog ubqDialog = null;
		if(reason == -2147475455 || reason == -2147483642) {
			String args[] = {
				user.getDisplayName()
			};
			ubqDialog = new UbqDialog(this, bundle.getString("FRM_TITLE_ALERT"), bundle.formatStringArray("USER_DND_CONF", args), bundle.formatStringArray("BTN_LBL_OK"));
		} else
		if(reason == -2147483617 || reason == -2147483619) {
			String conferenceTitle = chatModel.getConfInfo().getDisplayName();
			String args[] = {
				user.getDisplayName(), conferenceTitle
			};
			ubqDialog = new UbqDialog(this, bundle.getString("FRM_TITLE_ENC_NOT_SUPPORTED"), bundle.formatStringArray("ENC_NOT_SUPPORTED_CONF", args), bundle.formatStringArray("BTN_LBL_OK"));
		}
		if(ubqDialog != null) {
			ubqDialog.setModal(false);
			ubqDialog.setVisible(true);
		}
	}

	protected void addToList() {
		AddToListListener addToListlistener = chatUI.getChatFactory().getAddToListListener();
		if(addToListlistener != null)
			addToListlistener.addToList(chatPanel.getSelectedUsers());
	}

	protected void registerWindowListener() {
		addWindowListener(new FrameWindowListener(this));
	}

	private void showUpgradeDialog() {
		if(upgradeDialog == null) {
			String title = bundle.getString("UPGRADE_DIALOG_TITLE");
			upgradeDialog = new UpgradeDialog(this, chatModel.getSession(), title);
			upgradeDialog.setVisible(true);
			upgradeDialog.addWindowListener(new UpgradeDialogWindowListener(this));
		} else {
			upgradeDialog.toFront();
		}
	}

	/**
	 * Adds a 10-pixel margin on the left, bottom and right but not on top. For example, base
	 * insets (30, 4, 4, 4) become (30, 14, 14, 14).
	 */
	public Insets getInsets() {
		Insets baseInsets = super.getInsets();
		return new Insets(baseInsets.top, baseInsets.left + 10, baseInsets.bottom + 10, baseInsets.right + 10);
	}

	/**
	 * The icon reflects the model's encryption at build time; later changes go through
	 * `setEncryptionIcon`. The bar height comes from the bundle.
	 */
	private void createStatusBar() {
		STUser partner = null;
		Image encIcon = null;
		if(chatModel.isEncrypted())
			encIcon = resourceLoader.getImage("images/encrypt_key.gif");
		else
			encIcon = resourceLoader.getImage("images/no_encrypt_key.gif");
		statusBar = new Statusbar(bundle.getString("DEFAULT_STATUS_MSG"), bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE"), bundle.getInt("STATUSBAR_HEIGHT"), encIcon);
	}

	/**
	 * Only the listener stored here is removed by `closeFrame`.
	 */
	public void addChatAreaListener(ChatAreaListener listener) {
		chatAreaListener = listener;
		chatPanel.addChatAreaListener(listener);
	}

	/**
	 * Menus and buttons are rebuilt, then the frame is sized. A factory size of 0x0 means the
	 * preferred size is used; the check needs both values to be zero, so a size such as (0, 300)
	 * is applied as given.
	 */
	private void rebuildFrame() {
		buildMenus();
		updateButtons();
		DefaultChatFactory chatFactory = (DefaultChatFactory)chatUI.getChatFactory();
		Dimension frameSize = chatFactory.getFrameSize();
		int frameHeight = frameSize.height;
		int frameWidth = frameSize.width;
		if(frameHeight == 0 && frameWidth == 0)
			setSize(getPreferredSize());
		else
			setSize(frameSize);
		validate();
		// Marks the first layout as complete, so `setVisible` skips pack and position from then
		// on.
		layoutDone = true;
	}

	ChatEditHandler chatEditHandler;
	MenuActionHandler menuActionHandler;
	ConferenceModelHandler confModelHandler;
	ImModelHandler imModelHandler;
	ChatModelHandler chatModelHandler;
	InviteDialogHandler inviteDialogHandler;
	private ChatModel chatModel;
	private Dimension minimumSize;
	/**
	 * Set on deactivation and cleared on activation; while true, received messages do not start
	 * blinking.
	 */
	private boolean windowInactive;
	private boolean keyListenersAttached;
	ChatPanel chatPanel;
	/**
	 * Send mode is 1, direct chat 2 and conference 3; every constructor overwrites this initial
	 * value.
	 */
	int chatMode = 1;
	/**
	 * Holds a show request made before the UI existed, and after a real show arms the dispose on
	 * the next hide.
	 */
	private boolean visibleRequested;
	private boolean uiBuilt;
	/**
	 * The last value given to `setInputEnabled`, re-applied whenever the buttons are rebuilt.
	 */
	private boolean sendEnabled;
	private boolean layoutDone;
	/**
	 * True until the first send-mode show has disabled the Send button.
	 */
	private boolean sendDisabledOnce;
	private boolean ignoreWindowEvent;
	private ChatUI chatUI;
	/**
	 * The one invite dialog this frame keeps; it is null when none is open.
	 */
	private Dialog inviteDialog;
	private ButtonsPanel buttonsPanel;
	private Statusbar statusBar;
	/**
	 * The menu item fields stay null in send mode, because `buildMenus` returns early there.
	 */
	private MenuItem clearAllItem;
	private MenuItem pasteItem;
	private MenuItem copyItem;
	private MenuItem cutItem;
	private MenuItem closeItem;
	private MenuItem addToListItem;
	private MenuItem sendFileItem;
	private MenuItem collaborateItem;
	private MenuItem videoItem;
	private MenuItem chatItem;
	private MenuItem shareItem;
	private MenuItem audioItem;
	private MenuItem audioBridgeItem;
	private MenuItem upgradeItem;
	private MenuItem inviteItem;
	private Menu peopleMenu;
	private Button closeButton;
	private Button inviteButton;
	Button sendButton;
	private ChatAreaListener chatAreaListener;
	/**
	 * The one open upgrade dialog; `upgradeToMeeting` clears it.
	 */
	UpgradeDialog upgradeDialog;
	/**
	 * The handler currently attached to the subcomponents; mode switches remove it before
	 * replacing it.
	 */
	private KeyHandler keyHandler;
	private SendFieldHandler sendFieldHandler;
	private CommunityService communityService;
	private FileTransferUI fileTransferUI;
	private ResourceLoaderService resourceLoader;
	private STBundle bundle;
	/**
	 * Created in `initLayout`. Hiding the frame, or `closeFrame`, ends it.
	 */
	private BlinkingThread blinkThread;
}
