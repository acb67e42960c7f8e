/*
 * Runs one worker thread for a shared session. The thread repeatedly waits for confirmed members,
 * admits newly joined clients, reports changes in remote-control permission, then pulls window and
 * mouse updates from a ShareSession and broadcasts them to ShareEventHandler listeners. Members
 * are FlowTestClient objects keyed by client id, with status 2 for confirmed clients and status 3
 * for those included in flow tests. waitingUsers and activeUsers are counters kept with them by
 * confirmJoin, admitWaitingUsers and removeMember. Broadcast bytes accumulate until a FlowTestPool
 * is sent, and open pools throttle the loop until flow responses complete them.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.stream.ShareEventHandler;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.core.util.StaticProps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UpdateContext implements Runnable {
	private ShareSession session;
	/**
	 * Set to the current time on every call to sendFlowTestIfDue, whether or not a test was sent.
	 */
	private long lastFlushTime = 0;
	/**
	 * Counts members confirmed by confirmJoin, including ones already admitted; removeMember
	 * lowers it for status 2 and 3 alike.
	 */
	private int waitingUsers;
	/**
	 * Members already announced to listeners by admitWaitingUsers; admission runs only while
	 * waitingUsers exceeds this.
	 */
	private int activeUsers;
	/**
	 * Bytes broadcast since the last flow test; reset to 0 once a test is sent.
	 */
	private int pendingBytes;
	private Thread thread;
	private Vector listeners;
	private int bandwidthLimit;

	/**
	 * volatile so a write by shutdown from another thread is seen by the loop; sendWindowUpdate
	 * and waitForMembers2 also clear it to end the session.
	 */
	private volatile boolean running;
	private FlowControlParameters config;

	protected Hashtable members;
	protected Hashtable flowTests;
	/**
	 * Separate from this object's monitor: run notifies it when the thread ends and shutdown waits
	 * on it.
	 */
	private Object lock;
	/**
	 * Last permission broadcast; it starts false, so the first true reading from the session is
	 * always broadcast.
	 */
	private boolean controlAllowed = false;

	public void run() {
		MessageHeader	mouseUpdate = null;
		STWindowUpdate 		dataFrame = null;

		// Starts true so the first type-0 mouse update is sent even when no users have joined.
		boolean shortUpdate = true;
		boolean receivedData = false;

		try {
			mouseUpdate = new MessageHeader();
			dataFrame = new STWindowUpdate();

			while (running) {
				waitForMembers2();							// sleep, wait for users to join or leave

				// The result is passed as followingData to both fill calls below.
				receivedData = admitWaitingUsers();			// try to add waiting clients to the group

				sendControlState();							// tell the group if someone has taken or left control

				// Checked again because waitForMembers2 may have cleared running when the window
				// closed.
				if (running) {
					getSession().fillWindowUpdate(dataFrame, receivedData);
					sendWindowUpdate(dataFrame);			// broadcast all window data to the clients
				}

				if (running) {
					// get a mouse movement, or copy all remainder window bits
					getSession().fillMouseUpdate(mouseUpdate, receivedData);

					// broadcast mouse event to the clients
					shortUpdate = sendMouseUpdate(mouseUpdate, shortUpdate, receivedData);

					// block until enough bandwidth is available
					waitForBandwidth();
				}
			}
		}
		// log any uexpected event
		catch (Exception exception) {
			errorLog.error("appshare.host.STSharePool.run():", exception);
		}

		// kill thread
		finally {
			// Cleared before notifying, so getThreadName returns null once shutdown's waiter
			// wakes.
			thread = null;
			synchronized (lock) {
				lock.notifyAll();	// notify shutdown() method that thread is done
			}
		}				
	}

	public String getThreadName() {
		String resultString = null;
		if (thread != null)
			resultString = thread.getName();
		return resultString;
	}

	public synchronized Vector getStalledMembers() {
		return selectMembersByLag(true);
	}

	/**
	 * Averages only members whose average time is positive and returns -1 when there are none; for
	 * example, times 100, 0 and 300 give (100 + 300) / 2 = 200.
	 */
	public synchronized int getAverageMemberLag() {
		FlowTestClient tempMember = null;
		Enumeration poolMembers = null;
		int currentTime = 0;
		int accumulator = 0;
		int member_count = 0;
		int averageTime = -1;

	   	poolMembers = members.elements();
		while (poolMembers.hasMoreElements()) {
			tempMember = (FlowTestClient)poolMembers.nextElement();
			currentTime = tempMember.getAverageTime();
			if (currentTime > 0) {
				++member_count;
				accumulator += currentTime;
			}
		} 
		if (member_count > 0) {
			averageTime = accumulator / member_count;
		}
		return averageTime;
	}

	public synchronized Vector getFastMembers() {
		return selectMembersByLag(false);
	}

	public synchronized Vector getOverLimitMembers() {
		Vector overLimitMembers = new Vector();
		FlowTestClient tempMember = null;
		Enumeration poolMembers = null;
		int sampleCount = 0;
		int limit = 0;

		// A member is over the limit when its sample count exceeds getMaxHungWarnings;
		// checkHungMembers records a sample for each late response.
		limit = getConfig().getMaxHungWarnings();
	   	poolMembers = members.elements();
		while (poolMembers.hasMoreElements()) {
			tempMember = (FlowTestClient)poolMembers.nextElement();
			sampleCount = tempMember.getSampleCount();
			if (sampleCount > limit) {
				overLimitMembers.addElement(tempMember);
			}
		} 
		return overLimitMembers;
	}

	/**
	 * Fast selection needs at least one active user and slow selection more than one, and members
	 * in mode 3 or 4 are skipped. With a speed-warning limit of 5, net fast events of -7 mark a
	 * member slow, 6 mark it fast, and -5 or 5 mark neither.
	 */
	protected Vector selectMembersByLag(boolean useSlow) {
		FlowTestClient tempMember = null;
		Vector lagMembers = new Vector();
		Enumeration poolMembers = null;
		int netFast = 0;
		int limit = 0;
		int mode = 0;
		boolean hasLag = false;

		// check whether the group is large enough for lag detection
		if (!useSlow) {
			// watch for lag if at least one member is part of this group
			if (activeUsers >= 1) {
				hasLag = true;
			}
		} else {
			// watch for lag if more than one member is in group
			if (activeUsers > 1) {
				hasLag = true;
			}
		}

		// proceed if group meets lag detection criteria
		if (hasLag == true) {
			limit = getConfig().getMaxSpeedWarnings();
		   	poolMembers = members.elements();
			while (poolMembers.hasMoreElements()) {
				tempMember = (FlowTestClient)poolMembers.nextElement();
				mode = tempMember.getMode();
				if ((3 != mode) && 
					(4 != mode)) {
					netFast = tempMember.getNetFastEvents();
					if (useSlow == true) {
						if ((netFast < 0) && (Math.abs(netFast) > limit)) {
							lagMembers.addElement(tempMember);
						}
					} else {
						if (netFast > limit) {
							lagMembers.addElement(tempMember);
						}
					}
				}
			} 
		}
		return lagMembers;
	}

	protected synchronized boolean sendMouseUpdate(MessageHeader mouseUpdate, boolean lastShort, boolean lastData) {
		boolean currentShort = false;
		if (running && (null != mouseUpdate)) {
			switch(mouseUpdate.getType()) {
				case 0:
					// A type-0 update is sent only if the previous call returned short or users
					// just joined. For example, two type-0 updates in a row with no joins send the
					// first and drop the second, because the first returns false.
					if(lastShort || lastData){
						// send to all clients
						addPendingBytes(mouseUpdate.getEncodedSize());
						broadcastMouseUpdate(mouseUpdate);		
						// send flowtest after checkpoint size is reach
						sendFlowTestIfDue();
						currentShort = false;
					}
					break;

				// Types 1 to 3 are always sent and mark the next call as short; type 4 is not sent
				// but also marks it short, and any other type is dropped and returns false.
				case 1:
				case 2:
				case 3:
					// send to all clients
					addPendingBytes(mouseUpdate.getEncodedSize());
					broadcastMouseUpdate(mouseUpdate);	
					// send flowtest after checkpoint size is reach
					sendFlowTestIfDue();
					currentShort = true;
					break;

				case 4:
					currentShort = true;
					break;
			}
		}
		return currentShort;
	}

	protected synchronized void sendWindowUpdate(STWindowUpdate windowUpdate) {
		if(running && (null != windowUpdate)){
			try {
				switch (windowUpdate.getType()) {
					// For types 0, 3 and 6 nothing is sent and the worker sleeps for the
					// window-data timeout. An interrupt from shutdown during the sleep is caught
					// and logged below.
					case 0:
					case 3:
					case 6:
						int dataTimeout = 0;
						dataTimeout = getConfig().getWaitForWindowDataTimeout();
						Thread.sleep(dataTimeout);
						break;

					case 1:
					case 2:
						addPendingBytes(windowUpdate.getSize());
						broadcastWindowUpdate(windowUpdate);	
						sendFlowTestIfDue();
						break;

					// send all other frame types to all clients
					default:
						broadcastWindowUpdate(windowUpdate);
						running = false;
						break;
				}
			}
			// log any error
			catch(Exception exception) {
				errorLog.error("STSharePool.processWindowUpdate() exception ", exception);
			}
		}
	}

	/**
	 * Must be given the same lock object as run() uses. The worker is interrupted out of its
	 * waits on this object, so it sees running cleared and then notifies lock. Returns
	 * at once if no thread was started.
	 */
	public void shutdown() {
		// --- kill thread by signalling run() method to stop and waiting for exit ---

		// make sure thread is running
		synchronized(lock) {
			// The field is read once into a local because run's finally block clears it; if no
			// thread exists, the method returns without waiting.
			Thread worker = thread;
			if(null != worker){
				// signal run() method to stop
				running = false;
				// Interrupted rather than notified: notifying needs this pool's monitor, which
				// the worker holds while it calls back into the lock's owner.
				worker.interrupt();
		 	 	// wait for run() method to exit
				try { lock.wait(); }
				catch(InterruptedException exception) {
					errorLog.error("shutdown", exception);	
				}
			}
		}
	}

	public int getBandwidthLimit() {
		return bandwidthLimit;
	}
	
	public ShareSession getSession() {
		return session;
	}

	// --- FlowControl ---

	public void setConfig(FlowControlParameters set) {
		config = set;
	}

	protected FlowControlParameters getConfig() {
		return config;
	}

 	protected void broadcastWindowUpdate(STWindowUpdate data) {
		// update each listener event handler
		Enumeration listenerList = listeners.elements();
		while (listenerList.hasMoreElements()) {
			((ShareEventHandler)listenerList.nextElement()).handleMouseUpdate(data, this);	
		}
	}

	protected void broadcastMouseUpdate(MessageHeader header) {
		// update each listener event handler
		Enumeration listenerList = listeners.elements();
		while (listenerList.hasMoreElements()) {
			((ShareEventHandler)listenerList.nextElement()).handleCursorUpdate(header, this);	
		}
	}
	
	protected void broadcastFlowTest(FlowTestPool pool) {
		// update each listener event handler
		Enumeration listenerList = listeners.elements();
		while (listenerList.hasMoreElements()) {
			((ShareEventHandler)listenerList.nextElement()).handleRegionUpdate(pool, this);	
		}
	}

	protected void sendFlowTestIfDue() {
		// check if enough bytes have been sent to trigger a sample 
		int checkpoint_size = 0;
		checkpoint_size = getConfig().getMaxBytesPerFlowtest();
		// The test is strictly greater. With a checkpoint of 1000, 1000 pending bytes wait for
		// more, while 1200 build a pool from those bytes and the status-3 members, then store it,
		// broadcast it and reset the count.
		if (pendingBytes > checkpoint_size) {
			FlowTestPool pool = new FlowTestPool(pendingBytes, getActiveMembers(), getConfig());
			addFlowTest(pool);
			broadcastFlowTest(pool);

			pendingBytes = 0;
			traceLog.detail("sending flowtest id=" + pool.getPoolId() + " byte_count=" + pool.getThreshold());
		}

		lastFlushTime = System.currentTimeMillis();
	}

	/**
	 * Sums the thresholds of every pool still in flowTests. A pool leaves only through
	 * completeFlowTest, so unanswered tests keep counting against the limit.
	 */
	private int getOutstandingBytes() {

		FlowTestPool samplePool = null;
		int outstandingBytes = 0;
		Enumeration poolList;

		poolList = flowTests.elements();
		while (poolList.hasMoreElements()) {
			samplePool = (FlowTestPool)poolList.nextElement();
			outstandingBytes += samplePool.getThreshold();
		}

		return outstandingBytes;
	}

	protected void addPendingBytes(int byteCount) {
		pendingBytes += byteCount;
	}

	protected Vector getActiveMembers() {
		FlowTestClient tempMember = null;
		Vector activeMembers = new Vector();
		Enumeration poolMembers;

		poolMembers = members.elements();
		while (poolMembers.hasMoreElements()) {
			tempMember = (FlowTestClient)poolMembers.nextElement();
			if (3 == tempMember.getStatus()) {
				activeMembers.addElement(tempMember);
			}
		}
		return activeMembers;
	}

	protected synchronized boolean admitWaitingUsers() {
		boolean bSignalJoin = false;

		try {
			FlowTestClient	tmpClient = null;
			Enumeration		poolEnum = null;
			boolean			bSleep = true;
			int				iWaitCount = 0;
			int				iUserCount = 0;

			// Rescans every 500 ms while the number of status-2 members keeps growing, so clients
			// that confirm close together are admitted as one batch. For example, counts 2, 3 and
			// 3 cause two waits and stop on the third scan. Each wait releases the monitor so
			// confirmJoin can run.
			while (bSleep == true) {
				iWaitCount = 0;
				poolEnum = members.elements();
				while (poolEnum.hasMoreElements()) {
					tmpClient = (FlowTestClient)poolEnum.nextElement();
					if (2 == tmpClient.getStatus())
						iWaitCount++;
				}

				if (iWaitCount > iUserCount) {
					wait(500);
					bSleep = true;
				}
				else {
					bSleep = false;
				}
				iUserCount = iWaitCount;
			}

			// Reached only when some confirmed members are not yet counted as active; each
			// status-2 member found is passed to handleWindowList and added to activeUsers.
			if (waitingUsers > activeUsers) {
				Vector	joiningUsers = new Vector();
				Enumeration poolEnum1 = null;
				FlowTestClient tmpClient1 = null;

				poolEnum1 = members.elements();
				while (poolEnum1.hasMoreElements()) {
					tmpClient1 = (FlowTestClient)poolEnum1.nextElement();
					if (2 == tmpClient1.getStatus())
						joiningUsers.addElement(tmpClient1);
				}

				if (joiningUsers.size() > 0) {
					// notify each listener of the joining users
					Enumeration listenerList = listeners.elements();

					while (listenerList.hasMoreElements()) {
						ShareEventHandler	evtHandler = null;
						evtHandler = ((ShareEventHandler)listenerList.nextElement());
						evtHandler.handleWindowList(joiningUsers, this);
					}

					activeUsers += joiningUsers.size();
					bSignalJoin = true;
				}
			}
		}
		catch (Exception exception) {
			errorLog.error("synchronizing users", exception);
		}

		return bSignalJoin;
	}

	protected synchronized void waitForMembers2() {
		try {
			// wait for membership to change
			int waitTimeout = 0;
			// Loops until a member confirms or running is cleared. A zero timeout waits until
			// notified, except on Unix, where each wait lasts at least 1000 ms. An interrupt from
			// shutdown leaves the wait through the catch below.
			while ((waitingUsers <= 0) && (running)) {
				waitTimeout = getConfig().getWaitForMembersTimeout();
				if(StaticProps.m_bUnixOS) {
					if(waitTimeout < 1000)
						waitTimeout = 1000;
				}
				wait(waitTimeout);
				// A closed window is reported to listeners as a type-4 update and ends the
				// session.
				if (getSession().isWindowClosed2()) {
					STWindowUpdate windowUpdate = new STWindowUpdate();
					windowUpdate.setType((byte) 4);
					broadcastWindowUpdate(windowUpdate);
					running = false;
				}
				// Control changes are reported even while nobody has joined.
				sendControlState();
				if (waitingUsers < 0) {
					errorLog.info("ERROR waitForMembers( ) Joined_User_Count sub-zero");
				}
			}
		}
		catch(Exception exception) {
			errorLog.info("ERROR waitForMembers( ) :" + exception);
		}
	}

	private void sendControlState() {
		boolean controlAcquired = false;
		
		controlAcquired = getSession().isControlAllowed2();

		// Only a change is broadcast, as a type-7 update carrying the new flag, which is then
		// remembered.
		if (controlAllowed != controlAcquired) {
			STWindowUpdate controlUpdate = new STWindowUpdate();
			controlUpdate.setType((byte) 7);
			controlUpdate.setControlAllowed(controlAcquired);
			broadcastWindowUpdate(controlUpdate);
			controlAllowed = controlAcquired;
		}
	}

	public synchronized void completeFlowTest(int slowSamples, int poolId) {

		FlowTestPool pool = null;

		pool = (FlowTestPool)flowTests.get(new Integer(poolId));
		// The pool is checked and removed only once all its samples are in; a missing or
		// incomplete pool is left as is. A slowSamples value of zero or less selects the fast
		// check.
		if ((null != pool) && (pool.hasAllSamples())) {
			if (0 >= slowSamples) {
				pool.checkFastPool();
			}
			else {
				pool.checkSlowPool(slowSamples);
			}
			flowTests.remove(new Integer(poolId));
		}
	}

	public synchronized void waitForBandwidth() {

		try {
			int currentBytes = 0;
			int byteLimit = 0;
			int waitTimeout = 0;
			boolean firstWait = true;

			byteLimit = getConfig().getMaxOutstandingBytes();
			currentBytes = getOutstandingBytes();
			// Waits while outstanding bytes exceed getMaxOutstandingBytes or until running is
			// cleared. Each wait releases the monitor so handleFlowResponse and completeFlowTest
			// can run, and hung members are checked after every wake.
			while ((currentBytes > byteLimit) && (running)) {
				waitTimeout = getConfig().getWaitForFlowResponseTimeout();
				if (firstWait) {
					traceLog.detail("waiting " + waitTimeout + "ms for bandwidth");
					traceLog.detail("     outstanding_bytes=" + currentBytes);
					traceLog.detail("     threshold=" + byteLimit);
					firstWait = false;
				}
				wait(waitTimeout);
				checkHungMembers();
				currentBytes = getOutstandingBytes();
			}

			// waitTimeout is set only inside the loop, so this trace appears only after at least
			// one wait with a nonzero timeout.
			if (0 != waitTimeout) {
				traceLog.detail("bandwidth available");
				traceLog.detail("     outstanding_bytes=" + currentBytes);
				traceLog.detail("     threshold=" + byteLimit);
			}
		}
		catch (Exception exception) {
			errorLog.error("appshare.host.SharePool.waitForBandwidth():", exception);
		}
	}

	public void checkHungMembers() {

		FlowTestPool pool = null;
		FlowTestClient client = null;
		Enumeration poolList = null;
		Enumeration clientList = null;
		int maxHungTimeout = 0;
		long currentTime = 0;

		if (null != flowTests) {
			maxHungTimeout = getConfig().getMaxHungTimeout();
			currentTime = System.currentTimeMillis();

			poolList = flowTests.elements();
			while (poolList.hasMoreElements()) {
				pool = (FlowTestPool)poolList.nextElement();
				if (false == pool.hasAllSamples()) {
					clientList = pool.getUnmatchedClients();
					while (clientList.hasMoreElements()) {
						client = (FlowTestClient)clientList.nextElement();
						// A client that still owes a sample gets one recorded once its last
						// recorded time is more than getMaxHungTimeout ms old.
						if ((currentTime - client.getLastTime()) > maxHungTimeout) {
							client.recordSample();
							traceLog.detail("member hung warning member=" + client.getState());
						}
					}
				}
			}
		}
	}

	public synchronized boolean handleFlowResponse(FlowSampleRecord sample) {

		FlowTestPool samplePool = null;
		FlowTestClient flowClient = null;
		boolean processedResponse =  false;

		// get sampling pool for this response
		samplePool = (FlowTestPool)flowTests.get(new Integer(sample.getSampleId()));
		// A response is accepted only when both its pool and its user are known; otherwise it is
		// dropped and false is returned.
		if (null != samplePool) {
			flowClient = (FlowTestClient)members.get(new Integer(sample.getUser()));
	
			// post sample arrival only if client is a member of the pool
			if(null != flowClient){
				flowClient.recordTime(sample);
				sample.setClient(flowClient);
				samplePool.addSample(sample);
				processedResponse = true;
			}
			else {
				errorLog.debug("processFlowResponse() WARNING: member[" + sample.getUser() + "] not in pool");
			}
		}

		return processedResponse;
	}

	public synchronized void addFlowTest(FlowTestPool flowTest) {
		flowTests.put(new Integer(flowTest.getPoolId()), flowTest);
	}

	public synchronized boolean confirmJoin(int clientId) {
		boolean result = false;
		FlowTestClient client = (FlowTestClient)members.get(new Integer(clientId));

		if(null != client){
			client.markStatusTwo();

			waitingUsers++;

			// wake the waiting thread when the first user joins
			if (1 == waitingUsers) {
				notifyAll();
			}

			result = true;
		}

		traceLog.trace("processJoinConfirm[" + clientId + "] result[" + result + "]");

		return result;
	}

	public synchronized boolean removeMember(int clientId) {
		boolean result = false;
		Integer tempId = new Integer(clientId);
		FlowTestClient client = (FlowTestClient)members.get(tempId);

		if (null != client) {

			// update user counts before deletion
			switch (client.getStatus()) {
				case 2:
					waitingUsers--;
					break;

				case 3:
		 			activeUsers--;
					waitingUsers--;
					break;
			}
			
			Enumeration listenerList = listeners.elements();
			while (listenerList.hasMoreElements()) {
				((ShareEventHandler)listenerList.nextElement()).handleWindowUpdate(client, this);
			}

			members.remove(tempId);
			result = true;
		}

		// Every open pool drops the client, even one not in members. A pool whose removeClient
		// returns true is completed through the fast path with slowSamples 0.
		FlowTestPool pool = null;
		Enumeration poolList = flowTests.elements();
		while (poolList.hasMoreElements()) {
			pool = (FlowTestPool)poolList.nextElement();
			if (true == pool.removeClient(clientId)) {
				completeFlowTest(0, pool.getPoolId());
			}
		}

		return result;
	}

	public synchronized boolean addMember(FlowTestClient client) {

		Integer tempClientId = new Integer(client.getClientId());
		// The client is reset with the flow configuration and given the bandwidth limit before it
		// is stored. A client with the same id replaces the earlier entry, and the counters stay
		// unchanged until confirmJoin.
		client.reset(config);
		client.setState(bandwidthLimit);
		members.put(tempClientId, client);

		traceLog.trace("addMember[" + tempClientId + "]");

		return true;
	}

	public void addListener(ShareEventHandler listener) {
		listeners.addElement(listener);
	}

	public void removeListener(ShareEventHandler listener) {
		listeners.removeElement(listener);
	}

	public UpdateContext(ShareSession session, int bandwidthLimit, String threadName, FlowControlParameters config, Object lock) {
		this(lock);

		this.session = session;
		this.bandwidthLimit = bandwidthLimit;
		setConfig(config);

		// listeners, session and config are all set before the thread starts because run uses them
		// at once.
		listeners = new Vector();
		thread = new Thread(this, threadName);
		thread.start();
	}

	/**
	 * Starts no thread and leaves listeners and session unset; it only sets running to true and
	 * creates empty member and pool tables.
	 */
	public UpdateContext(Object lock) {
		session		= null;
		waitingUsers	= 0;
		activeUsers	= 0;
		pendingBytes	= 0;

		thread	= null;
		listeners	= null;

		bandwidthLimit	= 0;
		running		= true;
		config		= null;

		members		= new Hashtable();
		flowTests		= new Hashtable();		
		controlAllowed = false;
		
		this.lock = null;
		this.lock = lock;
	}

	private static Diagnostic	errorLog = null;
	private static Diagnostic	traceLog = null;

	static {
		errorLog = Diagnostic.getDiagnostic("SharePool1");
		traceLog = Diagnostic.getDiagnostic("SharePool2");
		traceLog.setEnabledIfUnfiltered(false);
	}
}
