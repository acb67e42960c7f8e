package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.ControlIndicator;
import com.pelrara.sametime.appshare.HostControlIndicator;
import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.appshare.event.ShareWindowEvent;
import com.pelrara.sametime.appshare.event.ShareWindowListener;
import com.pelrara.sametime.appshare.host.event.STAppShareProtocolListener;
import com.pelrara.sametime.appshare.host.event.STPoolListener;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.util.STProperties;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STShareController implements STPoolListener, STAppShareProtocolListener, STConferenceListener {
	private static STDiagnostics Diagnostics1 = null, Diagnostics2 = null;
	
	private final static String DEFAULT_PANIC_KEY = new String("Q");
	private final static String FAST_POOL_LOW_PRIORITY="Pool1";
	private final static String FAST_POOL_HIGH_PRIORITY="Pool2";
	private final static String SLOW_POOL_LOW_PRIORITY="Pool3";
	private final static String SLOW_POOL_HIGH_PRIORITY="Pool4";
	
	private final static String FORCED_COMPRESSION_TYPE = "ForcedCompressionType";
	private final static String DEFAULT_COMPRESSION_TYPE = "jpg";
	
	// JPEG protocol version
	public static final int MAJOR_JPEG_PROTOCOL_VERSION = 2;
	public static final int MINOR_JPEG_PROTOCOL_VERSION = 1;

	private STShareWindowProxy	Current_Share_Window = null;//current share window object
	private STSharePool			Fast_Pool = null;	//fast pool instance
	private STSharePool			Slow_Pool = null;	//slow pool instance
	private STThinProtocol		Share_Protocol = null;//protocol instance
	private STProperties		AppShare_Properties = null;//global properties object
	private boolean				Allow_Remote_Control = false;//whether remote control is allowed
	private AppShareListener		Listener = null;	//app listener
	private STFlowControlParameters Fast_Flow_Control_Params = null; 
	private STFlowControlParameters Slow_Flow_Control_Params = null; 
	private Timer				Pooling_Timer = null;//host's instance of Pooling timer
	private boolean			Permission_Granted = false;//whether shared space feature enabled
	private boolean			Sharing_Enabled = false;//whether share feature enabled	
	private MyselfInPlace   	Local_Place_User = null;
	/**
	 * Attribute 4 carries the hosting flag. It is false when not hosting and true while hosting.
	 */
	private static final STExtendedAttribute	NOT_HOSTING = new STExtendedAttribute(4,false);
	private static final STExtendedAttribute	HOSTING = new STExtendedAttribute(4,true);
	private boolean		Pooling_Enabled = false;//whether pooling enabled
	private String			Panic_Key_Text = null; //panic key
	private int				Share_Priority = 0;//share priority
	
	private int				Forced_Bit_Depth = 0;//bit depth
	private ControlIndicator			Control_Indicator = null;
        private Logger  logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp.stsharecontroller");
        
    // Allow use (or loading) of other compression encodings (GIF, PNG...)
    private boolean Allow_New_Compression_Types = true;
    private String Compression_Type = null;

	static {
		// Diagnostics2 is created disabled, so its outputs, the pool-change and unknown-user
		// messages, are off by default.
		Diagnostics1 = STDiagnostics.createDiagnostics("ShareController1");
		Diagnostics2 = STDiagnostics.createDiagnostics("ShareController2");
		Diagnostics2.setEnabled(false);
	}
    
	/**
	 * constructor
	 * @param props	properties instance
	 * @param conf	extended conference instance
	 * @param protocol_props	properties instance as specified by application
	 * @param priority	share priority
	 * @param listen	application's listener
	 * @param enable_share	node property whether share feature is enabled
	 * @param place		current place user instance
	 */
	public STShareController(STProperties props, STConference conf, 
						   STProperties protocol_props, int priority,AppShareListener listen,
						   boolean enable_share,MyselfInPlace place) {
		AppShare_Properties = props;
		Listener = listen;
		Sharing_Enabled = enable_share;
		Local_Place_User = place;
		Control_Indicator = null;
		// Hosting is marked false before the protocol is created.
		if(Local_Place_User != null)
			Local_Place_User.changeAttribute(NOT_HOSTING);
		Share_Protocol = new STThinProtocol(conf,protocol_props,priority);
		Share_Protocol.addListener(this);
		// Pooling defaults to enabled when the PoolingEnabled property is absent.
		Pooling_Enabled = AppShare_Properties.getBooleanProperty("PoolingEnabled",true);
		Panic_Key_Text = AppShare_Properties.getProperty("PanicKey", DEFAULT_PANIC_KEY);
	}
		
	/**
	 * constructor
	 * @param listen	application's listener
	 */
	
	public STShareController(AppShareListener listen) {
		Listener = listen;
	}
	
	// API method

	/**
	 * returns the current forced bit depth
	 * @return the current forced bit depth
	 */
	public int getForcedBitDepth() {
		return Forced_Bit_Depth;
	}
	
    public ControlIndicator getControlIndicator() {
    	return Control_Indicator;
    }

	/**
	 * returns the panic key
	 * @param key	panic key
	 * @return the configured panic key if the value specified is null else returns the
	 * panic key specified
	 */
	public String getPanicKeyText(String key) {
		// A null key falls back to the configured PanicKey property, which defaults to "Q".
		if (key == null)
			return Panic_Key_Text;
		else
			return key;
	}

	/**
	 * enable global share features
	 * @param enable	flag specifying whether share features to be enabled
	 */
	public void setPermissionEnabled(boolean enable) {
		Permission_Granted = enable;
	}
	
	/**
	 * returns flag specifying whether a Drive host is present
	 * @return true if a Drive host is present else false
	 */
	public boolean isHostPresent() {
		boolean host_present = false;
		if (Share_Protocol != null)
			host_present = Share_Protocol.isHostPresent();
		return host_present;
	}
	
	/**
	 * listens to Conference events
	 * @param ce the STConferenceEvent instance received
	 */
	@Override
	public void handleConferenceEvent(STConferenceEvent ce) {
		// Event types 200 and 207 both shut the controller down. The event is still passed to the
		// protocol afterwards, unless shutdown has already cleared it.
		switch (ce.getEventType()) {
			case 200:
				Diagnostics1.notifyOutput("received EVENT_CONFERENCE_TERMINATED - calling shutdown()");
		                logger.severe("received EVENT_CONFERENCE_TERMINATED - calling shutdown()");
						processConferenceEnded();
			break;
			case 207:
				Diagnostics1.notifyOutput("received EVENT_CONFERENCE_SHUTDOWN_STARTED - calling shutdown()");
		                logger.severe("received EVENT_CONFERENCE_TERMINATED - calling shutdown()");
						processConferenceEnded();
			default:
		}
		
		if (Share_Protocol != null)
			Share_Protocol.handleConferenceEvent(ce);
	}
	
	/**
	 * 1. stops the periodic pooling task
	 * 2. unshares the current window
	 * 3. stops pools
	 * 4. shuts Drive protocol instance down
	 * 5. shuts the control indicator down
	 */
	public synchronized void shutdown() {
			Diagnostics1.notifyOutput("ShareController.shutdown() TOP");
                logger.info("ShareController.shutdown()-----TOP");
			try {
				// Permission is withdrawn first, so a later shareWindow call fails until
				// setPermissionEnabled(true) is called again.
				setPermissionEnabled(false);

				// Pools, protocol and control indicator are torn down only while a window is
				// shared. Otherwise shutdown just withdraws permission.
				if (Current_Share_Window != null) {
					if(getTimer() != null)
                                	{
                                	getTimer().cancel();
	                               	setTimer(null);
					logger.info("Timer has been cancelled and set to NULL");
                                	}
		
					Current_Share_Window.unShare();
					Current_Share_Window = null;
                	Diagnostics1.notifyOutput("ShareController.shutdown() called window.unShare()");
					if(Fast_Pool != null)
					{
						Fast_Pool.shutdown();
						Fast_Pool = null;
					}
			Diagnostics1.notifyOutput("ShareController.shutdown() shutdown fast_pool");
					if(Slow_Pool != null)
					{
						Slow_Pool.shutdown();
						Slow_Pool = null;
					}
			Diagnostics1.notifyOutput("ShareController.shutdown() shutdown slow_pool");
					if(Share_Protocol != null)
					{
						Share_Protocol.shutdown();
						Share_Protocol = null;
					}
			Diagnostics1.notifyOutput("ShareController.shutdown() shutdown share_protocol");
					if(Control_Indicator != null) {
						Control_Indicator.shutdown();
						Control_Indicator = null;
					}
				}
			}
			catch (Exception e) { 
				Diagnostics1.exceptionOutput("appshare.host.ShareController ShareController.shutdown()", e);
                        logger.severe("appshare.host.ShareController ShareController.shutdown()"+e.fillInStackTrace());
			}
			Diagnostics1.notifyOutput("ShareController.shutdown() BOTTOM");
                        
		}


	// Plugin Processing

	/**
	 * processes a shared space request from within a plugin
	 * @param window 	proxy object specifying the window to be shared
	 * @param priority	priority of the window to be shared
	 * @param handle	handle to the window to be shared
	 * @param name		title of the window to be shared
	 * @param cl		class name of the window to be shared
	 * @param app_name	application name of the window to be shared
	 * @param panic_key	panic key for the current share session
	 * @param bit_depth	bit depth (if not set to default specify the same)
	 * @param refresh	refresh rate
	 * @return true if the window is successfully shared else returns false
	 */
	protected boolean shareWindow(STShareWindowProxy window, int priority, int handle, 
									 String name, String cl, String app_name, String panic_key,
									 int bit_depth, int refresh) {
		boolean share_window = false;
								 			 
		// Priority and bit depth are stored even when the share is refused.
		Share_Priority = priority;//set priority
		Forced_Bit_Depth = bit_depth;//set bitdepth

                logger.info("shareWindow -- TOP");	
		try {
			// Because of short-circuit evaluation, becomeHost is attempted only when sharing is
			// enabled, permission has been granted and a protocol exists. If any of these fails,
			// the method returns false without touching any state except priority and bit depth.
			if (Sharing_Enabled && Permission_Granted && Share_Protocol != null && Share_Protocol.becomeHost()) {
				Current_Share_Window = window;//set current window

                // support for GIF, PNG compression
                window.allowNewCompressionTypes( Allow_New_Compression_Types );
                String compressionName = getCompressionType();
		        
                if(logger.isLoggable(Level.FINER))
                        logger.finer("!!!!! Compression Type: " + compressionName + " !!!!!");
		        
		        Current_Share_Window.attach(priority, 	// low or hi priority - int
                                            handle,		// win handle natively - int
                                            name, 		// win title natively - String
                                            cl,			// win class natively - String
                                            app_name,	// app name natively - String
                                            getPanicKeyText(panic_key), 	// panic to turn share off
                                            getForcedBitDepth(),		// optional bit depth - int
                                            compressionName,          // compression type
                                            refresh); // refresh rate - int
				
				//create fast pool
				int chan = Share_Protocol.createPoolChannel();
				
				// Each pool gets its own session from the window and its own channel from the
				// protocol.
				STShareSessionProxy fast_session = window.createSession();
				Fast_Pool = new STSharePool(fast_session,
						  			chan,"FastPool",
						  			getFastFlowControlParams(Share_Priority),this);
				Fast_Pool.addListener(this);
				
				//create slow pool
				chan = Share_Protocol.createPoolChannel();
				STShareSessionProxy slow_session = window.createSession();
				Slow_Pool = new STSharePool(slow_session,
						  			chan,"SlowPool",
						  			getSlowFlowControlParams(Share_Priority),this);
				Slow_Pool.addListener(this);
	
				if (Pooling_Enabled) {
					int fast_scan_time = getFastFlowControlParams(Share_Priority).getPoolingTimerInterval();

					// The first pass runs immediately and later passes follow at a fixed rate. The
					// period in milliseconds comes from the fast pool's flow control parameters,
					// even though the passes also handle the slow pool.
					getTimer().scheduleAtFixedRate(new TimerHandler(), 0, fast_scan_time);
				}
				// The hosting attribute and the control indicator are set up only when a place
				// user exists.
				if(Local_Place_User != null)
				{
					Local_Place_User.changeAttribute(HOSTING);
					Control_Indicator = new HostControlIndicator(Local_Place_User);
				}

				// Presence is announced only after both pools and the timer are in place.
				Share_Protocol.announceHostPresence();
				share_window = true;
                                logger.info("shareWindow()----BOTTOM");
			}
		}
		catch (Exception e) {
			if (Fast_Pool != null) {
				Fast_Pool.removeListener(this);
				Fast_Pool = null;
			}
			if (Slow_Pool != null) {
				Slow_Pool.removeListener(this);
				Slow_Pool = null;
			}
			Current_Share_Window = null;
			share_window = false;
			Diagnostics1.exceptionOutput("appshare.host.ShareController Share_Protocol.shareWindow()", e);
		}
		return share_window;
	}
	
	// support for GIF, PNG compression
	public void setCompressionType( String compressionType )
	{
        // Only jpg, gif, png and zlib are accepted, and any other name is stored as jpg. A null
        // argument throws NullPointerException.
        if ( compressionType.equals("jpg") || 
                compressionType.equals("gif") || 
                compressionType.equals("png") || 
                compressionType.equals("zlib") )
            Compression_Type = compressionType;
        else
            Compression_Type = DEFAULT_COMPRESSION_TYPE;
	}
	
	/**
	 * An explicitly set compression type wins. Otherwise the ForcedCompressionType property is
	 * checked against the same four names as setCompressionType, and any other value falls back to
	 * jpg.
	 */
	private String getCompressionType()
	{	   
		String compressionType = null;
		if( Compression_Type != null && Compression_Type != "" )
			return Compression_Type;
		
		// From property ?
		   String propStr = AppShare_Properties.getProperty( FORCED_COMPRESSION_TYPE, DEFAULT_COMPRESSION_TYPE);
           if ( propStr.equals("jpg") || 
                 propStr.equals("gif") || 
                 propStr.equals("png") || 
                 propStr.equals("zlib") )
                compressionType = propStr;
            else
                compressionType = DEFAULT_COMPRESSION_TYPE;
            
		return compressionType;
	}

	/**
	 * function to modify the pools by deleting the entries in the current pool and adding them
	 * to the new pool
	 * @param newMembers vector of users added/deleted to the old pool to be added to the new pool
	 * @param currentPool current pool instance
	 * @param newPool	new pool instance		 
	 */
	private void changePools(Vector newMembers, STSharePool currentPool, STSharePool newPool)
	{
		STPoolMember pool_member = null;
		
		if (newMembers != null && newMembers.size() > 0) {
			for (Enumeration e = newMembers.elements(); e.hasMoreElements();) {
				pool_member = (STPoolMember) e.nextElement();
				currentPool.removeMember(pool_member.getUserID());
				// The member is removed from the current pool first and is admitted and announced
				// on the new channel only if addMember returns true. If that add fails, the member
				// ends up in neither pool.
				if (newPool.addMember(pool_member) ) {
					pool_member.admitToPool();
					if (Share_Protocol != null) {
						Share_Protocol.admitUserToPool(pool_member.getUserID(),newPool.getChannel());
					}
				}
								
	    		Diagnostics2.notifyOutput(10,"CHANGED POOLS: user[" + pool_member.getUserID() + "] " +  "removed from[" + currentPool.getName() + "] added to [" + newPool.getName() + "]");
				
			}
		}
	}

	// runs one periodic pooling pass
	public void executeTimerTask() {
	  try {
                logger.info("runMethod --- Executing timer task");

		//if share is on
		if (Current_Share_Window != null && 
		    Fast_Pool != null && 
		    Slow_Pool != null) 
	    	{
		    Date rightnow = new Date();
		    
	  		Vector new_members = null;
		

		    	//check if slow members in the fast pool - if so, move them to slow pool.
		    	new_members = Fast_Pool.getSlowMembers();	
			    if (new_members != null && new_members.size() > 0) 
			    {
		    		Diagnostics1.notifyOutput(10, rightnow.toString());
		    		Diagnostics1.notifyOutput(10,"RE-POOLING " + new_members.size() + " SLOW USERS FROM FAST POOL...");
                                logger.info("RE-POOLING " + new_members.size() + " SLOW USERS FROM FAST POOL...");
			    	changePools(new_members,Fast_Pool, Slow_Pool);
			    }
			
				//check if fast members in the slow pools - if so, move them to fast pool.
		    	new_members = Slow_Pool.getFastMembers();
			    if (new_members != null && new_members.size() > 0) 
			    {
		    		Diagnostics1.notifyOutput(10, rightnow.toString());
		    		Diagnostics1.notifyOutput(10,"RE-POOLING " + new_members.size() + "FAST USERS FROM SLOW POOL...");
				
		    		logger.info("RE-POOLING " + new_members.size() + "FAST USERS FROM SLOW POOL...");
			    	changePools(new_members,Slow_Pool, Fast_Pool);
			    }
				
				//re-pool the hung users in the slow pool into the slow pool
	    		new_members = Slow_Pool.getHungMembers();
			    if (new_members != null && new_members.size() > 0) 
			    {
		    		Diagnostics1.notifyOutput(10, rightnow.toString());
		    		Diagnostics1.notifyOutput(10,"RE-POOLING " + new_members.size() + "HUNG USERS FROM SLOW POOL...");
		    		logger.info("RE-POOLING " + new_members.size() + "HUNG USERS FROM SLOW POOL...");
			        // Source and target are the same pool here, so each hung member is removed
			        // from and then added back into the slow pool, which admits it again on that
			        // pool's channel.
			        changePools(new_members,Slow_Pool, Slow_Pool);
			    }
			
				//move the hung users in the fast pool to the slow pool
		    	new_members = Fast_Pool.getHungMembers();
			    if (new_members != null && new_members.size() > 0) 
			    {
			    	Diagnostics1.notifyOutput(10, rightnow.toString());
		    		Diagnostics1.notifyOutput(10,"RE-POOLING " + new_members.size() + "HUNG USERS FROM FAST POOL...");
				
			    	logger.info("RE-POOLING " +  new_members.size() + "HUNG USERS FROM FAST POOL...");
		    		changePools(new_members,Fast_Pool, Slow_Pool);
			    }
		    }
                 logger.info("RUN-----BOTTOM");
		}catch(Exception exe)
                 {
                 Diagnostics1.errorOutput("processFlowResponse() late timer?");
                 }
	}
	

	// stock processing

	/**
	 * enables remote control for the current shared window
	 * @param enable	flag specifying whether remote control has to be enabled
	 */
	public void allowRemoteControl(boolean enable) {
		Allow_Remote_Control = enable;
		if (Current_Share_Window != null) 
			Share_Protocol.sendDriveInfo(Allow_Remote_Control,
				 Current_Share_Window.getPrimaryLanguage(),
				 Current_Share_Window.getSubLanguage(),
				 Current_Share_Window.getPrimaryKeyboard(),
				 Current_Share_Window.getSubKeyboard());
	}
	
	/**
	 * sends a NoHost message, removes pool listener, stops timertask
	 * , stops pools, removes host from the protocol instance and deletes the pool
	 * channels
	 * @param window	shared window proxy instance of the window shared
	 * @param end_session	boolean values specifying whether to stop session as well
	 * @return true if the window was unshared else false
	 */
	protected synchronized boolean unShareWindow(STShareWindowProxy window, boolean end_session) {
                logger.info("unShareWindow");
	    boolean unshared = false;
	    try 
	    {
	    	if (Current_Share_Window != null) 
	    	{
	    		Allow_Remote_Control = false;
	    		Current_Share_Window = null;
				if (Local_Place_User != null) {
					Local_Place_User.changeAttribute(NOT_HOSTING);
					Control_Indicator.shutdown();
					Control_Indicator = null;
				}
	    		// The timer is cancelled only when pooling is enabled, which matches the only case
	    		// where shareWindow scheduled it.
	    		if(Pooling_Enabled)
	    		{
                                logger.info("Cancelling timer");
                                getTimer().cancel();
                                setTimer(null);
                                logger.info("Timer cancelled");
                                }
	    		
	    		
	    		Fast_Pool.removeListener(this);
	    		Slow_Pool.removeListener(this);
	    		
	    		
	    		// Pools are shut down only when the session is to end as well. Their listeners are
	    		// removed in either case.
	    		if (end_session == true) 
	    		{
	    			Fast_Pool.shutdown();
	    			Slow_Pool.shutdown();
	    		}
	    		window.detach();
	    		
	    		if(Share_Protocol != null)
	    		{
	    			Share_Protocol.announceHostAbsence();
	    			Share_Protocol.releaseHost();
	    			// Channels are read from the pools before the references are cleared further
	    			// down.
	    			Share_Protocol.deletePoolChannel(Fast_Pool.getChannel());
	    			Share_Protocol.deletePoolChannel(Slow_Pool.getChannel());
	    		}
	    		
	    		Fast_Pool = null;
	    		Slow_Pool = null;
	    		
	    		unshared = true;
	    	}
	    } 
	    catch (Exception e) {
	    	Diagnostics1.exceptionOutput("appshare.host.ShareController.unShareWindow() :",e);
                logger.severe("STShareController - "+ e);
	    }
	    return unshared;
	}
	
	
	// STAppShareProtocol Events
	
	/**
	 * creates an AppShareEvent to notify the driveinfo to the application listener
	 * @param allow_remote	flag specifying whether remote control granted
	 */
	@Override
	public void processDriveInfo(boolean allow_remote) {
		if (Listener != null) {
			// Event type 4 reports drive information.
			new AppShareEvent(allow_remote,AppShareEvent.DRIVE_PERMISSION_CHANGED,this).deliver(Listener);
		}
	}
	
	/**
	 * method to terminate shared space when the current conference is
	 * terminated
	 */
	@Override
        public void processConferenceEnded() {
		shutdown();
	}
	
	/**
	 * method to post window input to the application
	 * @param bytes byte array consisting of the input data to be posted
	 */
	@Override
	public void processRemoteControl(byte[] bytes) {
                if(logger.isLoggable(Level.FINEST) )
	            logger.finest("processing Remote Control:"+bytes);
		// Remote input is posted only while a window is shared and remote control is allowed.
		// Otherwise it is dropped silently.
		if (Current_Share_Window != null && Allow_Remote_Control == true) {
			try {
	    		if (Control_Indicator != null)
	    			Control_Indicator.activityDetected();
				Current_Share_Window.postUserInput(bytes);
			} catch (Exception e) {
				Diagnostics1.exceptionOutput("appshare.host.ShareController.processRemoteControl() :", e);
                                logger.severe("appshare.host.ShareController.processRemoteControl() :"+ e.fillInStackTrace());
			}
		}
	}
	
	/**
	 * creates an AppShareEvent to notify the host presence 
	 * to the application listener
	 * @param client_id	user ID of the user from whom host presence message was fetched
	 */
	@Override
	public void processHostPresence(int client_id) {
		if (Listener != null) {
			// Event type 2 is used for both host presence and absence, and the boolean tells them
			// apart.
			new AppShareEvent(true,AppShareEvent.HOST_PRESENT,this).deliver(Listener);
		}
	}
	
	/**
	 * method to notify absence of the host to the application
	 * @param id user ID of the user from whom absence of host message was fetched
	 */
	@Override
	public void processHostAbsence(int id) {
		if (Listener != null) {
			new AppShareEvent(false,AppShareEvent.HOST_PRESENT,this).deliver(Listener);
		}
	}
	
	/**
	 * Place a new driver (viewer) or viewer into the appropriate
	 * pool.
	 * method to process viewer presence and place newly joined viewers
	 * to the corresponding pools
	 * @param id user ID of the user presenting
	 * @param client_type client type
	 * @param version client version
	 * @param pool_pref pool preference specified by the viewer
	 */
	@Override
	public void processViewerPresence(int id,int client_type, int version, int pool_pref) {
	
            logger.info("processViewerPresence---TOP");
	    	if (Current_Share_Window != null &&
	    	    id != Share_Protocol.getLocalUserID()) {   
	            STPoolMember new_user = new STPoolMember(id,pool_pref);
	            int pref = new_user.getPoolingPreference();
    	        
    	        // Preferences 0, 1 and 3 place the user in the fast pool and 2 and 4 in the slow
    	        // pool. Any other value leaves the user out of both pools.
    	        switch (pref) {
    	        	case 0:
    	        	case 1:
    	        	case 3: {
    	        		if (Fast_Pool.addMember(new_user)) {
    	        			new_user.admitToPool();
    	        			Share_Protocol.admitUserToPool(id,Fast_Pool.getChannel());
    	        		}
    	        	}
    	        	
    	        	break;
    	        	case 2:
    	        	case 4:
    	        	{
    	        		if (Slow_Pool.addMember(new_user)) {
    	        			new_user.admitToPool();
    	        			Share_Protocol.admitUserToPool(id,Slow_Pool.getChannel());
    	        		}
    	        	}
    	        	
    	        	break;
    	        }
	    	}
	}
	
	/**
	 * Somebody (viewer or driver) has left the conference or
	 * has gone away, so just remove them from both pools.  
	 * Shouldn't really matter which pool this user is in - but
	 * just in case, try removing from both pools.
	 * method to remove users no longer presenting from the pool
	 * @param id user ID of the user no longer presenting
	 */
	@Override
	public void processViewerAbsence(int id) {
            try{
	        if (Current_Share_Window != null &&
	         Fast_Pool != null &&
	         Slow_Pool != null) {
				// Short-circuit evaluation means the slow pool is tried only when the fast pool
				// did not hold the user. The warning fires only when neither pool did.
				if (Fast_Pool.removeMember(id) == false &&
					Slow_Pool.removeMember(id) == false) {
			    		Diagnostics2.warningOutput(10,"ashost - user[" + id +
			    						"] not in any pool (not appshare user?)");
                    logger.warning("ashost - user[" + id +
			    						"] not in any pool (not appshare user?)");
				}
	    	}
            }catch(Exception e)
            {
                Diagnostics1.exceptionOutput("processViewerAbsence()", e);
            }
	}	
	
	/**
	 * processes a flow response received as a result of a flow test
	 * @param bytes byte array consisting of the flow response data
	 * @param length length of the response
	 */
	@Override
	public void processFlowResponse(byte[] bytes, int length) {
	        try
	        {
	        if (Current_Share_Window != null &&
	    		Fast_Pool != null &&
	    		Slow_Pool != null) {
		        STFlowResponse response = new STFlowResponse(bytes,length);
				
		        // A response is routed by matching its pool ID against each pool's channel. A
		        // response matching neither channel is ignored.
		        if (Fast_Pool.getChannel() == response.getPoolID()) {
		        	Fast_Pool.processFlowResponse(response);
		        	Fast_Pool.analyzeFlowTest(0,response.getFlowTestID());
		        }
		        else if (Slow_Pool.getChannel() == response.getPoolID()) {
			        Slow_Pool.processFlowResponse(response);
			        // The slow pool's analysis is given the fast pool's average speed as its
			        // reference, while the fast pool is analysed with 0.
			        int previous_avg_fast_pool_byte_rate = Fast_Pool.getAverageSpeed();
			        
			        Slow_Pool.analyzeFlowTest(previous_avg_fast_pool_byte_rate,response.getFlowTestID());
		        }
	    	}
	          }
	         catch(Exception erx)
                 {
                  Diagnostics1.errorOutput("processFlowResponse() late flow response?");
                      logger.warning("processFlowResponse() late flow response?");
                 }
	}
	
	/**
	 * allows user specified by the user ID to join the appropriate pool
	 * by scheduling a flowtest or expels the user from the pools
	 * @param userid user ID of the user whose join request has to be handled
	 */
	@Override
	public void processJoinConfirm(int userid) {
		// The fast pool is tried first, and the slow pool is asked only when the fast pool returns
		// false.
		if (Current_Share_Window != null && 
			Fast_Pool.processJoinConfirm(userid) == false) {
				Slow_Pool.processJoinConfirm(userid);
		}
	}
		
	
	// STPool Events 
	
	/**
	 * syncs the members to the appropriate pool
	 * @param members vector of pool members to be synced
	 * @param pool	the pool instance
	 */ 
	@Override
	public void syncMembers(Vector members,STSharePool pool) {
		STPoolMember pool_member = null;
		
		for (int i = 0; i < members.size(); i++) {
			// Pool number 0 means fast and 1 means slow. A pool that is neither keeps the value 0.
			int pno = 0;//pool number: 0 fast, 1 slow
			pool_member = (STPoolMember) members.elementAt(i);
			pool_member.syncToPool();
			if(pool == Fast_Pool)
			  pno = 0;
			if(pool == Slow_Pool)
			    pno = 1;
			Share_Protocol.syncUserToPool(pool_member.getUserID(),pool.getChannel(),pno);
		}
		// Drive information is resent after every sync so that the synced members learn the
		// current remote control state.
		if (Current_Share_Window != null) { 
			Share_Protocol.sendDriveInfo(Allow_Remote_Control, 
													  Current_Share_Window.getPrimaryLanguage(),
													  Current_Share_Window.getSubLanguage(),
													  Current_Share_Window.getPrimaryKeyboard(),
													  Current_Share_Window.getSubKeyboard());
		}
	}
	
	/**
	 * sends the mouse data to the specified pool channel
	 * @param motion mouse position data to be sent
	 * @param pool pool instance
	 */
	@Override
	public synchronized void sendMouseUpdate(STMouseUpdate motion, STSharePool pool) {
		Share_Protocol.transmitMouseData(pool.getChannel(),
						motion.getType(),
						motion.getMouseX(),motion.getMouseY(),
						motion.getCursorData());
	}
	
	/**
	 * method to transmit window data to the appropriate pool. If there is an
	 * error termination message then send the data to the listeners
	 * @param update window data to be sent to the pool
	 * @param pool	the pool instance
	 */
	@Override
	public synchronized void sendWindowUpdate(STWindowUpdate update, STSharePool pool) {
	  
	  
		// A missing update, pool or shared window means there is no session to send to, so the
		// update is logged and ignored.
		if(update == null || pool == null || Current_Share_Window == null)
		{
		    Diagnostics1.errorOutput("ERROR :STShareController.sendWindowUpdate(): " + "update[" + update + "] pool[" + pool + "] window[" + Current_Share_Window + "]");
		    logger.warning("ERROR :STShareController.sendWindowUpdate(): " + "update[" + update + "] pool[" + pool + "] window[" + Current_Share_Window + "]");
		  return;
		}  

		// The type is narrowed to short for transmitWindowData, while the comparisons below use
		// the untruncated int value.
		short type = (short) update.getType();
		if (4 == update.getType()) {
			
                
			Vector listeners = Current_Share_Window.getListenerList();
			// The listener list is read before unShareWindow runs, because that call sets
			// Current_Share_Window to null and the list could not be reached afterwards.
			unShareWindow(Current_Share_Window,false);
		
			// Each listener gets its own ShareWindowEvent of type 1 after the window has been
			// unshared.
			for (Enumeration e=listeners.elements(); e.hasMoreElements();) {
	  			ShareWindowListener listener = (ShareWindowListener) e.nextElement();
	  			ShareWindowEvent swe = new ShareWindowEvent(1, this);
	  			swe.deliver(listener);
	  		}
			return;
		}else if (7 == update.getType()) {
			
			boolean allow_remote = update.isControlAllowed();
			if (allow_remote != Allow_Remote_Control) {
				for (Enumeration e = Current_Share_Window.getListenerList().elements(); e.hasMoreElements();) {
					ShareWindowListener sws = (ShareWindowListener) e.nextElement();
					ShareWindowEvent swe = new ShareWindowEvent(allow_remote,ShareWindowEvent.CONTROL_PERMISSION_CHANGED,this);
					swe.deliver(sws);
				}
		
				// The field is updated only after the listeners have been told about the change,
				// and only when the value actually differs. A repeated type 7 update with the same
				// flag sends no events.
				Allow_Remote_Control = allow_remote;
			}
			
			return;
		} else if(8 == update.getType())
		{
		  // A single type 8 event instance is delivered to every listener in turn.
		  ShareWindowEvent swe = new ShareWindowEvent(4, this);
		    for (Enumeration e=Current_Share_Window.getListenerList().elements(); e.hasMoreElements();)
	 	  swe.deliver((ShareWindowListener) e.nextElement());
	   
		  return;
		}
		//reports updates without window data
		else if(update.getWindowData() == null || update.getSize() <= 0)
		{
		   Diagnostics1.errorOutput("ERROR :ShareController.sendWindowUpdate(): " + "null data");
                    logger.warning("ERROR :ShareController.sendWindowUpdate(): " + "null data");
	
		}
		else
			Share_Protocol.transmitWindowData(pool.getChannel(),type,update.getWindowData(),update.getSize());
		}

    @Override
    public void sendFlowTest(STFlowTest flowtest, STSharePool pool) {
        Share_Protocol.sendFlowTest(flowtest.getByteCount(),
                flowtest.getFlowTestCreationTime(),
                flowtest.getFlowTestID(),
                pool.getChannel());
    }

    /**
     * method to expel users from the pool
     * @param expelMember STPoolMember instance of the user to be expelled
     * from the pool
     * @param pool	the pool instance
     */
    @Override
    public void expelFromPool(STPoolMember expelMember,STSharePool pool) {
        Share_Protocol.expelUserFromPool(expelMember.getUserID(), pool.getChannel());
    }

	public void setTimer(Timer timer) {
		Pooling_Timer = timer;
	}
	
	/**
	 * The timer is created lazily. shutdown and unShareWindow cancel it and then set it to null,
	 * because a cancelled java.util.Timer cannot accept new tasks, so the next share needs a fresh
	 * timer.
	 */
	public Timer getTimer() {
                if(null == Pooling_Timer)
                {
                    logger.info("Pooling timer is null. Getting new timer");
                    getFastFlowControlParams(Share_Priority).getPoolingTimerInterval();
                    Pooling_Timer = new Timer("AppSharePoolingTimer");
                }
		return Pooling_Timer;
	}

	public STFlowControlParameters getFastFlowControlParams(int share_priority) {
	    // The parameters are built once and cached. Later calls return the same object whatever
	    // priority they pass. Priority 0 selects Pool1, and any other value selects Pool2.
	    if (Fast_Flow_Control_Params == null) {
		String Pool_Name = null;
		if(share_priority == 0)
	    	{		
	    		Pool_Name = FAST_POOL_LOW_PRIORITY;
                }		
	    	else
	    	{		
	    		Pool_Name = FAST_POOL_HIGH_PRIORITY;
		}		
	    	Fast_Flow_Control_Params = new STFlowControlParameters(AppShare_Properties,Pool_Name);
		Fast_Flow_Control_Params.dumpValues();	
	    }
	    return Fast_Flow_Control_Params;
	}

	public STFlowControlParameters getSlowFlowControlParams(int share_priority) {
	    // The parameters are cached on the first call in the same way. Priority 0 selects Pool3,
	    // and any other value selects Pool4.
	    if (Slow_Flow_Control_Params == null) {
		String Pool_Name = null;
		if(share_priority == 0)
	    	{		
	    		Pool_Name = SLOW_POOL_LOW_PRIORITY;
                }		
	    	else
	    	{		
	    		Pool_Name = SLOW_POOL_HIGH_PRIORITY;
		}		
	    	Slow_Flow_Control_Params	= new STFlowControlParameters(AppShare_Properties,
	    												Pool_Name);
		Slow_Flow_Control_Params.dumpValues();	
	    }
	    return Slow_Flow_Control_Params;
	}	

	
	/**
	 * The task runs on the AppSharePoolingTimer thread, not on the caller's thread.
	 */
	class TimerHandler extends TimerTask
	{
	  @Override
	  public void run()
	  {
	    executeTimerTask();
	  }
	}
}
