/*
 * Builds monitoring maps for one conference, looked up by id through ConferenceManager; an unknown
 * id raises ConferenceException. Per-conference attributes are written into conferenceMap and
 * per-client details into clientDataMap, keyed by user name. getConferenceData merges both into
 * allDataMap. getRequestedValues returns only the requested attribute keys, plus every client
 * entry when "ClientData" is among them. The three maps are instance fields reused on every call,
 * so each call rewrites the state that earlier results may still point to.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.pelrara.sametime.monitoring.core.MonitorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds per-conference monitor maps; the maps are instance fields reused across calls and are
 * refilled for each conference.
 */
public class ConferenceMonitorData {
	private static final String CNAME = ConferenceMonitorData.class.getName();
	private static final Logger logger = Logger.getLogger(CNAME);

	/**
	 * Never cleared: each fill overwrites the same thirteen fixed keys.
	 */
	private Map<String, List<String>> conferenceMap = new HashMap<String, List<String>>();
	/**
	 * Cleared on each fill, then keyed by each client's user name.
	 */
	private Map<String, List<String>> clientDataMap = new HashMap<String, List<String>>();
	/**
	 * Rebuilt from the other two maps on each getConferenceData call.
	 */
	private Map<String, List<String>> allDataMap = new HashMap<String, List<String>>();

	private static final String CONFERENCE_INSTANCE_NULL = "No Active Conference Instance Exists for conference id : ";

	private ConferenceInstance getInstanceForId(String conferenceId) {
		return ConferenceManager.getInstance().getInstanceForConferenceId(conferenceId);
	}

	private ConferenceInstance getConferenceInstance(String conferenceId) throws ConferenceException {
		logger.entering(CNAME, "getConferenceInstance(conferenceId)", "ConferenceId : " + conferenceId);
		ConferenceInstance conferenceInstance = getInstanceForId(conferenceId);
		// No conference for the id is turned into an exception that carries the id in its message.
		if (conferenceInstance == null) {
			ConferenceException ce = new ConferenceException(CONFERENCE_INSTANCE_NULL + conferenceId);
			logger.throwing(CNAME, "getConferenceInstance(conferenceId)", ce);
			throw ce;
		} else {
			logger.exiting(CNAME, "getConferenceInstance(conferenceId)", "instance : " + conferenceInstance.getId());
			return conferenceInstance;
		}
	}

	public Map<String, List<String>> getConferenceData(String conferenceId) throws ConferenceException {
		logger.entering(CNAME, "getConferenceData(conferenceId)", "ConferenceId : " + conferenceId);
		ConferenceInstance ci = getConferenceInstance(conferenceId);
		fillAllData(ci);
		// The read-only view is backed by allDataMap, so a later call on this object changes what
		// an earlier caller holds.
		Map<String, List<String>> conferenceMap = Collections.unmodifiableMap(allDataMap);
		logger.exiting(CNAME, "getConferenceData(conferenceId)", "Per conferenceMap : " + MonitorUtils.mapToString(conferenceMap));
		return conferenceMap;
	}

	private void fillAllData(ConferenceInstance ci) {
		fillPerConferenceData(ci);
		fillClientDataMap(ci);
		fillAllDataMap();
	}

	private void fillAllDataMap() {
		// Client entries are added after conference entries, so a client whose user name equals a
		// conference key (e.g. Title) replaces that entry.
		allDataMap.clear();
		allDataMap.putAll(conferenceMap);
		allDataMap.putAll(clientDataMap);
	}

	public Map<String, List<String>> getRequestedValues(String conferenceId, List<String> requestedParams)
			throws ConferenceException {
		logger.entering(CNAME, "getRequestedValues(conferenceId,requestedParams)", "ConferenceId : " + conferenceId
				+ "requestedParams : " + MonitorUtils.ListToString(requestedParams));
		ConferenceInstance ci = getConferenceInstance(conferenceId);
		Map<String, List<String>> conferenceMap = Collections.unmodifiableMap(fillRequestedData(ci, requestedParams));
		logger.exiting(CNAME, "getRequestedValues(conferenceId,requestedParams)", "Per conferenceMap : " + MonitorUtils.mapToString(conferenceMap));
		return conferenceMap;
	}

	private Map<String, List<String>> fillRequestedData(ConferenceInstance conferenceInstance, List<String> requestedParams) {
		logger.entering(CNAME, "fillRequestedData(ConferenceInstance,requestedParams)", "ConferenceId : "
				+ conferenceInstance.getId() + "requestedParams : " + MonitorUtils.ListToString(requestedParams));
		// Conference attributes are refreshed even when only client data is requested.
		fillPerConferenceData(conferenceInstance);
		Map<String, List<String>> requiredDataMap = new HashMap<String, List<String>>();
		// ClientData is not itself a key in the result; it pulls in one entry per client, keyed by
		// user name.
		if (requestedParams.contains("ClientData")) {
			fillClientDataMap(conferenceInstance);
			requiredDataMap.putAll(clientDataMap);
		}
		// Runs after the client entries, so a requested attribute key overwrites a client entry
		// with the same name.
		for (String requestedParam : requestedParams) {
			if (conferenceMap.containsKey(requestedParam)) {
				requiredDataMap.put(requestedParam, conferenceMap.get(requestedParam));
			}
		}
		logger.exiting(CNAME, "fillRequestedData(ConferenceInstance,requestedParams)", "Per conferenceMap : "
				+ MonitorUtils.mapToString(requiredDataMap));
		return requiredDataMap;
	}

	private void fillPerConferenceData(ConferenceInstance conferenceInstance) {
		logger.entering(CNAME, "fillPerConferenceData(ConferenceInstance)", "ConferenceId : "
				+ conferenceInstance.getId());
		conferenceMap.put("Title", MonitorUtils.toList(conferenceInstance.getTitle()));
		conferenceMap.put("StartTime", MonitorUtils.toList(getStartTime(conferenceInstance)));
		conferenceMap.put("ElapsedTime", MonitorUtils.toList(getElapsedTime(conferenceInstance)));
		conferenceMap.put("TypeDescription", MonitorUtils.toList(getTypeDescription(conferenceInstance)));
		conferenceMap.put("MediaFlagString", MonitorUtils.toList(conferenceInstance.getMediaFlagString()));
		conferenceMap.put("ServiceId", MonitorUtils.toList(conferenceInstance.getServiceProviderId()));
		conferenceMap.put("ModeratorUri", MonitorUtils.toList(conferenceInstance.getModeratorUri()));
		// The proxy state must be non-null here, as its name is read directly.
		conferenceMap.put("ProxyStateName", MonitorUtils.toList(conferenceInstance.getProxyState().getStateName()));
		conferenceMap.put("ConferenceId", MonitorUtils.toList(conferenceInstance.getId()));
		conferenceMap.put("ExpectedUsers", MonitorUtils.toList(conferenceInstance.getExpectedUsers()));
		conferenceMap.put("CurrentUsers", MonitorUtils.toList(conferenceInstance.getCurrentUsers()));
		conferenceMap.put("MaximumUsers", MonitorUtils.toList(conferenceInstance.getMaximumUsers()));
		conferenceMap.put("McuURI", MonitorUtils.toList(getMcuURI(conferenceInstance)));
		logger.exiting(CNAME, "fillPerConferenceData(ConferenceInstance)", "Per conferenceMap : " + MonitorUtils.mapToString(conferenceMap));
	}

	private void fillClientDataMap(ConferenceInstance conferenceInstance) {
		logger.entering(CNAME, "fillClientDataMap(ConferenceInstance)", "ConferenceId : " + conferenceInstance.getId());
		clientDataMap.clear();
		List<String> clientDataList = null;
		String uri = "";
		Collection<UAContext> clientContexts = conferenceInstance.getClientContexts();
		if ((clientContexts != null) && (!clientContexts.isEmpty())) {
			// Two clients with the same user name keep only the later one's list.
			for (UAContext clientContext : clientContexts) {
				if (clientContext != null) {
					uri = clientContext.getUserName();
					clientDataList = getClientDataList(conferenceInstance, clientContext);
					clientDataMap.put(uri, clientDataList);
				}
			}
		}
		logger.exiting(CNAME, "fillClientDataMap(ConferenceInstance)", "clientDataMap : " + MonitorUtils.mapToString(clientDataMap));
	}

	private List<String> getClientDataList(ConferenceInstance conferenceInstance, UAContext clientContext) {
		logger.entering(CNAME, "getClientDataList(ConferenceInstance,UAContext)", "ConferenceId : "
				+ conferenceInstance.getId());
		List<String> clientDataList = new ArrayList<String>();
		String stateName = clientContext.getClientState().getStateName();
		String mcuStateName = clientContext.getMcuState().getStateName();
		String sipUri = clientContext.getUri();
		String clientVersion = null;
		String isSipTrunk = "";
		// Without a SIP URI the version stays null and shows as "Client Version : null", and the
		// trunk flag stays empty.
		if(sipUri!= null){
			clientVersion = conferenceInstance.getClientVersion(sipUri);
			isSipTrunk = new Boolean(conferenceInstance.getSipTrunkingEndpoint(sipUri)).toString();
		}
		// The five entries always appear in this fixed order.
		clientDataList.add(0, "SIP URI : " + sipUri);
		clientDataList.add(1, "Client State : " + stateName);
		clientDataList.add(2, "MCU State : " + mcuStateName);
		clientDataList.add(3, "Client Version : "+clientVersion);
		clientDataList.add(4, "Is SIP Trunk : "+isSipTrunk);
		logger.exiting(CNAME, "getClientDataList(ConferenceInstance,UAContext)", "clientDataList : " + MonitorUtils.ListToString(clientDataList));
		return clientDataList;
	}

	private String getTypeDescription(ConferenceInstance conferenceInstance) {
		// The checks run in order: point-to-point beats client hosted, which beats non-SIP; only a
		// SIP conference that is neither keeps "Server Hosted".
		String type = "Server Hosted";
		if (conferenceInstance.getPointToPoint()) {
			type = "Point-to-Point";
		} else if (conferenceInstance.getClientHosted()) {
			type = "Client Hosted";
		} else if (!conferenceInstance.getIsSip()) {
			type = "Non-SIP";
		}
		return type;
	}

	private String getMcuURI(ConferenceInstance conferenceInstance) {
		String mcuUri = "";
		// The cast requires the conference to be a DefaultConference. A null conference or a null
		// MCU URI yields the empty string.
		DefaultConference defaultConference = (DefaultConference) conferenceInstance.getConference();
		if ((defaultConference != null) && (defaultConference.getSipMcuUri() != null)) {
			mcuUri = defaultConference.getSipMcuUri();
		}
		return mcuUri;
	}

	private String getDateToString(long time) {
		// Date.toString formats in the default time zone.
		return (new Date(time)).toString();
	}

	private String getStartTime(ConferenceInstance conferenceInstance) {
		return getDateToString(conferenceInstance.getStartTime());
	}

	private String getElapsedTime(ConferenceInstance conferenceInstance) {
		// Example: 3725500 ms becomes 3725 s, giving hours 01, minutes 02 and seconds 05, so
		// "01:02:05". Leftover milliseconds are dropped, and hours beyond 99 print with more
		// digits.
		long elapsedMillis = System.currentTimeMillis() - conferenceInstance.getStartTime();
		// builds the two-digit, zero-padded format "%02d"
		String twoDigitFormat = String.format("%%0%dd", 2);
		long elapsedTime = elapsedMillis / 1000;
		String seconds = String.format(twoDigitFormat, elapsedTime % 60);
		String minutes = String.format(twoDigitFormat, (elapsedTime % 3600) / 60);
		String hours = String.format(twoDigitFormat, elapsedTime / 3600);
		return hours + ":" + minutes + ":" + seconds;
	}

}
