/*
 * Caches conference-wide counts of active calls, active users and calls started, taken from
 * DefaultConference, and exposes them as a map from string keys to lists for monitoring. A refresh
 * runs three independent groups. Each group re-queries its count array only when that array is
 * still null or more than requeryInterval milliseconds have passed since its last query; otherwise
 * the map keeps the values it already holds. The arrays, their query times and the map are static
 * and reached through SINGLETON, and refreshes run while holding the lock on allConferenceMap. A
 * separate method builds a fresh map of the current conference ids from ConferenceManager.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.pelrara.sametime.monitoring.core.MonitorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AllConferenceData {
	private static final String CNAME = AllConferenceData.class.getName();
	private static final Logger logger = Logger.getLogger(CNAME);

	/**
	 * Time in milliseconds at which each group's last query started. A null array forces a refresh
	 * whatever its time says.
	 */
	private static long lastCountsQueryTime = 0;
	private static long lastUserCountsQueryTime = 0;
	private static long lastStartedCountsQueryTime = 0;
	/**
	 * Last fetched arrays, indexed by DefaultConference.CallType index. The per-type getters read
	 * these, so a group's array must be fetched before its map entries are built.
	 */
	private static int[] lastCountsQuery = null;
	private static long[] lastUserCountsQuery = null;
	private static double lastStartedCountsQuery[] = null;
	/**
	 * Minimum age of a group's data before it is queried again. The test is strict: data fetched
	 * exactly 1000 ms ago is still served from the cache.
	 */
	private static long requeryInterval = 1000;
	/**
	 * Shared result map, also used as the lock for refreshes. Its entries are replaced per key,
	 * never cleared.
	 */
	private static Map<String, List<String>> allConferenceMap = new HashMap<String, List<String>>();
	/**
	 * Only instance, since the constructor is private.
	 */
	public static final AllConferenceData SINGLETON = new AllConferenceData();

	private AllConferenceData() {
	}

	/**
	 * Each fill checks its own timer, so one call may refresh some groups and leave others
	 * unchanged.
	 */
	private void fillAllConferenceMap() {
		fillActiveCallCounts();
		fillUserCounts();
		fillCallStartedCounts();
	}

	/**
	 * Example: with lasttime 5000, a current time of 6000 gives 1000 > 1000, which is false, so no
	 * requery; a current time of 6001 gives true.
	 */
	private boolean isRequeryTimeElapsed(long lasttime) {
		return System.currentTimeMillis() - lasttime > requeryInterval;
	}

	/**
	 * True when the counts were never fetched or their interval has elapsed.
	 */
	private boolean isLastCountsQueryTimeElapsed() {
		if (lastCountsQuery != null && !isRequeryTimeElapsed(lastCountsQueryTime)) {
			return false;
		}
		return true;
	}

	private boolean isLastUserCountsQueryTimeElapsed() {
		if (lastUserCountsQuery != null && !isRequeryTimeElapsed(lastUserCountsQueryTime)) {
			return false;
		}
		return true;
	}

	private boolean isLastStartedCountsQueryTimeElapsed() {
		if (lastStartedCountsQuery != null && !isRequeryTimeElapsed(lastStartedCountsQueryTime)) {
			return false;
		}
		return true;
	}

	private void fillActiveCallCounts() {
		logger.entering(CNAME, "fillActiveCallCounts");
		boolean results = false;
		if (isLastCountsQueryTimeElapsed()) {
			results = true;
			// Must run before the getters below, which read lastCountsQuery.
			lastCountsQuery = queryActiveCounts();
			allConferenceMap.put("AllActiveCalls", MonitorUtils.toList(getCountOfAllActiveCalls()));
			allConferenceMap.put("P2PActiveCalls", MonitorUtils.toList(getCountOfP2PActiveCalls()));
			allConferenceMap.put("PSActiveCalls", MonitorUtils.toList(getCountOfPSActiveCalls()));
			allConferenceMap.put("MCUActiveCalls", MonitorUtils.toList(getCountOfMCUActiveCalls()));

		}
		// Logs whether this call actually refreshed the group.
		logger.exiting(CNAME, "fillActiveCallCounts", Boolean.valueOf(results));
	}

	private void fillUserCounts() {
		logger.entering(CNAME, "fillUserCounts");
		boolean results = false;
		if (isLastUserCountsQueryTimeElapsed()) {
			results = true;
			lastUserCountsQuery = queryUserCounts();
			allConferenceMap.put("AllActiveUsers", MonitorUtils.toList(getCountOfAllActiveUsers()));
			allConferenceMap.put("P2PActiveUsers", MonitorUtils.toList(getCountOfP2PActiveUsers())); 
			allConferenceMap.put("PSActiveUsers", MonitorUtils.toList(getCountOfPSActiveUsers()));
			allConferenceMap.put("MCUActiveUsers", MonitorUtils.toList(getCountOfMCUActiveUsers()));
			
		}
		logger.exiting(CNAME, "fillUserCounts", Boolean.valueOf(results));
	}

	private void fillCallStartedCounts() {
		logger.entering(CNAME, "fillCallStartedCounts");
		boolean results = false;
		if (isLastStartedCountsQueryTimeElapsed()) {
			results = true;
			// Must run before the getters below, which read lastStartedCountsQuery.
			lastStartedCountsQuery = queryStartedCounts();
			allConferenceMap.put("AllCallsStarted", MonitorUtils.toList(getCountOfAllCallsStarted()));
			allConferenceMap.put("P2PCallsStarted", MonitorUtils.toList(getCountOfP2PCallsStarted()));
			allConferenceMap.put("PSCallsStarted", MonitorUtils.toList(getCountOfPSCallsStarted()));
			allConferenceMap.put("MCUCallsStarted", MonitorUtils.toList(getCountOfMCUCallsStarted()));
			// Fetched from the telephony service on each started-counts refresh rather than taken
			// from the cached array.
			allConferenceMap.put("ExternallyInvokedConferences",MonitorUtils.toList(ConferenceManager.getTelephonyService().getExternalConferenceCount()));
			allConferenceMap.put("TelephonyActivities",MonitorUtils.toList(ConferenceManager.getTelephonyService().getTelephonyActivityCount()));
		}
		logger.exiting(CNAME, "fillCallStartedCounts", Boolean.valueOf(results));
	}

	/**
	 * Get a List of all Active Conference Id's
	 * 
	 * @return map holding the list of all conference id's under "ConferenceIdList". If there
	 *         are no active calls/conferences the list holds a single empty String
	 * @throws ConferenceException
	 */
	public Map<String, List<String>> getConferenceIdList() throws ConferenceException {
		logger.entering(CNAME, "getConferenceIdList");
		Map<String, List<String>> conferenceMap = new HashMap<String, List<String>>();
		// Builds a new list on every call; it does not touch the shared cached map.
		List<String> conferenceIdList = new ArrayList();
		Collection<ConferenceInstance> conferenceInstances = ConferenceManager.getInstance().getConferences();
		// A null or empty collection yields a list holding one empty string, so the returned list
		// always has at least one element.
		if ((conferenceInstances == null) || (conferenceInstances.isEmpty())) {
			logger.fine("No Active Conferences Exist ! ConferenceId List is EMPTY");
			conferenceIdList.add("");
		} else {
			for (ConferenceInstance conferenceInstance : conferenceInstances) {
				if (conferenceInstance != null) {
					logger.fine("getConferenceIdList confId : " + conferenceInstance.getId());
					// Drops repeated ids and keeps first-seen order, e.g. ids a, b, a give [a, b].
					if (!conferenceIdList.contains(conferenceInstance.getId())) {
						conferenceIdList.add(conferenceInstance.getId());
					}
				}
			}
		}
		// Wraps the list under the single key ConferenceIdList.
		conferenceMap = MonitorUtils.toMap("ConferenceIdList", conferenceIdList);
		logger.exiting(CNAME, "getConferenceIdList", MonitorUtils.mapToString(conferenceMap));
		return conferenceMap;
	}

	private boolean getSipAvailability() {
		return true;
	}

	/**
	 * Here we fill up the map with all values in one synchronized block
	 */
	public Map<String, List<String>> getAcrossConferenceData() {
		logger.entering(CNAME, "getAcrossConferenceData");
		// Refreshes whichever groups are due while holding the map's lock.
		synchronized (allConferenceMap) {
			fillAllConferenceMap();
		}
		logger.exiting(CNAME, "getAcrossConferenceData", MonitorUtils.mapToString(allConferenceMap));
		// Returns the shared static map itself, so later refreshes change what the caller holds.
		return allConferenceMap;
	}

	/**
	 * Here we fill up the map with whatever values are requested
	 * 
	 * @param requestedParams
	 */
	public Map<String, List<String>> getRequestedValues(List<String> requestedParams) {
		logger.entering(CNAME, "getRequestedValues(requestedParams)", "RequestedVaues : " + MonitorUtils.ListToString(requestedParams));
		// Wraps the freshly built map read-only; its list values are the same objects held in the
		// shared map.
		Map<String, List<String>> requiredDataMap = Collections.unmodifiableMap(fillRequestedValuesMap(requestedParams));
		logger.exiting(CNAME, "getRequestedValues(requestedParams)", MonitorUtils.mapToString(requiredDataMap));
		return requiredDataMap;
	}

	/**
	 * Refresh the values in one synchronized block, then return whatever values are requested
	 * 
	 * @param requestedParams
	 */
	private Map<String, List<String>> fillRequestedValuesMap(List<String> requestedParams) {
		logger.entering(CNAME, "fillRequestedValuesMap(requestedParams)", "RequestedVaues : " + MonitorUtils.ListToString(requestedParams));
		Map<String, List<String>> requiredDataMap = new HashMap<String, List<String>>();
		// Refresh happens first, so the lookups below see current values.
		synchronized (allConferenceMap) {
			fillAllConferenceMap();
		}
		// Names with no entry are skipped, e.g. requesting AllActiveCalls and Foo returns only
		// AllActiveCalls.
		for (String requestedParam : requestedParams) {
			if (allConferenceMap.containsKey(requestedParam)) {
				requiredDataMap.put(requestedParam, allConferenceMap.get(requestedParam));
			}
		}
		logger.exiting(CNAME, "fillRequestedValuesMap(requestedParams)", "requiredDataMap : " + MonitorUtils.mapToString(requiredDataMap));
		return requiredDataMap;
	}

	private int getCountOfAllActiveCalls() {
		int count = 0;
		// Sums the first CallType.values().length entries, e.g. entries 2, 1 and 3 give 6.
		for (int i=0; i<DefaultConference.CallType.values().length; i++){
			count+=lastCountsQuery[i];
		}
		return count;
	}

	private int getCountOfP2PActiveCalls() {
		int count = 0;
		// Reads the slot given by the type's index() value.
		count = lastCountsQuery[DefaultConference.CallType.P2P.index()];
		return count;
	}

	private int getCountOfPSActiveCalls() {
		int count = 0;
		count = lastCountsQuery[DefaultConference.CallType.PS.index()];
		return count;
	}

	private int getCountOfMCUActiveCalls() {
		int count = 0;
		count = lastCountsQuery[DefaultConference.CallType.MCU.index()];
		return count;
	}

	private long getCountOfAllActiveUsers() {
		long count = 0;
		// Same sum as for calls, over the user counts held as longs.
		for (int i=0; i< DefaultConference.CallType.values().length; i++){
			count+=lastUserCountsQuery[i];
		}
		return count;
	}

	private long getCountOfP2PActiveUsers() {
		long count = 0;
		count = lastUserCountsQuery[DefaultConference.CallType.P2P.index()];
		return count;
	}

	private long getCountOfPSActiveUsers() {
		long count = 0;
		count = lastUserCountsQuery[DefaultConference.CallType.PS.index()];
		return count;
	}

	private long getCountOfMCUActiveUsers() {
		long count = 0;
		count = lastUserCountsQuery[DefaultConference.CallType.MCU.index()];
		return count;
	}

	private double getCountOfAllCallsStarted() {
		double count = 0;
		// Same sum over the started counts held as doubles.
		for (int i=0; i<DefaultConference.CallType.values().length;i++){
			count+=lastStartedCountsQuery[i];
		}
		return count;
	}

	private double getCountOfP2PCallsStarted() {
		double count = 0;
		count = lastStartedCountsQuery[DefaultConference.CallType.P2P.index()];
		return count;
	}

	private double getCountOfPSCallsStarted() {
		double count = 0;
		count = lastStartedCountsQuery[DefaultConference.CallType.PS.index()];
		return count;
	}

	private double getCountOfMCUCallsStarted() {
		double count = 0;
		count = lastStartedCountsQuery[DefaultConference.CallType.MCU.index()];
		return count;
	}

	private int[] queryActiveCounts() {
		logger.entering(CNAME, "queryActiveCounts", "Performing MonitorMBean Query of Active Counts for " + this);
		// The timestamp is taken before the query, so the interval counts from the start of the
		// query.
		lastCountsQueryTime = System.currentTimeMillis();
		int counts[] = DefaultConference.getCountCallsByType();
		logger.exiting(CNAME, "queryActiveCounts", "result : " + Arrays.toString(counts));
		return counts;
	}

	private long[] queryUserCounts() {
		logger.entering(CNAME, "queryUserCounts", "Performing MonitorMBean Query of User Counts for " + this);
		lastUserCountsQueryTime = System.currentTimeMillis();
		long counts[] = DefaultConference.getCountUsersByType();
		logger.exiting(CNAME, "queryUserCounts", "result : " + Arrays.toString(counts));
		return counts;
	}

	private double[] queryStartedCounts() {
		logger.entering(CNAME, "queryStartedCounts", "Performing MonitorMBean Query of Started Counts for " + this);
		lastStartedCountsQueryTime = System.currentTimeMillis();
		double counts[] = DefaultConference.getCallsStartedByType();
		logger.exiting(CNAME, "queryStartedCounts", "result : " + Arrays.toString(counts));
		return counts;
	}

}
