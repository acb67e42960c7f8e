/*
 * Builds and drives the agent's monitoring panel: a queue table, a live table of waiting customers
 * and a table of all visitors, plus a coworker chat and buddy-list panel. Place, section and
 * per-user events fill the visitors table, and every visitors row carries a ShopperInfo in an
 * extra hidden column one past the visible columns. Table events from the visitors table decide
 * which rows are copied into the live table for the queue currently selected. Start-up runs in a
 * fixed order: the storage service becomes available, the buddy list is queried, a storage reply
 * for the queue configuration triggers entering the place, and entering starts the contact
 * manager, whose agent then logs in to the customer queue. Accepting, rejecting and fetching
 * customers go through that agent, and its state events open chat sessions.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.TimerListener;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.Agent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.AgentProperties;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.ContactManager;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentAdapter;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentEvent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentListener;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.ContactManagerAdapter;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.ContactManagerEvent;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gdk.STFrame;
import com.ibm.commerce.collaboration.livehelp.st.gdk.STMessageBox;
import com.ibm.commerce.collaboration.livehelp.st.gdk.STTextLabel;
import com.ibm.commerce.collaboration.livehelp.st.gdk.event.STMessageBoxEvent;
import com.ibm.commerce.collaboration.livehelp.st.gdk.event.STMessageBoxListener;
import com.ibm.commerce.collaboration.livehelp.st.gui.CardPanel;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabService;
import com.pelrara.sametime.guiutils.sttable.StTableC;
import com.pelrara.sametime.guiutils.sttable.TableCEvent;
import com.pelrara.sametime.guiutils.sttable.TableCListener;
import com.pelrara.sametime.awarenessui.AwarenessViewAdapter;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.awarenessui.placelist.PlaceAwarenessList;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.MeetingListener;
import com.pelrara.sametime.chatui.UrlClickEvent;
import com.pelrara.sametime.chatui.UrlClickListener;
import com.pelrara.sametime.commui.AddDialog;
import com.pelrara.sametime.commui.PrivacyDialog;
import com.pelrara.sametime.commui.ResolveViewEvent;
import com.pelrara.sametime.commui.ResolveViewListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaAdapter;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceListener;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.storage.StorageServiceListener;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Monitoring extends Panel implements TimerListener, LoginListener, PlaceListener, SectionListener, TabService, MyMsgListener
,  UserInPlaceListener, AgentResourceKeys, UrlClickListener, TableCListener, StorageServiceListener, ItemListener, ActionListener
{
	public static final String COPYRIGHT = "(c) Copyright Acme Software Ltd. 1996,2006";
	/**
	 * Storage attribute key under which the buddy list is saved by storeBuddyList and read back by
	 * loadBuddyList.
	 */
	private static final int BUDDY_LIST_ATT_KEY = 65535;
	private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("Monitoring");

	/**
	 * Layout and button flags, set by setTableConfig and setInitiationConfig in the constructor
	 * before layoutUI reads them.
	 */
	private boolean isLive = false, isBothTable = true, isBothInitiation = true;
	private AgentManager applet = null;
	private ContactManager contactManager = null;
    private Agent queue = null;
    private Frame profileFrame = null;
	private Frame cartFrame = null;
	private PlaceAwarenessList agentList;
	private Object[] coworkerOnlines = {"0"};

    /**
     * Table of every visitor in the place; each row has one more element than getColumnCount,
     * holding that visitor's ShopperInfo.
     */
    StTableC visitorsTable = null;
    public StTableC liveTable = null, queueTable = null;
	private STSession session = null;
    private CommunityService community = null;
    private Place place = null;
    private ChatUI chatui = null;
    private ViewsPanel container = null;
	/**
	 * Last item handled by VisitorsTableItemHandler; starts as a fresh Object so the first
	 * selection never matches it.
	 */
	private Object lastChanged = new Object();
    private IMSession imSession = null;
	Resolver resolver = null;
	private StorageService storageService = null;
	private AwarenessList awarenessList = null;
	private Label coworkerNumberLabel = null;
	/**
	 * Id of the storage request this class issued last; attrQueried and attrStored compare replies
	 * against it to tell buddy-list replies from queue-configuration replies.
	 */
	private Integer m_nReqID;
	
	private MultiLineTextField chatInputTextField = null;
    private ChatArea customerChatArea = null;
    private static final int INPUT_WIDTH = 50;
    private static final int INPUT_HEIGHT = 1;
	private Choice statusChoices = null;
	private Panel connectPanel = null;
	private String disconnectedString = null,
		activeString = null,
		awayString = null,
		doNotDisturbString = null,
		connectString = null,
		disconnectString = null;
	private boolean inFocus = false;
    private Frame frame = new Frame("dialog");
    private Button  qButton = null, addPeopleButton = null, privacyButton = null,
		coworkersMessageButton = null, monitoringMessageButton = null, requeueButton = null, sendButton = null,
		getProfileButton = null, getShoppingCartButton = null, getLiveProfileButton = null, getLiveShoppingCartButton = null,
		LiveChatButton = null;
    
	private STResourceBundle resourceBundle = null;
    private STMessageBox nextCustomerDialog = null;
    private STFrame nextCustomerFrame = null;
    private String customerTitle = null, 
        nextCustomerText = null, 
        yesButtonName = null;
    private STTextLabel customerTextLabel = null;
    private AgentListener agentListener = null;
    private STMessageBox messageErrorDialog = null;
    private STFrame messageErrorFrame = null;
    private FontMetrics fontMetrics;
    private MeetingListener meetingListener = null;
	int selectedRow=-1, selectedLiveRow=-1;
	int liveColumnCount=0;
	/**
	 * Status text that marks a visitors row as live; visitorsTable.isLive tests rows against it.
	 */
	private String liveStatus = null;
	private CCMyQueues queueList = null;
	private Checkbox cbAll, cbAssigned, cbPreferred;
	private Font appletFont;
	
	/**
	 * Timer callback that re-enters the place after enterFailed saw one of the failure codes it
	 * retries.
	 */
	private class ReEnterHandler implements TimerListener
	{
		private int errorCode = 0;

		public ReEnterHandler()
		{
		}

		/**
		 * Removes itself from the timer first, so each scheduled retry runs once, then re-enters
		 * with the short argument chosen for the stored code; any other code does nothing.
		 */
		public void timeElapsed()
		{
			DIAGNOSTICS.traceOutput(">timeElapsed()");
			applet.getTimer().removeTimerListener(this);
			if (errorCode == -2130116608 || errorCode==17432576)
			{
				place.enter("", (short)0, true);
			}
			else if(errorCode == -2130182144)
			{
				place.enter("", (short)1, true);
			}
			DIAGNOSTICS.traceOutput("timeElapsed()>");
		}

		/**
		 * Set by enterFailed just before the handler is put on the timer.
		 */
		public void setErrorCode(int nCode)
		{
			errorCode = nCode;
		}
	}

	/**
	 * Single shared retry handler; a second failure before the timer fires overwrites the stored
	 * code.
	 */
	private ReEnterHandler reHandler = new ReEnterHandler();
	
	/**
	 * Turns a pick in the status choice into a status change for the logged-in user.
	 */
	class StatusChoicesHandler
		implements ItemListener
	{
		public StatusChoicesHandler()
		{
			super();
		}
		
		public void itemStateChanged(ItemEvent event)
		{
			DIAGNOSTICS.traceOutput("StatusChoicesHandler.itemStateChanged()");
			STUserStatus status = null;
			
			String itemString = event.getItem().toString();
			DIAGNOSTICS.traceOutput(itemString);
			// Each label maps to a fixed status code (32, 96 or 128) and carries the label as its
			// description; an unmatched label leaves status null and nothing is sent.
			if(itemString.equals(activeString))
				status = new STUserStatus((short) 32, 0, activeString);
			else if(itemString.equals(awayString))
				status = new STUserStatus((short) 96, 0, awayString);
			else if(itemString.equals(doNotDisturbString))
				status = new STUserStatus((short) 128, 0, doNotDisturbString);
	
			if((status != null) && (community.isLoggedIn()))
				community.getLogin().changeMyStatus(status);
		}
	}

	/**
	 * Enables the visitor buttons on any selection event and traces the selected shopper's id once
	 * per newly selected row.
	 */
	class VisitorsTableItemHandler implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			DIAGNOSTICS.traceOutput("VisitorsTableItemHandler.itemStateChanged()");

			if ((!getProfileButton.isEnabled()) || (!getShoppingCartButton.isEnabled()))
			{
				getProfileButton.setEnabled(true);
				getShoppingCartButton.setEnabled(true);
				monitoringMessageButton.setEnabled(true);
			}
			Object[] userData = (Object[]) null;
			
			// The lastChanged check skips a repeated SELECTED event for the row already handled.
			if(event.getStateChange() == ItemEvent.SELECTED && !lastChanged.equals(event.getItem()))
			{
				lastChanged = event.getItem();
				
				userData = visitorsTable.getRowAt(
						((Integer) event.getItem()).intValue()
					);
					
				// The ShopperInfo sits at index getColumnCount, one past the visible cells.
				String id = ((ShopperInfo) userData[visitorsTable.getColumnCount()]).getWCSId().toString();
				DIAGNOSTICS.traceOutput("ItemListener--> shopperInfo.wcsId-->" + id);
			}
			
		}
	}

	/**
	 * Filters the live table to the queue picked in the queue table; column 0 of a queue row is
	 * the queue id.
	 */
	class QueueTableItemHandler implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			DIAGNOSTICS.traceOutput("QueueTableItemHandler.itemStateChanged()");

			Object[] tblData = (Object[]) null;

			if (queueTable.getSelectedRow()!=-1)
			{
				tblData = queueTable.getRowAt(queueTable.getSelectedRow());
				DIAGNOSTICS.traceOutput("QueueTableItemHandler.itemStateChanged():"+tblData[0]);
				refreshLiveTable((String)tblData[0]);
			}
			else
			{
				// With no selection refreshLiveTable only refreshes buttons and the customer
				// count, leaving the live rows as they were.
				refreshLiveTable(null);
			}
		}
	}

	/**
	 * Live table selection changes only affect which live buttons are enabled.
	 */
	class LiveTableItemHandler implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			DIAGNOSTICS.traceOutput("LiveTableItemHandler.itemStateChanged()");
			refreshButton();
		}
	}

	/**
	 * Starts contact with the selected visitor from the visitors table.
	 */
	class MonitoringMessageButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			DIAGNOSTICS.traceOutput("MonitoringMessageButtonHandler.actionPerformed()");
			
			// Nothing happens when no visitor row is selected.
			int selectedCustomer = visitorsTable.getSelectedRow();
			
			if(selectedCustomer != -1)
			{
				Object[] customerData = visitorsTable.getRowAt(selectedCustomer);
				ShopperInfo shopperInfo = (ShopperInfo)
					customerData[visitorsTable.getColumnCount()];
			DIAGNOSTICS.traceOutput("Place Name->" + shopperInfo.getUserInPlace().getPlace().getName());
				// Visitors whose history is "1" or "3" get the error dialog instead; every other
				// visitor is sent an empty text to their user-in-place.
				if(shopperInfo.getHistory().equals("1") || shopperInfo.getHistory().equals("3"))
						messageErrorDialog.show();
				else if(shopperInfo.getHistory().equals("1")==false)
				{
					shopperInfo.getUserInPlace().sendText("");
					DIAGNOSTICS.traceOutput(shopperInfo.getUserInPlace().getPlace().getName());
				}
			}
		}
	}

	class CoworkersMessageButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			DIAGNOSTICS.traceOutput("CoworkersMessageButtonHandler.actionPerformed()");
			// only the first selected coworker gets a chat
			STUser[] coworkers = agentList.getSelectedItems();
			if(coworkers != null && coworkers.length > 0)
					chatui.create1On1ChatById(coworkers[0]);
		}
	}

	/**
	 * Saves the whole buddy list to storage after every add or remove in the awareness list.
	 */
	class AwarenessViewHandler extends AwarenessViewAdapter
	{
		public void usersAdded(AwarenessViewEvent event)
		{
			DIAGNOSTICS.traceOutput("AwarenessViewHandler.usersAdded()");
			storeBuddyList();
		}

		public void usersRemoved(AwarenessViewEvent event)
		{
			DIAGNOSTICS.traceOutput("AwarenessViewHandler.usersRemoved()");
			storeBuddyList();		
		}
    }

	/**
	 * Takes the typed text, clears the field, then sends it to the agents' section through
	 * sendText.
	 */
	class SendButtonHandler implements ActionListener
	{
	
		public void actionPerformed(ActionEvent event)
		{
			DIAGNOSTICS.traceOutput("SendButtonHandler.actionPerformed()");
			String msg = chatInputTextField.getText();
			chatInputTextField.setText("");
			sendText(msg);			
		}
	}
	
	/**
	 * Adds the users resolved from a stored buddy list; for an ambiguous name all candidates are
	 * added; failures are ignored.
	 */
	class BuddyResolveHandler implements ResolveListener
	{
		public void resolved(ResolveEvent event)
		{
			awarenessList.addUser((STUser) event.getResolved());
		}
		
		public void resolveConflict(ResolveEvent event)
		{
			STUser[] users = (STUser[]) event.getResolvedList();
			awarenessList.addUsers(users);
		}
		
		public void resolveFailed(ResolveEvent event)
		{
		}
	}

	/**
	 * Receives the user picked in the add dialog and puts it on the buddy list; a failed lookup
	 * only beeps.
	 */
	class UserResolveHandler implements ResolveViewListener
	{

		public void resolved(ResolveViewEvent event)
		{
			DIAGNOSTICS.traceOutput("UserResolveHandler.resolved()");
			awarenessList.addUser(event.getUser());
		}

		public void resolveFailed(ResolveViewEvent event)
		{
			DIAGNOSTICS.traceOutput("UserResolveHandler.resolveFailed()");
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Opens a created meeting's URL in a new browser window through the applet context.
	 */
	class MeetingHandler implements com.pelrara.sametime.chatui.MeetingListener
	{
		public void launchMeeting(MeetingInfo meetingInfo, URL url)
		{
			DIAGNOSTICS.traceOutput("MeetingHandler.loginResponse()");
			applet.getAppletContext().showDocument(url, "_blank");
		}
		
		public void meetingCreationFailed(MeetingInfo meetingInfo, int reason)
		{ 
			DIAGNOSTICS.errorOutput("MeetingHandler.meetingCreationFailed(), reason = " + reason);
		}
	}

	/**
	 * Reacts to the contact manager start by creating one agent and logging it in to the customer
	 * queue.
	 */
	class ContactManagerHandler extends ContactManagerAdapter
	{ 
		public void started(final ContactManagerEvent contactManagerEvent)
		{
			DIAGNOSTICS.traceOutput("ContactManagerHandler.started()");
			final Properties properties = new Properties();
			// The agent and its listener are kept in fields so logout can later detach and log out
			// the same agent.
			queue = contactManager.createAgent(null);
			agentListener = new AgentHandler();
			queue.addAgentListener(agentListener);
			// Session and place names come from the applet; the place is configured with no
			// encryption, an empty password and the queue name as both id and display name.
			properties.put(AgentProperties.AGENT_SESSION,               applet.getSessionName());              
			properties.put(AgentProperties.AGENT_PLACE_NAME,            applet.getSTQueueName());
			properties.put(AgentProperties.AGENT_PLACE_DISPLAY_NAME,    applet.getSTQueueName());
			properties.put(AgentProperties.AGENT_PLACE_ENC_LEVEL,       Short.toString(EncLevel.ENC_LEVEL_NONE.getValue()));
			properties.put(AgentProperties.AGENT_PLACE_TYPE,            "0");
			properties.put(AgentProperties.AGENT_PLACE_PASSWORD,        "");
			properties.put(AgentProperties.AGENT_PLACE_CREATION_MODE,   Short.toString((short) 2));
			properties.put(AgentProperties.AGENT_PLACE_TO_STAGE,        Boolean.TRUE.toString());
			// Logs in with the current community user's id; the outcome arrives in
			// AgentHandler.loginResponse.
			queue.login(community.getLogin().getMyUserInstance().getId().getId(), properties, true);
		}
	}

	/**
	 * Follows the agent's login, the waiting-customer count and the agent's state changes.
	 */
	class AgentHandler extends AgentAdapter
	{ 
		public void loginResponse(AgentEvent agentEvent)
		{ 
			DIAGNOSTICS.traceOutput("AgentHandler.loginResponse()");
			// Only a successful login registers the agent with the session bar.
			if(agentEvent.getIsSuccessful())
				applet.getSessionBar().setQ(queue);
		}
	
		public void customerQueueChanged(AgentEvent agentEvent)
		{ 
			DIAGNOSTICS.traceOutput("AgentHandler.customerQueueChanged()");
			DIAGNOSTICS.traceOutput("q size -->"+agentEvent.getNumberOfWaitingCustomers());
			// The get-next control is enabled exactly when at least one customer is waiting.
			if(agentEvent.getNumberOfWaitingCustomers() == 0) {
				container.enableGetNext(false);	
			} else {
				container.enableGetNext(true);			
			}
		}
		
		public void stateChanged(AgentEvent agentEvent)
		{ 
			DIAGNOSTICS.traceOutput("AgentHandler.stateChanged()");
			// Only events of type 6 are handled; within them the agent state selects the action.
			if(agentEvent.getType() == 6)
			{
				// State 2 hides the next-customer dialog.
				if(agentEvent.getAgentState() == 2)
				{
					nextCustomerDialog.hide();
				}
				else if(agentEvent.getAgentState() == 3)
				{
					// Pending state: the dialog label is reset to the title and the next-customer
					// text.
					DIAGNOSTICS.traceOutput("Agent pending");
					UserInPlace customer = (UserInPlace) agentEvent.getCustomerObject();
					customerTextLabel.setText(customerTitle + nextCustomerText);
				}
				else if(agentEvent.getAgentState() == 4)
				{
					// Assigned state: finds the visitors row whose user has the same login id as
					// the assigned customer and opens a session for it.
					DIAGNOSTICS.traceOutput("Agent assigned");
					UserInPlace customer = (UserInPlace) agentEvent.getCustomerObject();
					Long wcsid = null;
					int i = 0;
					Object[] row = (Object[])null;
					ShopperInfo shopperInfo = null;
					DIAGNOSTICS.traceOutput("number of rows = "+visitorsTable.getRowCount());
					// Row 0 is read before the loop, so at least one visitor row is expected when
					// a customer is assigned.
					row = visitorsTable.getRowAt(0);
					shopperInfo = (ShopperInfo) row[visitorsTable.getColumnCount()];
					for (i = 0; i < visitorsTable.getRowCount(); i++)
					{
						row = visitorsTable.getRowAt(i);
						shopperInfo = (ShopperInfo) row[visitorsTable.getColumnCount()];							

						DIAGNOSTICS.traceOutput("shopperinfo.getLoginId() = "+shopperInfo.getUserInPlace().getLoginId());
						DIAGNOSTICS.traceOutput("customer.getLoginId() = "+customer.getLoginId());
						DIAGNOSTICS.traceOutput("shopperinfo.displayname = "+shopperInfo.getUserInPlace().getDisplayName());
						DIAGNOSTICS.traceOutput("customer.displayname = "+customer.getDisplayName());

						// On a match, the table's own user-in-place replaces the event's object
						// and the stored id is taken; without a match the event's object is passed
						// on with a null id.
						if(shopperInfo.getUserInPlace().getLoginId().equals(customer.getLoginId()))
						{
							DIAGNOSTICS.traceOutput("they match!");
							wcsid = shopperInfo.getWCSId();
							customer = shopperInfo.getUserInPlace();
							break;
						}
						else
							DIAGNOSTICS.traceOutput("they don't match");								
					}
					// customerApproached looks the customer up again by member id and opens the
					// session only when it finds the row.
					customerApproached(wcsid, customer);						
					return;
				}
			}
		}
	}

	/**
	 * Answers the next-customer dialog for the agent.
	 */
	class NewCustomerDialogHandler implements STMessageBoxListener
	{
	
		public void handleMessageBoxEvent(STMessageBoxEvent messageBoxEvent)
		{
			DIAGNOSTICS.traceOutput("NewCustomerDialogHandler.handleMessageBoxEvent()");
			// Only the yes button accepts the customer; the other button, or an event with no
			// action text, rejects.
			if(messageBoxEvent.getActionText() != null
				&& messageBoxEvent.getActionText().equals(yesButtonName))
					queue.acceptCustomer();
			else
				queue.rejectCustomer();
		}
	}

    
	/**
	 * Key listener for the chat input field; holds the panel explicitly because the class is
	 * static.
	 */
	static class TextFieldEventsListener extends KeyAdapter
	{
		final Monitoring monitoring;
		
		TextFieldEventsListener(Monitoring monitor)
		{
			monitoring = monitor;
		}
		
		public void keyPressed(KeyEvent key)
		{
			DIAGNOSTICS.traceOutput("TextFieldEventsListener.keyPressed()");
			// Enter sends the current text to the agents' section and clears the field.
			if(key.getKeyCode() == KeyEvent.VK_ENTER)
			{	
				monitoring.sendText(monitoring.chatInputTextField.getText());
				monitoring.chatInputTextField.setText("");
			}
		}
	}

	/**
	 * Opens links clicked in the coworker chat area in a new browser window.
	 */
	class ChatAreaEventsListener extends ChatAreaAdapter
	{
		public void chatURLClicked(ChatAreaEvent event)
		{
			DIAGNOSTICS.traceOutput("ChatAreaEventsListener.chatURLClicked()");
			try
			{
			
				String url = event.getURL();
				if(url.indexOf("//") == -1)
					url = "http://" + url;
				applet.getAppletContext().showDocument(new URL(url), "_blank");
			}
			catch(MalformedURLException ex) {}
		}
	}

	/**
	 * Wires the panel to the applet's session services, builds the UI and subscribes to storage;
	 * the storage subscription comes last because its events drive login.
	 */
	public Monitoring(ViewsPanel owner, AgentManager agent)
	{
		// The resource bundle and applet reference must be set first, since the font, resolver and
		// layout all read from them.
		resourceBundle = agent.getResourceBundle();
		container = owner;
		applet = agent;			
		appletFont = new Font(applet.getAppletFontName(), Font.PLAIN,
							applet.getAppletDefaultFontSize());
		fontMetrics = getFontMetrics(appletFont);
		LookupService lookup = (LookupService) agent.getSession().getCompApi("com.pelrara.sametime.lookup.LookupComp");
		resolver = lookup.createResolver(true, false, true, false);
		resolver.addResolveListener(new BuddyResolveHandler());		
		// These two set the flags that layoutUI reads, so they must run before it.
		setTableConfig();
		setInitiationConfig();

		// The session field is filled only after the resolver was built from the agent's session
		// directly.
		session = applet.getSession();
		community = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		chatui = (ChatUI) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		meetingListener = new MeetingHandler();
		chatui.addMeetingListener(meetingListener);
		chatui.addUrlClickListener(this);		
		community.addLoginListener(this);
		liveStatus = resourceBundle.getProperty("MonitoringStatusWaiting", "VALUE NOT FOUND");	
		// liveStatus is read before this call because the visitors table column widths and later
		// table events depend on it.
		layoutUI();
		DIAGNOSTICS.traceOutput("Checking Storage service  ...");		
		// Once storage reports available, serviceAvailable loads the buddy list; replies then
		// reach attrQueried, which calls login.
		storageService = (StorageService)applet.getSession().getCompApi("com.pelrara.sametime.storage.StorageComp");
		storageService.addStorageServiceListener(this);	 
		
	}

	/**
	 * Dispatches button clicks by action command string; a command not listed is ignored.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		DIAGNOSTICS.traceOutput("actionPerformed()");
		String commandString = ae.getActionCommand();
		if (commandString.equals("LiveProfile"))
		{
			showProfile(liveTable);
		}
		else
		if (commandString.equals("LiveShoppingCart"))
		{
			showShoppingCart(liveTable);
		}
		else
		if (commandString.equals("Profile"))
		{
			showProfile(visitorsTable);
		}
		else
		if (commandString.equals("ShoppingCart"))
		{
			showShoppingCart(visitorsTable);
		}
		else
		if (commandString.equals("LiveRequeue"))
		{
			reQueueReq();
		}
		else
		if (commandString.equals("LiveChat"))
		{
			liveChat(false);
		}
		else
		if (commandString.equals("QueueOption"))
		{
			changePreferredQueues();
		}
		else
		if (commandString.equals("AddBuddy"))
		{
			addToList();
		}
		else
		if (commandString.equals("Privacy"))
		{
			whoCanSeeMe();
		}		
	}

	public void activityAdded(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("activityAdded()");
	}
	public void activityRemoved(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("activityRemoved()");
	}
	public void addActivityFailed(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("addActivityFailed()");
	}
	public void addAllowedUsersFailed(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("addAllowedUsersFailed()");
	}
	public void addAllowedUsersFailed(SectionEvent evt)
	{
		DIAGNOSTICS.traceOutput("addAllowedUsersFailed()");
	}

	// add to the awareness list
	void addToList()
	{
		// Finds the enclosing Frame to own the add dialog; without one no dialog is shown.
		DIAGNOSTICS.traceOutput("addToList()");
		Container p;
		// Walks up the container chain until a Frame or the top is reached.
		for( p = this.getParent(); p != null && !(p instanceof Frame); p = p.getParent())
			;
		// we must reach a Frame, otherwise somethings wrong
		if( p != null && p instanceof Frame )
		{
			AddDialog addDialog = new AddDialog((Frame)p, session, resourceBundle.getProperty("CoworkersBuddyAddUserTitle", "VALUE NOT FOUND") );
			addDialog.setModal(true);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres using this panel's size, not the dialog's: on a 1280-pixel-wide screen with
			// an 800-pixel panel the left edge goes to 240.
			addDialog.setLocation( (d.width - getSize().width) / 2,
					(d.height - getSize().height) / 2 );
			addDialog.addResolveViewListener( new UserResolveHandler() );
			addDialog.setVisible(true);
		}	
	}
	
	/**
	 * Applies a visitor's changed attribute to its ShopperInfo and visible cell, then keeps the
	 * per-queue counts in step when attribute 10 or 3020 changes.
	 */
	public void attributeChanged(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("attributeChanged()");
		
		String sOldQueue=null, sOldHistory=null,
			sDisplay="";
		String sAttrValue = null;
        int attributeType = 0, nPos=0;
		STExtendedAttribute attribute = null;
		CCMonitorList cfgML = applet.getMonitoringList();
		UserInPlace user = null;

		// Only users in the place are tracked in the visitors table; other members are ignored.
		if (!(evt.getPlaceMember() instanceof UserInPlace))
			return;

		// Searches the visitors table by member id; the member is expected to be present, since
		// the row found is used without a bounds check.
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();
	
		user = (UserInPlace)evt.getPlaceMember();
		Integer nMemberId = user.getMemberId();
		// Linear search over the hidden ShopperInfo column.
		while(count < tableData.length && !((ShopperInfo)tableData[count][numOfColumns]).getMemberId().equals(nMemberId))
			count++;

		ShopperInfo shopperInfo = (ShopperInfo)tableData[count][numOfColumns];
		sOldQueue = shopperInfo.getQueue();
		sOldHistory = shopperInfo.getHistory();
		if (sOldQueue == null)
			sOldQueue="";
		if (sOldHistory == null)
			sOldHistory="0";

		// The old queue and history were read before this update so the switch below can compare
		// old with new; missing values default to "" and "0".
		attribute = evt.getAttribute();
		attributeType = evt.getAttributeKey();
		sAttrValue = applet.getString(attribute.getValue());
			        
		DIAGNOSTICS.traceOutput(shopperInfo.getWCSName()+"||"+attributeType+"||"+sAttrValue);
		// Attributes are stored in ShopperInfo keyed by the attribute key as a decimal string, for
		// example key 3020 under "3020".
		shopperInfo.setAttribute((new Integer(attributeType)).toString(), sAttrValue);

		// A display position of -1 means the monitoring list does not show this attribute, so no
		// cell is updated.
		nPos = cfgML.getDisplayOrder((new Integer(attributeType)).toString());

		if (nPos != -1)
		{
			sDisplay="";
			sDisplay = cfgML.getAttrValue(attribute);
			visitorsTable.setValueAt(sDisplay, count, nPos);
		}

		// Only attributes 10 and 3020 affect queue counts; all others stop after the cell update.
		switch (attributeType)
		{
			// Attribute 10 carries the history; only changes into or out of history "1" touch the
			// queue counts.
			case 10:
				// Leaving "1" removes the member from its queue and from bucket "0"; entering "1"
				// adds it to its queue, or to "0" when it has no queue.
				if (sOldHistory.equals("1") || shopperInfo.getHistory().equals("1"))
				{
					if (!shopperInfo.getHistory().equals(sOldHistory))
					{
						if (sOldHistory.equals("1"))
						{
							queueList.removeUserInQueue(nMemberId, shopperInfo.getQueue());
							queueList.removeUserInQueue(nMemberId,"0");
						}
						else
						if (shopperInfo.getQueue()!=null)
						{
							queueList.addUserInQueue(nMemberId,shopperInfo.getQueue(), "0");
						}
						else
						{
							queueList.addUserInQueue(nMemberId,"0", null);
						}
						refreshQList(sOldQueue);					
						applet.getSessionBar().refreshCustomerCount();
					}
				}
				break;
			// Attribute 3020 carries the queue; nothing happens unless the queue string actually
			// changed.
			case 3020:
				if (!sOldQueue.equals(shopperInfo.getQueue()))
				{
					// could be an unknown queue now. So we need to update the queue data and the table
					if ((nPos==-1) && (queueList.isCurrentQueue(sOldQueue) || queueList.isCurrentQueue(shopperInfo.getQueue())))
					{
						// Rewrites column 0 with its unchanged value so the row is refreshed even
						// though no displayed column changed.
						visitorsTable.setValueAt((String)tableData[count][0], count, 0);
					}
					// Only members with history "1" are counted in queues, so only they are moved
					// from the old queue to the new one.
					if (shopperInfo.getHistory().equals("1"))
					{
						queueList.addUserInQueue(nMemberId,shopperInfo.getQueue(), sOldQueue);
					}
					refreshQList(sOldQueue);
					refreshQList(shopperInfo.getQueue());
					applet.getSessionBar().refreshCustomerCount();
				}
				break;
			default:
				break;
		}
	}

	public void attributeRemoved(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("attributeRemoved()");
	}

	/**
	 * Routes storage query replies: the reply to our buddy-list request loads the list; any other
	 * reply belongs to the queue configuration.
	 */
	public void attrQueried(StorageEvent event)
	{
		DIAGNOSTICS.traceOutput("attrQueried()");
		// Successful replies clear the stored request id before loading, and the buddy list
		// controls are enabled whether or not the query succeeded.
		if (m_nReqID==event.getRequestId())
		{
			if (event.getRequestResult() == 0)
			{
				m_nReqID = null;
				loadBuddyListFromAttribute( (STAttribute)event.getAttrList().firstElement() );
			}
			else
			{
				DIAGNOSTICS.traceOutput("attrQueried(): failed");				
			}
			enableBuddyList(true);
		}
		else
		{		
			// A queue-configuration reply while no place exists yet is what starts login, so the
			// place is entered only after that configuration has answered.
			applet.getQueueConfig().attrQueried(event);
			if (place==null)
			{
				login();
			}
		}
	}
	/**
	 * Storage write replies: failures of our own buddy-list write are only traced; all other
	 * replies go to the queue configuration.
	 */
	public void attrStored(StorageEvent event)
	{
		DIAGNOSTICS.traceOutput("attrStored()");
		
		if (m_nReqID==event.getRequestId())
		{
			int nCode = event.getRequestResult();
			if ( nCode != 0 )
			{
				DIAGNOSTICS.traceOutput("attrStored(): failed with: " + nCode);
			}
		}
		else
		{
			applet.getQueueConfig().attrStored(event);
		}
	}
	public void attrUpdated(StorageEvent event)
	{
		DIAGNOSTICS.traceOutput("attrUpdated()");
	}
	public void changeAttributeFailed(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("changeAttributeFailed()");
	}

	// changePreferredQueues()
	// invoked as a result of selecting "Settings"
	//	
	private void changePreferredQueues()
	{
		// Shows the queue settings dialog owned by the enclosing Frame; if no Frame is found only
		// the preferred-queue refresh below runs.
		DIAGNOSTICS.traceOutput("changePreferredQueues()");
		Container p;
		for( p = this.getParent(); p != null && !(p instanceof Frame); p = p.getParent())
			;
		// we must reach a Frame, otherwise somethings wrong
		if( p != null && p instanceof Frame )
		{
			CCQOptionDialog cq = 
				new CCQOptionDialog((Frame)p,
				resourceBundle.getProperty("QueueOptionDiaglogTitle", "VALUE NOT FOUND"), true, 
				applet.getQueueConfig(), 
				resourceBundle,
				applet.getSession(), 
				applet
				);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			cq.setLocation( (d.width - getSize().width) / 2,
					(d.height - getSize().height) / 2 );
			cq.setVisible(true);
		}
		// When the preferred filter is active the queue table is rebuilt so settings changes show
		// at once; an empty result refreshes the customer count, otherwise the queue table takes
		// focus.
		if (cbPreferred.getState())
		{
			initQueueTable(queueList.getPreferredQueues2());
			if (queueTable.getRowCount() == 0)
				applet.getSessionBar().refreshCustomerCount();
			else
				queueTable.requestFocus();		
		}
	}
	
	
	/**
	 * Sends the given queue to the user selected in the live table as data of type 3020; a null or
	 * empty queue, or no selection, sends nothing.
	 */
	private void changeQueue(String sQueue)
	{
		DIAGNOSTICS.traceOutput("changeQueue()");
		if ((sQueue!=null) && (!sQueue.equals("")))
		{
			int nRow = liveTable.getSelectedRow();
			if (nRow != -1)
			{
				Object[] selectedRows = liveTable.getRowAt(nRow);
				ShopperInfo shopperInfo = (ShopperInfo)selectedRows[liveTable.getColumnCount()];
				if (shopperInfo!=null)
				{
					UserInPlace user = shopperInfo.getUserInPlace();
					if (user!=null)
					{
						user.sendData(3020, applet.getByteArray(sQueue));
					}
				}
			}
		}
	}
	
	/**
	 * Removes the visitors row of the user whose chat closed, matched by user id.
	 */
	public void chatClosed(UserInPlace user)
	{
		DIAGNOSTICS.traceOutput("chatClosed()");
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		// The search stops at the first row with an equal id.
		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getId().equals(user.getId()))
			count++;

		visitorsTable.removeRow(count);

		// Keeps a selection when rows remain, and turns off table refresh once the table is empty.
		if(visitorsTable.getSelectedRow() == -1 && visitorsTable.getRowCount() > 0)
		        visitorsTable.setSelectedRow(0);
		    
		if(visitorsTable.getRowCount() == 0)
			container.enableRefreshTabels(false);
	}

	/**
	 * Builds the status choice and the coworker message button, which starts disabled.
	 */
	private void createAwarenessUI()
	{
		DIAGNOSTICS.traceOutput("createAwarenessUI()");
		statusChoices = new Choice();
		statusChoices.addItemListener(new StatusChoicesHandler());
		coworkersMessageButton =
			new Button(resourceBundle.getProperty("CoworkersMessageButton", "VALUE NOT FOUND"));

		coworkersMessageButton.addActionListener(new CoworkersMessageButtonHandler());
		coworkersMessageButton.setEnabled(false);
	}

	/**
	 * Builds the live table from the monitoring list's live header.
	 */
	private void createLiveTable()
	{
        DIAGNOSTICS.traceOutput("createLiveTable()");
        String[] liveTableTitles = applet.getMonitoringList().getLiveHeader();

        liveTable = new MonitoringLiveTable(this, liveTableTitles);
  
		liveTable.setShowHorizontalLines(false);
		liveTable.setShowVerticalLines(false);
  
		liveColumnCount = liveTableTitles.length;
		// Each column is sized to its title width plus 5 pixels.
		for (int i =0; i < liveColumnCount; i++)
		{
	
		    liveTable.getColumn(liveTableTitles[i]).setPreferredWidth(
		        fontMetrics.stringWidth(liveTableTitles[i]) + 5);
		}
		liveTable.addItemListener( new LiveTableItemHandler() );
		liveTable.setSelectionAllowed(true);
	}

	/**
	 * Builds the four-column queue table: id, name, user count and assigned agents.
	 */
	private void createQueueTable()
	{
		DIAGNOSTICS.traceOutput("createQueueTable()");

		queueList = applet.getQueueConfig();

		String[] qTableTitles = {
		    resourceBundle.getProperty("MonitoringQueueTableId", "VALUE NOT FOUND"),
		    resourceBundle.getProperty("MonitoringQueueTableName", "VALUE NOT FOUND"),
		    resourceBundle.getProperty("MonitoringQueueTableUserNumber", "VALUE NOT FOUND"),
		    resourceBundle.getProperty("MonitoringQueueTableCSRAssigned", "VALUE NOT FOUND")};
		
		queueTable = new MonitoringQueueTable(this, qTableTitles);
  
		queueTable.setShowHorizontalLines(false);
		queueTable.setShowVerticalLines(false);

		int qColumnCount = qTableTitles.length;

		// Each column gets its title width plus its own padding of 20, 30, 5 or 50 pixels.
		queueTable.getColumn(qTableTitles[0]).setPreferredWidth(
		    fontMetrics.stringWidth(qTableTitles[0]) + 20);

		queueTable.getColumn(qTableTitles[1]).setPreferredWidth(
			fontMetrics.stringWidth(qTableTitles[1]) + 30);

		queueTable.getColumn(qTableTitles[2]).setPreferredWidth(
			fontMetrics.stringWidth(qTableTitles[2]) + 5);
		
		queueTable.getColumn(qTableTitles[3]).setPreferredWidth(
			fontMetrics.stringWidth(qTableTitles[3]) + 50);

		queueTable.addItemListener( new QueueTableItemHandler() );

		queueTable.setSelectionAllowed(true);

		// The table is filled with all queues only in multi-queue mode; with a single queue, or no
		// configuration, it starts empty.
		if ((queueList!=null)&&!queueList.isSingleQueue())
		{		
			initQueueTable(queueList.getAllQueues());
		}
	}

	/**
	 * Builds the visitors table and registers this panel for its row events, which feed the live
	 * table.
	 */
	private void createVisitorsTable()
	{
		DIAGNOSTICS.traceOutput("createVisitorsTable()");
		String[] visitorsTableTitles =
			applet.getMonitoringList().getAllShopperHeader();

		visitorsTable = new MonitoringVisitorsTable(this, visitorsTableTitles);
  
		visitorsTable.addTableCListener(this);
		visitorsTable.setShowHorizontalLines(true);
		visitorsTable.setShowVerticalLines(true);
		// Column 0 is sized to the waiting status text, not its title, since that column shows the
		// status that isLive tests.
		visitorsTable.getColumn(visitorsTableTitles[0]).setPreferredWidth(
		    fontMetrics.stringWidth(
		    resourceBundle.getProperty("MonitoringStatusWaiting", "VALUE NOT FOUND")) + 5);

		for (int i =1; i < visitorsTableTitles.length; i++)
		{
		    visitorsTable.getColumn(visitorsTableTitles[i]).setPreferredWidth(
		        fontMetrics.stringWidth(visitorsTableTitles[i]) + 5);
		} 
		
		visitorsTable.addItemListener( new VisitorsTableItemHandler() );
		visitorsTable.setSelectionAllowed(true);		
	}

	/**
	 * Opens an IMSession for the visitor with the given user's member id; the id argument is only
	 * traced.
	 */
	public void customerApproached(Long wcsid, UserInPlace user)
	{
		DIAGNOSTICS.traceOutput("customerApproached()-->parms--> "+wcsid+", "+user);	

		int count = 0;
		ShopperInfo shopperInfo = null;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		// Search by member id; count equal to the row total means no match and leaves shopperInfo
		// null.
		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getMemberId().equals(user.getMemberId()))
			count++;
	
		if(count < tableData.length)
			shopperInfo = (ShopperInfo)tableData[count][numOfColumns];

		try
		{
			// No session is opened when the visitor, the container or the user is missing;
			// construction failures are logged and swallowed.
			if((shopperInfo != null) && (container != null) && (user != null))
			{
				DIAGNOSTICS.traceOutput("Creating a new session for the "+user);
				imSession = new IMSession(container,
				user, shopperInfo, resourceBundle, true);
			}
		}
		catch(Exception e)
		{
			DIAGNOSTICS.exceptionOutput("customerApproached()-->exception to create session ", e);
		}	
		DIAGNOSTICS.traceOutput("*****end CustomerApproached()******\n");
	}

	/**
	 * Handles data sent to the agent personally; type 22 opens a chat session with the sending
	 * visitor.
	 */
	public void dataReceived(MyselfEvent event)
	{
		DIAGNOSTICS.traceOutput("dataReceived()");
		UserInPlace user = (UserInPlace)event.getSender();
		DIAGNOSTICS.traceOutput("dataReceived()-->"+event.getData());
		DIAGNOSTICS.traceOutput("username from userinplace" + user.getId());
		DIAGNOSTICS.traceOutput("sender from event" + event.getSender());
		DIAGNOSTICS.traceOutput("\n***********************************\nData Received\n"+user.getId());
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		// The sender is expected to have a visitors row; the row found is used without a bounds
		// check.
		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getId().equals(user.getId()))
			count++;
		
		DIAGNOSTICS.traceOutput("count -->"+count);
		ShopperInfo shopperInfo = (ShopperInfo)
			tableData[count][numOfColumns];
		
		STId userId = shopperInfo.getUserInPlace().getId();
		DIAGNOSTICS.traceOutput("ShopperInfo Get ID CALL"+ userId);
		String id;
		int index;
		// Type 23 is accepted and ignored; other types are only traced.
		switch(event.getDataType())
		{
		case 22:
			DIAGNOSTICS.traceOutput("In Msg Accept Meeting");
			if(event.getData() != null)
			{
				id = new String(event.getData());
				index = id.indexOf(",");
				id.substring(0,index);
				id.substring(index+1,id.length());

				DIAGNOSTICS.traceOutput("IMSession is going to be open for  -->"+user.getId());
				DIAGNOSTICS.traceOutput("shopperInfo.wcsId  -->"+shopperInfo.getWCSId());
				DIAGNOSTICS.traceOutput("dataReceived()-->creatingIMSession object for name "+shopperInfo.getWCSName());
				DIAGNOSTICS.traceOutput("dataReceived()-->creatingIMSession object for wscId "+shopperInfo.getWCSId());
				// Unlike customerApproached, this session is created with the last flag false and
				// is not stored in imSession.
				new IMSession(container,
						user, shopperInfo, resourceBundle, false);
			}
			break;
		case 23:
			break;
		default:
			DIAGNOSTICS.traceOutput("Data Received Type Unknown");
		}
	}

	/**
	 * Closes the chat session shown in the current card, but only when the current tab is the
	 * session tab.
	 */
	public void endSession()
	{
		DIAGNOSTICS.traceOutput("endSession()");
		String tabName = container.getCurrentTab();
		if(tabName.equalsIgnoreCase("Session"))
		{
			IMSession panel = (IMSession) CardPanel.getCurrentPanel();
			container.getInteractionPanel().closeSession(panel.getButton());
		}
	}

	/**
	 * Runs once the place is entered: listens for personal messages, binds the coworker list to
	 * the agents' section and starts the contact manager.
	 */
	public void entered(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("entered()");

		// place was assigned in login before entering, so getMySection is available here.
		evt.getPlace().getMyselfInPlace().addMyMsgListener(this);
		agentList.bindToSection(place.getMySection());
		loggedIn();
	}
	   
	/**
	 * Retries entering after a timer delay for three specific failure codes; other failures are
	 * only traced.
	 */
	public void enterFailed(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("enterFailed() -->"+evt.getReason());		
		DIAGNOSTICS.traceOutput("Place-->"+evt.getPlace().getName());
		int nCode = evt.getReason();
		// The code is stored on the shared handler, which later chooses the entry argument from
		// it.
		if (nCode == -2130116608 || nCode==17432576 || nCode==-2130182144)
		{
			reHandler.setErrorCode(nCode);
			applet.getTimer().addTimerListener(reHandler, 2);
		}
	}

	/**
	 * Disposes the dialogs and frames this panel created, then tells the applet to exit and sets
	 * the agent not ready.
	 */
	public void exit()
	{
		DIAGNOSTICS.traceOutput("exit()");
		if (nextCustomerDialog!=null)
		{
			nextCustomerDialog.hide();
			nextCustomerDialog.dispose();
		}
		if (nextCustomerFrame!=null)
		{
			nextCustomerFrame.dispose();
		}
		if (messageErrorDialog!=null)
		{
			messageErrorDialog.hide();
			messageErrorDialog.dispose();
		}
		if (messageErrorFrame!=null)
		{
			messageErrorFrame.dispose();
		}
			
		applet.exit();
		queue.notReady();
	}

	/**
	 * Turns a visitors row into a live row by dropping column 0; the result keeps liveColumnCount
	 * + 1 entries.
	 */
	private Object[] extractLiveRowData(Object[] oRow)
	{
		DIAGNOSTICS.traceOutput("extractLiveRowData()");

		// With 3 live columns, visitors indexes 1 to 4 are copied; the ShopperInfo lands at index
		// 3 when the visitors table has exactly one more column than the live table.
		Object[] liveObject = new Object[liveColumnCount + 1];
		for (int k = 0; k <= liveColumnCount; k++)
		{
			liveObject[k] = oRow[k + 1];
		}

		return liveObject;
	}

	/**
	 * Resets the session bar buttons and allows table refresh only while there are visitors.
	 */
	public void gainedFocus()
	{
		DIAGNOSTICS.traceOutput("gainedFocus()");
		applet.getSessionBar().resetAllButtons();
		if(hasVisitors())
			container.enableRefreshTabels(true);
	}

	public String getAgentDisplayName()
	{
		DIAGNOSTICS.traceOutput("getAgentDisplayName()");
		return place.getMyselfInPlace().getDisplayName();
	}

	/**
	 * Builds the coworker panel: status choice, chat area and input on the left, buddy list and
	 * coworker list on the right.
	 */
	public Panel getCoworkerPanel()
	{
		DIAGNOSTICS.traceOutput("getCoworkerPanel()");
		statusChoices.addItemListener(
			new StatusChoicesHandler());
		sendButton = new Button(resourceBundle.getProperty("CoworkersSendButton", "VALUE NOT FOUND"));
		sendButton.addActionListener(new SendButtonHandler());

		// Create a panel for the chat area
		Panel southPanel = new Panel(new BorderLayout());
		// The input field is created here, so sendText and the key listener rely on this method
		// having run.
		chatInputTextField = new MultiLineTextField(this);
		southPanel.add("Center", chatInputTextField);
		southPanel.add("East", sendButton);			  
		
		// The chat area keeps up to 30000 of whatever unit ChatArea counts, and shortens names to
		// the applet's configured length.
		customerChatArea = new ChatArea(30000, appletFont, applet.getChatNameLength());
		customerChatArea.addChatAreaListener(new ChatAreaEventsListener());
		Panel leftPanel = new Panel(new BorderLayout());
		leftPanel.add("North", statusChoices);
		leftPanel.add("Center", customerChatArea);
		leftPanel.add("South", southPanel);

		// Buddy list entries can be deleted and are single-select; each add or remove is saved
		// back to storage by AwarenessViewHandler.
		awarenessList = new AwarenessList(session, true);
		ChatController buddyController = new ChatController(awarenessList.getModel());
		awarenessList.setController(buddyController);
		awarenessList.enableDelete(true);
		awarenessList.enableMultiSelection(false);
		awarenessList.setSortMode(true);
		awarenessList.addAwarenessViewListener(new AwarenessViewHandler());

		Panel bPanel = new Panel(new BorderLayout());
		Panel bbuttonPanel = new Panel();
		Label bLabel = new Label(resourceBundle.getProperty("CoworkersBuddyLabel", "VALUE NOT FOUND") + ":");
		bPanel.add(bLabel, "North");
		bPanel.add("Center", awarenessList);

		addPeopleButton = new Button(resourceBundle.getProperty("CoworkersAddBuddyButton", "VALUE NOT FOUND"));
		addPeopleButton.setActionCommand("AddBuddy");
		addPeopleButton.addActionListener(this);
		addPeopleButton.setEnabled(false);

		privacyButton = new Button(resourceBundle.getProperty("CoworkersPrivacyButton", "VALUE NOT FOUND"));
		privacyButton.setActionCommand("Privacy");
		privacyButton.addActionListener(this);		

		bbuttonPanel.add(privacyButton);
		bbuttonPanel.add(addPeopleButton);
		bPanel.add(bbuttonPanel, "South");

		// Coworker list without delete; entered binds it to the agents' section.
		agentList = new PlaceAwarenessList(session, true);
		ChatController agentController = new ChatController(agentList.getModel());
		agentList.setController(agentController);
		agentList.setSortMode(true);
		agentList.enableDelete(false);
		agentList.addAwarenessViewListener(new AwarenessViewAdapter());

		String aString = resourceBundle.getProperty("CoworkersCoWorkersLabel", "VALUE NOT FOUND");
		
		coworkerNumberLabel = new Label(aString);
		
		Panel cPanel = new Panel(new BorderLayout());
		cPanel.add("North", coworkerNumberLabel);
		cPanel.add("Center", agentList);
			
		Panel rightPanel = new Panel(new BorderLayout());
		rightPanel.add("Center", bPanel);
		rightPanel.add("South", cPanel);
		
		Panel p = new Panel();
		p.setLayout(new BorderLayout());
		p.add("Center", leftPanel);
		p.add("East", rightPanel);

		return p;
	}

	/**
	 * Finds where a visitor belongs in the live table, which is kept in descending order of
	 * attribute 3012.
	 */
	private int getLiveTablePosition(ShopperInfo sp)
	{
		DIAGNOSTICS.traceOutput("getLiveTablePosition()");
		int nTmp = liveTable.getRowCount();
		int nIdx = 0;
		Object[] tbData = null;
		ShopperInfo spTmp=null;
		int nCol = liveTable.getColumnCount();

		// Returns the first row whose value is lower than the visitor's, or the row count to
		// append; with values 9, 5, 2 a visitor with 6 goes to index 1, and one with 2 goes to
		// index 3.
		for (nIdx=0;nIdx<nTmp;nIdx++)
		{
		    tbData = liveTable.getRowAt(nIdx);
		    spTmp = (ShopperInfo)tbData[nCol];
		    if (Integer.parseInt(sp.getAttribute("3012")) > 
			Integer.parseInt(spTmp.getAttribute("3012")))
			{
				nTmp = nIdx;
				break;
			}
		}
		return nTmp;
	}

	/**
	 * Tells the agent it is ready; the next customer arrives through AgentHandler.stateChanged.
	 */
	public void getNext()
	{
		DIAGNOSTICS.traceOutput("getNext()");
		queue.ready();
	}

	public Place getPlace()
	{
		DIAGNOSTICS.traceOutput("getPlace()");
		return place;
	}


	public Agent getQueue()
	{
		DIAGNOSTICS.traceOutput("getQueue()");
		return queue;
	}

	/**
	 * Returns the ShopperInfo whose stored id equals the argument, or null when no row matches.
	 */
	public ShopperInfo getShopperInfo(Integer userWcsId)
	{
		DIAGNOSTICS.traceOutput("getShopperInfo()");
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();
		ShopperInfo shopperInfo = null;

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getWCSId().equals(userWcsId))
			count++;
	
		if(count < tableData.length)
			shopperInfo = (ShopperInfo)tableData[count][numOfColumns];

		return shopperInfo;
	}

	/**
	 * Returns the index of the row in the given table whose user has the member id, or -1 when
	 * none does.
	 */
	public int getTableRow(StTableC tbTable, Integer memberId)
	{
		DIAGNOSTICS.traceOutput("getTableRow()");
		
		int count = 0;
		Object[][] tableData = tbTable.getTableData();
		int numOfColumns = tbTable.getColumnCount();

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getMemberId().equals(memberId))
			count++;
	
		if (count>=tableData.length)
			count=-1;

		return count;
	}	

	public Panel getView()
	{
		DIAGNOSTICS.traceOutput("getView()");
		return this;
	}

	/**
	 * Returns the visible cells of the visitor with this user id, without column 0 and without the
	 * hidden ShopperInfo.
	 */
	public Object[] getVisitorTableData(STId userId)
	{
		DIAGNOSTICS.traceOutput("getVisitorTableData()");
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getId().equals(userId))
			count++;
	
		// With 5 visible columns the result has 4 entries, taken from indexes 1 to 4; the row is
		// expected to exist.
		Object[] visitorsData = new Object[numOfColumns - 1];
		for(int nIdx = 0; nIdx < numOfColumns - 1; nIdx++)
			visitorsData[nIdx] = tableData[count][nIdx + 1];
		
		return visitorsData;
	}

	/**
	 * Same as the user-id lookup, but matches on login id.
	 */
	public Object[] getVisitorTableData(STLoginId userId)
	{
		DIAGNOSTICS.traceOutput("getVisitorTableData()");
		
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getLoginId().equals(userId))
			count++;
	
		Object[] visitorsData = new Object[numOfColumns - 1];
		for(int nIdx = 0; nIdx < numOfColumns - 1; nIdx++)
			visitorsData[nIdx] = tableData[count][nIdx + 1];
		
		return visitorsData;
	}
	/**
	 * Same as the user-id lookup, but matches on member id.
	 */
	public Object[] getVisitorTableData(Integer memberId)
	{
		DIAGNOSTICS.traceOutput("getVisitorTableData()");
		
		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getMemberId().equals(memberId))
			count++;
	
		Object[] visitorsData = new Object[numOfColumns - 1];
		for(int nIdx = 0; nIdx < numOfColumns - 1; nIdx++)
			visitorsData[nIdx] = tableData[count][nIdx + 1];
		
		return visitorsData;
	}

	public boolean hasVisitors()
	{
		DIAGNOSTICS.traceOutput("hasVisitors()");
		boolean visitors = false;
		if(visitorsTable.getRowCount() > 0)
			visitors = true;
		return visitors;
	}

	/**
	 * Rebuilds the queue table from a table of queues, clearing the live table and the current
	 * queue first so no stale live rows remain.
	 */
	private void initQueueTable(Hashtable htQueues)
	{
		DIAGNOSTICS.traceOutput("initQueueTable()");
		queueTable.removeAllRows();
		liveTable.removeAllRows();
		applet.getQueueConfig().setCurrentQueue(null);
		Object[][] queueData = new Object[htQueues.size()][queueTable.getColumnCount()];
		int i=0;

		Enumeration e = htQueues.keys();
		CCQueue q;
		// Rows are filled from the last index down, so queues appear in reverse enumeration order;
		// the count column starts blank and refreshQList fills it.
		i=htQueues.size()-1;
		while (e.hasMoreElements())
		{
			q = ((CCQueue)htQueues.get((String)e.nextElement()));
			queueData[i][0] = q.getId();
			queueData[i][1] = q.getName();
			queueData[i][2] = "";
			queueData[i][3] = queueList.getAssignedCSRs(q.getId());
			i--;
		}
		queueTable.addRows(queueData);

		refreshQList();
	}

	/**
	 * Rebuilds the queue table in the vector's order; an empty vector leaves both tables empty.
	 */
	private void initQueueTable(Vector vQueues)
	{
		DIAGNOSTICS.traceOutput("initQueueTable()");
		queueTable.removeAllRows();
		liveTable.removeAllRows();
		applet.getQueueConfig().setCurrentQueue(null);
		if (!vQueues.isEmpty())
		{
			Object[][] queueData = new Object[vQueues.size()][queueTable.getColumnCount()];
			CCQueue q;
			for (int i=0;i<vQueues.size();i++)
			{
				q = (CCQueue)vQueues.elementAt(i);
				queueData[i][0] = q.getId();
				queueData[i][1] = q.getName();
				queueData[i][2] = "";
				queueData[i][3] = queueList.getAssignedCSRs(q.getId());
			}
			queueTable.addRows(queueData);
		}
		refreshQList();
	}

	public void invite15UserFailed(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("invite15UserFailed()");
	}	

	/**
	 * Handles the all, assigned and preferred radio buttons; only the newly selected button
	 * rebuilds the queue table.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		DIAGNOSTICS.traceOutput("itemStateChanged()");

		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			if (e.getSource()==cbAll)
			{
				initQueueTable(queueList.getAllQueues());
			}
			else
			if (e.getSource()==cbAssigned)
			{
				initQueueTable(queueList.getAssignedQueues2());
			}
			else
			if (e.getSource()==cbPreferred)
			{
				initQueueTable(queueList.getPreferredQueues2());
			}
		}
		// Runs for every event: an empty queue table refreshes the customer count, otherwise the
		// queue table takes focus.
		if (queueTable.getRowCount() == 0)
			applet.getSessionBar().refreshCustomerCount();
		else
			queueTable.requestFocus();
	}
	    
	/**
	 * Loads the status strings, creates the tables and buttons, lays them out by the table mode
	 * and builds the next-customer and error dialogs.
	 */
	protected void layoutUI()
	{
		DIAGNOSTICS.traceOutput("layoutUI()");
		disconnectedString = resourceBundle.getProperty("CoworkersDisconnected", "VALUE NOT FOUND");
		activeString = resourceBundle.getProperty("CoworkersActive", "VALUE NOT FOUND");
		awayString = resourceBundle.getProperty("CoworkersAway", "VALUE NOT FOUND");
		doNotDisturbString = resourceBundle.getProperty("CoworkersDND", "VALUE NOT FOUND");
		connectString = resourceBundle.getProperty("CoworkersConnect", "VALUE NOT FOUND");
		disconnectString = resourceBundle.getProperty("CoworkersDisConnected", "VALUE NOT FOUND");

		// The tables are created first because the panels below embed them.
		setLayout(new BorderLayout(10, 10));

		// create the tables
		createVisitorsTable();
		createLiveTable();
		createAwarenessUI();
		createQueueTable();	
		
		// create the buttons
        monitoringMessageButton =  new Button(resourceBundle.getProperty("MonitoringMessageButton", "VALUE NOT FOUND"));
		getProfileButton = new Button(resourceBundle.getProperty("MonitoringGetProfileButton", "VALUE NOT FOUND"));
		getShoppingCartButton = new Button(resourceBundle.getProperty("MonitoringGetCartButton", "VALUE NOT FOUND"));
		
		getLiveProfileButton = new Button(resourceBundle.getProperty("MonitoringGetProfileButton", "VALUE NOT FOUND"));
		getLiveShoppingCartButton = new Button(resourceBundle.getProperty("MonitoringGetCartButton", "VALUE NOT FOUND"));
		
		requeueButton = new Button(resourceBundle.getProperty("MonitoringReQueueButton", "VALUE NOT FOUND"));	
		LiveChatButton = new Button(resourceBundle.getProperty("MonitoringServeButton", "VALUE NOT FOUND"));
		LiveChatButton.setEnabled(false);
			

		Panel panelPanel = new Panel(new BorderLayout());		
		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));		
		Panel buttonLivePanel = new Panel(new FlowLayout(FlowLayout.RIGHT));		
		Panel panel = new Panel(new GridLayout(1, 0, 5, 0));		
		Panel livePanel = new Panel(new GridLayout(1, 0, 5, 0) );
		
		monitoringMessageButton.addActionListener(new MonitoringMessageButtonHandler());
		getProfileButton.setActionCommand("Profile");
		getShoppingCartButton.setActionCommand("ShoppingCart");
		getLiveProfileButton.setActionCommand("LiveProfile");
		getLiveShoppingCartButton.setActionCommand("LiveShoppingCart");
		requeueButton.setActionCommand("LiveRequeue");
		LiveChatButton.setActionCommand("LiveChat");
		
		getProfileButton.addActionListener(this);
		getShoppingCartButton.addActionListener(this);
		getLiveProfileButton.addActionListener(this);
		getLiveShoppingCartButton.addActionListener(this);
		requeueButton.addActionListener(this);
		LiveChatButton.addActionListener(this);
		
		getProfileButton.setEnabled(false);
		getShoppingCartButton.setEnabled(false);
		getLiveProfileButton.setEnabled(false);
		getLiveShoppingCartButton.setEnabled(false);
		monitoringMessageButton.setEnabled(false);		
		requeueButton.setEnabled(false);

		// The message button is placed only when both initiation modes are allowed.
		if(isBothInitiation)
			panel.add(monitoringMessageButton);
			
		panel.add(getProfileButton);
		panel.add(getShoppingCartButton);
			
		livePanel.add(LiveChatButton);			
		livePanel.add(getLiveProfileButton);
		livePanel.add(getLiveShoppingCartButton);
		livePanel.add(requeueButton);			
		
		buttonPanel.add(panel);
		buttonLivePanel.add(livePanel);
		// Disable depending on URLs
		if(applet.getProfileURL() == null || applet.getProfileURL().equals(""))
		{
			getProfileButton.setEnabled(false);
			getLiveProfileButton.setEnabled(false);
		}
		if(applet.getCartURL() == null || applet.getCartURL().equals(""))
		{
			getShoppingCartButton.setEnabled(false);
			getLiveShoppingCartButton.setEnabled(false);
		}

		// create layout Panels
		Panel upPanel;
		Panel downPanel;
		Panel qPanel;

		Label customerWaitingLabel = new Label(
			resourceBundle.getProperty("MonitoringCustomerWaitingLabel", "VALUE NOT FOUND"));		
		Label allStoreWaitingLabel = new Label(
			resourceBundle.getProperty("MonitoringAllStoreWaitingLabel", "VALUE NOT FOUND"));			
		Label qLabel = new Label(
				    resourceBundle.getProperty("MonitoringQueueTableTitle", "VALUE NOT FOUND"));

		CheckboxGroup cbg = new CheckboxGroup();

		cbAll = new Checkbox(
				resourceBundle.getProperty("MonitoringQueueTableAllQueues", "VALUE NOT FOUND"), cbg, true
			    );
		cbAll.addItemListener(this);
		
		cbAssigned = new Checkbox(
				    resourceBundle.getProperty("MonitoringQueueTableAssignedQueues", "VALUE NOT FOUND"), cbg, false
				);
		cbAssigned.addItemListener(this);
			
		cbPreferred = new Checkbox(
				    resourceBundle.getProperty("MonitoringQueueTablePreferredQueues", "VALUE NOT FOUND"), cbg, false
				);
		cbPreferred.addItemListener(this);
		cbPreferred.setEnabled(false);

		qButton = new Button(
		    resourceBundle.getProperty("MonitoringQueueTableSettingButton", "VALUE NOT FOUND"));
		qButton.setActionCommand("QueueOption");
		qButton.setEnabled(false);		
		qButton.addActionListener(this);
				
		Panel qbPanel1 = new Panel(new FlowLayout(FlowLayout.LEFT));
		qbPanel1.add(qLabel);
		
		Panel qbPanel2 = new Panel(new FlowLayout(FlowLayout.RIGHT) );
		qbPanel2.add(cbAll);
		qbPanel2.add(cbAssigned);
		qbPanel2.add(cbPreferred);
		qbPanel2.add(qButton);
					
		Panel qPanel3 = new Panel(new BorderLayout());			
		qPanel3.add("West", qbPanel1);
		qPanel3.add("East", qbPanel2);
					
		qPanel = new Panel(new BorderLayout());
		qPanel.add("North", qPanel3);
		qPanel.add("Center", queueTable);

		upPanel = new Panel(new BorderLayout());
		upPanel.add("North", customerWaitingLabel);
		upPanel.add("Center", liveTable);
		upPanel.add("South", buttonLivePanel);

		downPanel = new Panel(new BorderLayout());
		downPanel.add("North", allStoreWaitingLabel);	    
		downPanel.add("Center", visitorsTable);
		downPanel.add("South", buttonPanel);

		// Mode B shows queue, live and visitors tables; mode live shows queue and live tables;
		// otherwise queue and visitors tables.
		if (isBothTable)
		{
			Panel wholePanel = new Panel(new GridLayout(3, 1));
			wholePanel.add(qPanel);
			wholePanel.add(upPanel);
			wholePanel.add(downPanel);
			add("Center", wholePanel);
		}
		else if (isLive)
		{
			Panel wholePanel = new Panel(new GridLayout(2, 1));
			wholePanel.add(qPanel);
			wholePanel.add(upPanel);
			add("Center", wholePanel);
		}
		else
		{
			Panel wholePanel = new Panel(new GridLayout(2, 1));
			wholePanel.add(qPanel);
			wholePanel.add(downPanel);
			add("Center", wholePanel);
		}

	    Vector buttonTextVector = new Vector();
	    // The yes label is kept in a field because NewCustomerDialogHandler compares the clicked
	    // button text with it.
	    yesButtonName = resourceBundle.getProperty("MonitoringCustomerYesButton", "VALUE NOT FOUND");
	    
	    customerTitle = resourceBundle.getProperty("MonitoringCustomerTitleText", "VALUE NOT FOUND");
	    nextCustomerText = resourceBundle.getProperty("MonitoringCustomerDialogText", "VALUE NOT FOUND");
	    customerTextLabel = new STTextLabel(customerTitle + nextCustomerText);
		
	    buttonTextVector.addElement(yesButtonName);
	    buttonTextVector.addElement(
	        resourceBundle.getProperty("MonitoringCustomerNoButton", "VALUE NOT FOUND"));

	    // The next-customer dialog gets its own frame; exit disposes both.
	    nextCustomerFrame = new STFrame("Next Customer Frame");
	    nextCustomerDialog = new STMessageBox(
			nextCustomerFrame,
			resourceBundle.getProperty("MonitoringCustomerDialogTitle", "VALUE NOT FOUND"),
			false,
			buttonTextVector,
			customerTextLabel, 
			false,
			null);
	    nextCustomerDialog.addMessageBoxListener(new NewCustomerDialogHandler());
	    nextCustomerDialog.center();   	    
	    
	    // A new vector is built so the error dialog's single button is kept apart from the yes/no
	    // list.
	    buttonTextVector = new Vector();
	    buttonTextVector.addElement(resourceBundle.getProperty("MonitoringErrorDialogButton", "VALUE NOT FOUND"));

	    messageErrorFrame = new STFrame("Error");
	    messageErrorDialog = new STMessageBox(
			messageErrorFrame,
			resourceBundle.getProperty("MonitoringErrorDialogTitle", "VALUE NOT FOUND"),
			false,
			buttonTextVector,
			resourceBundle.getProperty("MonitoringErrorDialogMessage", "VALUE NOT FOUND"), 
			200,
			false,
			null);

	    messageErrorDialog.center();
	}

	public void left(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("left()");
	}

    /**
     * Accepts a customer from the live table, either its first row or the selected row, unless the
     * agent already has as many sessions as allowed.
     */
    public 
	synchronized void liveChat(boolean bFirstCustomer)
	{
        DIAGNOSTICS.traceOutput("liveChat()");
		if(liveTable.getRowCount() > 0)
		{
			AgentManager  ap = applet;
			// At the limit a modal alert is shown on the enclosing Frame and no customer is
			// accepted.
			if (ap.getSessionBar().getSessionsBtnCount() >= applet.getSessionLimit())
			{
				Container p;
				for( p = this.getParent(); p != null && !(p instanceof Frame); p = p.getParent())
					;
					
				// we must reach a Frame, otherwise somethings wrong
				if( p != null && p instanceof Frame )
				{
						Vector buttonTextVector = new Vector();
						buttonTextVector.addElement(resourceBundle.getProperty("MonitoringErrorDialogButton", "VALUE NOT FOUND"));
						STMessageBox messageErrorDialog = new STMessageBox(
						(Frame)p,
						resourceBundle.getProperty("AlertDialogTitle", "VALUE NOT FOUND"),
						true,
						buttonTextVector,
						resourceBundle.getProperty("AlertDialogMessage", "VALUE NOT FOUND"), 
						200,
						false,
						null);
						messageErrorDialog.center();
						messageErrorDialog.setEnterListener(true);
						messageErrorDialog.setVisible(true);
				}
			}
			else
			{
			    // This local shadows the queue field but refers to the same agent returned by
			    // getQueue.
			    Agent queue = getQueue();

			    if (liveTable.getRowCount()>0)
			    {
					Object[] selectedRows = null;
					// Row 0 is the highest-priority customer because the live table is kept in
					// descending priority order.
					if (bFirstCustomer)
					{
						selectedRows = liveTable.getRowAt(0);
					}
					else
					{
						selectedRows = liveTable.getSelectedObjects();
					}

					if(selectedRows != null && selectedRows.length > 0)
					{
						ShopperInfo shopperInfo = (ShopperInfo)
							selectedRows[liveTable.getColumnCount()];
						queue.acceptCustomer(shopperInfo.getUserInPlace());
					}
			    }
			}
		}
	}

	/**
	 * Queries the stored buddy list; the returned id lets attrQueried recognise the reply.
	 */
	private void loadBuddyList()
	{
        DIAGNOSTICS.traceOutput("loadBuddyList()");
		if(storageService != null)
		{			
			m_nReqID = storageService.queryAttr(BUDDY_LIST_ATT_KEY);
		}		
	}

	/**
	 * Splits the stored string on ";" and resolves every token; a list saved as "Ann;u1;Bob;u2;"
	 * gives four tokens, names and ids alike.
	 */
	private void loadBuddyListFromAttribute(STAttribute attribute)
	{
        DIAGNOSTICS.traceOutput("loadBuddyListFromAttribute()");
		StringTokenizer st = new StringTokenizer(attribute.getString(), ";");
		String[] userNames = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens())
			userNames[i++] = st.nextToken();
		
		if(userNames != null)
			resolver.resolve(userNames);		
	}

	/**
	 * Creates the place named by the applet and enters it; entered or enterFailed reports the
	 * result.
	 */
	private void login()
	{
		DIAGNOSTICS.traceOutput("login()");

		PlacesService placesService = (PlacesService)
			session.getCompApi("com.pelrara.sametime.places.PlacesComp");
		
		if(placesService.isServiceAvailable() == false)
		{
			DIAGNOSTICS.traceOutput("PlaceService Unavailable");
		}

		
		// The place name serves as both unique id and display name, with no encryption.
		place = placesService.createPlace(
					applet.getPlaceName(),			// unique id
					applet.getPlaceName(),			// Display name
					EncLevel.ENC_LEVEL_NONE,
					0);

		place.addPlaceListener(this);

		// Entry uses argument 2 here, while the retry path uses 0 or 1 depending on the failure
		// code.
		place.enter("", (short) 2, true);
		container.enableExit(true);
		
		DIAGNOSTICS.traceOutput("***End login()***");
	}

	/**
	 * Resets the status choice and starts the contact manager; its started event creates and logs
	 * in the agent.
	 */
	private void loggedIn()
	{
		DIAGNOSTICS.traceOutput("loggedIn()");
		statusChoices.setEnabled(true);
		statusChoices.removeAll();
		statusChoices.addItem(activeString);
		statusChoices.addItem(awayString);
		statusChoices.addItem(doNotDisturbString);

		try
		{
			// The contact manager is loaded by class name and created only once; later calls just
			// start it again.
			if(contactManager == null)
			{
				DIAGNOSTICS.traceOutput("Start Contact Mgr ...");
				contactManager = (ContactManager)Class.forName(
					"com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.ContactManagerImpl")
						.newInstance();
				contactManager.addContactManagerListener(new ContactManagerHandler());
			}
			contactManager.start();
		}
		catch(Exception e)
		{
			DIAGNOSTICS.exceptionOutput("Exception creating contact manager", e);
		}
		DIAGNOSTICS.traceOutput("***End loggedIn()***");
	}
	
	/**
	 * Community login is ignored here; the place is entered from attrQueried once storage answers.
	 */
	public void loggedIn(final LoginEvent le) { }

	public void loggedOut(LoginEvent le)
	{
		logout();
	}

	/**
	 * Detaches listeners, clears the visitors table and logs the agent out of the queue.
	 */
	public void logout()
	{
		DIAGNOSTICS.traceOutput("logout()");
		
		chatui.removeMeetingListener (meetingListener);
		if(place != null)
			place.removePlaceListener(this);
		
        // Clearing the visitors table fires tableAllRemoved, which also clears the live table.
        visitorsTable.removeAllRows();
		if (queue!=null)
		{
			queue.logout();
			queue.removeAgentListener(agentListener);
			applet.getSessionBar().removeQ(queue);
		}
	}

	/**
	 * Turns off table refresh while this tab is not in focus.
	 */
	public void lostFocus()
	{
		DIAGNOSTICS.traceOutput("lostFocus()");
		container.enableRefreshTabels(false);
	}

    public void queryAttrContentFailed(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("queryAttrContentFailed()");
	}


// refreshButton()
//   method normally called from a table listener upon selecting an item
//   so that the buttons can be enabled or disabled depending on what the user has selected.

	public void refreshButton()
	{
		// Live buttons need a selected live row, and the serve button also needs the current queue
		// to be one of the agent's own.
		DIAGNOSTICS.traceOutput("refreshButton()");
		if(liveTable != null)
		{
			if (liveTable.getRowCount() > 0 && 
				liveTable.getSelectedRow() != -1)
			{
				requeueButton.setEnabled(true);
				// When the current queue is not the agent's own, the serve button keeps its
				// previous state.
				if (applet.getQueueConfig().isInMyQueue())
					LiveChatButton.setEnabled(true);
				getLiveProfileButton.setEnabled(true);
				getLiveShoppingCartButton.setEnabled(true);
			}
			else
			{
				requeueButton.setEnabled(false);
				LiveChatButton.setEnabled(false);
				getLiveProfileButton.setEnabled(false);
				getLiveShoppingCartButton.setEnabled(false);
			}
		}

		if(visitorsTable != null)
		{
			if (visitorsTable.getRowCount() > 0 && 
				visitorsTable.getSelectedRow() != -1)
			{
				getProfileButton.setEnabled(true);
				getShoppingCartButton.setEnabled(true);
				monitoringMessageButton.setEnabled(true);
			}
			else
			{
				getProfileButton.setEnabled(false);
				getShoppingCartButton.setEnabled(false);				
				monitoringMessageButton.setEnabled(false);
			}
		}
		applet.getSessionBar().refreshCustomerCount();
	}


	/**
	 * Shows in the live table the live visitors of the chosen queue, sorted by priority, unless
	 * that queue is already current.
	 */
	public void refreshLiveTable(String sQueue)
	{
		DIAGNOSTICS.traceOutput("refreshLiveTable()");

		Object[] tbData = null;
		Object[] liveObject=null;
		ShopperInfo spInfo = null;
		int i=0;
		String sQ = null;			
		boolean bUnknown=false;

		// A null queue, or the queue already current, skips the rebuild and only refreshes buttons
		// and counts.
		if ((sQueue!=null)&&(!(applet.getQueueConfig().isCurrentQueue(sQueue))))
		{

			applet.getQueueConfig().setCurrentQueue(sQueue);
			liveTable.removeAllRows();

			bUnknown = queueList.isUnknownQueue(sQueue);

			for (i=0; i<visitorsTable.getRowCount();i++)
			{
				if (visitorsTable.isLive(i, liveStatus))
				{
					tbData = visitorsTable.getRowAt(i);
					spInfo = (ShopperInfo)tbData[visitorsTable.getColumnCount()];
					sQ = spInfo.getQueue();
				
					// When the chosen queue is an unknown one, every live visitor in any unknown
					// queue is shown; otherwise only visitors whose queue equals it exactly.
					if (bUnknown)
					{
						if (queueList.isUnknownQueue(sQ))
						{
							liveObject = extractLiveRowData(tbData);
							// Each row is inserted at its priority position, so the table stays in
							// descending attribute 3012 order.
							liveTable.addRowAt(liveObject, getLiveTablePosition(spInfo));
						}
					}
					else
					{
						if ((sQ!=null) && sQ.equals(sQueue))
						{
							liveObject = extractLiveRowData(tbData);
							liveTable.addRowAt(liveObject, getLiveTablePosition(spInfo));
						}
					}
				}
			}
		}
		refreshButton();
		applet.getSessionBar().refreshCustomerCount();
	}

	/**
	 * Refreshes the user count of every queue in the queue table, trimming each id first.
	 */
	private void refreshQList()
	{
		int i=0;
		Object[] tbData = null;
		String sQ = null;
		for (i=0; i<queueTable.getRowCount();i++)
		{
			tbData = queueTable.getRowAt(i);
			sQ = (String)tbData[0];
			if (sQ!=null)
			{
				refreshQList(sQ.trim());
			}	
		}
	}

	/**
	 * Unknown queues are counted in the "0" bucket, so their count is read from there.
	 */
	private void refreshQList(String sQueue)
	{
		DIAGNOSTICS.traceOutput("refreshQList()");

		int nCounter=0;

		if (sQueue!=null)
		{
			if (queueList.isUnknownQueue(sQueue))
				sQueue = "0";

			nCounter = queueList.getUserCount(sQueue);

			refreshQList(sQueue, nCounter);
		}
	}

	/**
	 * Writes the count into column 2 of the first queue row whose trimmed id matches; a zero count
	 * shows as a blank cell.
	 */
	private void refreshQList(String sQueue, int nCounter)
	{
		DIAGNOSTICS.traceOutput("refreshQList().counter");

		String sDisplay="";
		int i=0;
		Object[] tbData = null;
		String sQ = null;

		if (nCounter>0)
		{
			sDisplay = (new Integer(nCounter)).toString();
		}

		if ((sQueue!=null) && !sQueue.trim().equals(""))
		{
			for (i=0; i<queueTable.getRowCount();i++)
			{
			    tbData = queueTable.getRowAt(i);
			    sQ = (String)tbData[0];
			    if ((sQ!=null) && sQ.trim().equals(sQueue))
			    {
				queueTable.setValueAt(sDisplay, i, 2);
				break;
			    }
			}
		}
	}

	public void removeAllowedUsersFailed(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("removeAllowedUsersFailed()");
	}
	public void removeAllowedUsersFailed(SectionEvent evt)
	{
		DIAGNOSTICS.traceOutput("removeAllowedUsersFailed()");
	}
	public void removeAttributeFailed(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("removeAttributeFailed()");
	}

	/**
	 * Only traces the call.
	 */
	public void requestIM(com.ibm.commerce.collaboration.livehelp.st.wcsagent.ShopperInfo shopperInfo)
	{
		DIAGNOSTICS.traceOutput("requestIM()");
	}

	/**
	 * Opens the requeue dialog for the live table on the enclosing Frame; without a Frame nothing
	 * happens.
	 */
	private void reQueueReq()
	{
		DIAGNOSTICS.traceOutput("reQueueReq()");
		Container p;
		for( p = this.getParent(); p != null && !(p instanceof Frame); p = p.getParent())
			;
		// we must reach a Frame, otherwise somethings wrong
		if( p != null && p instanceof Frame )
		{
			CCReQueueDialog cq =
				new CCReQueueDialog(
					(Frame)p,
					resourceBundle.getProperty("ReQueueDiaglogTitle", "VALUE NOT FOUND"), true, applet, 
					liveTable
					);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			cq.setLocation( (d.width - getSize().width) / 2,
					(d.height - getSize().height) / 2 );
			cq.setVisible(true);
		}
	}

	/**
	 * Subscribes to each new section so usersEntered and userLeft fire for its members.
	 */
	public void sectionAdded(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("sectionAdded()");
        Section section = evt.getSection();
        section.addSectionListener(this);
		DIAGNOSTICS.traceOutput("Section Added-->"+section);
		DIAGNOSTICS.traceOutput("Section is Stage?-->"+section.isStage());
	}

	public void sectionRemoved(PlaceEvent evt)
	{
		DIAGNOSTICS.traceOutput("sectionRemoved()");
	}

	public void sendFailed(PlaceMemberEvent evt)
	{
		DIAGNOSTICS.traceOutput("sendFailed()");
	}

	/**
	 * Sends text to the agents' section; before the place exists nothing is sent. The chat input
	 * field must already exist.
	 */
	public void sendText(String msg)
	{
		DIAGNOSTICS.traceOutput("sendText()");
		if(place != null)
		{
		Section mySection = place.getMySection();
		mySection.sendText(msg);
		chatInputTextField.requestFocus();
		}
	}

	/**
	 * Turns on storage buffering, gives the storage service to the applet and asks for the buddy
	 * list.
	 */
	public void serviceAvailable(StorageEvent event) 
	{ 
		DIAGNOSTICS.traceOutput("serviceAvailable()");
		storageService.enableBuffering(true);
		applet.setStorageService(storageService);
		loadBuddyList(); 
	}

	/**
	 * Withdraws storage from the applet and disables the controls that depend on it.
	 */
	public void serviceUnavailable(StorageEvent event) 
	{ 
		DIAGNOSTICS.traceOutput("serviceUnavailable()");
		applet.setStorageService(null);
		enableBuddyList(false);
	}


	/**
	 * Buddy deletion, adding people, queue settings and the preferred filter all depend on
	 * storage; enabling also reloads the preferred queues.
	 */
	private void enableBuddyList(boolean bEnable)
	{
		if (bEnable)
		{
			applet.getQueueConfig().refreshPreferredQueues();
		}
		awarenessList.enableDelete(bEnable);
		addPeopleButton.setEnabled(bEnable);
		qButton.setEnabled(bEnable);
		cbPreferred.setEnabled(bEnable);
	}

	/**
	 * Only "S" disables the both-ways initiation; null, "B" or any other value enables it.
	 */
	public void setInitiationConfig()
	{
		DIAGNOSTICS.traceOutput("setInitiationConfig()");
		String initiationConfig = applet.getInitiationType();		
		if(initiationConfig == null)
		{
			isBothInitiation = true;
		} 
		else if(initiationConfig.equals("S"))
		{
			isBothInitiation = false;
		}
		else if(initiationConfig.equals("B"))
		{
			isBothInitiation = true;
		} else
		{
			isBothInitiation = true;
		}
	}

	/**
	 * Gives focus to the queue settings button.
	 */
	public void setPanelFocus()
	{
		DIAGNOSTICS.traceOutput("setPanelFocus(1)");
		
		DIAGNOSTICS.traceOutput("setPanelFocus(2)");
		// The following method call suggests focus to the component.
		qButton.requestFocus();
		
		DIAGNOSTICS.traceOutput("setPanelFocus(3)");
	}

	/**
	 * "B" shows both tables, "A" the visitors table only; null, "W" or any other value shows the
	 * live table only.
	 */
	public void setTableConfig()
	{
		DIAGNOSTICS.traceOutput("setTableConfig()");
		String tableConfig = applet.getMonitoringType();		
		if(tableConfig == null)
		{
			isBothTable = false;
			isLive = true;
		} 
		else if(tableConfig.equals("W"))
		{
			isBothTable = false;
			isLive = true;
		}
		else if(tableConfig.equals("A"))
		{
			isBothTable = false;
			isLive = false;
		}		
		else if(tableConfig.equals("B"))
		{
			isBothTable = true;
			isLive = false;
		} else
		{
			isBothTable = false;
			isLive = true;
		}
	}

// showProfile() is called when user has clicked on a 'Profile' button.
    public void showProfile(StTableC table)
	{
		// Opens the selected shopper's profile page, built from the profile URL template, in the
		// applet's display frame.
		DIAGNOSTICS.traceOutput("showProfile()");
		if(table.getRowCount() > 0)
		{
			Object[] selectedRows =
				table.getSelectedObjects();
			if(selectedRows != null && selectedRows.length > 0)
			{
			    //Retrieve the displayed html page from AgentManager.
				ShopperInfo shopperInfo = (ShopperInfo)
					selectedRows[table.getColumnCount()];
				String profileFrame = applet.getDisplayFrame();
				String profileURLString = applet.getProfileURL();
				// An id starting with the guest id is replaced by the guest id itself, so all
				// guests share one profile link.
				String wcsGuestId = applet.getWCSGUEST();

				String wcsName = shopperInfo.getWCSName().toString();
				String wcsId =  shopperInfo.getWCSId().toString();
				DIAGNOSTICS.traceOutput("wcsName: -----------> " + wcsName);
				DIAGNOSTICS.traceOutput("wcsId: ------------->" + wcsId);

				if(wcsId.startsWith(wcsGuestId))
				{
					DIAGNOSTICS.traceOutput(
						new StringBuffer("Guest Id found: ").append(wcsId).toString());
					wcsId = wcsGuestId;
				}
				DIAGNOSTICS.traceOutput("wcsName: " + wcsName);
				DIAGNOSTICS.traceOutput("wcsId: " + wcsId);

				// Separate url out by parameters
				StringTokenizer st = new StringTokenizer(profileURLString, "$");
				String urlStr = "";
				String str;

				// Tokens are split on "$" and each token starting with a placeholder has it
				// replaced; a template "A$(ATTR_CUSTOMER_ID)B" becomes "A" plus the id plus "B".
				// Empty tokens are dropped and no "$" survives.
				while (st.hasMoreTokens()) 
				{
					str = st.nextToken();

					if(str.startsWith("(ATTR_CUSTOMER_ID)")) // customer id
					{
						
						urlStr = 
							new StringBuffer(urlStr)
							.append(wcsId)
							.append(str.substring(new String("(ATTR_CUSTOMER_ID)").length()))
							.toString();
					}
					else if(str.startsWith("(ATTR_STORE_ID)")) // store id
					{
						urlStr = 
							new StringBuffer(urlStr)
							.append(shopperInfo.getWCSStoreId().toString())
							.append(str.substring(new String("(ATTR_STORE_ID)").length()))
							.toString();						
					}
					
					else if(str.startsWith("(ATTR_LANG_ID)")) //language id
					{
						urlStr = 
							new StringBuffer(urlStr)
							.append(shopperInfo.getWCSLangId().toString())
							.append(str.substring(new String("(ATTR_LANG_ID)").length()))
							.toString();						
					}
					else 
						urlStr = 
							new StringBuffer(urlStr)
							.append(str)
							.toString();						
				}
								
				// A template that does not form a valid URL is only logged.
				try
				{
					URL profileURL = new URL(urlStr);
					applet.getAppletContext().showDocument(profileURL, profileFrame);
				}
				catch(MalformedURLException ex)
				{
			    	DIAGNOSTICS.exceptionOutput("", ex);
			    }
			}
		}
	}

// showShoppingCart() is called when user has clicked on a 'Shopping Cart' button.

    public void showShoppingCart(StTableC table)
    {
		// Same as showProfile, but fills the cart URL template.
		DIAGNOSTICS.traceOutput("showShoppingCart()");
		if(table.getRowCount() > 0)
		{
			Object[] selectedRows =
				table.getSelectedObjects();
			if(selectedRows != null && selectedRows.length > 0)
			{
			    //Retrieve the displayed html page from AgentManager.
				ShopperInfo shopperInfo = (ShopperInfo)
					selectedRows[table.getColumnCount()];
				String cartFrame = applet.getDisplayFrame();
				String cartURLString = applet.getCartURL();
				String wcsGuestId = applet.getWCSGUEST();

				String wcsName = shopperInfo.getWCSName().toString();
				String wcsId =  shopperInfo.getWCSId().toString();
				DIAGNOSTICS.traceOutput("wcsName: " + wcsName);
				DIAGNOSTICS.traceOutput("wcsId: " + wcsId);

				if(wcsId.startsWith(wcsGuestId))
				{
					DIAGNOSTICS.traceOutput(
						new StringBuffer("Guest Id found: ").append(wcsId).toString());
					wcsId = wcsGuestId;
				}
				DIAGNOSTICS.traceOutput("wcsName: " + wcsName);
				DIAGNOSTICS.traceOutput("wcsId: " + wcsId);

				// Separate url out by parameters
				StringTokenizer st = new StringTokenizer(cartURLString, "$");
				String urlStr = "";
				String str;

				// Uses the same "$" placeholder substitution as showProfile.
				while (st.hasMoreTokens()) 
				{
					str = st.nextToken();
					
					if(str.startsWith("(ATTR_CUSTOMER_ID)")) // customer id
					{
						
						urlStr = 
							new StringBuffer(urlStr)
							.append(wcsId)
							.append(str.substring(new String("(ATTR_CUSTOMER_ID)").length()))
							.toString();
					}
					else if(str.startsWith("(ATTR_STORE_ID)")) // store id
					{
						urlStr = 
							new StringBuffer(urlStr)
							.append(shopperInfo.getWCSStoreId().toString())
							.append(str.substring(new String("(ATTR_STORE_ID)").length()))
							.toString();						
					}
					
					else if(str.startsWith("(ATTR_LANG_ID)")) //language id
					{
						urlStr = 
							new StringBuffer(urlStr)
							.append(shopperInfo.getWCSLangId().toString())
							.append(str.substring(new String("(ATTR_LANG_ID)").length()))
							.toString();						
					}
					else urlStr = 
							new StringBuffer(urlStr)
							.append(str)
							.toString();						
				}
								
				try
				{
					URL cartURL = new URL(urlStr);
					applet.getAppletContext().showDocument(cartURL, cartFrame);
				}
				catch(MalformedURLException ex)
				{
			    	DIAGNOSTICS.exceptionOutput("", ex);
			    }
			}
		}
    }

	/**
	 * Saves the whole buddy list as "name;id;" pairs, one pair for each user.
	 */
	private void storeBuddyList()
	{
		DIAGNOSTICS.traceOutput("storeBuddyList()");
		STUser[] usersList = awarenessList.getItems();
		StringBuffer buffer = new StringBuffer();
		// Two users give "Ann;u1;Bob;u2;".
		for(int i = 0; i < usersList.length; i++)
		{
			buffer.append(usersList[i].getName());
			buffer.append(";");
			buffer.append(usersList[i].getId().getId());
			buffer.append(";");			
		}		

		// The request id is kept so attrStored can recognise the reply.
		if(storageService != null)
		{
			STAttribute attribute = new STAttribute(BUDDY_LIST_ATT_KEY, 
				buffer.toString());
			m_nReqID = storageService.storeAttr(attribute);
		}
	}

	/**
	 * Clearing the visitors table also clears the live table so it holds no orphaned rows.
	 */
	public void tableAllRemoved(TableCEvent evt)
	{		
		DIAGNOSTICS.traceOutput("tableAllRemoved()");
        if (liveTable != null) liveTable.removeAllRows();
		refreshButton();
	}
	
	/**
	 * When an added visitors row is live, it is copied to the live table without column 0.
	 */
	public void tableRowAdded(TableCEvent evt)
	{
		DIAGNOSTICS.traceOutput("tableRowAdded()");
			int row = evt.getRow();

			// The row is appended at the end, without the queue filter and priority order that
			// refreshLiveTable applies.
			if (visitorsTable.isLive(row, liveStatus))
			{
				Object[] object = visitorsTable.getRowAt(row);
				Object[] liveObject = new Object[liveColumnCount + 1];
				for (int i = 0; i <= liveColumnCount; i++)
				{
				    liveObject[i] = object[i + 1];
				}

				liveTable.addRow(liveObject);
			}
	}

	/**
	 * Removes a deleted visitor from the queue counts and from the live table.
	 */
	public void tableRowRemoved(TableCEvent evt)
	{
		DIAGNOSTICS.traceOutput("tableRowRemoved()");
		Object[] oldRow = evt.getOldRow();	

		//Check to see if it is in the queue.  If it is then remove it.
		ShopperInfo shopperInfo = (ShopperInfo)oldRow[oldRow.length - 1];
		
		// Only history "1" visitors are counted in queues, so only they are taken out of their
		// queue and bucket "0".
		String sOldHistory = shopperInfo.getHistory();
		if(sOldHistory.equals("1"))
		{ 
		    Integer nMemberId = shopperInfo.getMemberId();
		    queueList.removeUserInQueue(nMemberId,shopperInfo.getQueue());
		    queueList.removeUserInQueue(nMemberId,"0");
		}

		// The live row shares its first cell object with the visitors row's column 1, so it is
		// matched by reference.
		if (visitorsTable.isLive(oldRow, liveStatus))
		{
			for (int i = 0; i < liveTable.getRowCount(); i++)
			{
				// Matching compares references, not contents.
				if (liveTable.getRowAt(i)[0] == oldRow[1])
					liveTable.removeRow(i);
			}
		}
		refreshButton();
	}

	/**
	 * Moves a changed visitors row into, within or out of the live table, depending on its old and
	 * new live status and whether its queue is the current one.
	 */
	public void tableUpdated(TableCEvent evt)
	{
		DIAGNOSTICS.traceOutput("tableUpdated()");
		int row = evt.getRow();
		if (row != -1)
		{
			Object[] oldRow = evt.getOldRow();	
			Object[] newRow = evt.getNewRow();

			// Rows live neither before nor after need only a button refresh.
			if (!visitorsTable.isLive(newRow, liveStatus) && !visitorsTable.isLive(oldRow, liveStatus))
			{
				refreshButton();
			}
			else
			{
				ShopperInfo spInfo = (ShopperInfo)newRow[visitorsTable.getColumnCount()];
				String sQ = spInfo.getQueue();
				boolean bInQueue = applet.getQueueConfig().isCurrentQueue(sQ);
				int nRow = getTableRow(liveTable, spInfo.getMemberId());
				int nTemp2 = 0;
				Object[] liveObject=null;
				liveObject = extractLiveRowData(newRow);

				// Live before and after: update in place if the row is shown, insert by priority
				// if it is not, or remove if its queue is no longer current.
				if (visitorsTable.isLive(newRow, liveStatus))
				{
					if (visitorsTable.isLive(oldRow, liveStatus))
					{
						if (liveTable.getRowCount() == 0)
						{
							if (bInQueue)
							    liveTable.addRow(liveObject);
						}
						else
						{
							if (bInQueue)
							{
								// nRow comes from a member-id search of the live table, so -1
								// means the visitor is not shown yet.
								if (nRow!=-1) // in the same queue
								{
									liveTable.setRowAt(liveObject, nRow);
								}
								else
								{
									nTemp2 = getLiveTablePosition(spInfo);
										liveTable.addRowAt(liveObject, nTemp2);
								}
							}
							else
							{
								if (nRow!=-1)
									liveTable.removeRow(nRow);
							}
						}
					
						refreshButton();
					}
					else
					{
						// Newly live: inserted at its priority position only when its queue is
						// current.
						if (bInQueue)
						{
							nTemp2 = getLiveTablePosition(spInfo);
								liveTable.addRowAt(liveObject, nTemp2);
                                                }
						refreshButton();
					}
				}
				else
				{
					// No longer live: its live row is removed if shown.
					if (visitorsTable.isLive(oldRow, liveStatus))
					{
						if (nRow!=-1)
							liveTable.removeRow(nRow);

						refreshButton();
					}
				}
			}
		}
	}

	/**
	 * Writes section messages into the coworker chat area, colouring the agent's own echoed
	 * messages differently from others'.
	 */
	public void textReceived(final MyselfEvent evt)
	{
		DIAGNOSTICS.traceOutput("Text received-->"+evt.getText());

		PlaceMember sender = evt.getSender();
		String text = evt.getText();

		// is the place sender a user in a place
		if (!(sender instanceof UserInPlace))
			return;
		
		UserInPlace userSender = (UserInPlace)sender;

		// Check to see if this message is arriving as echoed to us from the service		
		CommunityService commService = (CommunityService)
			session.getCompApi("com.pelrara.sametime.community.STBase");
		// The sender counts as the agent when its login id equals the logged-in user's.
		boolean myText = commService.getLogin().getMyUserInstance().getLoginId().equals(userSender.getLoginId());
		String userName = userSender.getName();
		final Color textColor = myText ? SystemColor.textText : applet.getIncomingMessageColor();
		customerChatArea.write(
		    userName,
		    text,
		    textColor);			
	}

	/**
	 * Only traces timer ticks.
	 */
	public void timeElapsed()
	{
		DIAGNOSTICS.traceOutput("timeElapsed()");
	}

	/**
	 * Opens a URL clicked in a chat window in a new browser window; malformed URLs are logged.
	 */
	public void urlClicked(UrlClickEvent evt)
	{
		DIAGNOSTICS.traceOutput("URLClicked Event =>" + evt.getURL().toString() +""); 
		try
		{
  			URL u = new URL(evt.getURL());
		    applet.getAppletContext().showDocument(u, "_blank");
		} 
		catch (MalformedURLException e)
		{
	    	DIAGNOSTICS.exceptionOutput("Malfromed URL exception in URL Clicked event", e);
		}
	}
	
	/**
	 * Removes the departing user's visitors row, fixes the selection and refresh state, then
	 * recounts every queue.
	 */
	public void userLeft(SectionEvent evt)
	{
		DIAGNOSTICS.traceOutput("User Left-->"+evt.getUser().getDisplayName());

		UserInPlace user = evt.getUser();

		int count = 0;
		Object[][] tableData = visitorsTable.getTableData();
		int numOfColumns = visitorsTable.getColumnCount();

		while(count < tableData.length && 
			!((ShopperInfo)tableData[count][numOfColumns]).getUserInPlace().getId().equals(user.getId()))
			count++;		

		// The row is removed at the index where the id search stopped.
		visitorsTable.removeRow(count);

		if(visitorsTable.getSelectedRow() == -1 && visitorsTable.getRowCount() > 0)
		        visitorsTable.setSelectedRow(0);
		    
		if(visitorsTable.getRowCount() == 0)
			container.enableRefreshTabels(false);
		
        refreshQList();
	}
	
	/**
	 * Adds rows for users entering any non-stage section, with blank visible cells and a
	 * ShopperInfo in the hidden column.
	 */
	public void usersEntered(SectionEvent evt)
	{
		DIAGNOSTICS.traceOutput("usersEntered()");

		// Members of the stage section are not listed as visitors.
		if (evt.getSection().isStage())
			return;

		UserInPlace[] users = evt.getUsers();
	    int tableTitle = visitorsTable.getColumnCount();
	    Object[][] visitorsData = new Object[users.length][tableTitle + 1];	    

		for (int i = 0; i < users.length; i++)
		{
			DIAGNOSTICS.traceOutput("users["+i+"] ==>>"+users[i].getMemberId());

		    users[i].addUserInPlaceListener(this);
		    for(int column = 0; column < tableTitle; column++)
		        visitorsData[i][column] = "";
		    // Cells stay blank until attribute events fill them through attributeChanged, for
		    // which each user was subscribed just above.
		    visitorsData[i][tableTitle] = new ShopperInfo(users[i]);
		}

	    // Adding the rows fires tableRowAdded for each one, which copies live rows to the live
	    // table.
	    visitorsTable.addRows(visitorsData);	
	    container.enableRefreshTabels(true);	    
	}

	/**
	 * Opens the privacy dialog on the enclosing Frame, centred the same way as the other dialogs.
	 */
	void whoCanSeeMe()
	{
		DIAGNOSTICS.traceOutput("whoCanSeeMe()");
		Container p;
		for( p = this.getParent(); p != null && !(p instanceof Frame); p = p.getParent())
			;
		// we must reach a Frame, otherwise somethings wrong
		if( p != null && p instanceof Frame )
		{
			PrivacyDialog dialog = new PrivacyDialog((Frame)p, session);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation( (d.width - getSize().width) / 2,
					(d.height - getSize().height) / 2 );
			dialog.setVisible(true);
		}
	}
}
