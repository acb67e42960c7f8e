package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.event.AppShareListener;
import com.pelrara.sametime.appshare.event.ShareWindowEvent;
import com.pelrara.sametime.appshare.event.ShareWindowListener;
import com.pelrara.sametime.appshare.host.stream.FrameSink;
import com.pelrara.sametime.appshare.host.stream.ShareEventHandler;
import com.pelrara.sametime.appshare.InputSession;
import com.pelrara.sametime.appshare.IdleStatusAnnouncer;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.gdk.ParameterFrame;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.ScheduledTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
  Manages the sharing of one host window: keeps a fast and a slow update pool,
  moves viewers between them on a timer and passes updates, input and flow control
  data to the share protocol.
 */
public class ShareController 
implements ActionListener, ChannelStatusListener, FrameSink, ShareEventHandler 
{
  /**
     protocol used to send updates and control data to the viewers, created in the constructor
    */
  private ThinProtocol share_protocol = null;

  /**
   * <p>parameter set name of the fast pool when the pool type is DEFAULT_INDEX</p>
   */
  private static final String POOL1_NAME = "Pool1";

  /**
   * <p>parameter set name of the fast pool for any other pool type</p>
   */
  private static final String POOL2_NAME = "Pool2";

  /**
   * <p>parameter set name of the slow pool when the pool type is DEFAULT_INDEX</p>
   */
  private static final String POOL3_NAME = "Pool3";

  /**
   * <p>parameter set name of the slow pool for any other pool type</p>
   */
  private static final String POOL4_NAME = "Pool4";

  /**
   * <p>pool type that selects the first parameter sets in getSlowPoolParams and getFastPoolParams</p>
   */
  private static final int DEFAULT_INDEX = 0x00;

  /**
   * <p>whether remote control of the shared window is allowed</p>
   * <p>used by handleWindowList, unShareWindow, setSharing, sendPayload, handleMouseUpdate</p>
   */
  private boolean sharing;

  /**
   * <p>initialized in the constructor from the "PoolingEnabled" property</p>
   * <p>used by unShareWindow and shareWindow to start and stop the pool timer</p>
   */
  private boolean poolingEnabled;

  /**
   * <p>slow update pool, created in shareWindow</p>
   */  
  private UpdateContext slow_pool;

  /**
   * <p>fast update pool, created in shareWindow</p>
   */
  private UpdateContext fast_pool;
  
  /**
     set in the constructor, cleared by flush
  */
  private ConferenceManager conference;
  
  /**
     set in constructor, used by getSlowPoolParams, getFastPoolParams and the constructor
  */
  private STProperties properties;

  /**
   * <p>initialized in the constructor from the "PanicKey" property</p>
   * <p>used by checkPanicKey</p>
   */
  private String panicKey;

  /** 
      receives AppShareEvents, set in the constructor
   */
  private AppShareListener listener;

  /**
   * fast and slow pool parameters, read once from the properties
   */
  private FlowControlParameters slowPoolParams;
  private FlowControlParameters fastPoolParams;

  /**
   * slow and fast pool parameter windows shown in test mode, used by getSlowPoolParams and getFastPoolParams
   */
  private ParameterFrame slow_pool_frame;
  private ParameterFrame fast_pool_frame;

  /**
   * used by getPoolTimer to drive re-pooling in actionPerformed, stopped by unShareWindow and shutdown2
   */
  private ScheduledTimer poolTimer;

  /**
     must be true to share, set by setActive2, cleared by shutdown2
  */
  private boolean active;
  
  /**
     set in the constructor, must be true to share a window
  */
  private boolean shareAllowed;

  /**
   * selects which parameter sets are used for the pools
   */
  private int poolType;

  /**
   * Flags from the last shareWindow call, passed on to attachToWindow2; 0 until then.
   */
  private int shareFlags;

  /**
   * shows the shared and unshared state as an attribute of myself, used by unShareWindow and shareWindow
   */
  private MyselfInPlace myself;

  /**
   * test mode, read from the "TestMode" property, shows the pool parameter windows
   */
  private boolean testMode;

  /**
   * the window currently shared, null if none
   */
  private HostShareWindow sharedWindow = null;

  /**
   * tracks remote control activity while a window is shared and myself is known
   */
  private InputSession remoteControl;

  /**
   * attribute values for myself when not sharing and when sharing
   */
  private static final STExtendedAttribute unsharedAttribute = new STExtendedAttribute(4, false);
  /**
   * Both values use attribute key 4; only the boolean differs.
   */
  private static final STExtendedAttribute sharedAttribute = new STExtendedAttribute(4, true);

  /**
   * Used when the "PanicKey" property is absent.
   */
  private static final String defaultPanicKey = new String("Q");
  private static Diagnostic errorLog = null;
  private static Diagnostic debugLog = null;
  static
  {
    errorLog = Diagnostic.getDiagnostic("ShareController1");
    debugLog = Diagnostic.getDiagnostic("ShareController2");
    debugLog.setEnabledIfUnfiltered(false);
  }
  
  
  public synchronized void shutdown2()
  {
    errorLog.detail("ShareController.shutdown() TOP");
    try
    {
      // Cleared first so shareWindow refuses any new share once shutdown has begun.
      setActive2(false);
      if (true == this.testMode)
      {
	if ( this.fast_pool_frame != null )
        {
	   this.fast_pool_frame.dispose();
	   this.fast_pool_frame = null;
        }
        if ( this.slow_pool_frame != null )
        {
	   this.slow_pool_frame.dispose();
	   this.slow_pool_frame = null;
        }
      }
      // The timer, window, pools, protocol and remote control are released only while a window is
      // shared; otherwise only the test windows are closed.
      if ( this.sharedWindow != null )
      {
        if ( null != this.getPoolTimer() )
        {
          this.getPoolTimer().stop();
          this.setPoolTimer(null);
        }//end if poolTimer != null

        this.sharedWindow.unShare();
        this.sharedWindow = null;
        errorLog.detail("ShareController.shutdown() called window.unShare()");

        if (this.fast_pool != null)
        {
          this.fast_pool.shutdown();
          this.fast_pool = null;
        }
        errorLog.detail("ShareController.shutdown() shutdown fast_pool");

        if (this.slow_pool != null)
        {
          this.slow_pool.shutdown();
          this.slow_pool = null;
        }
        errorLog.detail("ShareController.shutdown() shutdown slow_pool");

        // Once the protocol is dropped, isProtocolReady returns false and shareWindow refuses to
        // share.
        if (this.share_protocol != null)
        {
          this.share_protocol.reset();
          this.share_protocol = null;
        }
        errorLog.detail("ShareController.shutdown() shutdown share_protocol");

        if (null != this.remoteControl)
        {
          this.remoteControl.dispose();
          this.remoteControl = null;
        }
      }//end if sharedWindow != null
    }//end try
    catch (Exception e)
    {
      errorLog.error("appshare.host.ShareController ShareController.shutdown()", e);
    }//end catch Exception

    errorLog.detail("ShareController.shutdown() BOTTOM");
  }//end method shutdown2

  /**
   * tells each listed client which pool it is in, then resends the window state
   */
  public void handleWindowList(Vector list, UpdateContext context)
  {
    int iType = 0;
    FlowTestClient userInBand = null;

    for (int x = 0; x < list.size(); x++)
    {
      userInBand = (FlowTestClient) list.elementAt(x);
      userInBand.markStatusThree();
      if (context == this.fast_pool)
	iType = 0;
      if (context == this.slow_pool)
	iType = 1;
      // 0 marks the fast pool and 1 the slow pool.
      this.share_protocol.sendCommand(userInBand.getClientId(), context.getBandwidthLimit(), iType);
    }//end for

    if (null != sharedWindow)
    {
      // In test mode the window state carries the fast pool parameters instead of the keyboard and
      // language data.
      if (testMode)
	this.share_protocol.sendWindowState(this.sharing,this.getFastPoolParams(this.poolType).getMaxOutstandingBytes(),this.getFastPoolParams(this.poolType).getMaxHungTimeout(),this.getFastPoolParams(this.poolType).getMinFlowInterval(),this.getFastPoolParams(this.poolType).getMaxBytesPerFlowtest());
      else
	this.share_protocol.sendWindowState(this.sharing, this.sharedWindow.getPrimaryKeyboard(), this.sharedWindow.getPrimaryLanguage(), this.sharedWindow.getSubLanguage(), this.sharedWindow.getSubKeyboard());
    }
  }//end method handleWindowList

  /**
   * sends the client's id together with its pool's id to the protocol
   */
  public void handleWindowUpdate(FlowTestClient flow_test_client, UpdateContext context)
  {
    this.share_protocol.setOption(flow_test_client.getClientId(), context.getBandwidthLimit());
  }//end method handleWindowUpdate

  /**
     sends the flow test pool's data together with the pool's id to the protocol
  */
  public void handleRegionUpdate(FlowTestPool pool, UpdateContext context)
  {
    this.share_protocol.sendLongData(pool.getThreshold(), pool.getStartTime(), pool.getPoolId(), context.getBandwidthLimit());
  }//end void handleRegionUpdate

  /**
   * Handles a data frame from a pool: type 4 closes the share, type 7 reports a change of
   * the remote control state, any other type is sent as data.
   */
  public synchronized void handleMouseUpdate(STWindowUpdate update, UpdateContext context)
  {
    if ((null != update) && (null != context) && (null != this.sharedWindow))
    {
      // The type is narrowed to short only for sendData; the comparisons below use the full int
      // value.
      short type = (short) update.getType();
      if (4 == update.getType())
      {
	Vector listeners_capture = null;
	// Listeners are read before unShareWindow, which clears sharedWindow; after that call they
	// could no longer be reached through the window.
	listeners_capture = this.sharedWindow.getListeners();
	// Passing false leaves both pools running; only this controller's listener is removed from
	// them and the references are dropped.
	this.unShareWindow(this.sharedWindow, false);
	ShareWindowEvent close = null;
	Enumeration temp = listeners_capture.elements();
	while (temp.hasMoreElements())
	{
	  ShareWindowListener window_listener = (ShareWindowListener) temp.nextElement();
	  close = new ShareWindowEvent(1,this);
	  close.deliver(window_listener);
	}//end while listeners available
      }//end if it was close window
      else if (7 == update.getType())
      {
	ShareWindowEvent pending = null;
	boolean is_pending = update.isControlAllowed();
	// Listeners are told only when the state actually changes; sharing is updated after delivery,
	// so while listeners run it still holds the old value.
	if (is_pending != this.sharing)
	{
	  Vector windowListeners = this.sharedWindow.getListeners();
	  Enumeration temp = windowListeners.elements();
	  while (temp.hasMoreElements())
	  {
	    ShareWindowListener window_listener = (ShareWindowListener) temp.nextElement();
	    pending = new ShareWindowEvent(is_pending,ShareWindowEvent.CONTROL_PERMISSION_CHANGED,this);
	    pending.deliver(window_listener);
	  }//end while listeners available
	  this.sharing = is_pending;
	}//end if pending != sharing
      }//end if AWAITING  STATE
      else
      {
        // An update with no data, or with a length of zero or less, is logged and dropped.
        if ((null != update.getWindowData()) && (update.getSize() > 0))
        {
          this.share_protocol.sendData(context.getBandwidthLimit(), type, update.getWindowData(), update.getSize());
        } else
        {
          errorLog.info("ERROR :ShareController.sendWindowUpdate(): null data");
        }//end else length and data check fail
      }//end else, normal update
    }//end if update, context and sharedWindow != null
    else
    {
      errorLog.info("ERROR :STShareController.sendWindowUpdate(): update[" + update + "] pool[" + context + "] window[" + this.sharedWindow + "]");
    }//end else objects are null
  }//end handleMouseUpdate

  /**
   * sends the message header's contents with the pool's id to the protocol
   */
  public synchronized void handleCursorUpdate(MessageHeader header, UpdateContext context)
  {
    this.share_protocol.sendInput(context.getBandwidthLimit(),header.getType(),header.getChannel(),header.getSubChannel(),header.getPayload());
  }//end method

  /**
     Method used to return the slowpool parameters taken from the FlowControlParameter object. 
  */
  public FlowControlParameters getSlowPoolParams(int type)
  {
    if (null == this.slowPoolParams)
    {
      String pool_name = null;
      // type only matters on the first call; the set is built once and returned for any later
      // type. For example DEFAULT_INDEX (0) loads "Pool3" and 1 loads "Pool4".
      if (ShareController.DEFAULT_INDEX == type)
      {
        pool_name = ShareController.POOL3_NAME;
      }else{
	    pool_name = ShareController.POOL4_NAME;
      }//end else
      this.slowPoolParams = new FlowControlParameters(this.properties,pool_name);
      slowPoolParams.logParameters();
      // The test window opens once, at the same time the parameters are first loaded.
      if (true == this.testMode)
      {
	this.slow_pool_frame = new ParameterFrame("Slow Pool Parameters");
	this.slow_pool_frame.add(new FlowTestSettingsPanel (this.slowPoolParams));
	this.slow_pool_frame.pack();
	this.slow_pool_frame.layoutContents();
	this.slow_pool_frame.show();
      }//end if test mode
    }//end if slowPoolParams == null

    return this.slowPoolParams;
  }//end method getSlowPoolParams

  /**
     Method used to return the FastPool parameters taken from the FlowControlParameters Object.
  */
  public FlowControlParameters getFastPoolParams(int type)
  {
    if (null == this.fastPoolParams)
    {
      String pool_name = null;
      // As for the slow pool: DEFAULT_INDEX (0) loads "Pool1", any other type "Pool2", and only on
      // the first call.
      if (ShareController.DEFAULT_INDEX == type)
      {
        pool_name = ShareController.POOL1_NAME;
      }else{
	    pool_name = ShareController.POOL2_NAME;
      }//end else
      this.fastPoolParams = new FlowControlParameters(this.properties,pool_name);
      this.fastPoolParams.logParameters();
      if (true == this.testMode)
      {
	this.fast_pool_frame = new ParameterFrame("Fast Pool Parameters");
	this.fast_pool_frame.add(new FlowTestSettingsPanel (this.fastPoolParams));
	this.fast_pool_frame.pack();
	this.fast_pool_frame.layoutContents();
	this.fast_pool_frame.show();
      }//end if test mode
    }//end if 

    return this.fastPoolParams;
  }//end method getFastPoolParams

  /**
     Returns the pool timer, creating it with the fast pool's timer interval if there is none yet.
  */
  public ScheduledTimer getPoolTimer()
  {
    if (null == this.poolTimer)
    {
      ActionListener listener = null;
      int tmp = 0;
      // Creating the timer may itself load the fast pool parameters and, in test mode, open their
      // window; the interval comes from the fast pool set.
      FlowControlParameters params = this.getFastPoolParams(this.poolType);
      tmp = params.getPoolingTimerInterval();
      listener = this;
      // This controller is the listener, so each tick lands in actionPerformed.
      this.poolTimer = new ScheduledTimer(tmp,listener);
    }//end if pool_timer
    return this.poolTimer;
  }//end getPoolTimer

  /**
     Replaces the pool timer.
  */
  public void setPoolTimer(ScheduledTimer timer)
  {
    this.poolTimer = timer;
  }//end setPoolTimer

  /**
     Sets whether sharing may start.
  */
  public void setActive2(boolean active)
  {
    this.active = active;
  }//end setActive2

  public boolean isProtocolReady()
  {
    boolean protocol_status = false;
    if (share_protocol != null)
    {
      protocol_status = share_protocol.isConnected();
    }//end if share_protocol
    return protocol_status;
  }//end isProtocolReady

  public int getShareFlags()
  {
    return shareFlags;
  }//end getShareFlags
  
  public void onConferenceEvent(ChannelStatusEvent change)
  {
    switch (change.getSourceId())
    {
      // Ids 200 and 207 are handled the same way: the conference is dropped and the controller
      // shut down.
      case 200:
        errorLog.detail("received EVENT_CONFERENCE_TERMINATED - calling shutdown()");
	flush();
        break;
      case 207:
        errorLog.detail("received EVENT_CONFERENCE_SHUTDOWN_STARTED - calling shutdown()");
	flush();
        break;
      default :
        break;
    }//end switch
    // flush may have dropped the protocol, so the event reaches it only if it still exists; events
    // of every id are passed on.
    if (share_protocol != null)
    {
      this.share_protocol.onPoolEvent(change);
    }//end if share_protcol
  }//end onConferenceEvent()


  /**
     Pool timer tick: moves viewers between the fast and slow pools.
  */
  public void actionPerformed(ActionEvent action)
  {
    try
    {
      // Ticks from any other source, and ticks that arrive after the window or either pool is
      // gone, do nothing.
      if (action.getSource() == poolTimer && sharedWindow != null && this.fast_pool != null && this.slow_pool != null)
      {
	//logging
	String date = null;
	// The timestamp is only written to the log alongside a step that has members to move.
	date = new Date().toString();
	Vector re_pool = null;
	
	//slow users in the fast pool move to the slow pool
	re_pool = this.fast_pool.getStalledMembers();
	if (null != re_pool)
	{
	  if (re_pool.size() > 0)
	  {
	    errorLog.detail(date);
	    errorLog.detail("RE-POOLING " + re_pool.size() + " SLOW USERS FROM FAST POOL...");
	    repoolUsers(re_pool,fast_pool,slow_pool);
	  }//end if
	}//end if


	//SlowUsers are now fast enough, move them back to fast_pool.
	re_pool = this.slow_pool.getFastMembers();
	if (null != re_pool)
	{
	  if (re_pool.size() > 0)
	  {
	    errorLog.detail(date);
	    errorLog.detail("RE-POOLING " + re_pool.size()+ "FAST USERS FROM SLOW POOL...");
	    repoolUsers(re_pool,this.slow_pool,this.fast_pool);
	  }//end if 
	}//end if

	//hung users in the slow pool are re-added to the slow pool
	re_pool = this.slow_pool.getOverLimitMembers();
	if (null != re_pool)
	{
	  if (re_pool.size() > 0)
	  {
	    errorLog.detail(date);
	    errorLog.detail("RE-POOLING "+re_pool.size()+"HUNG USERS FROM SLOW POOL...");
	    // Origin and destination are the same pool, so each hung client is removed and re-added,
	    // marked again and sent a new pair.
	    repoolUsers(re_pool,this.slow_pool,this.slow_pool);
	  }//end if
	}//end if

	//hung users in the fast pool move to the slow pool
	re_pool = this.fast_pool.getOverLimitMembers();
	if (null != re_pool)
	{
	  if (re_pool.size() > 0)
	  {
	    errorLog.detail(date);
	    errorLog.detail("RE-POOLING " + re_pool.size() + "HUNG USERS FROM FAST POOL...");
	    this.repoolUsers(re_pool,this.fast_pool, this.slow_pool);
	  }//end if
	}//end if

      }//end if action.getSource
    }//end try 
    catch (Exception e)
    {
      errorLog.info("processFlowResponse() late timer?");
    }//end catch
  }//end poolTimer.actionPerformed

  /**
   * moves each listed client from one pool to another and tells the protocol about the new pool
   */
  private void repoolUsers(Vector re_pool, UpdateContext pool_origin, UpdateContext pool_destination)
  {
    if ((re_pool != null) && (re_pool.size() > 0))
    {
      FlowTestClient re_client = null;
      boolean success = false;
      Enumeration clients = re_pool.elements();
      while (clients.hasMoreElements())
      {
	success = false;
	re_client = (FlowTestClient) clients.nextElement();
	// The client is removed before it is added, so when addMember returns false the client is in
	// neither pool and no pair is sent for it.
	pool_origin.removeMember(re_client.getClientId());
	success = pool_destination.addMember(re_client);
	if (true == success)
	  {
	    re_client.markStatusOne();
	    if (null != this.share_protocol)
	      this.share_protocol.sendPair(re_client.getClientId(), pool_destination.getBandwidthLimit());
	  }//end if success
	debugLog.detail("CHANGED POOLS: user["+re_client.getClientId()+"] removed from["+ pool_origin.getThreadName()+"] added to ["+pool_destination.getThreadName()+"]");
      }//end while

    }//end if re_pool != null
  }//end repoolUsers

  /**
   * Adds a new viewer to the fast or slow pool depending on its mode.
   */
  public void setRegion(int state, int top, int left, int scale)
  {
    // state is the viewer's id and is used as the id in sendPair; a viewer whose state equals the
    // protocol's getState() is not added.
    if ((sharedWindow != null) && (state != share_protocol.getState()))
    {
      FlowTestClient endpoint = new FlowTestClient(state,scale);
      //find what pool we should put user in
      int quality = endpoint.getMode();
      // Modes 0, 1 and 3 go to the fast pool, 2 and 4 to the slow pool; any other mode is not
      // added to either.
      if ((0 == quality) || (3 == quality) || (1 == quality) )
      {
	if (true == this.fast_pool.addMember(endpoint))
	{
	  endpoint.markStatusOne();
	  this.share_protocol.sendPair(state,this.fast_pool.getBandwidthLimit());
	}//end if success
      }//end if good viewer
      else if ((4 == quality) || (2 == quality))
      {
	if (true == this.slow_pool.addMember(endpoint))
	{
	  endpoint.markStatusOne();
	  this.share_protocol.sendPair(state,this.slow_pool.getBandwidthLimit());
	}//end if success
      }//end else if slow viewer
    }//end if share_window != null
  }//end setRegion

  /**
   * Removes a departed viewer from whichever pool holds it.
   */
  public void setScale(int user_id)
  {
    try
    {
      if ((null != this.sharedWindow) && (null != this.fast_pool) && (null != this.slow_pool))
      {      
	// A viewer found in the fast pool is not looked for in the slow pool.
	if ( false == this.fast_pool.removeMember(user_id))
	{
	  if ( false == this.slow_pool.removeMember(user_id))
	  {
	    debugLog.debug("ashost - user[" + user_id + "] not in any pool (not appshare user?)");
	  }//if in slowpool
	}//end if fast pool != open
      }//end if shared window != null
    }//end try
    catch (Exception e)
    {
      errorLog.error("processViewerAbsence()", e);
    }//end catch Exception
  }//end setScale

  /**
   * Asks the fast pool, and failing that the slow pool, to refresh the given viewer.
   */
  public void setQuality(int user_id)
  {
    // The slow pool is asked only when the fast pool reports false.
    if ((null != this.sharedWindow) && (false == this.fast_pool.confirmJoin(user_id)))
    {
      this.slow_pool.confirmJoin(user_id);
    }//end if not handled by fast pool
  }//end requestRefresh

  /**
   * Delivers an AppShareEvent of type 2 with the value true to the listener.
   */
  public void setBitDepth(int depth)
  {
    if (null != this.listener)
    {
      AppShareEvent bit_changed = new AppShareEvent(true,AppShareEvent.HOST_PRESENT,this);
      bit_changed.deliver(this.listener);
    }//end if this.listener
  }//end setBitDepth

  /**
   * Delivers an AppShareEvent of type 2 with the value false to the listener.
   */
  public void setFrameRate(int index)
  {
    if (null != this.listener)
    {
      AppShareEvent frame_changed = new AppShareEvent(false,AppShareEvent.HOST_PRESENT,this);
      frame_changed.deliver(this.listener);
    }//end if this.listner
  }//end setFrameRate
  
  /**
   * Hands a flow response to the pool it belongs to and completes that pool's flow test.
   */
  public void writeBuffer(byte[] buffer, int size)
  {
    FlowSampleRecord record = null;
    try
    {
      if ((this.sharedWindow != null) && (null != this.fast_pool) && (null != this.slow_pool))
      {
	record = new FlowSampleRecord(buffer,size);

        //fast_pool determine
	if (this.fast_pool.getBandwidthLimit() == record.getKind())
	{
	  this.fast_pool.handleFlowResponse(record);
	  // The fast pool's test is completed with a lag of 0.
	  this.fast_pool.completeFlowTest(0,record.getSampleId());
        }//end if for fast_pool
	//slow_pool determine
	else if (this.slow_pool.getBandwidthLimit() == record.getKind())
	{
	  this.slow_pool.handleFlowResponse(record);
	  //the slow pool's test uses the fast pool's average member lag
	  int lag = this.fast_pool.getAverageMemberLag();
	  this.slow_pool.completeFlowTest(lag,record.getSampleId());
	}//end else for slow_pool
      }//end if not windows or client pool
    }//end try
    catch (Exception e)
    {
      errorLog.info("processFlowResponse() late flow response?");
    }//end catch Exception
  }//end method writeBuffer

  /**
   * Passes remote control input to the shared window while remote control is allowed.
   */
  public void sendPayload(byte[] input)
  {
    if (null != sharedWindow)
    {
      if (this.sharing == true)
      {
	try
	{
	  // Activity is marked before the input is posted.
	  if (null != remoteControl)
	    remoteControl.markActivity();
	  sharedWindow.postUserInput2(input);
	}//end try
	catch(Exception e)
	{
	  errorLog.error("appshare.host.ShareController.processRemoteControl() :",e);
	}//end catch Exception
      }//end if sharing
    }//end if window != null
  }//end sendPayload

  /**
   * Sets whether remote control is allowed and resends the window state.
   */
  public void setSharing(boolean allow)
  {
    this.sharing = allow;
    // The flag is stored even with no window; the state is sent only while one is shared.
    if (null != sharedWindow)
    {
      if (true == this.testMode)
      {
	this.share_protocol.sendWindowState(this.sharing,this.getFastPoolParams(this.poolType).getMaxOutstandingBytes(),this.getFastPoolParams(this.poolType).getMaxHungTimeout(),this.getFastPoolParams(this.poolType).getMinFlowInterval(),this.getFastPoolParams(this.poolType).getMaxBytesPerFlowtest());
      }//end if test mode
      else
	this.share_protocol.sendWindowState(this.sharing, this.sharedWindow.getPrimaryKeyboard(), this.sharedWindow.getPrimaryLanguage(), this.sharedWindow.getSubLanguage(), this.sharedWindow.getSubKeyboard());
    }//end if sharedWindow
  }//end setSharing

  public void flush()
  {
    // The conference reference is cleared before shutdown2 runs.
    this.conference = null;
    this.shutdown2();
  }//end flush

  public void setActive(boolean active)
  {
    if (null != this.listener)
    {
      AppShareEvent event = new AppShareEvent(active, AppShareEvent.DRIVE_PERMISSION_CHANGED, this);
      event.deliver(this.listener);
    }//end if
  }//end setActive

  /**
   * Stops sharing the current window; returns true if a window was shared.
   */
  protected synchronized boolean unShareWindow(HostShareWindow windowID,boolean shutdown_pools)
  {
    boolean ret = false;

    try
    {
      if ( this.sharedWindow == null) return ret;

      this.sharing = false;
      // Clearing sharedWindow early makes the update, flow response and timer paths, which all
      // check it, stop acting on this share.
      this.sharedWindow = null;
      // remoteControl is created in shareWindow only when myself is set, so it is disposed under
      // the same condition.
      if (null != myself)
      {
	myself.changeAttribute(this.unsharedAttribute);
	this.remoteControl.dispose();
	this.remoteControl = null;
      }//end if this.myself

      //stop timer
      if (true == this.poolingEnabled)
      {
	this.getPoolTimer().stop();
	this.setPoolTimer(null);
      }//end if poolingEnabled

      this.fast_pool.removeListener(this);
      this.slow_pool.removeListener(this);

      if (true == shutdown_pools)
      {
        this.fast_pool.shutdown();
        this.slow_pool.shutdown();
      }//end if shutdown_pools
      windowID.detachFromWindow2();

      if (null != this.share_protocol)
      {
        // Paired with the stop() call at the end of shareWindow.
        this.share_protocol.start();
        this.share_protocol.flush();
        this.share_protocol.sendCode(this.fast_pool.getBandwidthLimit());
        this.share_protocol.sendCode(this.slow_pool.getBandwidthLimit());
      }//end if share_protocol

      // The pools are dropped only after sendCode has read their bandwidth limits above.
      this.fast_pool = null;
      this.slow_pool = null;
      ret = true;
    }//end try
    catch (Exception e)
    {
      errorLog.error("appshare.host.ShareController.unShareWindow() :",e);
    }//end catch Exception
    // true only when a window was shared and every step finished without an exception.
    return ret;
  }//end unShareWindow


  protected boolean shareWindow(HostShareWindow window, int type, int designated_pool, String panicKey, String window_name, String app_name, String keyEventPath, int flags)
  {
    boolean result = false;

    //Region Size
    this.poolType = type;
    //Host Share Flags
    this.shareFlags = flags;

    try
    {
      // Sharing needs permission given to the constructor, setActive2(true) and a ready protocol;
      // otherwise false is returned and no window is set.
      if ((true == this.shareAllowed) && (true == this.active) && (null != this.share_protocol) && (true == this.share_protocol.isReady()) )
      {
	this.sharedWindow = window;
        this.sharedWindow.attachToWindow2(type,designated_pool,panicKey,window_name,app_name,checkPanicKey(keyEventPath),this.getShareFlags());

	//FAST POOL
	int id = this.share_protocol.getResult();
	ShareSession session = this.sharedWindow.createSession();
	// poolType was set above, so a first call to getFastPoolParams picks the matching parameter
	// set; later calls return the cached set.
	this.fast_pool = new UpdateContext(session,id,"FastPool",getFastPoolParams(this.poolType),this);
        this.fast_pool.addListener(this);

	//SLOW POOL
	id = this.share_protocol.getResult();
	session = this.sharedWindow.createSession();
	this.slow_pool = new UpdateContext(session,id,"SlowPool",getSlowPoolParams(this.poolType),this);
        this.slow_pool.addListener(this);

        //start timer
	if (true == this.poolingEnabled)
	{
	  this.getPoolTimer().setRecurring(true);
	  this.getPoolTimer().start();
	}//end if poolingEnabled

	if (this.myself !=  null)
	{
	  this.myself.changeAttribute(this.sharedAttribute);
	  this.remoteControl = new IdleStatusAnnouncer(this.myself);
	}//end if myself != null

        this.share_protocol.stop();
	result = true;
      }//end if shareAllowed && isReady
    }//end try
    catch (Exception e)
    {
      // On failure the pools lose this listener and the window reference is cleared, so a later
      // call starts from the unshared state.
      if ( null != this.fast_pool)
      {
       this.fast_pool.removeListener(this);
       this.fast_pool = null;
      }
      if ( null != this.slow_pool)
      {
       this.slow_pool.removeListener(this);
       this.slow_pool = null;
      }
      this.sharedWindow = null;
      result = false;
      errorLog.error("appshare.host.ShareController Share_Protocol.shareWindow()",e);
    }//end catch Exception

    return result;
  }//end function shareWindow

  /** 
   * returns the given key event path, or the configured panic key if it is null
   */
  public String checkPanicKey(String eventPath)
  {
    String result = null;
				 
    // A null path falls back to the panic key read in the constructor.
    if (null == eventPath)
    {
      result = this.panicKey;
    }//end if null eventPath
    else
    {
      result = eventPath;
    }//end else not null
    return result;
  }//end checkPanicKey(eventPath)

  public ShareController(STProperties properties, ConferenceManager conference, STProperties controller_properties, int area_id,AppShareListener IListener,boolean iShare, MyselfInPlace who)
  {
    this.sharing = false;
    this.properties = null;
    this.conference = null;
    this.fast_pool = null;
    this.slow_pool = null;
    this.share_protocol = null;
    this.slowPoolParams = null;
    this.fastPoolParams = null;
    this.shareAllowed = false;
    this.testMode = false;
    this.poolingEnabled = false;
    this.shareFlags = 0;

    this.properties = properties;
    this.conference = conference;
    this.listener = IListener;
    this.shareAllowed = iShare;
    this.myself = who;
    this.remoteControl = null;

    if (null != this.myself)
    {			
      this.myself.changeAttribute(this.unsharedAttribute);
    }

    // The protocol is built from controller_properties and area_id, not from properties.
    this.share_protocol = new ThinProtocol(this.conference, controller_properties, area_id);

    this.share_protocol.registerListener(this);
    // properties must not be null here; pooling defaults to on, test mode to off, and the panic
    // key to defaultPanicKey.
    this.testMode = properties.getBooleanProperty("TestMode", false);
    this.poolingEnabled = properties.getBooleanProperty("PoolingEnabled",true);
    this.panicKey = properties.getProperty("PanicKey",this.defaultPanicKey);
  }//end constructor

  /**
   * This constructor creates no protocol and leaves shareAllowed false, so isProtocolReady returns
   * false and shareWindow always returns false.
   */
  public ShareController(AppShareListener IListener)
  {
    this.sharing = false;
    this.properties = null;
    this.conference = null;
    this.fast_pool = null;
    this.slow_pool = null;
    this.share_protocol = null;
    this.slowPoolParams = null;
    this.fastPoolParams = null;
    this.shareAllowed = false;
    this.testMode = false;
    this.poolingEnabled = false;
    this.shareFlags = 0;

    //used to display parameters on users screen
    this.slow_pool_frame = null;
    this.fast_pool_frame = null;
    this.poolTimer = null;
    this.active = false;
    this.listener = IListener;
    this.myself = null;
    this.remoteControl = null;
  }//end constructor
}//end class ShareController
