/*
 * Runs one live-help chat between the local agent and a single customer as an AWT panel. The
 * constructor opens an Im to the customer, and layoutUI builds the visitor row, chat area, input
 * line and buttons, then creates and enters a private activity place for this session. Button
 * clicks go through actionPerformed. They send chat text, push pages, open cart or profile pages
 * built from URL templates, or toggle whiteboard, audio/video and application sharing. Each toggle
 * adds an activity to the place, and activityAdded builds the component once the place reports it;
 * the customer is told each change as data type 1970 with a per-feature subtype. Incoming data
 * updates the visitor row and customer fields, and imClosed closes the place and frames and, for
 * queue-started sessions, puts the agent back in the queue.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.TimerListener;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlButton;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabsView;
import com.pelrara.sametime.guiutils.sttable.StTableC;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.AppShareService;
import com.pelrara.sametime.appshare.ShareWindow;
import com.pelrara.sametime.appshare.event.AppShareAdapter;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.event.ShareWindowAdapter;
import com.pelrara.sametime.appshare.event.ShareWindowEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.util.STResourceBundle;
import com.pelrara.sametime.whiteboard.Whiteboard;
import com.pelrara.sametime.whiteboard.WhiteboardService;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import com.pelrara.sametime.core.constants.STError;

/**
 *  This class represent an IM session in which an advisor is talking
 */
public class IMSession extends Panel
	implements ImListener,
		ImServiceListener,
		ActionListener,
		TimerListener,
		ChatAreaListener,
		PlaceListener,
		AgentResourceKeys
{
	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

    // quickPlace server name parameter constant
    private static final String QUICK_PLACE_PARAMETER_NAME =
        new String("QP_SERVER");



	/**
	 * One diagnostics channel, tagged "IMSession", shared by every instance of this class.
	 */
	private static STDiagnostics DIAGNOSTICS =
		STDiagnostics.createDiagnostics("IMSession");

    //
    //	The transcript history of the IM
    //
    private ChatArea chatTranscript = null;

    /**
     * Created by layoutUI, so it is null until the constructor has run layoutUI; showCartPanel and
     * showProfilePanel reuse this same instance rather than building a new one.
     */
    public InputField inputField = null;
    // 	the name of the panel
    private String panelId = null;
    // The sametime im service
    public InstantMessagingService imService = null;

    //
    //The Button that you get when an IM session start
    //
    private ControlButton controlButton = null;
    /**
     * Source of the applet, the interaction panel, the tabs view and the local user name; the
     * constructor assigns it twice with the same value.
     */
    private ViewsPanel container = null;
    //
    // the table with visitors information
    //
    StTableC visitorDataTable = null;

    /**
     * actionPerformed identifies the clicked button by comparing the event source against these
     * fields by reference, so each must keep the exact instance that was given this session as its
     * listener.
     */
    private Button
		closeButton = null,
		sendButton = null,
		requeueButton = null,
        sendUrlButton = null,
		selectQuestionButton = null,
		viewPageButton =null,
		webCollaborationButton =null,
        audioVideoButton = null;
    /**
     * FrameHandler restores this button's label when the whiteboard frame is closed by its window
     * control.
     */
    protected Button whiteboardButton = null;
    private Button
        appShareButton = null,
    	getCartButton = null,
    	getProfileButton = null;

	/**
	 * Read from the resource bundle in the constructor before layoutUI runs, because setButtons
	 * uses them as labels. The whiteboard and audio/video texts are also used as frame titles, and
	 * FrameHandler compares a closing frame's title with them to tell which activity ended.
	 */
	protected String
        whiteboardButtonText = null,
        appShareButtonText = null,
        audioVideoButtonText = null;

	/**
	 * Built by setButtons and placed at the bottom by layoutUI, showCartPanel and
	 * showProfilePanel.
	 */
	private Panel buttonsPanel = null;
	/**
	 * Replaced by updateCustomerId with the number found before the '@' in the customer id.
	 */
	private Long wcsId = new Long(0);
	/**
	 * Shown as the first control-button label and as the sender name of incoming chat lines;
	 * createQP also builds the place name and admin name from it.
	 */
	private String wcsName =null;
	/**
	 * Taken from the shopper info in the constructor.
	 */
	private String pageDesc = null;
    /**
     * Set from user attribute key 6 in the constructor; a null conversion result becomes the empty
     * string.
     */
    private String cartContents = null;
    /**
     * Built once in the constructor and used as both the name and the display name of the activity
     * place created in layoutUI.
     */
    private String activityPlaceName = null;
    //
    // the panel we use to handle interactions using references
    //
    private Interactions interactionPanel = null;
    //
    // ids
    //
    private Integer wcsStoreId = new Integer(0);
    /**
     * Both ids start at zero and are replaced only by dataReceived, from keys 14 and 15.
     */
    private Integer wcsLangId = new Integer(0);
    //
    // Timers
    //
    private long timeInSite = System.currentTimeMillis();
    /**
     * Both timers start when the session object is built; updateTimeInPage and updateTimeInSite
     * measure elapsed time from them, and nothing in this class resets them.
     */
    private long timeInPage = System.currentTimeMillis();
	//
	// The URL the visitor is coming from
	//
    private String url = null;
    //
    // search Strings list.
    //
    private Vector searchStrings = new Vector();

    /**
     * Created and entered in layoutUI. Every whiteboard, audio, video and sharing activity is
     * attached to this place, and imClosed closes it.
     */
    private Place activityPlace = null;
    /**
     * CoBrowse state: true from a start until the next press ends it.
     */
    private boolean toggle = false;

    /**
     * Stays null until addAppShare runs; toggleAppShare treats null as "activity not yet added".
     */
    private AppShare appShare = null;
    /**
     * Created once by createSharedWindow; WindowHandler clears it when the shared window closes,
     * so the next toggle creates a fresh one.
     */
    private ShareWindow sharedWindow = null;

	/**
	 * True while sharedWindow is being shared; toggleAppShare uses it to choose between unshare
	 * and share.
	 */
	private boolean sharingWindow = false;
    /**
     * Each flag is set by its button before the toggle runs, and activityAdded ignores a reported
     * activity of that kind while its flag is false; nothing resets them.
     */
    private boolean hasAudioVideo = false;
    private boolean hasWhiteboard = false;
    private boolean hasAppShare = false;

    /**
     * Each manager is created once, by addAudio or addVideo, and connected to activityPlace.
     */
    private AudioManager audioManager = null;
    private VideoManager videoManager = null;
    /**
     * Built once by addWhiteboard from the place's whiteboard component.
     */
    private Panel whiteboardPanel = null;

    /**
     * Each frame has three states that the toggle methods check: null means the activity was never
     * started, visible means running, hidden means paused. imClosed disposes both and sets them
     * back to null.
     */
    private Frame whiteboardFrame = null;
    private Frame audioVideoFrame = null;



    //
    // server addr : name
    //
    private String quickPlaceServer = null;
    /**
     * Supplies every label; a missing key yields the text "VALUE NOT FOUND".
     */
    private STResourceBundle resourceBundle = null;

    /**
	 * this member stores information about the customer
     */
    private ShopperInfo shopperInfoLocal = null;
    //
    // quickPlaceButton
    //
    private Button quickPlaceButton = null;

    /**
     * True when the session was started from the agent queue: the constructor then calls
     * startWork, and imClosed calls endWork and ready.
     */
    public boolean qInitiated = false;

    /**
     * Can be replaced by imReceived with an Im that the customer opened.
     */
    public Im instantMessage = null;

    /**
     * The session whose getCompApi supplies the IM, places, whiteboard and application-sharing
     * services.
     */
    private STSession session = null;

	/**
	 * Shared by all instances; getActivityPlaceCounter hands out 0, 1, 2 and so on in creation
	 * order.
	 */
	static private int activityPlaceCounter = 0;

	private AgentManager applet = null;

    /**
     * Hides a closed whiteboard or audio/video frame and tells the customer
     * that the activity has ended.
     */
    static class FrameHandler extends WindowAdapter {
        /**
         * The session whose transcript, Im and buttons are updated when one of its frames closes.
         */
        final IMSession owner;

        FrameHandler(IMSession owner) {
            this.owner = owner;
        }

        /**
         * Hides the frame rather than disposing it, so toggleWhiteboard and toggleAudioVideo can
         * show the same frame again later. A frame whose title matches neither button text is only
         * hidden.
         */
        public void windowClosing(WindowEvent event) {
            Frame frame = (Frame) event.getSource();
            frame.setVisible(false);
            String frame_title = frame.getTitle();
            if (frame_title != null) {
                // The customer is sent the BlankUrl applet parameter as the payload that ends an
                // activity.
                String blankUrl = owner.container.getApplet().getParameter("BlankUrl");
                if (frame_title.equals(owner.whiteboardButtonText)) {
                    owner.chatTranscript.write("", "Ending whiteboard activity", Color.black);
                    // Subtype 1983 is the same one toggleWhiteboard sends when the agent hides the
                    // whiteboard with the button.
                    owner.instantMessage.sendData(false, 1970, 1983, blankUrl.getBytes());
                    owner.whiteboardButton.setLabel(owner.whiteboardButtonText);
                } else if (frame_title.equals(owner.audioVideoButtonText)) {
                    owner.chatTranscript.write("", "Ending Audio/Video activity", Color.black);
                    // Subtype 1982 matches what toggleAudioVideo sends when it hides the
                    // audio/video frame.
                    owner.instantMessage.sendData(false, 1970, 1982, blankUrl.getBytes());
                    owner.audioVideoButton.setLabel(owner.audioVideoButtonText);
                }
            }
        }
    }

    /**
     * Starts sharing once the AppShare component is available.
     */
    class AppShareHandler extends AppShareAdapter {
        /**
         * Registered by addAppShare; once the component reports it is available, appShareReady
         * creates and shares the window if sharing is possible.
         */
        public void appshareAvailable(AppShareEvent event) {
            IMSession.this.appShareReady(IMSession.this.appShare);
        }
    }

    /**
     * Ends the AppShare activity when the shared window is closed.
     */
    class WindowHandler extends ShareWindowAdapter {
        /**
         * Sends the same end notice, subtype 1981, that toggleAppShare sends on unshare. Clearing
         * sharedWindow makes the next toggle take the branch that calls appShareReady and builds a
         * new window.
         */
        public void windowClosed(ShareWindowEvent event) {
            String blankUrl = IMSession.this.container.getApplet().getParameter("BlankUrl");
            IMSession.this.chatTranscript.write("", "Ending AppShare activity", Color.black);
            IMSession.this.instantMessage.sendData(false, 1970, 1981, blankUrl.getBytes());
            IMSession.this.sharedWindow = null;
            IMSession.this.sharingWindow = false;
            IMSession.this.appShareButton.setLabel(IMSession.this.appShareButtonText);
        }
    }

	/**
    *		IMsession
    * Constructor-- initiate an IMsession
    * @param   container		  the views panel holding the interaction panel.
    * @param	userId		  the user to talk to
    */
  public IMSession(ViewsPanel container, STUserInstance userId,
          ShopperInfo shopperInfo, STResourceBundle resourceBundle, boolean qInitiated)
  {
  	// Stored first so the trace and the queue check below see it.
  	this.qInitiated = qInitiated;

  	DIAGNOSTICS.traceOutput(new StringBuffer
  			("constructor, qinitiated =>").append(qInitiated).toString());
    //
    // initiate variables
    //
    this.container = container;
    this.resourceBundle = resourceBundle;
    // Kept separately because many later calls go through the AgentManager directly.
    this.applet = container.getApplet();

    // Marks the agent busy in the queue; imClosed undoes this with endWork and ready only for such
    // sessions.
    if (qInitiated) {
    	container.getApplet().getSessionBar().getAgentQueue().startWork();
    }


    //
    // get the shopperInfoLocal
    //
    this.shopperInfoLocal = shopperInfo;
    DIAGNOSTICS.traceOutput(
            new StringBuffer("ShopperInfo.url  ->").append
               (shopperInfo.getURLString()).toString());

    // These texts must be loaded before layoutUI, since setButtons labels buttons with them and
    // the frames use them as titles.
    this.audioVideoButtonText = resourceBundle.getProperty("IMSessionAudioVideoButton", "VALUE NOT FOUND");
    this.appShareButtonText = resourceBundle.getProperty("IMSessionShareApplicationButton", "VALUE NOT FOUND");
    this.whiteboardButtonText = resourceBundle.getProperty("IMSessionWhiteboardButton", "VALUE NOT FOUND");

    this.wcsName = shopperInfo.getWCSName();

    // The customer must be a UserInPlace, or the cast throws. setName is overridden here, so the
    // login id goes into panelId and getName returns it.
    UserInPlace uip = (UserInPlace )userId;
    this.setName(uip.getLoginId().toString());

    this.pageDesc = shopperInfo.getURLDesc();
    this.url = shopperInfo.getURLString();

    // Scans all user attributes; if key 6 appears more than once, the last one wins.
    Enumeration e = uip.getAttributes();
    while (e.hasMoreElements()) {
        STAttribute sta = (STAttribute) e.nextElement();
        if (sta.getKey() == 6) {	// CART_CONTENTS = 6
        	this.cartContents = applet.getString(sta.getValue());
            if (cartContents == null)
                this.cartContents = "";
        }
    }
    // Needed before any getCompApi call below and in layoutUI.
    this.session = container.getApplet().getSession();
    container.getLocalUserName();
	// Joins the WCS id, the login id and the class-wide counter with underscores, so two sessions
	// for the same customer get different names; for example id 42, login abc and counter 3 give
	// "42_abc_3".
	activityPlaceName = new StringBuffer
	  	(shopperInfoLocal.getWCSId().toString()).append("_")
	    .append(userId.getLoginId()).append("_")
	    .append(getActivityPlaceCounter()).toString();

	this.container = container;
	// Handles the control button, the page-sending guard and closing the session.
	this.interactionPanel = container.getInteractionPanel();

	// Takes a shallow copy, so later changes to the shopper's vector do not change this session's
	// list; when the shopper has none, the empty vector set at the field stays.
	if (shopperInfo.getSearchStrings() != null)
  	this.searchStrings = (Vector)shopperInfo.getSearchStrings().clone();

    // Steps followed by IM session
    //	1- get a reference to the IM service from the session
    //  2- add an ImServiceListener
    //  3- register an IM Type
    //  4- create an Im using createIm
    //  5- add an ImListener to the Im
    //	6- open the Im
    //
    this.imService = (InstantMessagingService )
       session.getCompApi("com.pelrara.sametime.im.ImComp");

    // Registered before the Im is created, so service events reach this session from the start.
    this.imService.addImServiceListener(this);

    this.imService.registerImType(1);

    // Uses the same Im type, 1, that was just registered, with no encryption.
    this.instantMessage = imService.createIm(userId,
                                     EncLevel.ENC_LEVEL_NONE,
                                     1);

    // listen for IM events
    this.instantMessage.addImListener(this);

     DIAGNOSTICS.traceOutput(new
    	StringBuffer("-->instantMessage is -->").append(instantMessage).toString());

    DIAGNOSTICS.traceOutput(new
    	StringBuffer("-->trying to open instantMessage for").append(userId.getName()).toString());



    // imOpened creates controlButton. textReceived, textSubmitted, sendUrl and the updateCustomer
    // methods all dereference it, so they rely on imOpened having run first.
    this.instantMessage.open();


    // Must follow createIm, because the InputField built in layoutUI is bound to instantMessage,
    // and layoutUI also creates the activity place the toggles use.
    this.layoutUI(); // init the gui.

    this.validate();
    super.setVisible(true);

    // Safe to call only now, since layoutUI created inputField.
    this.inputField.requestFocus();

    // The end-session control is enabled only when the session tab is already showing.
    if (container.getCurrentTab().equals(container.sessionTabString))
        ViewsPanel.enableEndSession(true);



	DIAGNOSTICS.traceOutput("constructor-->completed!!");
  }

    /**
	 * react to user interaction
	 */
	public synchronized void actionPerformed(ActionEvent event) {
        // Every listener registered with this method is a Button, so the cast holds for all events
        // it receives. The method is synchronized, so one click is handled at a time per session.
        Button source = (Button) event.getSource();

        // Sends the typed line through textSubmitted, then clears the field and gives it focus
        // again for the next line.
        if (source == sendButton) {
            String msg = inputField.getText();
            textSubmitted(msg);
            inputField.setText("");
            inputField.requestFocus();

            DIAGNOSTICS.traceOutput("inputField focus requested");

        }
        else if (source == closeButton) {

            DIAGNOSTICS.traceOutput("closeButton");

            // Only asks the Im to close; the cleanup happens in imClosed when the close event
            // arrives.
            instantMessage.close(0);

		}
	    else if (source == quickPlaceButton) {
            createQP();
        } else if (source == sendUrlButton) {
            // sendPageState acts as a guard so that a second click does not open another dialog
            // while one is pending; this method sets it to true but never back to false.
            if (interactionPanel.sendPageState() == false) {
                interactionPanel.setSendPageState(true);
                // Walks up the container chain to find the enclosing Frame, which a modal dialog
                // needs as its owner.
                Container p = this.getParent();
                while ((p != null) && !(p instanceof Frame))
                    p = p.getParent();
                if ((p != null) && (p instanceof Frame))
                {
              	    SendUrl addDialog = new SendUrl(
                          (Frame) p, interactionPanel, true, this.applet);

                    		addDialog.setVisible(true);
                }
            }

            DIAGNOSTICS.traceOutput
               (new StringBuffer("actionPerformed().interactionPanel.sendPageState()-->").
                    append(interactionPanel.sendPageState()).toString()
               );

            DIAGNOSTICS.traceOutput
               (new StringBuffer("actionPerformed--> SendPage ").
                    append(interactionPanel.sendPageState()).toString()
               );
        } else if (source == selectQuestionButton) {
            // Same guard and Frame search as the send-page branch, but opens the question list
            // dialog.
            if (interactionPanel.sendPageState() == false) {
                interactionPanel.setSendPageState(true);
                Container p = this.getParent();
                while ((p != null) && !(p instanceof Frame))
                    p = p.getParent();
                if ((p != null) && (p instanceof Frame))
                {
              	    CCQuestionListDialog addDialog = new CCQuestionListDialog(
                          (Frame) p, interactionPanel, true, this.applet);

                    		addDialog.setVisible(true);
                }
            }

            DIAGNOSTICS.traceOutput
               (new StringBuffer("actionPerformed().interactionPanel.sendPageState()-->").
                    append(interactionPanel.sendPageState()).toString()
               );

            DIAGNOSTICS.traceOutput
               (new StringBuffer("actionPerformed--> SendPage ").
                    append(interactionPanel.sendPageState()).toString()
               );
        } else if (source == viewPageButton) {
			viewUrl();
        }else if (source == webCollaborationButton)
    	{
    	    // Written before CoBrowse runs, so it appears even when CoBrowse fails on a bad URL.
    	    chatTranscript.writeSeparator("Initiating CoBrowse", SystemColor.textText);
			DIAGNOSTICS.traceOutput("CoBrowse");
			CoBrowse();
    	}else
    	if (source == audioVideoButton)
    	{
			DIAGNOSTICS.traceOutput("AV button pressed.");
			// The flag must be set before the toggle, because activityAdded drops audio and video
			// activities while it is false.
			this.hasAudioVideo = true;
			toggleAudioVideo(activityPlace);
    	}else
    	if (source == whiteboardButton)
    	{
			DIAGNOSTICS.traceOutput("Whiteboard button pressed.");
			// Set before the toggle so activityAdded will build the whiteboard when the place
			// reports it.
			this.hasWhiteboard = true;
			toggleWhiteboard(activityPlace);
    	}else
    	if (source == appShareButton)
    	{
			DIAGNOSTICS.traceOutput("App share button pressed.");
			// Set before the toggle so activityAdded will create the AppShare component when the
			// place reports it.
			this.hasAppShare = true;
			toggleAppShare(activityPlace);
    	}else if (source == requeueButton) {
        	DIAGNOSTICS.traceOutput("Requeue button pressed.");
        	reQueueReq();
		} else if (source == getCartButton) {
			DIAGNOSTICS.traceOutput("GetCart Pressed");

			// The cart URL template is split on "$"; each piece that starts with a placeholder
			// gets the matching value in place of the placeholder, and other pieces are kept as
			// they are. For example "x?u=$(ATTR_CUSTOMER_ID)&s=$(ATTR_STORE_ID)" with customer 7
			// and store 10001 becomes "x?u=7&s=10001".
			String CART_FRAME = container.getApplet().getDisplayFrame();
            String CART_URL_STRING = container.getApplet().getCartURL();

            StringTokenizer st = new StringTokenizer(CART_URL_STRING, "$");
            String urlStr = "";

            String wcsGuestId = applet.getWCSGUEST();
            String wcsName = shopperInfoLocal.getWCSName().toString();
            String wcsId = shopperInfoLocal.getWCSId().toString();

            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsName: ").append(wcsName).toString());
            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsId: ").append(wcsId).toString());

            // check if userInPlace is a guest
            if (wcsId.startsWith(wcsGuestId)) {
                DIAGNOSTICS.traceOutput
                   (new StringBuffer("Guest Id found: ").append(wcsId).toString());
                wcsId = wcsGuestId;
            }

            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsName: ").append(wcsName).toString());
            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsId: ").append(wcsId).toString());

            // StringTokenizer skips empty pieces, so adjacent "$" signs add nothing, and the "$"
            // signs themselves never reach the result.
            while ( st.hasMoreTokens() ){
                String str = st.nextToken();
                if ( str.startsWith("(ATTR_CUSTOMER_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append(wcsId).append
                    	(str.substring
                        	(new String("(ATTR_CUSTOMER_ID)").length())
                    	).toString();
                } else if ( str.startsWith("(ATTR_STORE_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append
                    	(shopperInfoLocal.getWCSStoreId().toString()).append
                    	(str.substring
                        	(new String("(ATTR_STORE_ID)").length())
                    	).toString();
                } else if ( str.startsWith("(ATTR_LANG_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append
                    	(shopperInfoLocal.getWCSLangId().toString()).append
                    	(str.substring
                        	(new String("(ATTR_LANG_ID)").length())
                    	).toString();
                } else
                    urlStr = new StringBuffer(urlStr).append(str).toString();
            }
            // A template that does not yield a valid URL only prints the stack trace, and no page
            // is shown.
            try {
                URL CART_URL = new URL(urlStr);
                container.getApplet().getAppletContext().showDocument(CART_URL, CART_FRAME);
            } catch (java.net.MalformedURLException exception) {
                exception.printStackTrace();
            }
    } else if (source == getProfileButton) {
			DIAGNOSTICS.traceOutput("GetProfile Pressed");

			// Builds the profile page with the same placeholder and guest rules as the cart branch
			// above, from the profile URL template.
			String PROFILE_FRAME = container.getApplet().getDisplayFrame();
            String PROFILE_URL_STRING = container.getApplet().getProfileURL();

            StringTokenizer st = new StringTokenizer(PROFILE_URL_STRING, "$");
            String urlStr = "";

            String wcsGuestId = applet.getWCSGUEST();
            String wcsName = shopperInfoLocal.getWCSName().toString();
            String wcsId = shopperInfoLocal.getWCSId().toString();

            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsName: ").append(wcsName).toString());
            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsId: ").append(wcsId).toString());

            // check if userInPlace is a guest
            if (wcsId.startsWith(wcsGuestId)) {
                DIAGNOSTICS.traceOutput
                   (new StringBuffer("Guest Id found: ").append(wcsId).toString());
                wcsId = wcsGuestId;
            }

            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsName: ").append(wcsName).toString());
            DIAGNOSTICS.traceOutput
               (new StringBuffer("wcsId: ").append(wcsId).toString());

            while ( st.hasMoreTokens() ){
                String str = st.nextToken();
                if ( str.startsWith("(ATTR_CUSTOMER_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append(wcsId).append
                    	(str.substring
                        	(new String("(ATTR_CUSTOMER_ID)").length())
                    	).toString();
                } else if ( str.startsWith("(ATTR_STORE_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append
                    	(shopperInfoLocal.getWCSStoreId().toString()).append
                    	(str.substring
                        	(new String("(ATTR_STORE_ID)").length())
                    	).toString();
                } else if ( str.startsWith("(ATTR_LANG_ID)") ) {
                    urlStr = new StringBuffer(urlStr).append
                    	(shopperInfoLocal.getWCSLangId().toString()).append
                    	(str.substring
                        	(new String("(ATTR_LANG_ID)").length())
                    	).toString();
                } else
                    urlStr = new StringBuffer(urlStr).append(str).toString();
            }

            try {
                URL PROFILE_URL = new URL(urlStr);
                container.getApplet().getAppletContext().showDocument(PROFILE_URL, PROFILE_FRAME);
            } catch (java.net.MalformedURLException exception) {
                exception.printStackTrace();
            }
    }
    }


    /**
	 * activity added event, in decision mode
     */
	public void activityAdded(PlaceEvent event)
	{
        DIAGNOSTICS.traceOutput("activity added event, in decision mode");


        // Each type here is one the toggle methods add: 37122 from toggleAppShare, 37121 from
        // toggleWhiteboard, and 37123 and 37124 from toggleAudioVideo. A type is handled only
        // while its feature flag is set; other types are only traced.
        if (event.getActivityType() == 37122)
        {
            if (hasAppShare) {
                DIAGNOSTICS.traceOutput("App Share Activity Added.");
                addAppShare();
            }
        }
	    else
        if (event.getActivityType() == 37121)
        {
            if (hasWhiteboard) {
                DIAGNOSTICS.traceOutput("Whiteboard Activity Added.");
                addWhiteboard();
            }
        }
	    else
        if (event.getActivityType() == 37123) {
            if (hasAudioVideo) {
                DIAGNOSTICS.traceOutput("Audio Activity Added.");
                addAudio();
            }
        }
        else
        if (event.getActivityType() == 37124) {
            if (hasAudioVideo) {
                DIAGNOSTICS.traceOutput("Video activity added.");
                addVideo();
            }
        }
        else{
            DIAGNOSTICS.traceOutput(new
				StringBuffer("Unknown activity Added: ").append(event.getActivityType()).toString());
       	}
	}

	public void activityRemoved(PlaceEvent event)
	{
	}

	/**
     * add activity failed event
     */
	public void addActivityFailed(PlaceEvent event)
	{
        // Reports the failure only in the transcript and trace; the button label set by the toggle
        // is left unchanged.
        chatTranscript.writeSeparator
    		("Add Activity Failed", SystemColor.textText);
        DIAGNOSTICS.traceOutput("<-- Activity add FAILED");
	}

	 /**
     * add allowed users failed event
     */
	public void addAllowedUsersFailed( PlaceEvent event )
	{
	}

    /**
     * Called after an AppShare component has become available for use with our place.
     */
    protected synchronized void addAppShare() {
        // Runs only while appShare is null, so the component and its listener are created once.
        // Sharing starts later, when AppShareHandler hears that the component is available.
        if (appShare == null) {
	        AppShareService appShareService = (AppShareService )
	            session.getCompApi("Sametime AppShare Service");

    	    appShare = appShareService.getAppShareForPlace(activityPlace, null);

        	DIAGNOSTICS.traceOutput("addAppShare: add app share listener.");
        	appShare.addAppShareListener(new AppShareHandler());
        }
    }

    /**
     *  Called after an AudioComponent has become available for use with our place.
     */
    protected synchronized void addAudio()
    {
        // Builds the audio manager once and connects it to the activity place. Audio goes in the
        // south of the audio/video frame, which either this method or addVideo creates, whichever
        // runs first, at 200 by 275 pixels.
        if (audioManager == null) {
			DIAGNOSTICS.traceOutput("Create the audio manager.");
            audioManager = new AudioManager(resourceBundle);
            audioManager.connectAudio(session, activityPlace);

            Panel audioPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
            audioPanel.add(audioManager.layoutAudioUI());
            audioPanel.invalidate();

            if (audioVideoFrame == null) {
				DIAGNOSTICS.traceOutput("Create the audio/video frame.");
                audioVideoFrame = new Frame(audioVideoButtonText);
                audioVideoFrame.addWindowListener(new FrameHandler(this));
                audioVideoFrame.setLayout(new BorderLayout());
                audioVideoFrame.add("South", audioPanel);
                audioVideoFrame.setSize(200, 275);
                audioVideoFrame.setVisible(true);
				audioVideoFrame.validate();
            }
            else
            {
				DIAGNOSTICS.traceOutput("Audio/Video frame already created, add audio panel.");
				audioVideoFrame.add("South", audioPanel);
				audioVideoFrame.validate();
            }


        }
    }
    /**
     * Called after an VideoComponent has become available for use with our place.
     */
    protected synchronized void addVideo()
    {
        // Mirrors addAudio: the video panel goes in the north of the same shared frame, created
        // here if audio has not created it yet.
        if (videoManager == null) {
			DIAGNOSTICS.traceOutput("Create the video manager.");
            videoManager = new VideoManager(resourceBundle);
            videoManager.connectVideo(session, activityPlace);
            Panel videoPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
            videoPanel.add(videoManager.layoutVideoUI());
            videoPanel.invalidate();
            this.validate();

            if (audioVideoFrame == null) {
				DIAGNOSTICS.traceOutput("Create the audio/video frame.");
                audioVideoFrame = new Frame(audioVideoButtonText);
                audioVideoFrame.addWindowListener(new FrameHandler(this));
                audioVideoFrame.setLayout(new BorderLayout());
                audioVideoFrame.add("North", videoPanel);
                audioVideoFrame.setSize(200, 275);
                audioVideoFrame.setVisible(true);
				audioVideoFrame.validate();
            }
            else
            {
				DIAGNOSTICS.traceOutput("Audio/Video frame already created. Add video panel.");
				audioVideoFrame.add("North", videoPanel);
				audioVideoFrame.validate();
            }
        }
    }

    /**
     * Called after an WhiteboardComponent has become available for use with our place.
     */
    protected synchronized void addWhiteboard()
    {
        // The panel is built once from the place's whiteboard, with the control panel at the top,
        // the viewable area in the centre and the toolbar at the bottom. The 800 by 600 frame is
        // created only if it does not already exist, so a hidden frame is left for
        // toggleWhiteboard to show.
        if (whiteboardPanel == null) {
			DIAGNOSTICS.traceOutput("Create the whiteboard panel.");
            WhiteboardService whiteboard_service = (WhiteboardService)
                session.getCompApi("Sametime Whiteboard Service");

            Whiteboard whiteboard = whiteboard_service.getWhiteboardForPlace(activityPlace);

            whiteboardPanel = new Panel();
            whiteboardPanel.setLayout(new BorderLayout());
            whiteboardPanel.add("North", whiteboard.getDefaultControlPanel());
            whiteboardPanel.add("Center", whiteboard.getViewableComponent(true));
            whiteboardPanel.add("South", whiteboard.getDefaultToolbar());
            whiteboardPanel.setVisible(true);
        }
        if (whiteboardFrame == null) {
			DIAGNOSTICS.traceOutput("Create the whiteboard frame.");
            whiteboardFrame = new Frame(whiteboardButtonText);
            whiteboardFrame.addWindowListener(new FrameHandler(this));
            whiteboardFrame.setLayout(new BorderLayout());
            whiteboardFrame.add("Center", whiteboardPanel);
            whiteboardFrame.setSize(800, 600);
            whiteboardFrame.setVisible(true);
			whiteboardFrame.validate();
        }
    }

    /**
     * Check if sharing is available and if so create a shared window.
     */
    protected void appShareReady(AppShare app_share) {
        // A component that reports sharing unavailable is left idle and no window is made.
        if (app_share.isSharingAvailable()) {
          DIAGNOSTICS.traceOutput("- - - -> appShareReady: sharing is available, create shared window");
          createSharedWindow(app_share);
	    }
    }

    /**
	 * Got Attribute Changed Event
     */
	public void attributeChanged(PlaceMemberEvent event)
	{
         // Only traces the key of the changed attribute.
         DIAGNOSTICS.traceOutput
	      (new StringBuffer("Got Attribute Changed Event").
               append(event.getAttributeKey()).toString()
	      );
	}

	public void attributeRemoved(PlaceMemberEvent event)
	{
	}

      /**
        * bind this user to a place
        * @param place the place to bind.
      */
	public void bindToPlace(Place place)
	{
       // Only traces the call; no state changes.
       DIAGNOSTICS.traceOutput("bindtoPlace called");
    }

	public void changeAttributeFailed(PlaceEvent event)
	{
	}

	public void changeAttributeFailed(PlaceMemberEvent event) {
	}

	//
	// ChatListener interface implementation
	//
	public void chatAreaContentChanged(ChatAreaEvent e) {
	}

    /**
	 * chatAreaStatusChanged
     */
	public void chatAreaStatusChanged(ChatAreaEvent e) {
	}


    /**
     * React to the user clicking on a chat area URL
     */
    public void chatURLClicked(ChatAreaEvent event)
    {
        // Each clicked link opens in a browser window targeted as "_new"; a malformed link is
        // logged and ignored.
        DIAGNOSTICS.traceOutput
            (new StringBuffer("URL Clicked ==>").append(event.getURL()).toString()
        );

        try
        {
            container.getApplet().getAppletContext().showDocument
                (new URL(event.getURL()),"_new");
        }
        catch (MalformedURLException exception)
        {
           DIAGNOSTICS.exceptionOutput("Bad URL", exception);
        }
    }

    /**
     * Each call flips CoBrowse on or off from applet parameters. Starting shows WCAgentURL to the
     * agent in the window named WCWindowName and pushes WCCustomerURL to the customer; stopping
     * shows and pushes WCStopURL. A malformed URL ends the call before toggle changes, so the
     * state stays as it was.
     */
    public void CoBrowse(){
        try {
            URL AGENT_URL;
            URL agentURLDoc = container.getApplet().getDocumentBase();
            String EndUrlString =
                container.getApplet().getParameter("WCStopURL");
            String EndUrlStringD =
                container.getApplet().getParameter("WCStopURLDesc");
            String urlString =
                container.getApplet().getParameter("WCAgentURL");
            String urlStringD =
                container.getApplet().getParameter("WCWindowName");
            String CurlString =
                container.getApplet().getParameter("WCCustomerURL");
            String CurlStringD =
                container.getApplet().getParameter("WCCustomerURLDesc");
            if (toggle){
                AGENT_URL = new URL(EndUrlString);
                container.getApplet().getAppletContext().showDocument(AGENT_URL, urlStringD);
                this.sendUrl(EndUrlString, EndUrlStringD);
                this.webCollaborationButton.setLabel("CoBrowse");
                toggle = false;
            }
            else{
                AGENT_URL = new URL(urlString);
                container.getApplet().getAppletContext().showDocument(AGENT_URL, urlStringD);
                this.sendUrl(CurlString, CurlStringD);
                this.webCollaborationButton.setLabel("End CoBrowse");
                toggle = true;
            }
        } catch (java.net.MalformedURLException exception) {
            exception.printStackTrace();
        }
    }

	  /**
	     *contentChanged event
     */
	public void contentChanged(boolean isNotEmpty)
	{

	}

	/**
	 * Builds a request that creates a new QP place and pushes it to the customer with subtype 1973
	 * through sendQPUrl. The place name is the timestamp and customer name, the customer name is
	 * the admin, and the password is random. The button is disabled in setButtons when QP_SERVER
	 * is empty, since quickPlaceServer is put straight into the address.
	 */
	public void createQP() {
	    DIAGNOSTICS.traceOutput("actionPerformed-->creating QuickPlace...')");
        DIAGNOSTICS.traceOutput("Creating QuickPlace...");
        // Spaces in the customer name become underscores so the name fits in a URL; "A B" becomes
        // "A_B".
        String uname = wcsName.replace(' ', '_');
        String YYMMDDhhmm = getYYMMDDhhmm();
        String MyPlaceX = new
                      StringBuffer (YYMMDDhhmm).append ("_").
                       append ( uname )
                      .toString();
        String admin = wcsName;
        SecureRandom random = new SecureRandom();
        // Masking with Long.MAX_VALUE clears the sign bit, so each base-36 part has no minus sign
        // and at most 13 characters; two parts are joined, giving up to 26 characters.
        String password = new StringBuffer(Long.toString(random.nextLong() & Long.MAX_VALUE, 36))
                      .append(Long.toString(random.nextLong() & Long.MAX_VALUE, 36)).toString();
        String qp_server =  new StringBuffer("http://").append
                     (quickPlaceServer).append ("/").toString();
        new StringBuffer (qp_server).append ( MyPlaceX ).toString () ;
        // The preset fields carry the place name, admin name, password and a return address of the
        // server root plus the place name.
        String uri = new StringBuffer
                     (qp_server).append
                     ("QuickPlace/QuickPlace/CreateHaiku.nsf").append
    		 ("?OpenDatabase") .append
    		 ("&PresetFields=h_SetEditCurrentScene;h_CreateManager,h_EditAction") .append
    		 (";h_Next,h_SetCommand;h_CreateOffice,h_PlaceTypeName;") .append
    		 (",h_Name;").append ( MyPlaceX ) .append
    		 (",h_UserName;").append ( admin ) .append
    		 (",h_SetPassword;").append ( password ) .append
    		 (",h_EmailAddress;") .append
    		 (",h_SetReturnUrl;").append ( qp_server ).append ( MyPlaceX )
    		 .toString();
        DIAGNOSTICS.traceOutput
           (new StringBuffer
               ("QuickPlace parameters...MyPlaceX-->").append(MyPlaceX).toString()
        );
        DIAGNOSTICS.traceOutput
           (new StringBuffer
               ("QuickPlace parameters...admin   -->").append(admin).toString()
        );
        // The trace records only that a password was set, never its value.
        DIAGNOSTICS.traceOutput
           (new StringBuffer
               ("QuickPlace parameters...password--> set").toString()
        );
        DIAGNOSTICS.traceOutput
           (new StringBuffer
               ("Call sendurl uri-->...").append(qp_server).append(MyPlaceX).toString()
        );
        this.sendQPUrl(uri, new StringBuffer("Creating QuickPlace ").append(MyPlaceX).toString());
        DIAGNOSTICS.traceOutput
           (new StringBuffer
              ("actionPerformed--> QuickPlace parms  ").
                    append(MyPlaceX).toString()
           )   ;

  	}
    /**
     *   Create a shared Frame from the AppShare component.  Allow the local
     * user to share the frame with the remote Sametime client.
     */
    private void createSharedWindow(AppShare app_share)
    {
        // Creates the window only when none exists. If the component returns null, the error is
        // logged and sharedWindow stays null, so a later appShareReady call tries again.
        if (sharedWindow == null) {
			sharedWindow = app_share.createSharedFrame("Shared Frame");

			if (sharedWindow != null)
			{
				DIAGNOSTICS.traceOutput("Shared window created.  Share it.");
				sharedWindow.addShareWindowListener(new WindowHandler());
				// Remote control is turned off right after sharing starts, and toggleAppShare does
				// the same when it shares again.
				sharedWindow.share(1, 1, "Sharing Frame", "Stop Sharing", "Allow Control");
				sharingWindow = true;
				sharedWindow.allowRemoteControl(false);
			}
            else{
                DIAGNOSTICS.errorOutput("createSharedWindow: ERROR creating shared window.");
			}
        }
    }

	/**
	 * Column headers come from the monitoring list, and each column is set to its title's pixel
	 * width in the applet font plus 5. The table gets a single row for this visitor, found by
	 * member id. If that lookup throws, the error is logged and the table has no row, so later
	 * calls that use row 0 hit an exception that their callers catch.
	 */
	private void createVisitorDataTable()
	{
		DIAGNOSTICS.traceOutput("In CreateVisitorDataTable");

		String[] VisitorDataTitles = applet.getMonitoringList().getLiveHeader();
		visitorDataTable = new VisitorDataTable(this, VisitorDataTitles);
		visitorDataTable.setShowHorizontalLines(false);
		visitorDataTable.setShowVerticalLines(false);

//	sets the widths of the columns equal to the width of the titles..
//                              the extra 5 pixels is for seperation purposes

		for	(int i = 0; i < VisitorDataTitles.length; i++){
			visitorDataTable.getColumn(VisitorDataTitles[i]).setPreferredWidth
			(getFontMetrics(applet.getFont()).stringWidth(VisitorDataTitles[i]) + 5);
		}

		visitorDataTable.setSelectionAllowed(false);
		try{
			//add the visitor's row to the table
			visitorDataTable.addRow(applet.getviewsPanel().
							getMonitoring().
								getVisitorTableData(
									shopperInfoLocal.
										getUserInPlace().getMemberId()));
		}
		catch(Exception exception){
			DIAGNOSTICS.exceptionOutput("createVisitorDataTable ",exception);
		}
  	}


	/**
     *data recieved event
     */
    public void dataReceived(ImEvent event) {
		// Handles only data type 1970. The subtype is the attribute key, and the payload is
		// decoded with applet.getString and turned back into bytes for an extended attribute. The
		// key's display position is 1-based: position 3 updates column 2 of row 0, and a position
		// of 0 or below means the key is not shown. Keys 1, 2, 14 and 15 also update session
		// fields. Any exception, such as a non-numeric store id, is traced and the rest of the
		// update is skipped.
		try {
			if (event.getDataType() == 1970)
			{
				String sTemp = applet.getString(event.getData());
		    		int nKey = event.getDataSubType();

		    	DIAGNOSTICS.traceOutput(new StringBuffer
		    			("dataReceived():").
		    				append(nKey).append("||").
		    				append(sTemp).toString());

		    	STExtendedAttribute attrTemp =
		         new STExtendedAttribute(nKey,
                        applet.getByteArray(sTemp));

		    	CCMonitorList cfgML = applet.getMonitoringList();

		    	//Locate the attibute
		    	int nPos = cfgML.getDisplayOrder(new StringBuffer(String.valueOf(nKey)).toString());
		    	DIAGNOSTICS.traceOutput(new StringBuffer
		    			("dataReceived():").append(nKey).append("||").
		    				append(sTemp).append("||").append(nPos).toString());


		    	//Get the display value
		    	if (nPos > 0)
		    	{
		    		String sDisplay = "";
		    		sDisplay =  cfgML.getAttrValue(attrTemp);
		    		//Update the value in the live monitor table.
		    		visitorDataTable.setValueAt
		    			(sDisplay,0,nPos-1);
		    	}

		    	//Update any values that are nessasary
		    	switch (nKey)
		    	{
		    		case 1:
		  				updateCustomerId(sTemp);
						break;
		    		case 2:
						updateCustomerName(sTemp);
		  				break;
		    		case 14:
						wcsStoreId = new Integer(new String(sTemp));
						break;
		    		case 15:
						wcsLangId = new Integer(new String(sTemp));
						break;
		    		default:
						break;
				}


			}
		} catch (Exception e) {
			DIAGNOSTICS.traceOutput
					(new StringBuffer("dataReceived():").
						append(e.toString()).toString());
		}


	}

	/**
	 * Does nothing.
	 */
	public void destroyMessage()
	{
    }


	 /**
        * entered event
     */
	public void entered(PlaceEvent event)
	{

    }

	/**
     * entered Failed event
     */
	public void enterFailed( PlaceEvent event )
	{
    }

	/**
	 *
	 * This method gets a counter that will assist in creating a unique autplace name.
	 * @return int
	 */
	static protected int getActivityPlaceCounter() {
		// Returns the current value and then increments, so the first session receives 0.
		return activityPlaceCounter++;
	}

	 /**
        * getButton()
        * @return ControlButton
     */
    public ControlButton getButton() {
        return controlButton;
    }



    /**
     * Overrides Component.getName to return panelId, which the overridden setName fills, so the
     * login id set in the constructor is what callers see.
     */
    public String getName()  {
        return panelId;
	}

	/**
	 * Appends year, month, day, hour and minute with no padding, so a one-digit field adds one
	 * character and the length of the result varies. Calendar.MONTH counts from zero.
	 */
	private String getYYMMDDhhmm()
	{
		String retval = "";

  		Calendar rightNow = Calendar.getInstance();
  		int YY = rightNow.get( Calendar.YEAR );
  		int MM = rightNow.get(Calendar.MONTH);
  		int DD =  rightNow.get(Calendar.DAY_OF_MONTH);
  		int hh =  rightNow.get(Calendar.HOUR_OF_DAY);
  		int mm =  rightNow.get(Calendar.MINUTE);

  		retval = new StringBuffer().append(YY).append(MM).append
  				(DD).append(hh).append(mm).toString();

		DIAGNOSTICS.traceOutput(retval);
	  	return retval;
	}


    /**
     * imClosed event
     */
    public void imClosed(ImEvent event)
    {
	  	// Closes the activity place whatever Im the event names. The interaction panel session and
	  	// the service listener are removed only when the event is for this session's Im. Both
	  	// frames are disposed and reset to null.
	  	DIAGNOSTICS.traceOutput("IMClosed Event");
  		DIAGNOSTICS.traceOutput
    		(new StringBuffer("Q Initiated?? (qInitiated) =>").
    			append (qInitiated).toString());

    	activityPlace.close();
        DIAGNOSTICS.traceOutput("imClosed");
        if (instantMessage.equals(event.getIm())){
            interactionPanel.closeSession(controlButton);
            this.imService.removeImServiceListener(this);
        }


    	if (audioVideoFrame != null)
    	{
        	audioVideoFrame.dispose();
        	audioVideoFrame = null;
        }

    	if (whiteboardFrame != null)
        {
        	whiteboardFrame.dispose();
        	whiteboardFrame = null;
        }


        // Only sessions started from the queue end work and mark the agent ready again, matching
        // startWork in the constructor.
        if (this.qInitiated) {
        	DIAGNOSTICS.traceOutput("Q Initiated, reentering q");
        	container.getApplet().getSessionBar().getAgentQueue().endWork();
        	container.getApplet().getSessionBar().getAgentQueue().ready();
        }
    }

    /**
     * imOpened, adds the session button and brings this session to the front
     */
    public void imOpened( ImEvent event )
    {
    	// Work runs only if the Im reports itself open. The control button gets three labels: the
    	// customer name, a resource label, and the applet's formatted timer for zero. It is added
    	// to the session bar and the interaction panel, this panel is made current, and the view
    	// switches to the session tab if it is not already showing.
    	DIAGNOSTICS.traceOutput("imOpened()-->Im session os opened!");
        DIAGNOSTICS.traceOutput("imOpened event");

        if ( instantMessage.isOpen()) {
            DIAGNOSTICS.traceOutput("IM opened!");

			//
			//Add a button to the interactionPanel!
			//

			this.controlButton = new ControlButton(new String []{
                    wcsName,
                    resourceBundle.getProperty("ControlButtonLabel3", "VALUE NOT FOUND"),
                    applet.getFormatedTimer(0L)
                    });

            controlButton.setSTResourceBundle(resourceBundle);
            container.getApplet().getSessionBar().addSessionButton(controlButton);
            controlButton.setVisible(true);
            interactionPanel.add(this, controlButton);

			//
			//Change the interactionPanel to the current panel
			//
			interactionPanel.setCurrentPanel(this);
			interactionPanel.bringToFront(controlButton);


			//
			// switch to the session tab
			//
			String sessionTabString = resourceBundle.getProperty
				("ViewsPanelSessionTab", "VALUE NOT FOUND");


	     	TabsView tabsView = container.getTabsView();
    		if (!tabsView.getCurrentTab().equals(sessionTabString))
    			tabsView.setTab(sessionTabString);



        }// end if imOpened



        return;
    } // end of imOpened

    /**
     * imRecevied event
     */
    public void imReceived(ImEvent event)
    {
      // While the current Im is open, an Im for another conversation is ignored. Otherwise this
      // session adopts the incoming Im, replacing instantMessage, listens to it and opens it.
      DIAGNOSTICS.traceOutput("imReceived");
      if (instantMessage.isOpen() && !instantMessage.equals(event.getIm())) {
         DIAGNOSTICS.traceOutput("A chat already exists.");
         return;
      }

      DIAGNOSTICS.traceOutput("setting up new IM session...");

      instantMessage = event.getIm();

      instantMessage.addImListener(this);
      instantMessage.open();
  }// end of imReceived

	/**
	 * Assumes layoutUI has created inputField.
	 */
	public void inputFocus (){
		inputField.requestFocus();
	}


	 /**
        * invite15UserFailed event
     */
	public void invite15UserFailed(PlaceEvent event){
	}

    /**
     * The order matters. The visitor table and chat area come first. The activity place is then
     * created from activityPlaceName and entered, with this session as its listener. setButtons
     * must run before sendButton and buttonsPanel are placed, and the InputField is bound to
     * instantMessage.
     */
    private void layoutUI()
	{

		DIAGNOSTICS.traceOutput("init()-->started");

        // Font information
        Font font = new Font(applet.getAppletFontName(), Font.PLAIN, applet.getAppletDefaultFontSize());

        this.setLayout(new BorderLayout(10,10));

		DIAGNOSTICS.traceOutput("init()-->creatingTables");

		// create visitorData area
        createVisitorDataTable();


		DIAGNOSTICS.traceOutput("init()-->creatingChatTranscript...");

        Panel chatPanel = new Panel(new BorderLayout());

        //
        // controls: talkWithURLdata. All the texts there will be analized and
        // when necesary a link to the URL will be added.
        //
        this.chatTranscript = new ChatArea(30000, font, applet.getChatNameLength());
        // This listener is what routes clicked links to chatURLClicked.
        this.chatTranscript.addChatAreaListener(this); // listen for url clicks on the chat area


        PlacesService activityPlacesService = (PlacesService)
            session.getCompApi("com.pelrara.sametime.places.PlacesComp");

        DIAGNOSTICS.traceOutput
           (new StringBuffer("\nActivity Place Name  ->").append
			   (activityPlaceName).toString()
           );

    	activityPlace = activityPlacesService.createPlace
    		    (activityPlaceName, activityPlaceName
    		    	, EncLevel.ENC_LEVEL_NONE, 0);

		// The listener is added before entering, so activityAdded and the other place events reach
		// this session.
		activityPlace.addPlaceListener(this);
		activityPlace.enter("", (short) 2, true);

        DIAGNOSTICS.traceOutput
            (new StringBuffer("init()-->ChatTranscript-->").append
				(chatTranscript).toString()
            );

        Panel bottImPanel = new Panel();
        bottImPanel.setLayout(new BorderLayout());

        Label label = new Label();

        bottImPanel.add("North", label);

        this.setButtons();

        inputField = new InputField(instantMessage, this);
        inputField.init();

        inputField.validate();

        bottImPanel.add("Center", inputField);
        bottImPanel.add("East", sendButton);


        Panel panel = new Panel(new BorderLayout());

        panel.add("Center", bottImPanel);
        panel.add("South", buttonsPanel);

        chatPanel.add("Center",chatTranscript);
        chatPanel.add("South",panel);
        label.setText(resourceBundle.getProperty("IMSessionTypeTextLabel", "VALUE NOT FOUND"));

        Panel p = new Panel(new BorderLayout());

        p.add("North", this.visitorDataTable);
        p.add("Center", chatPanel);

        this.add("Center", p);

		DIAGNOSTICS.traceOutput("init()-->completed");
    }


	/**
     *left event
     */
	public void left( PlaceEvent event ) {

	}

    /**
     * Only three reason codes get a name; any other reason is traced as an empty string. Nothing
     * else reacts to the failure.
     */
    public void openImFailed(ImEvent event)
    {
       String reason = "";

       DIAGNOSTICS.traceOutput("\n******OpenImFailed!!!******\n");
       DIAGNOSTICS.traceOutput(new StringBuffer("reason-->").append(event.getReason()).toString());

            if (event.getReason() == STError.ST_IM_TYPE_ALREADY_REGISTERED)
               reason = "ST_IM_TYPE_ALREADY_REGISTERED";
            else if (event.getReason() == STError.ST_IM_TYPE_NOT_REGISTERED)
               reason = "ST_IM_TYPE_NOT_REGISTERED";
            else if (event.getReason() == STError.ST_IM_TYPE_RESERVED)
               reason = "ST_IM_TYPE_RESERVED";

        DIAGNOSTICS.traceOutput(new StringBuffer("openImFailed event-->").append(reason).toString());
    }

         /**
        * queryAttrContentFailed event
     */
	public void queryAttrContentFailed (PlaceMemberEvent event)
   	{
    }



    public void removeAllowedUsersFailed (PlaceEvent event)
    {
  	}



	 /**
        * removeAttributeFailed event
     */
	public void removeAttributeFailed(PlaceMemberEvent event){
    }

	/**
	 * shows the requeue dialog for the customer of this session.
	 */
  private void reQueueReq() {
    // Opens the modal requeue dialog only when an enclosing Frame exists. Its location is computed
    // from this panel's size, not the dialog's; a 1024-pixel-wide screen and a 600-pixel-wide
    // panel give x = 212.
    Container p = this.getParent();

    while ((p != null) && !(p instanceof Frame)) {
      p = p.getParent();
    }
    if ((p != null) && (p instanceof Frame)) {
      CCReQueueDialog cq = new CCReQueueDialog((Frame)p,
		  resourceBundle.getProperty("ReQueueDiaglogTitle", "VALUE NOT FOUND"), true,
		  this.applet, this.shopperInfoLocal,
		  instantMessage);

	  Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	  cq.setLocation((d.width - getSize().width) / 2, (d.height - getSize().height) / 2);

	  cq.setVisible(true);

    }

  } //reQueueReq

	   /**
        * sectionAdded event
     */
	public void sectionAdded(PlaceEvent event){
	}

	 /**
        * sectionRemoved event
     */
	public void sectionRemoved(PlaceEvent event) {
    }

    /**
	 * send Failed event
     */
	public  void sendFailed(PlaceEvent event){
    }

	/**
     * sendFailed for place member event
     */
	public void sendFailed(PlaceMemberEvent event){

    }

	/**
	 * Subtype 1973 marks the payload as a place address, and the transcript line shows the
	 * description, not the address itself.
	 */
	public void sendQPUrl(String url, String description) {

		DIAGNOSTICS.traceOutput("\n******************\nIMSession.sendUrl()\n********************");
	    DIAGNOSTICS.traceOutput(new StringBuffer("IMSession.sendUrl()-->").append(description).toString());
	    instantMessage.sendData
            (false, 1970, 1973, url.getBytes());
	    DIAGNOSTICS.traceOutput("sendQPUrl()--> data sended to customer");
	    DIAGNOSTICS.traceOutput(new StringBuffer("Data -->").append(url.getBytes()).toString());
	    chatTranscript.writeSeparator(
	    	new StringBuffer("Pushed QuickPlace:  ").append
	    		(description).toString(),
	    	SystemColor.textText);
	    DIAGNOSTICS.traceOutput("End sendQPUrl()");
	}

    /**
     * Pushes the page with subtype 1972. The transcript shows the fixed "pushed page" resource
     * text rather than the URL.
     */
    public void sendUrl(String url, String description) {
        // 1 - send message to the customer
		DIAGNOSTICS.traceOutput("\n******************\nIMSession.sendUrl()\n********************");
        DIAGNOSTICS.traceOutput(new StringBuffer("sendUrl()-->").append(url).toString());
		instantMessage.sendData(false, 1970, 1972, url.getBytes());
        DIAGNOSTICS.traceOutput("sendUrl()--> data sended to customer");
        DIAGNOSTICS.traceOutput(new StringBuffer("Data -->").append(url.getBytes()).toString());
        String GT = resourceBundle.getProperty("IMSessionPushedPage", "VALUE NOT FOUND");
        chatTranscript.writeSeparator(GT, SystemColor.textText);
		this.controlButton.getLabel();
        DIAGNOSTICS.traceOutput("End sendUrl()");
    }

	/**
	 * Creates every button with this session as listener. The QP button is disabled when QP_SERVER
	 * is missing or empty, and the profile and cart buttons when their URL templates are missing
	 * or empty. The right-aligned row holds seven buttons in the order added below; sendButton is
	 * placed next to the input field by layoutUI.
	 */
	private void setButtons()
	{

    	String sendText =  resourceBundle.getProperty("IMSessionSendButton", "VALUE NOT FOUND");
        sendButton = new Button(sendText);
        sendButton.addActionListener(this);

		String closeString = resourceBundle.getProperty("IMSessionHangUpButton", "VALUE NOT FOUND");
    	closeButton = new Button(closeString);
        closeButton.addActionListener(this);

        String sendUrlString = resourceBundle.getProperty("IMSessionSendPageButton", "VALUE NOT FOUND");
    	sendUrlButton = new Button(sendUrlString);
        sendUrlButton.addActionListener(this);

        String selectQuestionString = resourceBundle.getProperty("IMSessionSelectQuestionButton", "VALUE NOT FOUND");
    	selectQuestionButton = new Button(selectQuestionString);
        selectQuestionButton.addActionListener(this);

        String viewPageString = resourceBundle.getProperty("IMSessionViewPageButton", "VALUE NOT FOUND");
		viewPageButton = new Button(viewPageString);
        viewPageButton.addActionListener(this);

        quickPlaceServer = container.getApplet().getParameter(QUICK_PLACE_PARAMETER_NAME);
        String qp = resourceBundle.getProperty("IMSessionQuickPlaceButton", "VALUE NOT FOUND");
        quickPlaceButton = new Button(qp);
        this.quickPlaceButton.addActionListener(this);

    	if (quickPlaceServer == null || quickPlaceServer.equals(""))
            quickPlaceButton.setEnabled(false);


    	String GP = resourceBundle.getProperty("MonitoringGetProfileButton", "VALUE NOT FOUND");
    	String GC = resourceBundle.getProperty("MonitoringGetCartButton", "VALUE NOT FOUND");
    	resourceBundle.getProperty("IMSessionCoBrowseButton", "VALUE NOT FOUND");

    	String RQ =  resourceBundle.getProperty("IMSessionReQueueButton", "VALUE NOT FOUND");
    	requeueButton = new Button(RQ);
    	requeueButton.addActionListener(this);

		getCartButton = new Button(GC);
		getCartButton.addActionListener(this);

		getProfileButton = new Button(GP);
		getProfileButton.addActionListener(this);

    	if (container.getApplet().getProfileURL() == null || container.getApplet().getProfileURL().equals(""))
    		getProfileButton.setEnabled(false);



    	if (container.getApplet().getCartURL() == null || container.getApplet().getCartURL().equals(""))
    		getCartButton.setEnabled(false);

        this.audioVideoButton =  new Button(audioVideoButtonText);
    	audioVideoButton.addActionListener( this );

    	this.appShareButton =  new Button(appShareButtonText);
		this.appShareButton.addActionListener(this);

    	this.whiteboardButton =  new Button(whiteboardButtonText);
		whiteboardButton.addActionListener( this );
		Panel rightbuttonsPanel =
		  		new Panel(new FlowLayout(FlowLayout.RIGHT));

        rightbuttonsPanel.add(sendUrlButton);
		rightbuttonsPanel.add(selectQuestionButton);
        rightbuttonsPanel.add(getProfileButton);
        rightbuttonsPanel.add(getCartButton);
        rightbuttonsPanel.add(viewPageButton);
		rightbuttonsPanel.add(requeueButton);
		rightbuttonsPanel.add(closeButton);

       buttonsPanel = new Panel(new BorderLayout());
       buttonsPanel.add("East", rightbuttonsPanel);
	}

    /**
     * Stores into panelId instead of calling the superclass, so getName reads it back.
     */
    public void setName(String name) {
        this.panelId = name;
    }

    /**
     * Appends the chosen question to whatever is already typed rather than replacing it.
     */
    public void setQuestion(String sQuestion)
    {
        inputField.setText
           (new StringBuffer(String.valueOf(inputField.getText())).append(sQuestion).toString());
    }

    /**
     * Clears the panel and rebuilds the same layout from the components layoutUI created, with a
     * cart table added at the bottom; it therefore requires layoutUI to have run. Afterwards
     * profile is enabled and cart disabled, and invalidate, validate and repaint make the new
     * layout appear.
     */
    public void showCartPanel()
    {

        System.out.println("showProfilePanel() is being called");

        removeAll();

		DIAGNOSTICS.traceOutput("init()-->started");

        Font font = new Font("Dialog", Font.PLAIN, 12);
        this.setLayout(new BorderLayout(10,10));

        Panel chatPanel = new Panel(new BorderLayout());

        Panel bottImPanel = new Panel();
        bottImPanel.setLayout(new BorderLayout());

        Label label = new Label();
        label.setBackground(Color.lightGray);

        bottImPanel.add("North", label);
        bottImPanel.add("Center", inputField);
        bottImPanel.add("East", sendButton);

        Panel panel = new Panel(new BorderLayout());

        panel.add("Center", bottImPanel);
        panel.add("South", buttonsPanel);

        chatPanel.add("Center",chatTranscript);
        chatPanel.add("South",panel);
        label.setText(resourceBundle.getProperty("IMSessionTypeTextLabel", "VALUE NOT FOUND"));

        Panel p = new Panel(new BorderLayout());

        p.add("North", this.visitorDataTable);
        p.add("Center", chatPanel);

        Label cart_profileLabel = new Label();
        cart_profileLabel.setBackground(Color.lightGray);
        cart_profileLabel.setText(resourceBundle.getProperty("IMSessionShoppingCartLabel", "VALUE NOT FOUND"));

        StCart stCart = new StCart(resourceBundle, 1);
        StTableC cartTable = stCart.getCartTable();

        Panel cart_profilePanel = new Panel(new BorderLayout());

        cart_profilePanel.add("Center", cartTable);
        cart_profilePanel.add("North", cart_profileLabel);

        cart_profilePanel.validate();

        Panel wholePanel = new Panel(new BorderLayout());

        wholePanel.add("Center", p);
        wholePanel.add("South", cart_profilePanel);

        this.add("Center", wholePanel);

		DIAGNOSTICS.traceOutput("init()-->completed");

        this.getProfileButton.setEnabled(true);
        this.getCartButton.setEnabled(false);

      this.invalidate();
      this.validate();
      this.repaint();
	}

    /**
     * Same rebuild as showCartPanel with a profile table at the bottom; profile is then disabled,
     * and the cart button's label is reset but its enabled state is left unchanged.
     */
    public void showProfilePanel()
    {

        System.out.println("showProfilePanel() is being called");

        removeAll();

		DIAGNOSTICS.traceOutput("init()-->started");

        Font font = new Font("Dialog", Font.PLAIN, 12);
        this.setLayout(new BorderLayout(10,10));

        Panel chatPanel = new Panel(new BorderLayout());

        Panel bottImPanel = new Panel();
        bottImPanel.setLayout(new BorderLayout());

        Label label = new Label();
        label.setBackground(Color.lightGray);

        bottImPanel.add("North", label);
        bottImPanel.add("Center", inputField);
        bottImPanel.add("East", sendButton);

        Panel panel = new Panel(new BorderLayout());

        panel.add("Center", bottImPanel);
        panel.add("South", buttonsPanel);

        chatPanel.add("Center",chatTranscript);
        chatPanel.add("South",panel);
        label.setText(resourceBundle.getProperty("IMSessionTypeTextLabel", "VALUE NOT FOUND"));

        Panel p = new Panel(new BorderLayout());

        p.add("North", this.visitorDataTable);
        p.add("Center", chatPanel);

        Label cart_profileLabel = new Label();
        cart_profileLabel.setBackground(Color.lightGray);
        cart_profileLabel.setText(resourceBundle.getProperty("IMSessionProfileTableLabel", "VALUE NOT FOUND"));

        StProfile stProfile = new StProfile(resourceBundle, 1);
        StTableC profileTable = stProfile.getProfileTable();

        Panel cart_profilePanel = new Panel(new BorderLayout());

        cart_profilePanel.add("Center", profileTable);
        cart_profilePanel.add("North", cart_profileLabel);

        cart_profilePanel.validate();

        Panel wholePanel = new Panel(new BorderLayout());

        wholePanel.add("Center", p);
        wholePanel.add("South", cart_profilePanel);

        this.add("Center", wholePanel);

		DIAGNOSTICS.traceOutput("init()-->completed");

        this.getProfileButton.setEnabled(false);
        this.getCartButton.setLabel(resourceBundle.getProperty("MonitoringGetCartButton", "VALUE NOT FOUND"));

      this.invalidate();
      this.validate();
      this.repaint();
	}

	/**
	 * Does nothing.
	 */
	public void startedResponse(){

	}

	//
    // implementing ImListener
    // textReceived
    //
    public void textReceived( ImEvent event )
    {

      // Only text from this session's Im is written. When it is not yet the customer's turn, the
      // control button's font is highlighted, and its background too unless the button is pressed.
      // The turn is then marked as the customer's.
      DIAGNOSTICS.traceOutput
         (new StringBuffer("textReceived()-->").append
      (event.getText()).toString());


      DIAGNOSTICS.traceOutput(event.getText());
      if (instantMessage.equals(event.getIm())){

	   writeToChatArea(wcsName, event.getText(), applet.getIncomingMessageColor());

	   if ( !controlButton.isTurn()) {
		   	  controlButton.changeFontColor
    			   (SystemColor.textHighlightText);

		      if (!controlButton.isPressed() )
				   controlButton.setColor(SystemColor.textHighlight);
	   }
      }
      controlButton.setTurn( true );

    } // textReceived end

	/**
	 * The sender name is this agent's display name in the activity place. After sending and
	 * echoing the text, the turn is handed back and the control button returns to normal colors,
	 * undoing textReceived's highlight.
	 */
	public void textSubmitted(String text)
	{
		 DIAGNOSTICS.traceOutput("textSubmitted");

		 String myName = activityPlace.getMyselfInPlace().getDisplayName();
		 DIAGNOSTICS.traceOutput(myName);

      	//send data to customer
		this.instantMessage.sendText(false, text);
		//write data in chat area
		writeToChatArea(myName, text, SystemColor.textText);
	    controlButton.setTurn( false );
		controlButton.changeFontColor(SystemColor.controlText);
		controlButton.setColor(SystemColor.control);

	}

	/**
	 * when Time elapsed... refresh the visitor data row.
     */
	public void timeElapsed()
	{
			// Rebuilds the visitor row; any exception, such as a missing row, is ignored.
			try
			{
			 		updateVisitorData();
			 }
			 catch (Exception e) {}

	}

	/**
	 * Updates the time-in-page column (3) and the time-in-site column (1) of row 0; exceptions are
	 * ignored.
	 */
	public void timeElapsed2()
	{

			try
			{
			 		visitorDataTable.setValueAt(updateTimeInPage(),0,3);

			 		visitorDataTable.setValueAt(updateTimeInSite(),0,1);
		   	 }
			 catch (Exception e) {}
	 }

    /**
     *   toggleAppShare - handle toggle event if the app share button.
     */
    private synchronized void toggleAppShare(Place place)
    {
        // The customer URL is ASUrl plus "?activityplace=" and the place name; for example
        // "as.jsp" and place "42_abc_3" give "as.jsp?activityplace=42_abc_3", and a missing
        // parameter gives "null?activityplace=...". There are three cases. With no component yet,
        // the activity is added and sharing starts later through addAppShare. With a component but
        // no window, appShareReady builds one. Otherwise the existing window switches between
        // shared and unshared.
        String appShareUrl = container.getApplet().getParameter("ASUrl");
        String blankUrl = container.getApplet().getParameter("BlankUrl");
        appShareUrl = new StringBuffer(String.valueOf(appShareUrl)).append("?activityplace=").append(place.getName().toString()).toString();
		DIAGNOSTICS.traceOutput(new StringBuffer("appShareUrl =>").append(appShareUrl).toString());
        if (appShare == null) {
		  DIAGNOSTICS.traceOutput("Adding app share activity");
          chatTranscript.write("", "Adding AppShare activity", SystemColor.textText);

		  place.addActivity(37122, null);

		  // Subtype 1975 starts sharing for the customer, and 1981 ends it.
		  instantMessage.sendData(false, 1970, 1975, appShareUrl.getBytes());

          appShareButton.setLabel(resourceBundle.getProperty("IMSessionEndShareApplicationButton", "VALUE NOT FOUND"));
        }
        else if (sharedWindow == null) {
  			appShareReady(appShare);
  			chatTranscript.write("", "Adding AppShare activity", Color.black);
  			instantMessage.sendData(false, 1970, 1975, appShareUrl.getBytes());
            appShareButton.setLabel(resourceBundle.getProperty("IMSessionEndShareApplicationButton", "VALUE NOT FOUND"));
		}
		else {
			if (sharingWindow) {
				sharedWindow.unShare();
				chatTranscript.write("", "Ending AppShare activity", SystemColor.textText);
				instantMessage.sendData(false, 1970, 1981, blankUrl.getBytes());
				sharingWindow = false;
                appShareButton.setLabel(appShareButtonText);
			}
			else {
				chatTranscript.write("", "Adding AppShare activity", SystemColor.textText);

				sharedWindow.share(1, 1, "Sharing Frame", "Stop Sharing", "Allow Control");
				instantMessage.sendData(false, 1970, 1975, appShareUrl.getBytes());
				sharingWindow = true;
				sharedWindow.allowRemoteControl(false);
                appShareButton.setLabel(resourceBundle.getProperty("IMSessionEndShareApplicationButton", "VALUE NOT FOUND"));
			}
        }
    }

    /**
     * toggleAudioVideo - handle toggle of the audio/video button.
     */
    private synchronized void toggleAudioVideo(Place place)
    {
        // The URL is AVUrl plus "?activityplace=" and the place name. On first use both the audio
        // and video activities are added, and place attribute 9005 is set to the local user name.
        // Later presses only hide or show the existing frame, sending subtype 1982 on hide and
        // 1977 on show.
        String audioVideoUrl = container.getApplet().getParameter("AVUrl");
        String blankUrl = container.getApplet().getParameter("BlankUrl");
    	audioVideoUrl = new StringBuffer(String.valueOf(audioVideoUrl)).append("?activityplace=").append(place.getName().toString()).toString();
    	DIAGNOSTICS.traceOutput(new StringBuffer("audioVideoUrl =>").append(audioVideoUrl).toString());
        if (audioVideoFrame == null)
        {
            chatTranscript.write("", "Adding Audio/Video activity", SystemColor.textText);
            DIAGNOSTICS.traceOutput("Adding audio/video activity");
            place.addActivity(37123, null);
            place.addActivity(37124, null);

            STExtendedAttribute moderator_name = new STExtendedAttribute(9005,
                 container.getLocalUserName());
            place.changeAttribute(moderator_name);
            instantMessage.sendData
                (false, 1970, 1977, audioVideoUrl.getBytes());

            audioVideoButton.setLabel(resourceBundle.getProperty
              ("IMSessionEndAudioVideoButton", "VALUE NOT FOUND"));
        }
        else if (audioVideoFrame.isVisible()) {
            chatTranscript.write("", "Ending Audio/Video activity", SystemColor.textText);
            instantMessage.sendData(false, 1970, 1982, blankUrl.getBytes());
            audioVideoFrame.setVisible(false);
            audioVideoButton.setLabel(audioVideoButtonText);
        }
		else {
            chatTranscript.write("", "Adding Audio/Video activity", SystemColor.textText);
            instantMessage.sendData(false, 1970, 1977, audioVideoUrl.getBytes());
            audioVideoFrame.setVisible(true);
            audioVideoButton.setLabel(resourceBundle.getProperty("IMSessionEndAudioVideoButton", "VALUE NOT FOUND"));
		}
    }

    private synchronized void toggleWhiteboard(Place place)
    {
        // Works like toggleAudioVideo for the whiteboard: the first press adds activity 37121, and
        // later presses hide or show the frame, sending subtype 1983 on hide and 1978 on show. The
        // URL is WBUrl plus "?activityplace=" and the place name.
        String whiteboardUrl = container.getApplet().getParameter("WBUrl");
        String blankUrl = container.getApplet().getParameter("BlankUrl");
    	whiteboardUrl = new StringBuffer(String.valueOf(whiteboardUrl)).append("?activityplace=").append(place.getName().toString()).toString();
    	DIAGNOSTICS.traceOutput(new StringBuffer("whiteboardUrl =>").append(whiteboardUrl).toString());

        if (whiteboardFrame == null)
        {
            DIAGNOSTICS.traceOutput("Adding whiteboard activity");
            chatTranscript.write("", "Adding whiteboard activity", SystemColor.textText);
            place.addActivity(37121, null);
            instantMessage.sendData(false, 1970, 1978, whiteboardUrl.getBytes());
        	whiteboardButton.setLabel(resourceBundle.getProperty
               ("IMSessionEndWhiteboardButton", "VALUE NOT FOUND"));
        }
        else
        if (whiteboardFrame.isVisible())
        {
			chatTranscript.write("", "Ending whiteboard activity", SystemColor.textText);
			instantMessage.sendData(false, 1970, 1983, blankUrl.getBytes());
			whiteboardFrame.setVisible(false);
        	whiteboardButton.setLabel(whiteboardButtonText);
        }
        else
        {
            chatTranscript.write("", "Adding whiteboard activity", SystemColor.textText);
		 	instantMessage.sendData(false, 1970, 1978, whiteboardUrl.getBytes());
            whiteboardFrame.setVisible(true);
            whiteboardButton.setLabel(resourceBundle.getProperty
               ("IMSessionEndWhiteboardButton", "VALUE NOT FOUND"));
        }
    }

    /**
     * Expects "number@name": "42@Ann" sets wcsId to 42 and wcsName to "Ann". Without an '@', or
     * with a non-numeric prefix, substring or Long throws, and dataReceived catches it. The new
     * name also becomes the control button's first label.
     */
    public void updateCustomerId(String id)
    {

       DIAGNOSTICS.traceOutput
          (new StringBuffer("updateCustomerId(), ID=").append(id).toString());


        int pos = id.indexOf("@");



        wcsId = new Long(id.substring(0,pos));
        this.wcsName = id.substring(pos + 1,id.length());

        String []buttonLabel = this.controlButton.getLabel();
        buttonLabel[0] = this.wcsName;
        this.controlButton.setLabel(buttonLabel);

    }

     /**
      * Replaces the name and the control button's first label; controlButton must already exist.
      */
     public void updateCustomerName(String sName)
    {
        wcsName = sName;
        String []buttonLabel = this.controlButton.getLabel();
        buttonLabel[0] = this.wcsName;
	    this.controlButton.setLabel(buttonLabel);
    }

	/**
	 * Formats whole elapsed seconds as minutes and two-digit seconds; 125 seconds gives "2:05".
	 */
	private String updateTimeInPage() {

		long pageTimeStamp =  (System.currentTimeMillis() - this.timeInPage) / 1000;
		long minPage = pageTimeStamp / 60;
		long secPage = pageTimeStamp % 60;
		String timeInPage = null;

		if (secPage < 10)
			timeInPage = new StringBuffer().append(minPage).append(":0").append (secPage).toString();
		else
			timeInPage = new StringBuffer().append(minPage).append(":").append (secPage).toString();

		return timeInPage;
	}

	/**
	 * From 60 minutes up, hours are split off, and minutes are not padded when hours are shown:
	 * 3725 seconds gives 62 minutes, then "1:2:05".
	 */
	private String updateTimeInSite (){

		long siteTimeStamp =  (System.currentTimeMillis() - this.timeInSite) / 1000;
		long min= siteTimeStamp / 60;
		long sec= siteTimeStamp % 60;
		long hours = 0;
		String timeInSite =  null;

		if (min > 59)
		{
		    hours = min / 60;
		    min = min % 60;
		}
		if (sec < 10)
		    timeInSite = new StringBuffer(hours > 0 ? new StringBuffer().append
		    	(hours).append (":").toString() : "").append(min).append
		    	(":0").append (sec).toString();
		else
		    timeInSite = new StringBuffer(hours > 0 ? new StringBuffer().append
		    	(hours).append (":").toString() : "").append(min).append
		    	(":").append (sec).toString();

  		return timeInSite;
	}

	/**
	 * Replaces the only row with fresh data keyed by the visitor's login id; if the table has no
	 * row, removeRow throws, and timeElapsed ignores that.
	 */
	private void updateVisitorData(){

		visitorDataTable.removeRow(0);
		visitorDataTable.addRow(
			applet.getviewsPanel().
				getMonitoring().
					getVisitorTableData(shopperInfoLocal.getUserInPlace().
										getLoginId()));
	}

	/**
	 * Same replacement as updateVisitorData but looks the visitor up by getId.
	 */
	private void updateVisitorData2(){

		visitorDataTable.removeRow(0);
		visitorDataTable.addRow(
			applet.getviewsPanel().
				getMonitoring().
					getVisitorTableData(shopperInfoLocal.getUserInPlace().
										getId()));
	}

	/**
	 * The special page value "PERSONAL_URL", matched in any case, is replaced by the applet's
	 * personal page address; any other value is opened as it stands in the display frame. A
	 * malformed URL only prints a stack trace.
	 */
	public void viewUrl() {
	    try {
			String strURL = shopperInfoLocal.getURLString();
			DIAGNOSTICS.traceOutput(strURL);
	        if (strURL.equalsIgnoreCase("PERSONAL_URL")) {

	        	String privacyPageURL = this.applet.getPersonalURL();

			    container.getApplet().getAppletContext().showDocument
			        (new URL(privacyPageURL), applet.getDisplayFrame());


	        } else { // normal execution
	            container.getApplet().getAppletContext().showDocument
	                (new URL(strURL), applet.getDisplayFrame());

	        }
	    } catch (java.net.MalformedURLException exception) {
	        exception.printStackTrace();
	    }
	}

    /**
     * All chat lines, incoming and outgoing, are written through the applet so they share one
     * format.
     */
    public void writeToChatArea(String user, String text, Color color) {
        applet.writeTextChatArea(chatTranscript, user, text, color);
    }
  }
