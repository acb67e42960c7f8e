/*
 * Runs one sharing channel on its own thread. The thread waits until a member has joined and hands
 * newly joined members to the listeners for syncing. It then repeatedly pulls window and mouse
 * updates from the session and forwards them to every STPoolListener. Bytes sent are counted, and
 * past a threshold a flow test is sent to the synchronized members. Sending then pauses while the
 * byte counts of unanalyzed tests exceed a limit, until flow responses complete and remove those
 * tests. Member state 2 counts as joined and state 3 as synchronized. shutdown and the end of run
 * meet on a caller-supplied monitor.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.event.STPoolListener;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class STSharePool implements Runnable {

/**
 * Diagnostics2 receives the per-update trace and notify messages and is disabled at class load.
 * Diagnostics1 receives warnings, errors and exceptions.
 */
private static STDiagnostics Diagnostics1 = null;
private static STDiagnostics Diagnostics2 = null;
static
	{
	Diagnostics1 = STDiagnostics.createDiagnostics("SharePool1");
	Diagnostics2 = STDiagnostics.createDiagnostics("SharePool2");
	Diagnostics2.setEnabled(false);
	}

private int flowTestCount = 1;

private STShareSessionProxy Share_Session = null;
private int Joined_User_Count = 0;	// the number of members who have confirmed that they joined
private int Synchronized_User_Count = 0;	// the number of members who have been synchronized
/**
 * Bytes forwarded since the last flow test; postTransmitData resets it to 0 once a test is sent.
 */
private int Bytes_In_Flight = 0;
private Thread Pool_Thread = null;
private Vector Pool_Listeners = null;
private int Pool_Channel = 0;
/**
 * Volatile because shutdown writes it from another thread without holding the pool lock, while the
 * pool thread polls it.
 */
private volatile boolean Continue_Running = true;
private STFlowControlParameters Flow_Control_Params = null;
/**
 * Keyed by Integer user id; Flow_Test_Table is keyed by Integer flow test id and keeps each test
 * until analyzeFlowTest removes it.
 */
protected Hashtable Member_Table = new Hashtable( );
protected Hashtable	Flow_Test_Table = new Hashtable( );
/**
 * Last control-allowed value announced, so checkForEvents sends an update only when the session's
 * value changes.
 */
private boolean Control_Allowed = false;
private Object Shutdown_Monitor = null;

/**
 * Leaves session, parameters and listener vector unset and starts no thread.
 */
public STSharePool( Object om )
	{
	Shutdown_Monitor = om;
	}

public STSharePool( STShareSessionProxy session, int channel, String name, STFlowControlParameters params, Object om )
	{
	this( om );
	Share_Session = session;
	Pool_Channel = channel;
	setFlowControlParams( params );
	Pool_Listeners = new Vector( );

	// The thread starts inside the constructor, so everything run uses is assigned before this
	// point.
	Pool_Thread = new Thread( this, name );
	Pool_Thread.start( );
	}

public void removeListener( STPoolListener listener )
	{
	Pool_Listeners.removeElement( listener );
	}

public void addListener( STPoolListener listener )
	{
	Pool_Listeners.addElement( listener );
	}

/**
 * Resets the member with the current parameters and channel. A member with the same id is replaced
 * without touching the counters. Returns true in every case.
 */
public synchronized boolean addMember( STPoolMember member )
	{
	Integer id = new Integer( member.getUserID( ) );
	member.reset( Flow_Control_Params );
	member.setChannelID( Pool_Channel );
	Member_Table.put( id, member );
	Diagnostics2.traceOutput( 10, "addMember[" + id + "]" );
	return true;
	}

/**
 * Counters are lowered according to the member's state before it leaves the table. The flow-test
 * sweep runs even when the id is not a member, and a test completed by dropping this responder is
 * analyzed with result 0.
 */
public synchronized boolean removeMember( int id )
	{
	boolean rtn = false;
	Integer keyID = new Integer( id );
	STPoolMember member = (STPoolMember) Member_Table.get( keyID );

	if ( member != null )
		{
			// update internal member list stats and states
		switch ( member.getState( ) )
			{
			case 2:
				Joined_User_Count--;
				break;
			case 3:
				Synchronized_User_Count--;
				Joined_User_Count--;
				break;
			default:
				break;
			}

			// notify listeners of the removal of this member from the pool
		Enumeration listeners = Pool_Listeners.elements( );
		while ( listeners.hasMoreElements( ) )
			{
			STPoolListener listener = (STPoolListener) listeners.nextElement( );
			listener.expelFromPool( member, this );
			}

		Member_Table.remove( keyID );	// finally get rid of the member object
		rtn = true;
		}

		// search for and remove responders from outstanding flowtests
	Enumeration flow_tests = Flow_Test_Table.elements( );
	while ( flow_tests.hasMoreElements( ) )
		{
		STFlowTest ft = (STFlowTest) flow_tests.nextElement( );
		boolean complete = ft.removeResponder( id );
		if ( complete )
			analyzeFlowTest( 0, ft.getFlowTestID( ) );
		}

	return rtn;
	}

/**
 * notifyAll only on the first join, which wakes waitForMembers out of its timed wait.
 */
public synchronized boolean processJoinConfirm( int id )
	{
	boolean rtn = false;
	STPoolMember member = (STPoolMember) Member_Table.get( new Integer( id ) );

	if ( member != null )
		{
		member.poolJoined( );
		Joined_User_Count++;
		if ( Joined_User_Count == 1 )
			this.notifyAll( );
		rtn = true;
		}
	Diagnostics2.traceOutput( 10, "processJoinConfirm[" + id + "] result[" + rtn + "]" );
	return rtn;
	}

public synchronized void addFlowTest(STFlowTest test_object)
	{
 	Flow_Test_Table.put(new Integer( test_object.getFlowTestID( ) ), test_object);
	}

/**
 * Returns true only when the response names an outstanding test and its sender is a pool member.
 * The member sees the response before it is linked and added to the test.
 */
public synchronized boolean processFlowResponse(STFlowResponse fr)
	{
	boolean rtn = false;
	STFlowTest test = (STFlowTest) Flow_Test_Table.get( new Integer( fr.getFlowTestID( ) ) );

	if ( test != null )
		{
		STPoolMember member = (STPoolMember) Member_Table.get( new Integer( fr.getSenderID( ) ) );
		if ( member != null )
			{
			member.processFlowResponse( fr );
			fr.setMember( member );
			test.addResponse( fr );
			rtn = true;
			}
 		else
			Diagnostics1.warningOutput( 10, "processFlowResponse() WARNING: member[" + fr.getSenderID( ) + "] not in pool" );
		}

	return rtn;
	}

/**
 * Example: with a 5000 ms hung timeout, a member last heard at 1000 and checked at 7000 is 6000 ms
 * silent and gets a hung warning. getHungMembers reports members whose warnings exceed the
 * maximum.
 */
public void checkForHungMembers( )
	{
	if ( Flow_Test_Table != null )
		{
 		Enumeration pending_tests = null;
	 	Enumeration 	members = null;

		int max_hung_timeout = getFlowControlParams( ).getMaxHungTimeout( );
		long current_time = System.currentTimeMillis( );
		STFlowTest test = null;
		STPoolMember member = null;

		pending_tests = Flow_Test_Table.elements( );
		while ( pending_tests.hasMoreElements( ) )
			{
			test = (STFlowTest) pending_tests.nextElement( );

			if (!test.isComplete( ) )
				{
				members = test.getRemainingResponders( );
				while ( members.hasMoreElements( ) )
					{
					member = (STPoolMember) members.nextElement( );
					if ( ( current_time - member.getTimeOfLastFlowResponse( ) ) > max_hung_timeout )
						{
						member.warnHung( );
						Diagnostics2.notifyOutput( "member hung warning member=" + member.getChannelID( ) );
						}
					}
				}
			}
		}

	return;
	}

/* waitForBandwidth
 *
 * Wait an amount of time based on the wait_for_flowresponse parameter for bandwidth to become available
 * which is defined as the number of bytes of data being transmitted to the members being less than
 * the max-outstanding-bytes parameter
*/
public synchronized void waitForBandwidth( )
	{
	try
		{
		int wait = 0;
		int max_outstanding_bytes = 0;
		int outstanding_bytes = 0;
		boolean first_pass = true;

		max_outstanding_bytes = getFlowControlParams( ).getMaxOutstandingBytes( );
		outstanding_bytes = getOutstandingBytes( );

		// Example: with a threshold of 64000 and tests holding 80000 bytes, the thread waits,
		// re-checks hung members, and sums again. wait releases the lock so flow responses and
		// removals can proceed.
		while (( outstanding_bytes > max_outstanding_bytes ) && ( Continue_Running ))
			{
			wait = getFlowControlParams( ).getWaitForFlowResponseTimeout( );
			if ( first_pass )
				{
				Diagnostics2.notifyOutput( 10, "waiting " + wait + "ms for bandwidth" );
				Diagnostics2.notifyOutput( 10, "     outstanding_bytes=" + outstanding_bytes );
				Diagnostics2.notifyOutput( 10, "     threshold=" + max_outstanding_bytes );
				first_pass = false;
				}
			wait( wait );
			checkForHungMembers( );
			outstanding_bytes = getOutstandingBytes( );
			}

		// wait is set only inside the loop, so these lines log only after at least one wait.
		if ( 0 != wait )
			{
			Diagnostics2.notifyOutput( 10, "bandwidth available" );
			Diagnostics2.notifyOutput( 10, "     outstanding_bytes=" + outstanding_bytes );
			Diagnostics2.notifyOutput( 10, "     threshold=" + max_outstanding_bytes );
			}
		}
	catch (Exception e ) { Diagnostics1.exceptionOutput( "appshare.host.SharePool.waitForBandwidth():", e); }
	}

/**
 * Only complete tests are analyzed and removed; a result of 0 or less selects the no-argument
 * analyze.
 */
public synchronized void analyzeFlowTest( int test_result, int id )
	{
	STFlowTest test = (STFlowTest) Flow_Test_Table.get( new Integer( id ) );

	if ( ( test != null ) && ( test.isComplete( ) ) )
		{
		if ( test_result <= 0 )
			test.analyze( );
		else
			test.analyze( test_result );
		Flow_Test_Table.remove( new Integer( id ) );
		}
	}

/**
 * Sends a type 7 update carrying the new flag when the session's control permission changes. Sends
 * a type 8 update when the session reports a switch-to event.
 */
private void checkForEvents( )
	{
	boolean ctrl_allowed = getSession( ).isControlAllowed( );
	if ( ctrl_allowed != Control_Allowed )
		{
		STWindowUpdate wu = new STWindowUpdate( );
		wu.setType( (byte) 7 );
		wu.setControlAllowed( ctrl_allowed );
		sendWindowUpdate( wu );
		Control_Allowed = ctrl_allowed;
		}

	if ( getSession( ).hasSwitchToEventOccurred( ) )
		{
		STWindowUpdate wu = new STWindowUpdate( );
		wu.setType( (byte) 8 );
		sendWindowUpdate( wu );
		}
	}

protected synchronized void waitForMembers( )
	{
	try
		{
		// Loops until a join confirm raises the count above zero or the pool stops. A closed
		// window sends a type 4 update and ends the pool.
		while ( ( Joined_User_Count <= 0 ) && ( Continue_Running ) )
			{
			int wait = 0;
			wait = getFlowControlParams( ).getWaitForMembersTimeout( );

				// on Unix, wait at least one second
			if ( StaticProps.m_bUnixOS && wait < 1000 )
				wait = 1000;

			wait( wait );		// wait for a new member to join the pool

			if ( getSession( ).isWindowClosed( ) )
				{
				STWindowUpdate wu = new STWindowUpdate( );
				wu.setType( (byte) 4 );
				sendWindowUpdate( wu );
				Continue_Running = false;
				}

			checkForEvents( );

			if ( Joined_User_Count < 0 )
				Diagnostics1.errorOutput( "ERROR waitForMembers( ) Joined_User_Count sub-zero" );
			}
		}
	catch (Exception e )
		{
		Diagnostics1.errorOutput( "ERROR waitForMembers( ) :" + e );
		}
	}

/**
 * First waits in 500 ms steps while the count of state-2 members keeps growing, so members joining
 * together sync in one batch. Example: counts 1, 3, 3 wait twice and then stop. Returns true only
 * if listeners were asked to sync some members.
 */
protected synchronized boolean synchronizeNewMembers( )
	{
	boolean rtn = false;

	boolean wait_for_more_sockets = true;

	// keep waiting half a second as long as more members reach the joined state

	int max_sockets_so_far = 0;
	int sockets = 0;
	Enumeration members;
 	try
	{
	while ( wait_for_more_sockets )
		{
		sockets = 0;
		members = Member_Table.elements( );
		while ( members.hasMoreElements( ) )
			{
			STPoolMember member = (STPoolMember) members.nextElement( );
			if ( member.getState( ) == 2 )
				sockets++;
			}

		if ( sockets > max_sockets_so_far )
			{
			// wait releases the lock, so processJoinConfirm can run during the pause.
			wait( 500 );		// wait for more members to join the pool
			}
		else
			wait_for_more_sockets = false;

		max_sockets_so_far = sockets;
		}

			// check if we have joined members to sync
	if ( Joined_User_Count > Synchronized_User_Count )
		{
			// build a vector of members to sync
		Vector members_to_sync = new Vector( );
		members = Member_Table.elements( );
		while ( members.hasMoreElements( ) )
			{
			STPoolMember member = (STPoolMember) members.nextElement( );
			if ( member.getState( ) == 2 )
				members_to_sync.addElement( member );
			}

		if ( members_to_sync.size( ) > 0 )
			{
				// sync them
			Enumeration sharepool_listeners = Pool_Listeners.elements( );
			while ( sharepool_listeners.hasMoreElements( ) )
				{
				STPoolListener listener = (STPoolListener) sharepool_listeners.nextElement( );
				listener.syncMembers( members_to_sync, this );
				}
			// Counted as synchronized here, after every listener has been given the batch.
			Synchronized_User_Count += members_to_sync.size( );
			rtn = true;
			}
		}
	}
catch (Exception e)
	{
	Diagnostics1.exceptionOutput("synchronizing users", e);
	}
	return rtn;
	}

/**
 * Flow tests are built from this list, so only state-3 members are expected to respond.
 */
protected Vector getSynchronizedMembers( )
	{
	Vector rtn = new Vector( );
	Enumeration members = Member_Table.elements( );

	while ( members.hasMoreElements( ) )
		{
		STPoolMember member = (STPoolMember) members.nextElement( );
		if ( member.getState( ) == 3 )
			rtn.addElement( member );
		}

	return rtn;
	}

protected void preTransmitData( int data_size )
	{
	Bytes_In_Flight += data_size;
	}

/**
 * Sums the byte counts of tests still in the table; analyzed tests have been removed and no longer
 * count.
 */
private int getOutstandingBytes( )
	{
	int total_bytes_in_pool = 0;
	Enumeration flow_tests = null;
	STFlowTest ft = null;

	flow_tests = Flow_Test_Table.elements( );

	while ( flow_tests.hasMoreElements( ) )
		{
		ft = (STFlowTest) flow_tests.nextElement( );
		total_bytes_in_pool += ft.getByteCount( );
		}

	return total_bytes_in_pool;
	}

/**
 * Example: with a maximum of 32000, reaching 33000 bytes in flight creates a 33000-byte test for
 * the synchronized members. The test is stored before it is sent, so a fast response finds it.
 */
protected void postTransmitData( )
	{
	int max_bytes_per_flowtest = 0;
	STFlowTest ft = null;

	max_bytes_per_flowtest = getFlowControlParams( ).getMaxBytesPerFlowtest( );
	if ( Bytes_In_Flight > max_bytes_per_flowtest )
		{
		ft = new STFlowTest( Bytes_In_Flight, getSynchronizedMembers( ), getFlowControlParams( ) );
		addFlowTest( ft );
		sendFlowTest( ft );
		Bytes_In_Flight = 0;
		Diagnostics2.notifyOutput( 10, "sending flowtest id=" + ft.getFlowTestID( ) + " byte_count=" + ft.getByteCount( ) );
		}
	}

protected void sendFlowTest( STFlowTest ft )
	{
	Enumeration sharepool_listeners = Pool_Listeners.elements( );
	while ( sharepool_listeners.hasMoreElements( ) )
		{
		STPoolListener listener = (STPoolListener) sharepool_listeners.nextElement( );
		listener.sendFlowTest( ft, this );
		}

	flowTestCount++;
	}

protected void sendMouseUpdate(STMouseUpdate update)
	{
	Enumeration sharepool_listeners = Pool_Listeners.elements( );
	while ( sharepool_listeners.hasMoreElements( ) )
		{
		STPoolListener listener = (STPoolListener) sharepool_listeners.nextElement( );
		listener.sendMouseUpdate( update, this );
		}
	}

protected void sendWindowUpdate(STWindowUpdate update)
	{
	Enumeration sharepool_listeners = Pool_Listeners.elements( );
	while ( sharepool_listeners.hasMoreElements( ) )
		{
		STPoolListener listener = (STPoolListener) sharepool_listeners.nextElement( );
		listener.sendWindowUpdate( update, this );
		}
	}

protected STFlowControlParameters getFlowControlParams( ) { return Flow_Control_Params; }
public void setFlowControlParams( STFlowControlParameters params ) { Flow_Control_Params = params; }

public STShareSessionProxy getSession( ) { return Share_Session; }

public int getChannel( )	{ return Pool_Channel; }

/**
 * Interrupts the pool thread out of any wait and blocks until run's finally block notifies the
 * monitor; returns at once if the thread has already ended.
 */
public void shutdown( )
	{
	synchronized ( Shutdown_Monitor )
		{
		Thread pool_thread = Pool_Thread;
		if ( null != pool_thread )
			{
			// Cleared before the interrupt so that every loop in run exits instead of waiting
			// again.
			Continue_Running = false;
			pool_thread.interrupt( );
			try { Shutdown_Monitor.wait( ); }
			catch (InterruptedException e) { Diagnostics1.exceptionOutput( "shutdown", e ); }
			}
		}
	}

protected synchronized void processWindowUpdate(STWindowUpdate update)
	{
 	if ( ( Continue_Running ) && ( update != null ) )
		{
		try
			{
			// Types 0, 3 and 6 carry no data and only pause for the window-data timeout. Types 1
			// and 2 are sent with byte accounting. Any other type is forwarded and stops the pool.
			switch ( update.getType( ) )
				{
				case 0:
				case 3:
				case 6:
					int wait = getFlowControlParams( ).getWaitForWindowDataTimeout( );
					Thread.sleep( wait );
					break;
				case 1:
				case 2:
					preTransmitData( update.getSize( ) );
					sendWindowUpdate( update );
					postTransmitData( );
					break;
				default:
					sendWindowUpdate( update );
					Continue_Running = false;
					break;
				}
			}
		catch (Exception e)
			{
			Diagnostics1.exceptionOutput( "STSharePool.processWindowUpdate() exception ", e);
			}
		}
	}

/**
 * The result becomes plain for the next call from run. Once a type 0 update is sent, returning
 * false, further type 0 updates are skipped unless sync is set. A type 1 to 4 update returns true
 * and re-enables one type 0 send; type 4 itself sends nothing.
 */
protected synchronized boolean processMouseUpdate( STMouseUpdate update, boolean plain, boolean sync )
	{
	boolean rtn = false;

	if ( ( Continue_Running ) && ( update != null ) )
		{
		switch ( update.getType( ) )
			{
			case 0:
				if ( plain || sync )
					{
					preTransmitData( update.getSize( ) );
					sendMouseUpdate( update );
					postTransmitData( );
					rtn = false;
					}
				break;
			case 1:
			case 2:
			case 3:
				preTransmitData( update.getSize( ) );
				sendMouseUpdate( update );
				postTransmitData( );
				rtn = true;
				break;
			case 4:
				rtn = true;
				break;
			default:
				break;
			}
		}

	return rtn;
	}

/**
 * The slow check needs more than one synchronized member and the fast check at least one. Members
 * with pooling preference 3 or 4 are skipped. With a maximum of 3 warnings, a rating of -5 is
 * slow, 5 is fast and -2 is neither.
 */
protected Vector getOutcastMembers( boolean isLow )
	{
	Vector rtn = new Vector( );
	boolean proceed = false;
	if ( !isLow )
		{
		if ( Synchronized_User_Count >= 1 )
			proceed = true;
		}
	else if ( Synchronized_User_Count > 1 )
		proceed = true;

	if ( proceed )
		{
		Enumeration members = null;
		STPoolMember member = null;
		int max_speed_warnings = getFlowControlParams( ).getMaxSpeedWarnings( );
		int current_state = 0;
		int speed_rating = 0;

		members = Member_Table.elements( );
		while ( members.hasMoreElements( ) )
			{
			member = (STPoolMember) members.nextElement( );
			current_state = member.getPoolingPreference( );
			if (( 3 != current_state ) && ( 4 != current_state ))
				{
				speed_rating = member.getSpeedRating( );
				if (isLow)
					{
					if ((speed_rating < 0 ) && ( java.lang.Math.abs(speed_rating) > max_speed_warnings ))
						rtn.addElement( member );
					}
				else if (speed_rating > max_speed_warnings )
					rtn.addElement( member );
				}
			}
		}

	return rtn;
	}

public synchronized Vector getHungMembers( )
	{
	Vector rtn = new Vector( );
	Enumeration members = null;
	STPoolMember member = null;
	int max_hung_warnings = getFlowControlParams( ).getMaxHungWarnings( );

	members = Member_Table.elements( );
	while ( members.hasMoreElements( ) )
		{
		member = (STPoolMember) members.nextElement( );
		if ( member.getHungWarnings( ) > max_hung_warnings )
			rtn.addElement( member );
		}

	return rtn;
	}

public synchronized Vector getFastMembers( )
	{
	return getOutcastMembers( false );
	}

/**
 * Averages only positive member speeds, so speeds 100, 300 and 0 give 200. Returns -1 when no
 * member has a positive speed.
 */
public synchronized int getAverageSpeed( )
	{
	Enumeration members = null;
	int rtn = -1;

	int average_speed = 0;
	int bps = 0;
	int num_members = 0;
	STPoolMember member = null;

	members = Member_Table.elements( );
	while ( members.hasMoreElements( ) )
		{
		member = (STPoolMember) members.nextElement( );
		bps = member.getAverageSpeed( );
		if ( bps > 0 )
			{
			num_members++;
			average_speed += bps;
			}
		}

	if ( num_members > 0)
		rtn = average_speed / num_members;

	return rtn;
	}

public synchronized Vector getSlowMembers( )
	{
	return getOutcastMembers( true );
	}

/**
 * Returns null once run has finished, since its finally block clears the thread.
 */
public String getName( )
	{
	String rtn = null;
	if ( null != Pool_Thread )
		rtn = Pool_Thread.getName( );
	return rtn;
	}

public void run()
	{
	boolean plain = true;
	boolean sync = false;
 	STMouseUpdate mu = null;
	STWindowUpdate wu	= null;

	try
		{
	 	mu = new STMouseUpdate( );
		wu = new STWindowUpdate( );
		// Each pass waits for members, syncs newcomers, checks control and switch-to events, then
		// handles one window update and one mouse update. Each update is fetched only while the
		// pool is still running.
		while ( Continue_Running )
			{
			waitForMembers( );
			sync = synchronizeNewMembers( );
			checkForEvents( );

			if ( Continue_Running )
				{
				getSession( ).getWindowUpdate( wu, sync );
				processWindowUpdate( wu );
				}

			if ( Continue_Running )
				{
				getSession( ).getMouseUpdate( mu, sync );
				plain = processMouseUpdate( mu, plain, sync );
				waitForBandwidth( );
				}
			}
		}
	catch (Exception e)
		{
		Diagnostics1.exceptionOutput("appshare.host.STSharePool.run():", e);
		}
	finally
		{
		// Clearing the thread first makes a later shutdown return at once. The notify releases a
		// shutdown already waiting on the monitor.
		Pool_Thread = null;
		synchronized ( Shutdown_Monitor ) { Shutdown_Monitor.notifyAll( ); }
		}

	}

}
