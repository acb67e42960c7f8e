/*
 * Each pool runs one background thread that streams a shared window to a set of members. The
 * thread waits until at least one member has confirmed joining, then batches newly joined members
 * and hands them to listeners. It then polls the session proxy for window and mouse updates and
 * sends them to every STPoolListener. Outgoing bytes are tallied; past a threshold a flow test
 * goes to the synchronized members, and the thread then blocks while unanswered tests hold too
 * many bytes. The member and flow-test tables and the joined and synchronized counters are shared
 * between the pool thread and callers of the synchronized methods, which wait and notify on the
 * pool object, while shutdown() and run() meet on a separate monitor.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.Vector;

public class STSharePool implements java.lang.Runnable
{
	private static STDiagnostics Diagnostics1 = null;
	/**
	 * Diagnostics2 carries the routine trace and flow-control messages and is switched off with
	 * setEnabled(false) right after creation; Diagnostics1 carries warnings, errors and
	 * exceptions.
	 */
	private static STDiagnostics Diagnostics2 = null;

	static {
		Diagnostics1 = STDiagnostics.createDiagnostics( "SharePool1" );
		Diagnostics2 = STDiagnostics.createDiagnostics( "SharePool2" );
        Diagnostics2.setEnabled( false );
	}

    private int flowTestCount = 1;
	private STShareSessionProxy Share_Session = null;
	/**
	 * Raised by processJoinConfirm and lowered by removeMember for members in state 2 or 3;
	 * waitForMembers blocks while it is zero or below.
	 */
	private int Joined_User_Count = 0;				// Users in the User Pool that are joined.
	/**
	 * Raised in synchronizeNewMembers by the size of each batch handed to listeners, and lowered
	 * by removeMember for state 3 members.
	 */
	private int Synchronized_User_Count = 0;		// Users in the User Pool that are flagged as current.
	private int Bytes_In_Flight = 0;                // Num Bytes sent since last flow test.
	private java.lang.Thread Pool_Thread = null;
	/**
	 * Created only by the five-argument constructor; every send method, the member sync and the
	 * expel step walk it in registration order.
	 */
	private java.util.Vector Pool_Listeners = null;
	private int Pool_Channel = 0;	// The channel that this user pool represents
	/**
	 * Volatile because shutdown() clears it from another thread without taking the pool lock,
	 * while the pool thread reads it on every pass.
	 */
	private volatile boolean Continue_Running = true;
    private STFlowControlParameters Flow_Control_Params = null;
	/**
	 * Members keyed by Integer user id; putting an id that is already present replaces the earlier
	 * member.
	 */
	protected java.util.Hashtable Member_Table = new java.util.Hashtable();
	/**
	 * Flow tests keyed by Integer test id, kept from addFlowTest until analyzeFlowTest finds them
	 * complete; the byte counts of all entries form the outstanding total that waitForBandwidth
	 * throttles on.
	 */
	protected java.util.Hashtable Flow_Test_Table = new java.util.Hashtable();
	/**
	 * Last control-allowed value announced to listeners; it starts false, so a session that
	 * already allows control triggers one type 7 update on the first check.
	 */
	private boolean Control_Allowed = false;
	/**
	 * Lock object supplied by the caller; shutdown() waits on it and run() notifies it in its
	 * finally block.
	 */
	private java.lang.Object Shutdown_Monitor = null;

	public STSharePool( java.lang.Object monitor )
	{
		Shutdown_Monitor = monitor;
	}

    /**
     * Every field the thread uses is set before the thread is started as the last step, since
     * run() immediately needs the session, the flow-control parameters and the listener vector.
     */
    public STSharePool( STShareSessionProxy session, int channel, String threadName, STFlowControlParameters fcParams, java.lang.Object monitor)
    {
        this( monitor );

        Share_Session = session;
		Pool_Channel = channel;
        setFlowControlParams( fcParams );
		Pool_Listeners = new java.util.Vector();
        Pool_Thread = new java.lang.Thread( this, threadName );
		Pool_Thread.start();
    }

    
	public void removeListener(com.pelrara.sametime.appshare.host.event.STPoolListener listener )
	{
		Pool_Listeners.removeElement( listener );
	}


	public void addListener(com.pelrara.sametime.appshare.host.event.STPoolListener listener )
	{
		Pool_Listeners.addElement( listener );
	}

	
	/**
	 * The member is reset with the pool's current flow-control parameters and tagged with this
	 * pool's channel before it is stored. It is not counted as joined until processJoinConfirm is
	 * called for its id, and the method always returns true.
	 */
	public synchronized boolean addMember( STPoolMember member )
	{
		int user_id = member.getUserID();
		Integer id = new Integer( user_id );
		member.reset( Flow_Control_Params );
		member.setChannelID( Pool_Channel );
		Member_Table.put( id, member );
		Diagnostics2.traceOutput(10, "addMember[" + id + "]");
		return true;
	}


	/**
	 * An unknown id skips the counter and listener steps and returns false, but the user is still
	 * removed as a responder from every pending flow test.
	 */
	public synchronized boolean removeMember( int userID )
	{
		STPoolMember member = null;
		boolean retcode = false;

		Integer id = new Integer( userID );
		member = (STPoolMember) Member_Table.get( id );
		if( member != null )
		{
			// Counters follow the state before removal: a state 3 member was counted in both
			// totals, so both drop, and other states were never counted.
			switch( member.getState() )
			{
			case 2:		// joined
				Joined_User_Count--;
				break;

			case 3:		// synchronized
				Synchronized_User_Count--;
				Joined_User_Count--;
				break;

			default:
				break;
			}

			// Listeners are told before the member leaves Member_Table.
			Enumeration listeners = Pool_Listeners.elements();
			while( listeners.hasMoreElements() )
			{
				com.pelrara.sametime.appshare.host.event.STPoolListener listener = (com.pelrara.sametime.appshare.host.event.STPoolListener)listeners.nextElement();
				listener.expelFromPool( member, this );
			}

			Member_Table.remove( id );
			retcode = true;
		}

		//now loop through all of the flow tests and remove this user from them.
		//if the removeResponder returns true then this test is complete.
		Enumeration tests = Flow_Test_Table.elements();
		while( tests.hasMoreElements() )
		{
			STFlowTest test = (STFlowTest)tests.nextElement();

			// When removeResponder reports the test complete, it is analyzed at once with a byte
			// count of 0; this makes analyzeFlowTest use the no-argument analyze() and drop the
			// test from the table.
			if ( test.removeResponder( userID ) )
				analyzeFlowTest( 0, test.getFlowTestID() );
		}

		return retcode;
	}


	/**
	 * Marks the member joined and counts it; returns false when the id is not in the pool.
	 */
	public synchronized boolean processJoinConfirm( int userID )
	{
		STPoolMember member = null;
		boolean retcode = false;

		Integer id = new Integer( userID );
		member = (STPoolMember) Member_Table.get( id );
		if( member != null )
		{
			member.poolJoined();
			Joined_User_Count++;
			// Need in wake up the thread if it's waiting on the first user
			if( Joined_User_Count == 1 )
				notifyAll( );
			retcode = true;
		}
		Diagnostics2.traceOutput(10, "processJoinConfirm[" + userID + "]" + " result[" + retcode + "]");
		return retcode;
	}


    public synchronized void addFlowTest( STFlowTest test )
    {
		Integer id = new Integer( test.getFlowTestID() );
		Flow_Test_Table.put( id, test );
    }

    
	/**
	 * A response counts only when its test is still pending and its sender is still a member. The
	 * member records it first, then the response is tagged with that member and added to the test;
	 * responses to tests already analyzed and removed return false.
	 */
	public synchronized boolean processFlowResponse( STFlowResponse response )
	{
        boolean retcode = false;
        STPoolMember member = null;

		Integer id = new Integer( response.getFlowTestID() );
		STFlowTest test = (STFlowTest) Flow_Test_Table.get( id );
		if( test != null )
		{
            Integer mid = new Integer( response.getSenderID() );
            member = (STPoolMember) Member_Table.get( mid );
            if( member != null )
			{
				member.processFlowResponse(response);
                response.setMember( member );
                test.addResponse(response);
                retcode = true;
			}
			else
			{
				//member is null, therefore this member has already been removed from multi-party session
				Diagnostics1.warningOutput(10, "processFlowResponse() WARNING: member[" + response.getSenderID() + "] not in pool");
			}
		}
		return( retcode );
	}

	
	/**
	 * Not synchronized itself; within this class it is called from waitForBandwidth, which holds
	 * the pool lock.
	 */
	public void checkForHungMembers( )
	{
        if( Flow_Test_Table == null )
		{
			//we can't do anything.
			return;
		}
		else
        {

			long now    = 0L;
			long ltlut  = 0L;
			int timeout = 0;
			STPoolMember member = null;

			timeout = getFlowControlParams().getMaxHungTimeout();
			now = System.currentTimeMillis();

			java.util.Enumeration tests = Flow_Test_Table.elements();
			while( tests.hasMoreElements() )
			{
				STFlowTest test = (STFlowTest)tests.nextElement();
				if ( test.isComplete() )
				{
					//if complete, all members have already responded.
				}
				else
				{
					//found a flow test in-process, get the un-responsed members.
					java.util.Enumeration responders = test.getRemainingResponders();
					while ( responders.hasMoreElements() )
					{
						member = (STPoolMember)responders.nextElement();
                        // Time since this member last answered a flow test, compared with the max
                        // hung timeout in milliseconds: with a timeout of 30000 and a last
                        // response 45000 ms ago, 45000 > 30000 gives a hung warning. A member
                        // missing from several incomplete tests is warned once per test on each
                        // call.
                        ltlut = (now - member.getTimeOfLastFlowResponse() );
						if( ltlut > (long)timeout )
						{
							//this fella is hung, declare this member as hung.
							member.warnHung( );
							Diagnostics2.notifyOutput( "member hung warning member=" + member.getChannelID() );
						}
					}
				}
			}//end while
		}//end else
	}		


	/**
	 * Blocks the pool thread while the bytes of pending flow tests exceed the max outstanding
	 * bytes. With a limit of 50000 and pending tests of 30000 and 25000 bytes, 55000 > 50000 means
	 * it waits; once the 30000 test is analyzed and removed the total is 25000 and it returns.
	 */
	public synchronized void waitForBandwidth( )
	{
        try
        {
            int wait_time = 0;
            int outstanding_bytes = 0;
            int max_bandwidth = 0;
            boolean first_time = true;
	    
            max_bandwidth = getFlowControlParams().getMaxOutstandingBytes();
            outstanding_bytes = getOutstandingBytes( );
            while( ( outstanding_bytes > max_bandwidth ) && ( Continue_Running ) )
            {
	        wait_time = getFlowControlParams().getWaitForFlowResponseTimeout();
	        if( first_time )
	        {
	    	    Diagnostics2.notifyOutput(10,  "waiting " + wait_time + "ms for bandwidth" );
	    	    Diagnostics2.notifyOutput(10, "     outstanding_bytes=" + outstanding_bytes );
	    	    Diagnostics2.notifyOutput(10, "     threshold=" + max_bandwidth );
	    	    first_time = false;
	        }
	        // The wait releases the pool lock so processFlowResponse, analyzeFlowTest and
	        // removeMember can run and shrink Flow_Test_Table; on each timeout the loop also
	        // checks for hung members.
	        wait( wait_time );
	        checkForHungMembers( );
	        outstanding_bytes = getOutstandingBytes( );
            }
            if( wait_time != 0 )
            {
                //if wait_time > 0 then we processed this at least once.
                Diagnostics2.notifyOutput( 10, "bandwidth available" );
                Diagnostics2.notifyOutput( 10, "     outstanding_bytes=" + outstanding_bytes );
                Diagnostics2.notifyOutput( 10, "     threshold=" + max_bandwidth );
            }
        }
        catch ( Exception e )
        {
            Diagnostics1.exceptionOutput( "appshare.host.SharePool.waitForBandwidth():", e );
        }
	}


	/**
	 * Only a complete test is analyzed and removed; an incomplete test or an unknown id leaves the
	 * table unchanged.
	 */
	public synchronized void analyzeFlowTest( int bytes_processed, int test_id )
	{
		STFlowTest test = null;

		Integer tid = new Integer( test_id );
		test = (STFlowTest) Flow_Test_Table.get( tid );
		if( test != null )
		{
			if( test.isComplete() )
			{                                
				if( bytes_processed <= 0 )
				{
					// no usable byte count, analyze without one
					test.analyze();
				}
				else
					test.analyze( bytes_processed );

				Flow_Test_Table.remove( tid );
			}
		}
	}


	/**
	 * A change in control-allowed is sent as a type 7 update only when it differs from the last
	 * value sent, while every poll that reports a switch-to event sends a type 8 update.
	 */
	private void checkForEvents()
	{
    	boolean currControlAllowed = getSession().isControlAllowed( );
		if( currControlAllowed != Control_Allowed )
		{
        	STWindowUpdate wupdate = new STWindowUpdate( );
            wupdate.setType( (byte) 7 );	// control allowed changed
    		wupdate.setControlAllowed( currControlAllowed );
            sendWindowUpdate( wupdate );
            Control_Allowed = currControlAllowed;
        }
		if( getSession().hasSwitchToEventOccurred( ) )
		{
            STWindowUpdate wupdate2 = new STWindowUpdate( );
    		wupdate2.setType( (byte) 8 );	// host switched to window
    		sendWindowUpdate( wupdate2 );
        }
	}


	/**
	 * Returns at once if any member is joined; otherwise it loops until one joins or the pool
	 * stops.
	 */
	protected synchronized void waitForMembers()
	{
		try
		{
			while( ( Joined_User_Count <= 0 ) && ( Continue_Running ) )
			{
                int timeout = 0;

				timeout = getFlowControlParams().getWaitForMembersTimeout();
				if( com.pelrara.sametime.core.util.StaticProps.m_bUnixOS )
				{
					// On Unix the wait is at least 1000 ms, so a configured 200 ms becomes 1000.
					if( timeout < 1000 )
						timeout = 1000;
				}

				// The wait gives up the pool lock so processJoinConfirm can raise the count and
				// notify; after each wake-up the window-closed and event checks run even while
				// nobody is joined.
				wait( timeout );
				if( getSession().isWindowClosed() )
				{
					// A closed window is announced with a type 4 update and stops the pool, which
					// ends both this loop and the run loop.
					STWindowUpdate wupdate = new STWindowUpdate();
					wupdate.setType( (byte) 4 );	// window closed
					sendWindowUpdate( wupdate );
					Continue_Running = false;
				}
                //also check for a change in the control allowed status
                checkForEvents();

				if( Joined_User_Count < 0 )
					Diagnostics1.errorOutput("ERROR waitForMembers( ) Joined_User_Count sub-zero" );
			}
		}
		catch( Exception e )
		{
			Diagnostics1.errorOutput("ERROR waitForMembers( ) :" + e );
		}
	}

	
	/**
	 * Returns true only when a batch of state 2 members was handed to the listeners; run() passes
	 * this on as the force-update flag for the next window and mouse fetch.
	 */
	protected synchronized boolean synchronizeNewMembers()
	{
		STPoolMember member = null;
        boolean retcode = false;
		boolean still_joining = true;
        int synch_count = 0;
		int last_user_count = 0;
        Vector synch_members = null;

		try
		{
			while( still_joining )
			{
				synch_count = 0;

				//goals for this while loop do...
				//1) get total most current number of joined but unsynch'd members.
				//2) if this count is increasing then go sleep and check again.
				//3) if count is static allow the list of members to get synchronized.
				java.util.Enumeration e = Member_Table.elements();
				while( e.hasMoreElements() )
				{
					member = (STPoolMember) e.nextElement();
					if( member.getState() == 2 )
                    {
						synch_count++;
                    }
				}

				//if the current count is greater than the last then iterate again...
				//give other threads a chance to finish conneting to app share sessions...
				if( synch_count > last_user_count )
                {
					wait( 500 );
                    still_joining = true;
                }
				else
                {
					still_joining = false;
                }

				last_user_count = synch_count;
			}


            // Only when more members are joined than synchronized is the table scanned again for
            // state 2 members.
            if ( Joined_User_Count > Synchronized_User_Count )
			{
				synch_members = new Vector( );
				java.util.Enumeration e = Member_Table.elements( );
			    while( e.hasMoreElements( ) )
				{
					member = (STPoolMember) e.nextElement( );
					if( member.getState( ) == 2 )
						synch_members.addElement( member );
				}
				if( synch_members.size( ) > 0 )
				{
					//Transfer all member data...
					Enumeration listeners = Pool_Listeners.elements();
					while( listeners.hasMoreElements() )
					{
							com.pelrara.sametime.appshare.host.event.STPoolListener listener = (com.pelrara.sametime.appshare.host.event.STPoolListener)listeners.nextElement();
							listener.syncMembers( synch_members, this );
					}
					// The counter rises by the batch size here; this method does not change the
					// members' own states.
					Synchronized_User_Count += synch_members.size();
                    retcode = true;
				}
            }
		}
		catch (Exception e)
		{
			Diagnostics1.exceptionOutput( "synchronizing users", e );
		}
        return retcode;
	}


	/**
	 * Snapshot of state 3 members, used as the responders of a new flow test; its callers in this
	 * class run under the pool lock.
	 */
	protected java.util.Vector getSynchronizedMembers()
	{
        STPoolMember member = null;

		java.util.Vector member_vector = new java.util.Vector();
		java.util.Enumeration e = Member_Table.elements();
		while( e.hasMoreElements( ) )
		{
			member = (STPoolMember) e.nextElement();
			if( member.getState( ) == 3 )
			{
				member_vector.addElement( member );
			}
		}

		return member_vector;
	}


	/**
	 * Called with an update's size just before the send; postTransmitData follows right after it.
	 */
	protected void preTransmitData( int byteCount )
	{
		Bytes_In_Flight += byteCount;
	}


	/**
	 * Sums the byte counts of every test still in the table, including complete ones not yet
	 * analyzed.
	 */
	private int getOutstandingBytes()
	{
		int total_bytes = 0;
		STFlowTest test = null;
		java.util.Enumeration e = null;

		e = Flow_Test_Table.elements();
		while( e.hasMoreElements( ) )
		{
			test = (STFlowTest)e.nextElement();
            total_bytes += test.getByteCount();
		}
		return total_bytes;
	}

	
	/**
	 * With a max of 10000 bytes per flow test and updates of 4000, 4000 and 3000 bytes, the tally
	 * reaches 11000 after the third send. A flow test of 11000 bytes then goes to the synchronized
	 * members and the tally restarts at 0; a tally of exactly 10000 does not trigger one.
	 */
	protected void postTransmitData()
	{
		int max_bytes = 0;
		
        max_bytes = getFlowControlParams().getMaxBytesPerFlowtest();
		// If we have exceeded our byte weight then throw up a flow test
		if( Bytes_In_Flight > max_bytes )
		{
			//now only send flowtests to synchronized members.
			STFlowTest test = new STFlowTest(Bytes_In_Flight, getSynchronizedMembers(), getFlowControlParams() );
			
			// The test enters Flow_Test_Table before it is sent, so an early response finds it and
			// its bytes count toward the outstanding total at once.
			addFlowTest( test );
			sendFlowTest( test );
			Bytes_In_Flight = 0;
            Diagnostics2.notifyOutput(10, "sending flowtest id=" + test.getFlowTestID() + " byte_count=" + test.getByteCount() );
		}
	}


	/**
	 * Each listener gets the same test object, in registration order.
	 */
	protected void sendFlowTest( STFlowTest test )
	{
		com.pelrara.sametime.appshare.host.event.STPoolListener listener;
		Enumeration listeners = Pool_Listeners.elements();
		while( listeners.hasMoreElements() )
		{
			listener = (com.pelrara.sametime.appshare.host.event.STPoolListener)listeners.nextElement();
			listener.sendFlowTest( test, this );
		}
        flowTestCount++;
	}


	protected void sendMouseUpdate( STMouseUpdate update )
	{
		com.pelrara.sametime.appshare.host.event.STPoolListener listener;
		Enumeration listeners = Pool_Listeners.elements();
		while( listeners.hasMoreElements() )
		{
			listener = (com.pelrara.sametime.appshare.host.event.STPoolListener)listeners.nextElement();
			listener.sendMouseUpdate( update, this );
		}
	}


	protected void sendWindowUpdate( STWindowUpdate update )
	{
		com.pelrara.sametime.appshare.host.event.STPoolListener listener;
		Enumeration listeners = Pool_Listeners.elements();
		while( listeners.hasMoreElements() )
		{
			listener = (com.pelrara.sametime.appshare.host.event.STPoolListener)listeners.nextElement();
			listener.sendWindowUpdate( update, this );
		}
	}


	protected STFlowControlParameters getFlowControlParams()
	{
		return Flow_Control_Params;
	}

	
	public void setFlowControlParams( STFlowControlParameters params )
	{
		Flow_Control_Params = params;
	}

	
	public STShareSessionProxy getSession()
	{
		return Share_Session;
	}

    public int getChannel()
    {
        return Pool_Channel;
    }

    
	/**
	 * Sets the stop flag, interrupts the pool thread out of any wait, and blocks on the shutdown
	 * monitor until run() ends and notifies it.
	 */
	public void shutdown()
	{
		Object monitor = Shutdown_Monitor;
		synchronized( monitor )
		{
            java.lang.Thread pool_thread = Pool_Thread;
            // A null Pool_Thread means run() has already finished and would never notify. The
            // check and the wait sit inside the monitor that run()'s finally block must enter
            // before notifying, so the notify cannot fall between them.
            if( pool_thread != null )
            {
				Continue_Running = false;
				// Interrupted rather than notified: notifying needs the pool lock, which the pool
				// thread holds while it calls back into the shutdown monitor's owner.
				pool_thread.interrupt( );
				try
				{
					monitor.wait( );
				}
				catch ( InterruptedException ie )
				{
					Diagnostics1.exceptionOutput( "shutdown", ie );
				}
            }
		}
	}

	
	/**
	 * Types 0, 3 and 6 are not sent, and types 1 and 2 are sent with byte accounting that may
	 * trigger a flow test. Any other type, such as the type 4 window-closed update, is forwarded
	 * and then stops the pool; a null update or a stopped pool does nothing.
	 */
	protected synchronized void processWindowUpdate( STWindowUpdate update ) 
	{
		if( ( Continue_Running ) && ( update != null ) )
		{
            try
            {
                switch( update.getType() )
				{
				case 0:
				case 3:
				case 6:
	
					// nothing is sent for these; pause before polling again
					int wait_time = 0;
	
					wait_time = getFlowControlParams().getWaitForWindowDataTimeout();
					Thread.sleep( wait_time );
					break;

				case 1:
				case 2:
					preTransmitData( update.getSize() );
					sendWindowUpdate( update );
					postTransmitData( );
					break;

				default:
					sendWindowUpdate( update );
					Continue_Running = false;
					break;
				}
            }
            catch( Exception e )
            {
            	Diagnostics1.exceptionOutput( "STSharePool.processWindowUpdate() exception ", e );
            }
		}
    }

	
	/**
	 * run() feeds the returned flag back as forceSend on the next call, starting from true. Type 0
	 * is sent only when forced or when new members joined, and clears the flag; types 1 to 3 are
	 * always sent and set it; type 4 sends nothing but sets it. So the first type 0 is sent and
	 * returns false, and a later type 0 with no new members is skipped.
	 */
	protected synchronized boolean processMouseUpdate( STMouseUpdate update, boolean forceSend, boolean sendMouseUpdate )
	{
		boolean send_reset_flag = false;
        
        if( ( Continue_Running ) && ( update != null ) )
        {
            switch( update.getType() )
            {
            case 0:

    	        //this case is where we only have an image but 
				//no new mouse data the image has mouse data buried in it
				if( forceSend || sendMouseUpdate )
				{
					preTransmitData( update.getSize() );
					sendMouseUpdate( update );
					postTransmitData();
					send_reset_flag = false;
				}
				break;

			case 1:
			case 2:
			case 3:
				preTransmitData( update.getSize() );
				sendMouseUpdate( update );
				postTransmitData();
				send_reset_flag = true;
				break;

			case 4:
				// nothing sent, but the next image update is forced
				send_reset_flag = true;
				break;
				
			default:
				break;
			}
		}
		
		return send_reset_flag;
	}


	/**
	 * A fast search needs at least one synchronized user and a slow search more than one;
	 * otherwise the vector is empty. All members are scanned, not just synchronized ones, skipping
	 * those with pooling preference 3 or 4.
	 */
	protected java.util.Vector getOutcastMembers( boolean slow )
	{
		java.util.Vector outcasts = new java.util.Vector();

        boolean search_flag = false;
		if( !slow )
        {
        	//fast members
            if ( Synchronized_User_Count >= 1 )
            	search_flag = true;
            else
                search_flag = false;
        }
		else
        {
        	//slow members.
            if ( Synchronized_User_Count > 1)
            	search_flag = true;
            else
                search_flag = false;
        }

        //only search when enough synchronized users are in the sharepool
        if ( search_flag )
        {

            STPoolMember member = null;
	
			int speed = Integer.MIN_VALUE;
			int max_speed_warnings = getFlowControlParams().getMaxSpeedWarnings();
	
			Enumeration e = Member_Table.elements();
			while( e.hasMoreElements() )
			{
				member = (STPoolMember)e.nextElement();
				int pref = member.getPoolingPreference();
				if( ( pref != 3 ) && ( pref != 4 ) )
				{
					//speed is positive for fast members
                    //	negative for slow members.
					speed = member.getSpeedRating(); 
					if( slow )
					{
						if( speed < 0 )
						{
							if( Math.abs(speed) > max_speed_warnings )
								outcasts.addElement( member );
						}
					}
					else
					{
						//fast member...
						if( speed > max_speed_warnings )
							outcasts.addElement( member );
					}
				}
			}
        }
		return outcasts;
	}


	/**
	 * Members whose hung-warning count is strictly above the configured maximum; warnings come
	 * from checkForHungMembers.
	 */
	public synchronized Vector getHungMembers()
	{
		java.util.Vector missingtons = new java.util.Vector();

        Enumeration e = null;
        STPoolMember member = null;

        int max_hung_warnings = getFlowControlParams().getMaxHungWarnings();

        e = Member_Table.elements();
        while ( e.hasMoreElements() )
        {
            member = (STPoolMember)e.nextElement();

            if( member.getHungWarnings() > max_hung_warnings )
                missingtons.addElement( member );
        }

        return missingtons;
	}
    
	public synchronized Vector getFastMembers( )
	{
        boolean bSlow = false;
        return getOutcastMembers( bSlow );
	}
    

    /**
     * Integer mean over members with a positive speed; zero and negative ratings are left out, and
     * -1 is returned when none qualify. Speeds of 100, 50 and -1 give 150 / 2 = 75.
     */
    public synchronized int getAverageSpeed( )
	{
		//average the known speeds of the members in the sharepool.
        int average_speed = -1;

        STPoolMember member = null;
        int speed = 0;
        int total_speeds = 0;
        int count = 0;

        Enumeration e = Member_Table.elements();
        while ( e.hasMoreElements() )
        {
        	member = (STPoolMember)e.nextElement();
            speed = member.getAverageSpeed();
            if( speed > 0 ) //if negative of -1 then no records for however many last tests
            {
				total_speeds += speed;
				count++;
			}
        }
        if( count > 0 )
        {
            average_speed = total_speeds/count;
        }
        return average_speed;
	}


	public synchronized Vector getSlowMembers( )
	{
        boolean bSlow = true;
        return getOutcastMembers( bSlow );
	}

	/**
	 * Null once run() has ended, since its finally block clears Pool_Thread.
	 */
	public String getName( )
	{
		String name = null;
		if( Pool_Thread != null )
			name = Pool_Thread.getName( );

		return name;
	}

    
	/**
	 * Each pass waits for a joined member, batches new members, polls events, fetches and sends a
	 * window update and then a mouse update, and throttles on bandwidth. Continue_Running is
	 * rechecked between stages because waitForMembers and processWindowUpdate can clear it, and
	 * the two update objects are reused on every pass.
	 */
	public void run()
    {
    	boolean send_reset_flag = true;
        boolean new_members = false;
		STMouseUpdate mupdate = null;
		STWindowUpdate wupdate = null;

        try
        {
			mupdate = new STMouseUpdate();
			wupdate = new STWindowUpdate();
	        while( Continue_Running )
			{
				waitForMembers();
	
				//check to see if new members are available.
				new_members = synchronizeNewMembers();
				checkForEvents();

                //now that we have all new members, lock and get a window update.

				if( Continue_Running  )
				{
					getSession().getWindowUpdate( wupdate, new_members );
	                processWindowUpdate( wupdate );
				}

				if( Continue_Running  )
				{
                    getSession().getMouseUpdate( mupdate, new_members );
					send_reset_flag = processMouseUpdate( mupdate, send_reset_flag, new_members );
					waitForBandwidth();
				}
			}
        }
        catch( Exception e )
        {
        	Diagnostics1.exceptionOutput( "appshare.host.STSharePool.run():", e );
        }
        finally
        {        
			// This runs on a normal exit and after an exception alike, clearing the thread
			// reference before notifying so that shutdown() and getName see the pool as stopped.
			Pool_Thread = null;
			Object monitor = Shutdown_Monitor;
			synchronized( monitor )
			{
				monitor.notifyAll( );
			}
		}
    }
}
