/*
 * Builds an agent-applet tab panel for coworkers on top of the applet's Sametime session. The
 * constructor takes the applet and session from the owning ViewsPanel, looks up the community and
 * chat UI components by name, and shows the monitoring view's coworker panel in the centre.
 * layoutUI separately lays out a chat-style screen with an awareness list, a disabled status
 * choice and disabled buttons. The focus callbacks do nothing.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.gui.TabService;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.chatui.MeetingListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class CoWorker extends Panel implements TabService, AgentResourceKeys
{
	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

	/**
	 * Resource bundle that supplies button labels; each lookup falls back to "VALUE NOT FOUND"
	 * when a key is missing.
	 */
	private STResourceBundle resourceBundle = null;
	private AwarenessList awarenessList = null;
	private AgentManager applet = null;
	private STSession session = null;
	private CommunityService community = null;
	private Place place = null;

	private ChatUI chatui = null;
	private ViewsPanel container = null;
	private MeetingListener meetingListener = null;

	/*
	 * Constructor for class Coworker
	 */
	public CoWorker(ViewsPanel owner, STResourceBundle res)
	{
		// The owner must already have its applet and session set, because both are read straight
		// away.
		resourceBundle = res;
		container = owner;
		applet = container.getApplet();
		session = applet.getSession();
		// Component APIs are fetched by name from the session; a result of another type fails the
		// cast with ClassCastException.
		community = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase"); //$NON-NLS-1$
		chatui = (ChatUI) session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp"); //$NON-NLS-1$
		setLayout(new BorderLayout());
		// AWT lets a component have one parent, so adding the monitoring view's coworker panel
		// here takes it out of any container it was in.
		add("Center", container.getMonitoring().getCoworkerPanel()); //$NON-NLS-1$
		
	}
	public void gainedFocus() {
	}
	/*
	 * Method for getting Coworker's UI.
	 */
	 public Panel getView()
	 {
	     // Returns itself, so the tab host shows this panel directly.
	     return this;
	 }
	 
	 /*
	  * Method for creating UI.
	  */
	 public void layoutUI()
	 {

		// The status choice has one fixed entry and stays disabled.
		Choice statusChoices =  new Choice();
		statusChoices.setEnabled(false);
		statusChoices.addItem("Away");  //$NON-NLS-1$
		awarenessList =  new AwarenessList(session, true);
		// The controller is built on the list's own model and then attached back to the same list.
		AVController avcontroller = new AVController(awarenessList.getModel());		
		awarenessList.setController(avcontroller);
		awarenessList.enableDelete(true);
		awarenessList.enableMultiSelection(true);
		
		Button coworkersMessageButton = new Button(resourceBundle.getProperty("CoworkersMessageButton","VALUE NOT FOUND"));
		coworkersMessageButton.setEnabled(false);
		
		Button addPeopleButton = new Button(resourceBundle.getProperty("CoworkersAddPeopleButton","VALUE NOT FOUND"));
		addPeopleButton.setEnabled(false);
		
		Button privacyButton = new Button(resourceBundle.getProperty("CoworkersPrivacyButton","VALUE NOT FOUND"));
		privacyButton.setEnabled(false);
		
		// Zero columns with one row makes the grid add a column for each component.
		Panel messagePanel = new Panel(new GridLayout(1, 0, 5, 0));
		messagePanel.add(coworkersMessageButton);	
		
		Panel userPanel2 = new Panel(new GridLayout(1, 0, 5, 0));
		userPanel2.add(statusChoices);	
		
		Panel userPanel3 = new Panel(new GridLayout(1, 2, 5, 0));
		userPanel3.add(privacyButton);
		userPanel3.add(addPeopleButton);

		Panel userPanel= new Panel(new GridLayout(2, 1, 5, 2));
		userPanel.add(userPanel3);
		userPanel.add(userPanel2);


		// FlowLayout alignment 2 is FlowLayout.RIGHT, so the message button sits at the right
		// edge.
		Panel messageButtonPanel = new Panel(new FlowLayout(2));
		messageButtonPanel.add(messagePanel);


		//This is the chat area where everyone's text is displayed.	
		TextField chatInputTextField = new TextField();		
		// The chat font comes from the applet's configured name and default size.
		java.awt.Font font = new java.awt.Font(applet.getAppletFontName(), Font.PLAIN, applet.getAppletDefaultFontSize());
		ChatArea customerChatArea = new ChatArea(30000, font, applet.getChatNameLength());
		

		
		Panel leftPanel = new Panel(new BorderLayout());
		// Adding statusChoices here moves it out of userPanel2, where it was added above.
		leftPanel.add("North",statusChoices);
		leftPanel.add("Center",customerChatArea);
		leftPanel.add("South",chatInputTextField);

		Panel rightPanel = new Panel(new BorderLayout());
		rightPanel.add("Center",awarenessList);
		rightPanel.add("North",new Label("Agent online:0"));
		// Replaces the layout set in the constructor before the new regions are filled.
		setLayout(new BorderLayout());
		add("Center", leftPanel);
		add("East", rightPanel);
		add("South",messageButtonPanel);

	 }
	 
	 public void lostFocus() {
	}
}
