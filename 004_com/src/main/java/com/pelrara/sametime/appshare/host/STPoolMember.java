package com.pelrara.sametime.appshare.host;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents an instance of a pool user, and contains information
 * about a specific host users speed.
 */

public class STPoolMember {

	// Preferences
	public static final int MAX_SAMPLES = 10;
	public static final int POOLING_DONT_CARE = 0;
	public static final int POOLING_START_FAST = 1;
	public static final int POOLING_START_SLOW = 2;
	public static final int POOLING_ALWAYS_FAST = 3;
	public static final int POOLING_ALWAYS_SLOW = 4;

	private int Pooling_Preference = POOLING_DONT_CARE;

	// States for STUser objects
	public static final int USER_NULL = 0;
	public static final int USER_ADMITTED = 1;
	public static final int USER_JOINED = 2;
	public static final int USER_SYNCHRONIZED = 3;

	// Priv vars
	private int User_State = USER_NULL;
	private int User_ID = 0;
	private int Bytes_In_Flight = 0;
	private long Time_Of_Last_Flow_Response = 0L;
	private int Channel_ID = 0;
	private Vector Fast_Warnings = null;
	private Vector Slow_Warnings = null;
	private Vector Hung_Warnings = null;
	private Vector Response_Times = null;

	private STFlowControlParameters Flow_Control_Params = null;


	/**
	 * Constructs a pool member instance.
	 *
	 * @param userID             the id of a pool member.
	 * @param poolingPreference  the STPoolMember's pooling preference.
	 */

	public STPoolMember(int userID, int poolingPreference) {
		setUserID(userID);
		setState(USER_NULL);
		setPoolingPreference(poolingPreference);
		Fast_Warnings = new Vector();
		Slow_Warnings = new Vector();
		Hung_Warnings = new Vector();
		Response_Times = new Vector();
	}


	/**
	 * Sets the flow control parameters used by this member.
	 *
	 * @param params  an STFlowControlParameters instance.
	 */

	public void setFlowControlParams(STFlowControlParameters params) {
		Flow_Control_Params = params;
	}


	/**
	 * Returns the flow control params registered with the STPoolMember instance.
	 */

	public STFlowControlParameters getFlowControlParams() {
		return Flow_Control_Params;
	}


	/**
	 * Sets the pooling preference.
	 *
	 * @param pooling   the STPoolMembers pooling preference.
	 */

	public void setPoolingPreference(int pooling) {
		Pooling_Preference = pooling;
	}


	/**
	 * Returns the pooling preference.
	 */

	public int getPoolingPreference() {
		return Pooling_Preference;
	}


	/**
	 * Sets the state of the member.
	 *
	 * @param userState  a state, that is, STPoolMember.USER_ADMITTED.
	 */

	public void setState(int userState) {
		User_State = userState;
	}


	/**
	 * Returns the current state.
	 */

	public int getState() {
		return User_State;
	}


	/**
	 * Sets the unique id of this object instance.
	 *
	 * @param userID   an id for the STPoolMember.
	 */

	public void setUserID(int userID) {
		User_ID = userID;
	}


	/**
	 * Returns the id of the instance.
	 */

	public int getUserID() {
		return User_ID;
	}


	/**
	 * Processes a flow response message.
	 *
	 * @param response   An STFlowResponse.
	 */

	public void processFlowResponse(STFlowResponse response) {
		Time_Of_Last_Flow_Response = System.currentTimeMillis();
		int responseTime = (int)response.getTimeDifference();

		// A sliding window that keeps only the last MAX_SAMPLES (10) response times, dropping the
		// oldest first.
		if (Response_Times.size() >= MAX_SAMPLES) {
			Response_Times.removeElementAt(0);
		}

		Response_Times.addElement(new Integer(responseTime));
	}


	/**
	 * Calculates the average speed of up to the last 'MAX_SAMPLES'
	 * flow responses received by the object isntance.
	 *
	 * @return  Returns the average response time, or 0 if there are no samples.
	 */

	public int getAverageSpeed() {
		Enumeration enumeration = null;
		int totalTime = 0;
		int averageSpeed = 0;
		Integer tempInt = null;

		enumeration = Response_Times.elements();

		while(enumeration.hasMoreElements()) {
			tempInt = (Integer)enumeration.nextElement();
			totalTime = totalTime + tempInt.intValue();
		}

		if (Response_Times.size() > 0) {
			// Integer average; for example, samples 10, 15 and 20 give 15, and 10 and 15 give 12.
			// An empty history returns 0.
			averageSpeed = totalTime / Response_Times.size();
		}

		return averageSpeed;
	}


	/**
	 * Returns the time the last flow response was received in a long.
	 */

	public long getTimeOfLastFlowResponse() {
		return Time_Of_Last_Flow_Response;
	}


	/**
	 * Increment the bytes that are currently out to the specified user.
	 *
	 * @param numBytes   the number of bytes to increment to the total.
	 */

	public void incrementBytesInFlight(int numBytes) {
		Bytes_In_Flight += numBytes;
	}


	/**
	 * Decrement the bytes that are currently in route to the specified user.
	 *
	 * @param numBytes   the number of bytes to decrement from the total.
	 */

	public void decrementBytesInFlight(int numBytes) {
		// There is no floor at zero, so unmatched decrements make the count negative.
		Bytes_In_Flight -= numBytes;
	}


	/*
	 * Marks the member as admitted to the pool.
	 */

	public void admitToPool() {
		setState(USER_ADMITTED);
	}


	/**
	 * Marks the member as synchronized with the pool.
	 */

	public void syncToPool() {
		setState(USER_SYNCHRONIZED);
	}


	/**
	 * When a pool has been successfully joined.
	 */

	public void poolJoined() {
		setState(USER_JOINED);
	}


	/**
	 * Sets the user up to possibly be used again.
	 *
	 * @param poolParams    instance of STFlowControlParameters.
	 */

	public void reset(STFlowControlParameters poolParams) {
		// The warning vectors are cleared rather than replaced, so the constructor must have
		// created them.
		setState(USER_NULL);
		setFlowControlParams(poolParams);
		setChannelID(0);
		Bytes_In_Flight = 0;
		Time_Of_Last_Flow_Response = 0;
		Fast_Warnings.removeAllElements();
		Slow_Warnings.removeAllElements();
		Hung_Warnings.removeAllElements();
		Response_Times.removeAllElements();
	}


	/**
	 * Get the channel id, for instances in which there is a shared channel
	 * for which this instance is part of.
	 *
	 * @return  Returns the channel id.
	 */

	public int getChannelID() {
		return Channel_ID;
	}


	/**
	 * Sets the channel id.
	 *
	 * @param channelID  the id of the channel that this instance is associated with.
	 */

	public void setChannelID(int channelID) {
		Channel_ID = channelID;
	}


	/*
	 * Records a warning that this member responded faster than its peers.
	 */

	public void warnFasterThanPeers() {
		Long time = new Long(System.currentTimeMillis());
		Fast_Warnings.addElement(time);
	}


	/*
	 * Records a warning that this member responded slower than its peers.
	 */

	public void warnSlowerThanPeers() {
		Long time = new Long(System.currentTimeMillis());
		Slow_Warnings.addElement(time);
	}


	/*
	 * Records a warning that this member appears hung.
	 */

	public void warnHung() {
		Long time = new Long(System.currentTimeMillis());
		Hung_Warnings.addElement(time);
	}


	/*
	 * Return the # of hung warnings on this user.
	 */

	public int getHungWarnings() {
		expireOldWarnings();
		return Hung_Warnings.size();
	}


	/**
	 * Removes warnings (fast, slow, hung) from the vectors which maintain them
	 * if they are older than the warning expiration time.
	 */

	public void expireOldWarnings() {
		Long warningTime = null;
		long currentTime = System.currentTimeMillis();
		// Flow control parameters must be set before this is called, or it throws
		// NullPointerException.
		int warningExpTime = getFlowControlParams().getWarningExpTime();
		Iterator iterator = null;
		int deltaTime = 0;

		iterator = Fast_Warnings.iterator();
		while (iterator.hasNext()) {
			warningTime = (Long)iterator.next();

			// Warnings whose age is at least the expiry time are removed; casting the age to int
			// wraps it after about 24 days.
			deltaTime = (int)(currentTime - warningTime.longValue());

			if (deltaTime >= warningExpTime) {
				iterator.remove();
			}
		}

		iterator = Slow_Warnings.iterator();
		while (iterator.hasNext()) {
			warningTime = (Long)iterator.next();

			deltaTime = (int)(currentTime - warningTime.longValue());

			if (deltaTime >= warningExpTime) {
				iterator.remove();
			}
		}

		iterator = Hung_Warnings.iterator();
		while (iterator.hasNext()) {
			warningTime = (Long)iterator.next();

			deltaTime = (int)(currentTime - warningTime.longValue());

			if (deltaTime >= warningExpTime) {
				iterator.remove();
			}
		}
	}


	/**
	 * Indicates whether the user is fast or slow.
	 */

	public int getSpeedRating() {
		int temp;

		expireOldWarnings();	// Get rid of all the old warnings.

		// Calculate the rating.
		temp = Fast_Warnings.size() - Slow_Warnings.size();

		return temp;
	}
}
