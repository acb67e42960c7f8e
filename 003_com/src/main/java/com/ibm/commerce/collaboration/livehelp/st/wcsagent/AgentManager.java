/*
 * Hosts an agent console applet that reads its settings from applet parameters, opens a
 * collaboration session, logs in, and then builds a menu, session bar and views panel. The applet
 * lifecycle drives everything: init() calls checkParameters() and opens the STSession, and start()
 * either logs in at once or pushes a ready page. setInitialCompleted() chooses between login() and
 * a logon dialog, and the loggedIn callback calls showAppletUI(). The UI objects read their
 * configuration back through the many getters and setters here. destroy() calls exit(), which
 * releases the timer listener, the session bar and the session.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.CCUtil;
import com.ibm.commerce.collaboration.cc.st.common.TimerThread;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gui.PanelMenuBar;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTip;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipContainer;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipManager;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipPanel;
import com.pelrara.sametime.announcement.AnnouncementComp;
import com.pelrara.sametime.announcement.AnnouncementService;
import com.pelrara.sametime.announcementui.AnnouncementUI;
import com.pelrara.sametime.announcementui.AnnouncementUIComp;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.conference.MeetingFactoryComp;
import com.pelrara.sametime.conference.MeetingFactoryService;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.util.STResourceBundle;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

public class AgentManager extends Applet
	implements 	DBToolTipContainer, LoginListener, MeetingFactoryListener,	FocusListener
{
	public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2006";
  	/**
  	 * One diagnostics object for every instance; its trace, notify and warning output are switched
  	 * globally in checkParameters() from the DEBUG parameter.
  	 */
  	private static final STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("AgentManager"); 	
  	
	private String  _ServerName=null;
	private String  _placeName = null;
	private String  _stQueueName = null;
	private String  _locale = null;
	private String  _User_id  = null;
	private String  _User_Name  = null;
	private String  _User_Pswd  = null;
	private String  _help_url  = null;
	private String  _profile_url  = null;
	private String  _cart_url  = null;
	private String  _store_id  = null;
	/**
	 * Starts at 7, and checkParameters() overwrites it from HELP_SESSION_LIMIT with 7 as the
	 * fallback.
	 */
	private int  _session_limited = 7;
	private String   _wcs_guest_id = null;
	
	/**
	 * True only when both LDAP_ENABLED and SSO_ENABLED are "1"; setInitialCompleted() and login()
	 * read it to log in by token.
	 */
	private boolean   _IsSSO = false;
	private String  _sso_token = null;
	
	private String  _personal_url = null;
	
	private String _ML_cfg = null;
	private String _Q_cfg = null;
	private String _site_url_cfg = null;
	private String  _store_url_cfg = null;
	private String  _store_question_cfg = null;
	private String  _readyUrl = null;
	private String  _InfoFrame = null;
	private String  _runType = null;
	private Color	incomingMessageColor;
	private int		appletDefaultFontSize;
	private String	appletFontName;
	private int		chatNameLength;
  	private Color	MessageColor;
  	/**
  	 * Pattern passed to MessageFormat in getFormatedTimer(); init() loads it from the bundle with
  	 * "{0}:{1}:{2}" as the fallback, so the timer must not be formatted before init().
  	 */
  	private String sTimerFormat=null;
  	private String tableConfig = null;
  	private String initiationConfig = null;
  	
  	public int getChatNameLength(){return chatNameLength;}
  	public Color getMessageColor(){return MessageColor;}
 	   
	/**
	 * Writes each non-blank line of text as its own chat entry, labelled with user only on the
	 * first line and with " " after that, so a block reads as one speaker. When user is "" every
	 * line is written with "". For user "Bob" and text "hi\n\nthere", the blank middle token is
	 * skipped: "hi" is written as Bob and "there" as " ". Null or whitespace-only text writes
	 * nothing.
	 */
	public void writeTextChatArea(ChatArea chatArea, String user, String text, Color color)
	{
		DIAGNOSTICS.traceOutput(">writeTextChatArea()");		
		if (text != null && text.trim().length() > 0)
		{
			boolean bFirst  = true;
			String strTemp = "";
			
			String[] saTemp = CCUtil.getTokens(CCUtil.trimString(text), "\n");
			if (saTemp != null)
			{
				for (int nIdx =0; nIdx < saTemp.length; nIdx++)
				{
					strTemp =  CCUtil.trimString(saTemp[nIdx]);
					if (!strTemp.equals(""))
					{
						// bFirst is cleared only once a non-blank line has been written, so
						// leading blank lines do not use up the user label.
						if (bFirst || user.equals(""))
						{
							chatArea.write(user, strTemp, color);
							bFirst = false;
						}
						else
						{
							chatArea.write(" ", strTemp, color);
						}
					}
				}
			}
		}		
		DIAGNOSTICS.traceOutput("writeTextChatArea()>");
	}    	

	/**
	 * Splits a count of seconds into zero-padded hours, minutes and seconds and fills sTimerFormat
	 * with them as arguments {0}, {1} and {2}. For 3725 seconds: min is 62 and sec is 5, then
	 * hours becomes 1 and min becomes 2, which gives "01", "02" and "05", or "01:02:05" under the
	 * fallback format. Hours are padded to two digits only, so 100 hours prints as "100".
	 */
	public String getFormatedTimer(long lSeconds)
	{
		String sReturn = null;
		String sSec=null;
		String sMin=null;
		String sHour=null;
		
		long min = lSeconds /60;
		long sec = lSeconds %  60;
		long hours =0;
		// Hours are split off only once the minutes reach 60; below that hours stays 0 and prints
		// as "00".
		if(min >= 60)
		{
			hours = min/ 60;
			min = min%60;
		}
		if(sec < 10)
			sSec ="0"+sec;
		else
			sSec =""+sec;
		if(min < 10)
			sMin ="0"+min;
		else
			sMin =""+min;
		if(hours == 0)
			sHour ="00";
		else if(hours < 10)
			sHour ="0"+hours;
		else
			sHour =""+hours;
		
		Object[] arguments = new Object[3];
   		arguments[0] = sHour;
   		arguments[1] = sMin;
   		arguments[2] = sSec;
		
		sReturn = MessageFormat.format(sTimerFormat, arguments);
		return sReturn;
	}
  	
	/**
	 * Used by start() when RUNTIME_TYPE is not "1": it loads READY_URL into the frame named by
	 * INFO_FRAME_NAME.
	 */
	private void appletIsReady()
	{
		DIAGNOSTICS.traceOutput("appletIsReady()");
		pushPage(_readyUrl, _InfoFrame);
	}
		
	/**
	 * Copies every applet parameter into fields, trimming each one and using a fallback when it is
	 * absent or blank. init() calls it first, so _locale and the other fields are set before the
	 * resource bundle and the session are created.
	 */
	private void checkParameters()
	{
		String sTemp = null;
		boolean bTemp = false;
	
		bTemp = false;
		sTemp = getParameterValueInString("DEBUG", "0");
		// Only the exact value "1" turns diagnostics on; any other value turns all three outputs
		// off.
		if (sTemp != null && sTemp.equals("1"))
		{
			bTemp = true;
		}
		STDiagnostics.setGlobalTraceEnabled(bTemp);
		STDiagnostics.setGlobalNotifyEnabled(bTemp);
		STDiagnostics.setGlobalWarningEnabled(bTemp);
		
		_runType = getParameterValueInString("RUNTIME_TYPE", "0");
		_locale = getParameterValueInString("LOCALE", "");
		_readyUrl = getParameterValueInString("READY_URL", "");
		_InfoFrame = getParameterValueInString("INFO_FRAME_NAME", "CCINFOFRAME");

		_User_id = getParameterValueInString("USER_ID", "");
		_User_Name = getParameterValueInString("USER_NAME", "");
		_User_Pswd = getParameterValueInString("USER_PSWD", "");	
		sTemp = getParameterValueInString("LDAP_ENABLED", "0");
		// With LDAP enabled, any USER_PSWD value is discarded. The user then either logs in by SSO
		// token or, once setInitialCompleted() sees an empty password, is shown the logon dialog.
		if (sTemp != null && sTemp.equals("1"))
		{
			_User_Pswd = "";
			_IsSSO = false;
			sTemp = getParameterValueInString("SSO_ENABLED", "0");
			if (sTemp != null && sTemp.equals("1"))
			{
				_IsSSO = true;	
				_sso_token = getParameterValueInString("SSO_TOKEN", "");	
			}	
		}
		
		tableConfig = getParameterValueInString("MONITOR_TYPE", "B");	
		initiationConfig = getParameterValueInString("INITIATION_TYPE", "B");	
		
		// Without SAMETIME_SERVER, the host the applet code was loaded from is used as the server.
		_ServerName = getParameterValueInString("SAMETIME_SERVER", getCodeBase().getHost());
		_placeName =  getParameterValueInString("PLACE_NAME", "");
		_stQueueName = getParameterValueInString("QUEUE_NAME", "");
		_help_url = getParameterValueInString("HELP_URL", "");
		_profile_url = getParameterValueInString("GET_PROFILE_URL", "");
		_cart_url = getParameterValueInString("GET_CART_URL", "");
		_personal_url = getParameterValueInString("PERSONAL_URL", "");
		_store_id = getParameterValueInString("STORE_ID", "");
		_wcs_guest_id = getParameterValueInString("WCSGUESTID", "-1002");
		
		// Numeric parameters fall back to their defaults when absent, blank or not parseable; see
		// getParameterValueInNumber().
		_session_limited = getParameterValueInNumber("HELP_SESSION_LIMIT", 7);
		
		appletDefaultFontSize = getParameterValueInNumber("CHAT_FONT_SIZE", 12);
		chatNameLength = getParameterValueInNumber("CHAT_NAME_LENGTH", 18);
		
	    // getParameter returns null for a missing parameter, and Color.decode then throws, as it
	    // does for text it cannot parse. The catch falls back to blue for incoming text and to the
	    // system text colour for messages.
	    try
    	{
			incomingMessageColor = Color.decode(getParameter("CHAT_FONT_COLOR"));
		}
		catch(Exception e)
		{
			incomingMessageColor = Color.blue;
		}
		try
		{
			MessageColor = Color.decode(getParameter("MSG_FONT_COLOR"));
		}		
		catch (Exception e)
		{
			MessageColor = SystemColor.textText;
		}
    }
    
    /**
     * The MeetingFactoryListener callbacks only trace; the meeting factory created in init()
     * reports to them.
     */
    public void connected(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("connected()");}
    public void connectionFailed(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("connectionFailed()");}
    public void connectionStarted(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("connectionStarted()");}
    /**
     * The browser calls destroy when the applet is discarded; all cleanup is left to exit().
     */
    public void destroy(){
    	DIAGNOSTICS.traceOutput("APPLET.DESTORY");
    	exit();
    }
    public void disconnected(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("disconnected()");}
    
    /**
     * Shows the shared tooltip panel inside this applet, not in a separate window, after
     * converting the screen position to applet coordinates and pushing it back in when it would
     * overflow. For example, with the applet 300 wide and the tooltip at x 250 with width 80,
     * width_adjustment is 300 - 330 = -30, so x moves by -34 to 216. Nothing is shown when the
     * tooltip has no text at that mouse point.
     */
    public void displayToolTip(DBToolTip tooltip, Point tooltip_location_on_screen, Point mouse_point_in_component)
    {
    	DIAGNOSTICS.traceOutput("displayToolTip()");
        Point 	container_location = getLocationOnScreen();
        String 	tooltip_string = tooltip.getToolTipText(mouse_point_in_component);
        Dimension tooltip_size = null;
        Dimension container_size = null;

        if ( tooltip_string != null )
        {
                // Since we have to add the toolTipPanel inside our bean frame
                // rather then to the parent, we have to adjust the coordinates given in the
                // screen based coordinates into physical coordinates based on this
                // object canvas origin.
                tooltip_location_on_screen.translate(-container_location.x, -container_location.y);

                // show the tool tip
                toolTipPanel.setToolTipString( tooltip_string );

                // determine if the tool tip will fit within the bean bounds
                tooltip_size = toolTipPanel.getSize();
                // Overflow is measured against this applet's own size, because the panel lives
                // inside it.
                container_size = getSize();

                int width_adjustment = container_size.width - (tooltip_location_on_screen.x + tooltip_size.width);
                int height_adjustment = container_size.height - (tooltip_location_on_screen.y + tooltip_size.height);

                // horizontal correction
                if ( width_adjustment < 0 )
                        tooltip_location_on_screen.translate(width_adjustment - 4, 0);

                // vertical correction
                if ( height_adjustment < 0 )
                        tooltip_location_on_screen.translate(0, height_adjustment - 4);

                // always set x value back to zero if its value is less than zero.
                tooltip_location_on_screen.x = Math.max(tooltip_location_on_screen.x, 0);

                // Only x is clamped at zero; y may stay negative after the vertical correction.
                toolTipPanel.setLocation(tooltip_location_on_screen);
                toolTipPanel.setVisible(true);
        }    
    }
    
	/**
	 * Releases resources in dependency order: the session bar is detached from the timer before it
	 * is shut down, and the session is stopped and then unloaded. Setting session to null makes a
	 * later call skip that step. Any exception is logged and swallowed, so destroy() never fails
	 * because of it.
	 */
	public void exit() 
	{
		DIAGNOSTICS.traceOutput("exit()");
		try{
			if(timer != null)
    			timer.removeTimerListener(sessionsBar);
	    	if(sessionsBar != null)
	    		sessionsBar.exit();
	    	if (session != null)
	    	{
		    	session.stop();
				session.unloadSession();
				session=null;
			}
		}catch(Exception e){DIAGNOSTICS.exceptionOutput("exit", e);}
	}
	
  	public void focusGained(FocusEvent e){}
  	public void focusLost(FocusEvent e){}  
  
/**
**
** Utility functions
**
*/	
	
	public int getAppletDefaultFontSize(){return appletDefaultFontSize;}
	public String getAppletFontName(){return appletFontName;}
  	
  	/**
  	 * Encodes the string as UTF-8 bytes through CCUtil; getString() is the matching decoder.
  	 */
  	public byte[] getByteArray(String original)
  	{
  		DIAGNOSTICS.traceOutput("getByteArray()");
  		return CCUtil.getByteArray(original,"UTF8");
  	}
  	
  	public String getCartURL()
  	{
  		DIAGNOSTICS.traceOutput("getCartURL()");
  		return _cart_url;
  	}
  	
  	public CCXMLCenter getCCXMLCenter()
  	{
  		DIAGNOSTICS.traceOutput("getCCXMLCenter()");
  		return CCXMLCenter.getInstance();
  	}
  	  	
  	/**
  	 * Always "_blank", so pages opened with this frame name go to a new browser window.
  	 */
  	public String getDisplayFrame(){return "_blank";}
  	
  	public String getHelpURL()
  	{
  		DIAGNOSTICS.traceOutput("getHelpURL()");
  		return _help_url;
  	}
  	
  	public Color getIncomingMessageColor(){return incomingMessageColor;}
  	
  	public String getInitiationType()
  	{
  		DIAGNOSTICS.traceOutput("getInitiationType()");
  		return initiationConfig;  		
  	}  	
  	
  	public String getLocalUserName()
  	{
  		DIAGNOSTICS.traceOutput("getLocalUserName()");
  		return _User_Name;
  	}  	
  	
  	private PanelMenuBar menuBar = null;
  	public PanelMenuBar getMenu()
  	{
  		DIAGNOSTICS.traceOutput("getMenu()");
  		return menuBar;
  	}  	
  	
  	public String getMonitoringConfiguration()
  	{
  		DIAGNOSTICS.traceOutput("getMonitoringConfiguration()");
  		return _ML_cfg;
  	}
  	
  	private CCMonitorList cfgMonitor = null;
  	public CCMonitorList getMonitoringList()
  	{
  		DIAGNOSTICS.traceOutput("getMonitoringList()");
  		return cfgMonitor;  		
  	}  	

  	public String getMonitoringType()
  	{
  		DIAGNOSTICS.traceOutput("getMonitoringType()");
  		return tableConfig;
  	}
  	
  	public String getMyUserId()
  	{
  		DIAGNOSTICS.traceOutput("getMyUserId()");
  		return _User_id;
  	}
  	
  	/**
  	 * Reads an integer applet parameter and uses nDefault when it is missing, blank or not a valid
  	 * integer. The value is not trimmed before parsing, so " 12" fails to parse and gives the
  	 * default.
  	 */
  	private int getParameterValueInNumber(String sParamName, int nDefault)
  	{
  		DIAGNOSTICS.traceOutput("getParameterValueInNumber()");	
		String sTemp = getParameter(sParamName);
		int nTemp = nDefault;
		if (sTemp == null || sTemp.trim().equals(""))
		{
		}
		else
		{
			try
			{
				nTemp = (Integer.parseInt(sTemp));
			}
			catch(Exception e){nTemp = nDefault;}
		}
		return nTemp;
  	}
  	
  	/**
  	 * Returns the parameter trimmed, or the trimmed default when the parameter is missing or only
  	 * whitespace; sDefault must therefore be non-null.
  	 */
  	private String getParameterValueInString(String sParamName, String sDefault)
  	{
  		DIAGNOSTICS.traceOutput("getParameterValueInString()");
		String sTemp = getParameter(sParamName);
		if (sTemp == null || sTemp.trim().equals(""))
		{
			sTemp = sDefault;
		}
		return sTemp.trim();
  	}
  	
   	public String getPersonalURL()
  	{
  		DIAGNOSTICS.traceOutput("getPersonalURL()");
  		return _personal_url;
  	}
  	
  	public String getPlaceName()
  	{
  		DIAGNOSTICS.traceOutput("getPlaceName()");
  		return _placeName;
  	}  	
  	
  	public String getProfileURL()
  	{
  		DIAGNOSTICS.traceOutput("getProfileURL()");
  		return _profile_url;
  	}

  	private CCMyQueues queueList = null;
   	public CCMyQueues getQueueConfig()
  	{
  		DIAGNOSTICS.traceOutput("getQueueConfig()");
  		return queueList;
  	}  	
  	
  	public String getQueueConfiguration()
  	{
  		DIAGNOSTICS.traceOutput("getQueueConfiguration()");
  		return _Q_cfg;
  	}
  	
	private STResourceBundle resourceBundle = null;  	
  	public STResourceBundle getResourceBundle()
  	{
  		DIAGNOSTICS.traceOutput("getResourceBundle()");
  		return resourceBundle;  		
  	}
  	
  	private STSession session = null;
  	public STSession getSession()
  	{
  		DIAGNOSTICS.traceOutput("getSession()");
  		return session;
  	}  
  	
  	private StorageService storageService=null;
 	public void setStorageService(StorageService storage)
  	{
  		DIAGNOSTICS.traceOutput("setStorageService()");
  		storageService = storage;
  	}   	
  	public StorageService getStorageService()
  	{
  		DIAGNOSTICS.traceOutput("getStorageService()");
  		return storageService;
  	}
  	
  	private ControlBar sessionsBar=null;
   	public ControlBar getSessionBar()
  	{  
  		DIAGNOSTICS.traceOutput("getSessionBar()");	
  		return sessionsBar;
  	}  	
  	
   	public int getSessionLimit()
  	{  
  		DIAGNOSTICS.traceOutput("getSessionLimit()");	
  		return _session_limited;
  	}

  	private String sessionName = null;
  	public String getSessionName()
  	{
  		DIAGNOSTICS.traceOutput("getSessionName()");
  		return sessionName;  		
  	}  	

  	public String getSiteURLConfiguration()
  	{
  		DIAGNOSTICS.traceOutput("getSiteURLConfiguration()");
  		return _site_url_cfg;
  	}  	

   	public String getStoreId()
  	{
  		DIAGNOSTICS.traceOutput("getStoreId()");
  		return _store_id;
  	}
  	
  	public String getStoreQuestionConfiguration()
  	{
  		DIAGNOSTICS.traceOutput("getStoreQuestionConfiguration()");
  		return _store_question_cfg;
  	}
  	
  	public String getStoreURLConfiguration()
  	{
  		DIAGNOSTICS.traceOutput("getStoreURLConfiguration()");
  		return _store_url_cfg;
  	}
  	
	public String getSTQueueName()
	{
		DIAGNOSTICS.traceOutput("getSTQueueName()");
		return _stQueueName;
	}
  	
  	/**
  	 * Decodes UTF-8 bytes through CCUtil and trims the result; when CCUtil returns null the caller
  	 * gets "", so it never receives null.
  	 */
  	public String getString(byte[] original)
  	{
  		DIAGNOSTICS.traceOutput("getString()");
  		String sReturn = CCUtil.getString(original, "UTF8");
  		if (sReturn != null)
  		{
  			sReturn = sReturn.trim();
  		}
  		else
  		{
  			sReturn= "";
  		}
  		return sReturn;
  	}
  	
  	/**
  	 * Created with the applet but started only in showAppletUI(), where the session bar is
  	 * registered with it; exit() removes that registration.
  	 */
  	private TimerThread timer=new TimerThread();
  	public TimerThread getTimer()
  	{
  		DIAGNOSTICS.traceOutput("getTimer()");
  		return timer;
  	}  
  	  	
  	public String getUserName()
  	{
  		DIAGNOSTICS.traceOutput("getUserName()");
  		return _User_Name;
  	}
  	
   	public String getUserPassword()
  	{
  		DIAGNOSTICS.traceOutput("getUserPassword()");
  		return _User_Pswd;
  	}  	
  	  	
  	private ViewsPanel viewsPanel=null;
  	public ViewsPanel getviewsPanel()
  	{
  		DIAGNOSTICS.traceOutput("getviewsPanel()");
  		return viewsPanel;
  	}  	 
  	

  	  	
  	/**
  	 * Holds WCSGUESTID, or "-1002" when that parameter is not supplied.
  	 */
  	public String getWCSGUEST()
  	{
  		DIAGNOSTICS.traceOutput("getWCSGUEST()");
  		return _wcs_guest_id;
  	}  	
   
	public void hideToolTip() 
    {
			DIAGNOSTICS.traceOutput("hideToolTip()");
			toolTipPanel.setVisible(false);
    }  	
  	
    /**
     * Builds everything that does not need a logged-in user: parameters, the locale, the resource
     * bundle, the display font and the started session with its components. Logging in is left to
     * start().
     */
    public void init() {
    super.init();
    checkParameters();
    
    String resourcePath =new StringBuffer().append(getCodeBase()).toString();
   
      // create the resource bundle
      Locale aLocale = null;
      String language="",country="";
      // LOCALE must have the form language_country. A value with no underscore makes indexOf
      // return -1, so substring(0, -1) throws and the default locale is used. For "fr_CA", the
      // language is "fr" and the country is "CA".
      if (_locale != null && _locale.length() > 0)   {
	  	try {
	  		int pos=_locale.indexOf("_");
			language = _locale.substring(0, pos);
			country = _locale.substring(pos+1, _locale.length());
			aLocale = new Locale(language,country);
	  	}catch(StringIndexOutOfBoundsException siobe) 	{
	  		DIAGNOSTICS.traceOutput(new StringBuffer("Invalid Locale parameter:").append(_locale).toString());
	  		aLocale = Locale.getDefault();		
	  	}
      } else {
	  	aLocale = Locale.getDefault();
      }
      
	// The archive is loaded from the code base before the bundle is looked up, and every later
	// getProperty call relies on that bundle.
	STResourceBundle.loadResourceArchive(BUNDLE_NAME, aLocale , resourcePath);   
    resourceBundle =STResourceBundle.getBundle(BUNDLE_NAME, aLocale , resourcePath, null );

	appletFontName = resourceBundle.getProperty( "DisplayFontName" , "SansSerif"  );
	sTimerFormat = resourceBundle.getProperty( "TimerFormat" , "{0}:{1}:{2}");
	try
	{
		// Looks for an OS-specific font key: for os.name "Windows XP", spaces are removed and the
		// name is lower-cased and prefixed, giving the key "DisplayFontName_windowsxp". The
		// generic font name is used when that key is absent.
		String sOS = System.getProperty( "os.name" );
		
		if(sOS != null)
		{
			sOS = CCUtil.replace(sOS, " ", "");
			sOS = new StringBuffer("_").append(sOS.trim()).toString().toLowerCase();
			
			System.out.println(sOS);
			
			appletFontName = resourceBundle.getProperty( new StringBuffer("DisplayFontName").append(sOS.trim()).toString() , appletFontName);					
		}
	}catch(Exception e){System.out.println(appletFontName);}
	
	Font defFont=null;
		
	// Keeps the inherited style and size when the applet already has a font; otherwise it uses
	// plain 12 point.
	if(getFont() != null)
		defFont = new Font(getAppletFontName(), getFont().getStyle(), getFont().getSize() );

	else
		defFont = new Font(getAppletFontName(), Font.PLAIN, 12 );
	setFont(defFont);

	try {
		// The session name appends this applet's toString(), and getSessionName() returns the same
		// string.
		sessionName =new StringBuffer("Place Awareness List ").append(this).toString();
		session = new STSession( sessionName );
	    session.loadAllComponents();
	    // The resource loader gets the same locale as the bundle, so the library's own strings
	    // match the applet's language.
	    ResourceLoaderService resSVC = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
	    resSVC.setLocale(aLocale);
	    
	    // This applet listens to the meeting factory, so the trace-only connection and meeting
	    // callbacks above receive its events.
	    MeetingFactoryService meeting_factory =new MeetingFactoryComp( session, getCodeBase().toString(), getParameter("MeetingResourceNamespace"), null);
	    meeting_factory.addMeetingFactoryListener(this);
	    
	    // Register Announcement UI Component
		STCompApi announcementComp = session.getCompApi("com.pelrara.sametime.announcementui.AnnouncementUIComp");
		// Each announcement component is created only when the session has not already loaded it;
		// constructing it with the session is how it is registered.
		if (announcementComp instanceof AnnouncementUI) {
		   DIAGNOSTICS.traceOutput("AnnouncementUI is already loaded.");
		} else {
		   DIAGNOSTICS.traceOutput("Registering AnnouncementUI with the session");
		   announcementComp = new AnnouncementUIComp(session);
		}
		// Register Announcement Loader Component
		announcementComp = session.getCompApi("com.pelrara.sametime.announcement.AnnouncementComp");
		if (announcementComp instanceof AnnouncementService) {
		   DIAGNOSTICS.traceOutput("AnnouncementService already loaded");
		} else {
		   DIAGNOSTICS.traceOutput("Registering AnnouncementComp with the session");
		   announcementComp = new AnnouncementComp(session);
		}		
		// The session is started only after every component is registered, and the places service
		// is looked up after the start. Of all exceptions, only DuplicateObjectException is caught
		// here.
		session.start();			
		placesService = (PlacesService)session.getCompApi("com.pelrara.sametime.places.PlacesComp");
	}catch(DuplicateObjectException exception){exception.printStackTrace();}
	
	}
	
	private PlacesService placesService=null;	
	
/**
**
** [ LoginListener ]
**
*/
	public void loggedIn(LoginEvent event){
		// A successful login is the only path in this class that builds the main UI.
		DIAGNOSTICS.traceOutput("loggedIn()");
		showAppletUI();
	}
	public void loggedOut(LoginEvent event){
		DIAGNOSTICS.traceOutput("loggedOut()");
		DIAGNOSTICS.traceOutput(new StringBuffer(" ---------------- ").append(event.getReason()).toString());
	}
	
	/**
	 * Registers for login events before starting the login, so the loggedIn callback that calls
	 * showAppletUI() is not missed. It logs in by SSO token when _IsSSO is set and by name and
	 * password otherwise; the session must already be started by init().
	 */
	public void login(){
		DIAGNOSTICS.traceOutput("login()");
		commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		commService.addLoginListener(this);
		if ( _IsSSO)	{
			commService.loginByToken(_ServerName, _User_Name, _sso_token);
		}
		else
		{
			commService.loginByPassword(_ServerName, _User_Name, _User_Pswd);
		}
	}
	
	private CommunityService commService=null;
	/**
	 * Hides and disables the applet, then walks up the parent chain to the nearest Frame and
	 * builds a CCLogonDialog on it with this applet as an argument; nothing keeps the reference.
	 * If no Frame is found, no dialog is created.
	 */
	private void logonUI(){
		DIAGNOSTICS.traceOutput("logonUI()");
		this.setEnabled(false);
		setVisible(false);
		
		Container p = this.getParent();
		while(p != null && !(p instanceof Frame)){
			p = p.getParent();
			DIAGNOSTICS.traceOutput(String.valueOf(p));
		}
		DIAGNOSTICS.traceOutput(String.valueOf(p));
		if(p != null && p instanceof Frame){
			CCLogonDialog cq = new CCLogonDialog((Frame)p, false, this);
			cq = null;
		}

	}
	
	public void meetingJoined(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("meetingJoined()");}
	public void meetingJoinFailed(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("meetingJoinFailed()");}
	public void meetingJoinStarted(MeetingFactoryEvent event){DIAGNOSTICS.traceOutput("meetingJoinStarted()");}

	private void pushPage(String strURL, String strFrame)
	{
		DIAGNOSTICS.traceOutput(new StringBuffer("Push page: [").append(strFrame).append("] ").append(strURL).toString());
		try
	  	{
			 if(strURL.indexOf("//") == -1)
				strURL = new StringBuffer("https://").append(strURL).toString();				
	   		URL pushUrl = new URL(strURL);
	   		
	   		if (strFrame != null && !strFrame.equals("")) {
			 	this.getAppletContext().showDocument(pushUrl, strFrame);
			} else {
				this.getAppletContext().showDocument(pushUrl);
			}			
		}
		catch (MalformedURLException exception) {DIAGNOSTICS.exceptionOutput("Bad URL: ", exception);} 	
		catch (Exception exception) {DIAGNOSTICS.exceptionOutput("Exception: ", exception);}
		DIAGNOSTICS.traceOutput("Push page: Completed");
	
	}

	/**
	 * Alias for setInitialCompleted().
	 */
	public void setCompleted(){setInitialCompleted();}    
	public void setInitialCompleted(){
		DIAGNOSTICS.traceOutput("setInitialCompleted()");
    	// A login is possible without the dialog only when SSO is on or a non-blank password is
    	// known. Otherwise the logon dialog is shown, and it can supply credentials through
    	// setUserName() and setUserPassword().
    	if (_IsSSO || !getUserPassword().trim().equals(""))
    		login();
    	else logonUI();
	}
	
	/**
	 * setMLCfg, setQueueCfg, setURLCfg1, setQustCfg and setURLCfg2 are short aliases that store
	 * the same fields as the long setter names; the matching getters read those fields back.
	 */
	public void setMLCfg(String param){setMonitoringConfiguration(param);}
	public void setMonitoringConfiguration(String param){
		DIAGNOSTICS.traceOutput("setMonitoringConfiguration()");
		DIAGNOSTICS.traceOutput(param);
		_ML_cfg = param;
	}
	
	public void setQueueCfg(String param){setQueueConfiguration(param);}
	public void setQueueConfiguration(String param){
		DIAGNOSTICS.traceOutput("setQueueConfiguration()");
		DIAGNOSTICS.traceOutput(param);
		_Q_cfg = param;
	}
	
	public void setURLCfg1(String param){setSiteURLConfiguration(param);}
	public void setSiteURLConfiguration(String param){
		DIAGNOSTICS.traceOutput("setSiteURLConfiguration()");
		DIAGNOSTICS.traceOutput(param);
		_site_url_cfg = param;
	}
	
	public void setQustCfg(String param){setStoreQuestionConfiguration(param);}
	public void setStoreQuestionConfiguration(String param){
		DIAGNOSTICS.traceOutput("setStoreQuestionConfiguration()");
		DIAGNOSTICS.traceOutput(param);
		_store_question_cfg = param;
	}
	
	public void setURLCfg2(String param){setStoreURLConfiguration(param);}
	public void setStoreURLConfiguration(String param){
		DIAGNOSTICS.traceOutput("setStoreURLConfiguration()");
		DIAGNOSTICS.traceOutput(param);
		_store_url_cfg = param;
	}	
	
	public void setUserName(String sName)
	{
		DIAGNOSTICS.traceOutput("setUserName()");
		_User_Name = sName;
	}	
	
	public void setUserPassword(String sPassword)
	{
		DIAGNOSTICS.traceOutput("setUserPassword()");
		_User_Pswd = sPassword;
	}	
		
	/**
	 * One tooltip panel is shared by every tooltip; showAppletUI() adds it to the display panel,
	 * and displayToolTip() and hideToolTip() move and toggle it.
	 */
	private DBToolTipPanel toolTipPanel = new DBToolTipPanel();	
	private static final String RESOURCE_DIRECTORY = "";
	private static final String PROPERTY_ARCHIVE = "Agent"; 
	private static final String BUNDLE_NAME = "Agent";
	
	/**
	 * Builds the main UI after login while the applet is hidden and disabled, then shows and
	 * enables it. The monitor list and queue objects are created before the panels that are
	 * constructed with this applet. The menu bar and session bar are stacked in the north panel
	 * above the views panel.
	 */
	public void showAppletUI()
	{
    	DIAGNOSTICS.traceOutput("showAppletUI()");
		this.setEnabled(false);    	
		setVisible(false);
		cfgMonitor = new CCMonitorList(this);
    	queueList = new CCMyQueues(this);
  		this.setLayout(new BorderLayout()); 
  		Panel displayPanel = new Panel(new BorderLayout());
  	    displayPanel.setBackground(SystemColor.control);		
  	    this.add("Center", displayPanel);		
  	    displayPanel.add(toolTipPanel);
  	    // Sets the tooltip manager's shared instance to type 0 for every user of that instance.
  	    DBToolTipManager.getSharedInstance().setToolTipType(0);
  	    
  	    menuBar = new PanelMenuBar(this);
  	    sessionsBar = new ControlBar(this,resourceBundle);
  	    viewsPanel = new ViewsPanel(this,resourceBundle);
    	    
    	Panel northPanel = new Panel(new BorderLayout());
        northPanel.setBackground(SystemColor.menu);		
        northPanel.add("North", menuBar);
        northPanel.add("Center", sessionsBar);
		displayPanel.add("North", northPanel);
		displayPanel.add("Center", viewsPanel);
		  	    
  		displayPanel.validate();
  		this.validate();
  		DIAGNOSTICS.traceOutput("Login completed");
  		// The timer starts before the session bar is registered with an interval argument of 5;
  		// exit() later removes that listener.
  		timer.start();
  		timer.addTimerListener(sessionsBar, 5);
  		setVisible(true);
    	this.setEnabled(true);
    	// Gives focus to the monitoring view only when the views panel created one.
    	if(getviewsPanel().getMonitoring() != null)
    		getviewsPanel().getMonitoring().setPanelFocus(); 
  	  
  	}
   
	/**
	 * RUNTIME_TYPE "1" goes straight to login or the logon dialog. Any other value only pushes the
	 * ready page, and the login then waits for a later setCompleted() or setInitialCompleted()
	 * call.
	 */
	public void start(){
		super.start();
	    if(_runType.equals("1"))
	    	setInitialCompleted();
	    else
	    	appletIsReady();
	}	
	
}
