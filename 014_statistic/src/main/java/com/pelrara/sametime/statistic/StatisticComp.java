/*
 * Collects statistics from server-side providers over channels and hands them to registered
 * listeners. When servicesAvailable reports a provider, a channel to that login is created and
 * opened, and channelOpened then adds it to the list of open channels. A Timer started by
 * startCollectStatistics sends a request message on every listed channel at each interval. Replies
 * of message type 1 are decoded into a key/value map and passed to each StatisticListener. The
 * local server id recorded at login filters providers, and logout empties the channel list.
 */
package com.pelrara.sametime.statistic;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.communityevents.CommunityEventsService;
import com.pelrara.sametime.communityevents.ServiceAvailableEvent;
import com.pelrara.sametime.communityevents.ServiceAvailableListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Implements the <code>StatisticService</code> API.
 * Can receive Statistic data from server component.
 */
public class StatisticComp extends STComp 
	implements LoginListener, ChannelListener, StatisticService, ServiceAvailableListener {
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.statistic");
	private static final java.util.logging.Level DEBUG_LEVEL_STATISTICS = java.util.logging.Level.FINER;
	private CommunityService m_comm;
	private CommunityEventsService	m_communityEventsService;
	private ChannelService m_channelService;
	/**
	 * The Vector is replaced on each change and never changed in place, so the enumeration in
	 * channelMsgReceived runs over a fixed snapshot even if listeners are added or removed during
	 * delivery.
	 */
	private Vector m_listeners = new Vector();
	/**
	 * Value 0 marks the request message and, as a statistic type, limits providers to the local
	 * server; value 1 marks the response message and, as a type, accepts providers on any server.
	 */
	private static final int REQUEST_STATISTICS = 0;
	private static final int RESPONSE_STATISTICS = 1;
	/**
	 * Built once in the constructor as an NDR stream holding only the int 0, and used both as the
	 * channel creation data and as the body of every periodic request.
	 */
	private byte[] m_msgRequest;
	/**
	 * Channels reported by channelOpened and not yet closed; the timer task sends on a copy of
	 * this list.
	 */
	private Vector m_channelsVec;
	private java.util.Timer m_timer;
    /**
     * Keyed by login id with an empty string value, since only the presence of a key matters; it
     * stops servicesAvailable from opening a second channel to the same login.
     */
    private Hashtable m_statisticProviders;
    /**
     * Holds 0 until startCollectStatistics sets it.
     */
    private int m_statisticType;
    private STId m_localServerId; //used by servicesAvailable to determine if the server is local
	 
	/**
	 * Constructs an <code>StatisticComp</code> with supplied session
	 */
	public StatisticComp(STSession session) throws DuplicateObjectException {
    	super("com.pelrara.sametime.statistic.StatisticComp", session);
    	session.registerComponent(getName(), this);
		// The same component API is fetched twice and cast to two interfaces: one for channels,
		// one for login events.
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_communityEventsService = (CommunityEventsService) session.getCompApi("com.pelrara.sametime.communityevents.CommunityEventsComp");
		// Once registered, service and login events can arrive before startCollectStatistics runs,
		// while m_statisticType is still 0.
		m_communityEventsService.addServiceAvailableListener(this);
		m_comm.addLoginListener(this);
    	NdrOutputStream ndrMsg = new NdrOutputStream();
    	try {
	    	ndrMsg.writeInt(REQUEST_STATISTICS);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	m_msgRequest = ndrMsg.toByteArray();
    	m_statisticProviders = new Hashtable();
    	
    	m_channelsVec = new Vector();
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.statistic.StatisticService#addStatisticListener(com.pelrara.sametime.statistic.StatisticListener)
	 */
	public void addStatisticListener(StatisticListener listener) {
		// Adding a listener that is already present adds it again, so it is notified twice per
		// message.
		Vector listeners = (Vector)m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.statistic.StatisticService#removeStatisticListener(com.pelrara.sametime.statistic.StatisticListener)
	 */
	public void removeStatisticListener(StatisticListener listener) {
		Vector listeners = (Vector)m_listeners.clone();
		// removeElement drops only the first equal entry; removing an absent listener leaves the
		// list unchanged.
		listeners.removeElement(listener);
		m_listeners = listeners;
	}
	
	/**
	 * Sets interval time to collect Statistic data and sets the Statistic type. Statistic types are defined in {@link StatisticService}
	 * @param interval	time interval to collect the Statistic data in seconds 
	 * @param statisticType	type of Statistic. Possible values are defined in class {@link StatisticService}
	 */
	
	public void startCollectStatistics(int interval, int statisticType) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"startCollectStatistics",
						"StatisticComp.startCollectStatistics()");
		m_statisticType = statisticType;
		// The first run is immediate, then one every interval*1000 ms; interval 30 gives a request
		// every 30000 ms. An interval of 0 or less makes schedule throw IllegalArgumentException,
		// because the period must be positive.
		m_timer = new java.util.Timer ();
		m_timer.schedule (new statisticCollectionReminder (), new Date(), interval*1000);    
	}
	
	/**
	 * Stops to collect statistics
	 */
	public void stopCollectStatistics() {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"stopCollectStatistics",
						"StatisticComp.stopCollectStatistics()");
		// m_timer is set only by startCollectStatistics, so that method must run first; cancel
		// stops future runs but lets a run already in progress finish.
		m_timer.cancel();
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.community.ChannelListener#channelOpened(com.pelrara.sametime.community.ChannelEvent)
	 */
	public void channelOpened(ChannelEvent ev) {
		m_channelsVec.add(ev.getChannel());
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.community.ChannelListener#channelOpenFailed(com.pelrara.sametime.community.ChannelEvent)
	 */
	public void channelOpenFailed(ChannelEvent ev) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"channelOpenFailed",
						"StatisticComp.channelOpenFailed()");
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.community.ChannelListener#channelClosed(com.pelrara.sametime.community.ChannelEvent)
	 */
	public void channelClosed(ChannelEvent ev) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"channelClosed",
						"StatisticComp.channelClosed()");
		
		for ( int i = 0; i < m_channelsVec.size(); i++) {
			// Matches by reference, and only the first match is removed.
			if ((Channel)m_channelsVec.elementAt(i) == ev.getChannel()) {
				m_channelsVec.remove(i);
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.community.ChannelListener#channelMsgReceived(com.pelrara.sametime.community.ChannelEvent)
	 */
	public void channelMsgReceived(ChannelEvent ev) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"channelMsgReceived",
						"StatisticComp.channelMsgReceived()");

		Channel ch = ev.getChannel();
		NdrInputStream msgIn = new NdrInputStream(ev.getData());
		
		int request = 0;
		try{
			// Each message starts with an int, and reading it here puts the stream at the first
			// key/value pair; if the read fails, request stays 0 and decoding still goes on.
			request = msgIn.readInt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		String key, value;
		Map statisticMap = new HashMap();
		
		// Only message type 1 is handled; any other type is dropped after the int is read.
		switch (ev.getMessageType()) {
			case RESPONSE_STATISTICS://statistic response
				key = ""; value = "";
				try{
					// Pairs are read until the stream is empty, and a repeated key keeps its last
					// value: pairs "a","1","a","2" give {a=2}. A reply holding only the int gives
					// an empty map, which is still delivered.
					while (msgIn.available() > 0) {
						key = msgIn.readUTF();
						value = msgIn.readUTF();
						statisticMap.put (key, value);
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// A read error, such as a key with no value after it, drops the whole message:
					// no event is sent.
					break;
				}
				StatisticEvent statisticEvent = new StatisticEvent(statisticMap);
				// Listeners are called one after another on the thread delivering the message, so
				// an exception from one stops delivery to the listeners after it.
				Enumeration enm = m_listeners.elements();
				while (enm.hasMoreElements()) {
					StatisticListener cv_listener = (StatisticListener) enm.nextElement();
					cv_listener.statisticDataReceived(statisticEvent);
				}
				break;
		}
	}
	
	/**
	 * Implementation of statistic collection initiator. A collection is started based on data in Timer Task.
	 */
	class statisticCollectionReminder extends TimerTask {
		public void run () {
			try {
				// The array gives sendOnChannels a fixed list; with no open channels it is empty.
				Channel[] channels = new Channel[m_channelsVec.size()];
				m_channelsVec.copyInto(channels);

				if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
					m_logger.logp(DEBUG_LEVEL_STATISTICS, 
								getClass().getName(),
								"run",
								"statisticCollectionReminder.run() :: Collect statistics");
				// send request to all 'connected' channels
				m_channelService.sendOnChannels(channels, (short)REQUEST_STATISTICS, m_msgRequest, false);
			}
			catch (Exception e) {
				// An exception escaping run would end the Timer thread and stop all later
				// requests, so every exception is caught here.
				e.printStackTrace();
			}
		}
	}

	/**
	 * With type 0, a provider whose server matches the id saved by loggedIn gets a channel and one
	 * on another server does not; type 1 opens a channel for any server. Before any login
	 * m_localServerId is null, equals(null) is false, and type 0 opens none.
	 */
	public void servicesAvailable(com.pelrara.sametime.communityevents.ServiceAvailableEvent e) {
				
		//Open a channel for collecting the statistic data if the service is on the
				//local server, or on any server when the Statistic type asks for it
			if ((e.getLoginInfo().getServerId().getId().equals(m_localServerId) && m_statisticType == REQUEST_STATISTICS) || m_statisticType == RESPONSE_STATISTICS)
			{
				//If channel is not open with this component 
				if (m_statisticProviders.get(e.getLoginInfo().getLoginId()) == null)
				{
					Channel channel = m_channelService.createChannel(52, 52, 
																		1, 
																		EncLevel.ENC_LEVEL_NONE, m_msgRequest, e.getLoginInfo().getLoginId());
			    	// The component listens before opening, so the outcome of open reaches
			    	// channelOpened, which adds the channel to the send list.
			    	channel.addChannelListener(this);
					channel.open();
			    	// The marker is stored right after open, whether or not the open later
			    	// succeeds, since channelOpenFailed does not remove it.
			    	m_statisticProviders.put(e.getLoginInfo().getLoginId(), ""); //Only the channel is mandatory
				}
			}
	}

	public void servicesUnavailable(ServiceAvailableEvent e) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"servicesUnavailable",
						"StatisticComp.servicesUnavailable()");

		// Only the marker is removed, so a later announcement opens a new channel; the existing
		// channel stays in m_channelsVec until channelClosed or loggedOut.
		if (m_statisticProviders.get(e.getLoginInfo().getLoginId()) != null)
			m_statisticProviders.remove(e.getLoginInfo().getLoginId());
	}

	public void loggedIn(LoginEvent ev) {
		// A later login replaces this id, which servicesAvailable compares against.
		m_localServerId = ev.getLogin().getServer().getId();
	}

	public void loggedOut(LoginEvent ev) {
		if (m_logger.isLoggable(DEBUG_LEVEL_STATISTICS))
			m_logger.logp(DEBUG_LEVEL_STATISTICS, 
						getClass().getName(),
						"loggedOut",
						"StatisticComp.loggedOut()");

		// m_statisticProviders and the timer are left as they are, so the timer keeps running with
		// an empty send list until stopCollectStatistics is called.
		m_channelsVec.clear();
	}
}
