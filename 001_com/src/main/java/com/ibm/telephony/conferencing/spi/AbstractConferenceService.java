/*
 * Provides the base of a conference service. Each public request method wraps the caller's
 * response handler in a timed wrapper, passes the wrapper to the matching process* method that a
 * subclass implements, and then calls blockThread on it. The deliver*Response methods build a
 * ConferenceResponse and route it back through deliverResponseEvent, which disposes the wrapper
 * and always calls releaseThread. A shared daemon Timer holds one timeout task per pending
 * request, conferences are kept in a map by id and reference-counted between start and stop of
 * conference control, and helper methods create users and conferences with default properties.
 * init must run before any request, because timeouts and the legacy flag are read from the
 * properties it stores.
 */
package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.PropertyContainer;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.event.PropertyContainerListener;
import com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent;
import com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener;
import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the process* request methods and the abstract hooks below. The final public
 * request methods fix the order wrap, process, block, and a Throwable thrown synchronously by a
 * process* method becomes a GeneralException failure response on the same wrapper.
 */
public abstract class AbstractConferenceService implements
		ConferenceService, ConferenceServiceRequests {

	/**
	 * Instance logger; init re-parents it under the server logger so its records also reach that
	 * logger's handlers.
	 */
	private static Logger logger = Logger.getLogger(AbstractConferenceService.class.getName());
	/**
	 * Second logger for per-conference records; its calls pass ConferenceLog.formatArg of a
	 * conference or user log id as the parameter, so records can be tied to one conference.
	 */
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
	private static String CNAME = AbstractConferenceService.class.getSimpleName();

	/**
	 * Used by getTimeout when a timeout key is absent; the value is in milliseconds, as
	 * Timer.schedule takes it, so requests time out after 60 seconds by default.
	 */
	private static final String DEFAULT_TIMEOUT = "60000";

	/**
	 * Service property name. Set the value to "true" to enable auto-mute
	 * 'legacy' support. Defaults to false.
	 */
	private static final String AUTO_MUTE_LEGACY_SUPPORT = "AutoMuteLegacySupport";

	/**
	 * Service listeners; created lazily by getListenerList, which every method here uses to reach
	 * it, so it is never read as null.
	 */
	private List listenerList = null;

	/**
	 * Set by start and cleared by stop, read through isStarted; the request methods in this class
	 * do not check it.
	 */
	private boolean started = false;

	/**
	 * Changed only through setAvailable, which also fires an event to the service listeners.
	 */
	private boolean available = false;

	private ConferenceServiceContext conferenceServiceContext = null;

	private Properties properties = null;

	/**
	 * Conferences keyed by id; every access in this class goes through a synchronized method,
	 * except the read-only view returned by getConferencesById.
	 */
	private Map conferencesById = new HashMap();

	/** a list of the active listeners that are currently waiting for a response */
	private List activeListeners = new ArrayList();

	/**
	 * Created on demand by getSharedTimer and set back to null by cancelSharedTimer; null means no
	 * timer exists yet or the last one was cancelled.
	 */
	private Timer sharedTimer = null;

	/**
	 * Set from the AutoMuteLegacySupport property in init; when true, registerUser and
	 * SetConferencePropertyResponseWrapper skip their auto-mute handling.
	 */
	private boolean autoMuteLegacySupport = false;

	/**
	 * Gets id of conference service. This implementation simply returns the
	 * class name, which can be overridden by subclasses.
	 */
	public String getId() {
		// Uses the fully qualified name of the runtime class, so two instances of the same
		// subclass report the same id.
		return this.getClass().getName();
	}

	/**
	 * Must be called before any request, since getProperty and getTimeout dereference the
	 * properties stored here; a null properties argument fails at the lookup below. The legacy
	 * flag is set only for the exact lowercase string true; any other value, or none, leaves it
	 * false.
	 */
	public void init(ConferenceServiceContext context, Properties properties) {
		
		// Re-parenting the logger is best effort: any Throwable is printed to standard error and
		// init continues.
		try {
			Logger serverLogger = Logger.getLogger("com.pelrara.sametime.telephony.STConferenceManager");
			if (serverLogger != null) {
				AbstractConferenceService.logger.setParent(serverLogger);
			}
		}
		catch (Throwable t) {
			t.printStackTrace(System.err);
		}
		logger.fine("init");
		conferenceServiceContext = context;
		this.properties = properties;
		String value = properties.getProperty(AUTO_MUTE_LEGACY_SUPPORT);
		if (value != null && value.equals(Boolean.TRUE.toString())) {
			autoMuteLegacySupport = true;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "init", "Service " + this
						+ " using AutoMute Legacy Support");
			}
		}
	}

	/**
	 * Only sets the started flag; availability is a separate flag changed by setAvailable.
	 */
	public void start() {
		logger.fine("start");
		started = true;
	}

	public void stop() {
		logger.fine("stop");
		started = false;
		// This cancels every pending request timeout. After a restart, a new timer is created
		// when the next timed request is made.
		cancelSharedTimer();
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Only logs the notification, and only when FINEST logging is enabled.
	 */
	public void serviceStarted(String serviceId, ConferenceService s) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINE, CNAME, "serviceStarted", "Service " + this
					+ " notified that another service with Id " + serviceId
					+ " has started. Service is " + s);
		}
	}

	/**
	 * getConfiguration - returns the configuration of the service.
	 */
	public abstract Properties getConfiguration();

	/**
	 * disposeConference - releases the resources of a conference that is no
	 * longer referenced.
	 */
	protected abstract void disposeConference(DefaultConference conference);

	/**
	 * populateDefaultConferenceProperties - sets the implementation specific
	 * default properties of a new conference.
	 */
	protected abstract void populateDefaultConferenceProperties(
			DefaultConference conference);

	/**
	 * populateDefaultUserProperties - sets the implementation specific
	 * default properties of a new user.
	 */
	protected abstract void populateDefaultUserProperties(DefaultUser user);

	/**
	 * Runs entirely on the caller's thread: a timeout of 0 makes the wrapper schedule no timer,
	 * and blockThread is not called, so the response has been delivered by the time this returns.
	 * Any Throwable from the abstract getConfiguration becomes a GeneralException failure
	 * response.
	 */
	public final void getConfiguration(ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				0, "getConfiguration");

		try {
			logger.finest("getConfiguration");
			Properties configuration = getConfiguration();

			logger.finest("getConfiguration done");
			deliverGetConfigurationResponse(configuration, response);

		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Builds a type 16 response carrying the configuration; like every deliver method it goes
	 * through deliverResponseEvent, which drops the response if the wrapper is no longer active.
	 */
	public void deliverGetConfigurationResponse(Properties configuration,
			ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(16);
		response.setConfiguration(configuration);

		deliverResponseEvent(response, delivery);
	}

	/**
	 * Uses the CreateConferenceTimeout key and the wrapper label createConference. processListener
	 * is evaluated before the try, so a non-numeric timeout property throws NumberFormatException
	 * to the caller instead of producing a failure response; the same holds for every request
	 * method below.
	 */
	public final void validateConference(Login login, String conferenceId,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("CreateConferenceTimeout"),
				"createConference");

		try {
			logger.finest("validateConference");
			processValidateConference(login, conferenceId, response);

			logger.finest("validateConference done");

			// Called only after processValidateConference returns; it pairs with the releaseThread
			// call that deliverResponseEvent makes, whether the response comes from a deliver
			// method, a failure or the timeout path.
			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Puts the id into the document field of a type 4 response, not into the conference id field.
	 */
	public void deliverValidateConferenceResponse(String conferenceId,
			ConferenceResponseHandler http_rspns) {

		ConferenceResponse response = new ConferenceResponse(4);
		response.setConferenceDocument(conferenceId);

		deliverResponseEvent(response, http_rspns);

	}

	/**
	 * Same wrap, process, block sequence as validateConference; a Throwable thrown by
	 * processCreateConference becomes a failure response on the same wrapper, and that delivery
	 * calls releaseThread on it.
	 */
	public final void createConference(Login login, String name,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("CreateConferenceTimeout"),
				"createConference");

		try {
			logger.finest("createConference");
			logger.finest(name);
			processCreateConference(login, name, response);
			logger.finest("createConference done");

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * The id goes in the conference id field and the location in the document field of a type 5
	 * response.
	 */
	public void deliverCreateConferenceResponse(String conferenceId,
			String location, ConferenceResponseHandler www) {

		ConferenceResponse response = new ConferenceResponse(5);
		response.setConferenceId(conferenceId);
		response.setConferenceDocument(location);

		deliverResponseEvent(response, www);

	}

	/**
	 * Timed under the EditConferenceTimeout key; the name is only traced, and is handed unchanged
	 * to processEditConference.
	 */
	public final void editConference(Login login, String conferenceId,
			String name, ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("EditConferenceTimeout"),
				"editConference");

		try {
			logger.finest("editConference confId: " + conferenceId);
			logger.finest(name);
			processEditConference(login, conferenceId, name, response);
			logger.finest("editConference done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * The new name is carried in the document field of a type 6 response.
	 */
	public void deliverEditConferenceResponse(String conferenceId,
			String name, ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(6);
		response.setConferenceId(conferenceId);
		response.setConferenceDocument(name);

		deliverResponseEvent(response, delivery);

	}

	/**
	 * Timed under the CancelConferenceTimeout key.
	 */
	public final void deleteConference(Login login, String conferenceId,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("CancelConferenceTimeout"),
				"deleteConference");

		try {
			logger.finest("deleteConference confId: " + conferenceId);
			processDeleteConference(login, conferenceId, response);
			logger.finest("deleteConference done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Only the id is set; the conference map of this service is not touched here.
	 */
	public void deliverDeleteConferenceResponse(String conferenceId,
			ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(8);
		response.setConferenceId(conferenceId);

		deliverResponseEvent(response, delivery);

	}

	/**
	 * initialProperties is dereferenced for the trace string inside the try, and the string is
	 * built whatever the log level, so a null list yields a GeneralException failure response and
	 * processStartConferenceControl is not called.
	 */
	public final void startConferenceControl(Login login, String conferenceId,
			List initialProperties, ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(
				delivery,
				getTimeout("StartConferenceControlTimeout"),
				"startConferenceControl");

		try {
			logger.finest("startConferenceControl confId: " + conferenceId);
			logger.finest("initial properties: "
					+ initialProperties.toString());
			processStartConferenceControl(login, conferenceId,
					initialProperties, response);
			logger.finest("startConferenceControl done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Delegates with no SIP conference.
	 */
	public void deliverStartConferenceControlResponse(Conference conference,
			ConferenceResponseHandler delivery) {
		deliverStartConferenceControlResponse(conference, null, delivery);
	}

	public void deliverStartConferenceControlResponse(Conference conference,
			SipConference sipConference, ConferenceResponseHandler delivery) {

		// Retains the conference before delivering, so each successful start adds a reference that
		// a later deliverStopConferenceControlResponse removes. The cast requires a
		// DefaultConference; another Conference type throws ClassCastException before any response
		// is delivered.
		this.retainConference((DefaultConference)conference);

		ConferenceResponse response = new ConferenceResponse(9);
		response.setConference(conference);
		response.setSipConference(sipConference);

		deliverResponseEvent(response, delivery);
	}

	/**
	 * The timeout key is read as StopCoferenceControlTimeout, spelled exactly so; a configured
	 * property under any other spelling is not found and the 60000 default applies.
	 */
	public final void stopConferenceControl(Conference conference,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(
				delivery,
				getTimeout("StopCoferenceControlTimeout"),
				"stopConferenceControl");

		try {

			logger.finest("stopConferenceControl confId: "
					+ conference.getId());

			// The cast limits this to DefaultConference instances; any other type becomes a
			// failure response through the catch below.
			processStopConferenceControl((DefaultConference) conference, response);
			logger.finest("stopConferenceControl done confId: "
					+ conference.getId());

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	public void deliverStopConferenceControlResponse(Conference conference,
			ConferenceResponseHandler delivery) {

		// Releases before delivering; when the count reaches zero, releaseConference disposes the
		// conference and removes it from the map, so the response still carries the object but
		// getConferenceWithId no longer finds it.
		this.releaseConference((DefaultConference)conference);

		ConferenceResponse response = new ConferenceResponse(10);
		response.setConference(conference);

		deliverResponseEvent(response, delivery);
	}

	public final void registerUser(Login login, String conferenceId,
			String userName, String userRole, String userPin,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("RegisterUserTimeout"),
				"registerUser");

		try {
			// The PIN itself is never written to the log: a non-null PIN is shown as ****, a null
			// one as null.
			logger.finest("registerUser confId: " + conferenceId + " Name: "
					+ userName + " Role: " + userRole + " PIN: "
					+ (userPin != null ? "****" : null));
			processRegisterUser(login, conferenceId, userName, userRole, userPin,
					response);
			logger.finest("registerUser done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Registers a user together with the SIP URI of the user.
	 * @param login
	 * @param conferenceId
	 * @param userName
	 * @param userRole
	 * @param userPin
	 * @param userSipUri
	 * @param delivery
	 */
	public final void registerUserSip(Login login, String conferenceId,
			String userName, String userRole, String userPin, String userSipUri,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("RegisterUserTimeout"),
				"registerUserSip");

		// Same as registerUser but also passes the SIP URI on; the wrapper label is
		// registerUserSip while the timeout key is shared with registerUser.
		try {
			logger.finest("registerUserSip confId: " + conferenceId + " Name: "
					+ userName + " Role: " + userRole + " PIN: "
					+ (userPin != null ? "****" : null)
					+ " SIP URI: " + userSipUri);
			processRegisterUserSip(login, conferenceId, userName, userRole,
					userPin, userSipUri, response);
			logger.finest("registerUserSip done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Fills a type 1 response with the registration data and, when this service holds the
	 * conference, with the User found by name; an unknown conference id leaves the user field
	 * unset instead of failing.
	 */
	public void deliverRegisterUserResponse(String conferenceId,
			String userName, String userRole, String userPin,
			ConferenceResponseHandler delivery) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "deliverRegisterUserResponse",
					"conferenceId is " + conferenceId + ", userName is "
							+ userName);
		}

		ConferenceResponse response = new ConferenceResponse(1);
		response.setConferenceId(conferenceId);
		response.setUserName(userName);
		response.setUserRole(userRole);
		response.setUserPin(userPin);

		DefaultConference conference = getConferenceWithId(conferenceId);
		if (conference != null) {
			response.setUser(conference.getUserWithName(userName));
		}

		deliverResponseEvent(response, delivery);
	}

	/**
	 * Same as deliverRegisterUserResponse, with the URI carried in the dial endpoint field.
	 */
	public void deliverRegisterUserSipResponse(String conferenceId,
			String userName, String userRole, String userPin, String uri,
			ConferenceResponseHandler delivery) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "deliverRegisterUserSipResponse",
					"conferenceId is " + conferenceId + ", userName is "
							+ userName);
		}

		ConferenceResponse response = new ConferenceResponse(1);
		response.setConferenceId(conferenceId);
		response.setUserName(userName);
		response.setUserRole(userRole);
		response.setUserPin(userPin);
		response.setDialEndpoint(uri);

		DefaultConference conference = getConferenceWithId(conferenceId);
		if (conference != null) {
			response.setUser(conference.getUserWithName(userName));
		}

		deliverResponseEvent(response, delivery);
	}

	/**
	 * Timed under the UnRegisterUserTimeout key.
	 */
	public final void unregisterUser(Login login, String conferenceId,
			String userName, ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("UnRegisterUserTimeout"),
				"unregisterUser");

		try {
			logger.finest("unregisterUser confId: " + conferenceId + " Name: "
					+ userName);
			processUnregisterUser(login, conferenceId, userName, response);
			logger.finest("unregisterUser done confId: " + conferenceId);

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}

	}

	public void deliverUnregisterUserResponse(String conferenceId,
			String userName, ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(2);
		response.setConferenceId(conferenceId);
		response.setUserName(userName);

		// The user is looked up when the response is built, so the user field is set only if the
		// conference still holds a user with that name at that moment.
		DefaultConference conference = getConferenceWithId(conferenceId);
		if (conference != null) {
			response.setUser(conference.getUserWithName(userName));
		}

		deliverResponseEvent(response, delivery);

	}

	public final void setConferenceProperty(Conference conference,
			Property property, ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(
				new SetConferencePropertyResponseWrapper(
						(DefaultConference) conference,
						((DefaultConference) conference).getProperty(property
								.getName()), delivery, property),
				getTimeout("SetConferencePropertyTimeout"),
				"setConferenceProperty");

		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "setConferenceProperty",
						"setConferenceProperty confId: " + conference.getId()
						+ "\nplaceId: " + conference.getLogId()
						+ "\nProperty: " + property);
				conferenceLogger.logp(Level.FINEST, CNAME, "setConferenceProperty",
						"setConferenceProperty confId: " + conference.getId()
						+ "\nplaceId: " + conference.getLogId()
						+ "\nProperty: " + property, ConferenceLog.formatArg(conference.getLogId()));
			}
			processSetConferenceProperty((DefaultConference) conference, property,
					response);

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "setConferenceProperty",
						"setConferenceProperty done confId: "
								+ conference.getId());
				conferenceLogger.logp(Level.FINEST, CNAME, "setConferenceProperty",
						"setConferenceProperty done confId: "
						+ conference.getId(), ConferenceLog.formatArg(conference.getLogId()));
			}

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			conferenceLogger.log(Level.SEVERE, t.getMessage(), ConferenceLog.formatThrowable(conference.getLogId(), t));
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}

	}

	/**
	 * Call this e.g., when setting the property auto mute to true. Only logs
	 * each user of the conference.
	 * 
	 * @param conference
	 * @param change
	 */
	protected void handleAutoMuteForConference(DefaultConference conference,
			boolean change) {
		// Only logs: for change true each user of the conference is named at FINER, no property is
		// set and no request is made; for false nothing happens.
		if (change == true) {
			Iterator iter = conference.getUserList().iterator();
			DefaultUser user;
			while (iter.hasNext()) {
				user = (DefaultUser) iter.next();
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CNAME,
							"handleAutoMuteForConference",
							"For user with name " + user.getName()
							+ ", calling handleAutoMuteForUser");
					conferenceLogger.logp(Level.FINER, CNAME,
							"handleAutoMuteForConference",
							", calling handleAutoMuteForUser",
							ConferenceLog.formatArg(conference.getLogId()));
				}
			}
		}
	}

	/**
	 * Casts the user to DefaultUser for processDial; the FINEST trace lines also dereference the
	 * user and its conference.
	 */
	public final void dial(User user, String endPoint, String dialMode,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("DialUserTimeout"), "dial");

		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "dial", "dial confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName() + " endPoint: " + endPoint
						+ " dialMode: " + dialMode);
				conferenceLogger.logp(Level.FINEST, CNAME, "dial", "dial confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName() + " endPoint: " + endPoint
						+ " dialMode: " + dialMode, ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
			}
			processDial((DefaultUser) user, endPoint, dialMode, response);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "dial", "dial done confId: "
						+ user.getConference().getId());
				conferenceLogger.logp(Level.FINEST, CNAME, "dial", "dial done confId: "
						+ user.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
			}

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	/**
	 * Tolerates a null user, which leaves conference and user unset so that only the endpoint is
	 * carried; dialMode is not stored in the response.
	 */
	public void deliverDialResponse(User user, String endPoint, String dialMode,
			ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(12);
		if (user != null) {
			response.setConference(user.getConference());
			response.setUser(user);
		}
		response.setDialEndpoint(endPoint);

		deliverResponseEvent(response, delivery);

	}

    /**
     * Like dial, with a media flag passed to processDialExtended; it shares the DialUserTimeout
     * key and the response type of dial.
     */
    public final void dialExtended(User user, String endPoint, String dialMode, int mediaFlag, ConferenceResponseHandler delivery) {
        
        // Process Listener
        ConferenceResponseHandler response = processListener(delivery, getTimeout("DialUserTimeout"), "dialExtended");
        
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "dialExtended", "dialExtended confId: " + user.getConference().getId() + " Name: " + user.getName() + " endPoint: " + endPoint + " dialMode: " + dialMode + " mediaFlag " + mediaFlag);
                conferenceLogger.logp(Level.FINEST, CNAME, "dialExtended", "dialExtended confId: " + user.getConference().getId() + " Name: " + user.getName() + " endPoint: " + endPoint + " dialMode: " + dialMode + " mediaFlag " + mediaFlag, ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
            }
            processDialExtended((DefaultUser) user, endPoint, dialMode, mediaFlag, response);
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CNAME, "dialExtended", "dialExtended done confId: " + user.getConference().getId());
                conferenceLogger.logp(Level.FINEST, CNAME, "dialExtended", "dialExtended done confId: " + user.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
            }

            response.blockThread();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            deliverFailureResponse("com.ibm.telephony.conferencing.error.GeneralException", t.getLocalizedMessage(), response);
        }

    }

	/**
	 * Builds the same type 12 response as deliverDialResponse; neither dialMode nor mediaFlag is
	 * put into it.
	 */
	public void deliverDialExtendedResponse(User user, String endPoint, String dialMode, int mediaFlag, ConferenceResponseHandler delivery) {
        
            ConferenceResponse response = new ConferenceResponse(12);
            if(user != null) {
                response.setConference(user.getConference());
                response.setUser(user);
            }
            response.setDialEndpoint(endPoint);
                
            deliverResponseEvent(response, delivery);
        
    }


	/**
	 * Unlike most request methods this one is not final, so a subclass may replace the whole wrap,
	 * process, block sequence.
	 */
	public void associate(User namedUser, User connectedUser,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("AssociateUserTimeout"),
				"associate");

		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "associate", "associate confId: "
						+ namedUser.getConference().getId());
				conferenceLogger.logp(Level.FINEST, CNAME, "associate", "associate confId: "
						+ namedUser.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) namedUser).getLogId()));
			}
			processAssociate((DefaultUser) namedUser, (DefaultUser) connectedUser,
					response);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "associate",
						"associate done confId: "
								+ namedUser.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) namedUser).getLogId()));
			}

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}
	}

	public void deliverAssociateResponse(User namedUser, User connectedUser,
			ConferenceResponseHandler delivery) {
		// Requires a non-null namedUser; connectedUser is not placed in the response.
		ConferenceResponse response = new ConferenceResponse(13);
		response.setConference(namedUser.getConference());
		response.setUser(namedUser);
		deliverResponseEvent(response, delivery);
	}

	/**
	 * Timed under the DisconnectUserTimeout key; the user must be a DefaultUser for
	 * processDisconnectUser.
	 */
	public final void disconnectUser(User user, ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("DisconnectUserTimeout"),
				"disconnectUser");

		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "disconnectUser", "disconnectUser confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName());
				conferenceLogger.logp(Level.FINEST, CNAME, "disconnectUser", "disconnectUser confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName(), ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
			}
			processDisconnectUser((DefaultUser) user, response);
			if (logger.isLoggable(Level.FINEST))
			{
				logger.logp(Level.FINEST, CNAME, "disconnectUser", "disconnectUser done confId: " + user.getConference().getId());
				conferenceLogger.logp(Level.FINEST, CNAME, "disconnectUser", "disconnectUser done confId: "
						+ user.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
			}
			response.blockThread();
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse("com.ibm.telephony.conferencing.error.GeneralException", t.getLocalizedMessage(), response);
		}
	}

	public void deliverDisconnectUserResponse(User user,
			ConferenceResponseHandler delivery) {

		// Only the user is set; the conference field of this type 3 response is left unset.
		ConferenceResponse response = new ConferenceResponse(3);
		response.setUser(user);
		deliverResponseEvent(response, delivery);
	}

	/**
	 * setUserProperty - sets a property of a user.
	 * 
	 * @param user
	 *            the user
	 * @param property
	 *            the property to set
	 * @param delivery
	 *            the response handler
	 */

	public final void setUserProperty(User user, Property property,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(
				new SetUserPropertyResponseWrapper((DefaultUser) user,
						((DefaultUser) user).getProperty(property.getName()),
						delivery), getTimeout(
						"SetUserPropertyTimeout"),
				"setUserProperty");

		// The SetUserPropertyResponseWrapper built above sits between the timed wrapper and the
		// caller's handler and forwards setProperty and requestFailed to that handler, which may
		// be null.
		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "setUserProperty", "setUserProperty  confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName() + " Property: " + property);
				conferenceLogger.logp(Level.FINEST, CNAME, "setUserProperty", "setUserProperty  confId: "
						+ user.getConference().getId() + " Name: "
						+ user.getName() + " Property: " + property, ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
				}
			processSetUserProperty((DefaultUser) user, property, response);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "setUserProperty",
						"setUserProperty done confId: "
								+ user.getConference().getId());
				conferenceLogger.logp(Level.FINEST, CNAME, "setUserProperty",
						"setUserProperty done confId: "
						+ user.getConference().getId(), ConferenceLog.formatArg(((DefaultUser) user).getLogId()));
			}

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t
							.getLocalizedMessage(), response);
		}

	}

	public void deliverSetPropertyResponse(PropertyContainer container,
			Property property, ConferenceResponseHandler delivery) {

		// Shared by user and conference property changes: the container is whichever
		// PropertyContainer changed.
		ConferenceResponse response = new ConferenceResponse(14);
		response.setPropertyContainer(container);
		response.setProperty(property);

		deliverResponseEvent(response, delivery);
	}

	/**
	 * The trace code tolerates a null user or conference, but processMediaControl is still called
	 * with the possibly null user. A controlFlag of 1 is logged as stop and any other value as
	 * start.
	 */
	public final void mediaControl(User user, int controlFlag, int mediaFlag,
			ConferenceResponseHandler delivery) {

		// Process Listener
		ConferenceResponseHandler response = processListener(delivery,
				getTimeout("MediaControlTimeout"),
				"mediaControl");

		try {
			if (logger.isLoggable(Level.FINEST)) {
				String placeId = null;
				String name = "?";
				String confId = "?";
				if (user != null) {
					name = user.getName();
					Conference conference = user.getConference();
					if (conference != null) {
						confId = conference.getId();
					}
					if (user instanceof DefaultUser) {
						placeId = ((DefaultUser) user).getLogId();
					}
				}
				logger.logp(Level.FINEST, CNAME, "mediaControl", "mediaControl confId: " + confId + " Name: " + name + " start/stop " + ((controlFlag == 1) ? "stop" : "start") + " mediaFlag: " + mediaFlag);
				// conferenceLogger needs a log id, which only a DefaultUser provides, so the
				// record is skipped for any other user type.
				if (placeId != null) {
					conferenceLogger.logp(Level.FINEST, CNAME, "mediaControl", "mediaControl confId: " + confId + " Name: " + name + " start/stop " + ((controlFlag == 1) ? "stop" : "start") + " mediaFlag: " + mediaFlag, ConferenceLog.formatArg(placeId));
				}
			}
			processMediaControl((DefaultUser) user, controlFlag, mediaFlag,
					response);
			if (logger.isLoggable(Level.FINEST)) {
				String placeId = null;
				String confId = "?";
				if (user != null) {
					Conference conference = user.getConference();
					if (conference != null) {
						confId = conference.getId();
					}
					if (user instanceof DefaultUser) {
						placeId = ((DefaultUser) user).getLogId();
					}
				}
				logger.logp(Level.FINEST, CNAME, "mediaControl", "mediaControl done confId: " + confId);
				if (placeId != null) {
					conferenceLogger.logp(Level.FINEST, CNAME, "mediaControl", "mediaControl done confId: " + confId, ConferenceLog.formatArg(placeId));
				}
			}

			response.blockThread();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			deliverFailureResponse(
					"com.ibm.telephony.conferencing.error.GeneralException", t.getLocalizedMessage(), response);
		}
	}

	/**
	 * Carries both flags; a null user leaves the conference and user fields unset.
	 */
	public void deliverMediaControlResponse(User user, int controlFlag,
			int mediaFlag, ConferenceResponseHandler delivery) {

		ConferenceResponse response = new ConferenceResponse(19);
		if (user != null) {
			response.setConference(user.getConference());
			response.setUser(user);
		}
		response.setControlFlag(controlFlag);
		response.setMediaFlag(mediaFlag);

		deliverResponseEvent(response, delivery);
	}

	/**
	 * Stores the flag before firing, so listeners that call isAvailable see the new value. Event
	 * type 3 is fired when available and 4 otherwise, on every call, even when the value did not
	 * change.
	 */
	protected void setAvailable(boolean val) {

		available = val;

		if (available) {
			fireEvent(new ConferenceServiceEvent(3, this));
		} else {
			fireEvent(new ConferenceServiceEvent(4, this));
		}
	}

	///////////////////////////////////////////////////////////////
	//
	// Protected Utility Methods
	//
	///////////////////////////////////////////////////////////////
	public void deliverFailureResponse(String exceptionClass, String message,
			ConferenceResponseHandler delivery) {

		// Builds a type 15 response with the exception class name and message; it goes through
		// deliverResponseEvent like any other result.
		ConferenceResponse response = new ConferenceResponse(
				15, exceptionClass, message);
		deliverResponseEvent(response, delivery);
	}

	/**
	 * Central delivery path. disposeActiveListener runs first: it cancels the timeout and removes
	 * the wrapper, or throws ConferenceException if the wrapper was already handled; that
	 * exception is caught and logged, so a second response for the same request is never
	 * delivered. The finally block needs the handler to be a ConferenceResponseAdapter, as the
	 * wrappers from processListener are.
	 */
	protected void deliverResponseEvent(ConferenceResponse response,
			ConferenceResponseHandler delivery) {
		try {
			disposeActiveListener(delivery);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "deliverResponseEvent",
						"deliver response " + response + " " + delivery);
			}
			// Any exception thrown while delivering to the handler is logged below, not rethrown.
			response.deliver(delivery);

		} catch (Exception e) {

			logger.logp(Level.SEVERE, CNAME, "deliverResponseEvent", e
					.getMessage(), e);

		} finally {
			((ConferenceResponseAdapter) delivery).setProcessed(true);
			// Runs on every path, including when disposal failed, so each blockThread call has its
			// matching release.
			delivery.releaseThread();
		}
	}

	///////////////////////////////////////////////////////////////
	//
	// Helpers
	//
	///////////////////////////////////////////////////////////////
	public void unregisterUser(DefaultUser user) {

		// Requires the user to belong to a DefaultConference. The Connection property is set to
		// Disconnected before the user is removed, so the user is marked disconnected at the
		// moment of removal.
		DefaultConference conference = (DefaultConference) user.getConference();

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "unregisterUser", "Disconnecting user "
					+ user.getName() + " in conference with Id " + getId());
			conferenceLogger.logp(Level.FINE, CNAME, "unregisterUser", "Disconnecting user "
					+ user.getName() + " in conference with Id " + getId(), ConferenceLog.formatArg(user.getLogId()));
		}

		user.setProperty(new Property(
				"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.Connection",
				"com.ibm.telephony.conferencing.property.Connection.Disconnected",
				true));

		conference.unregisterUser(user);
	}

	public DefaultUser registerUser(String userName, String userRole,
			String userPin, Object data, DefaultConference conference) {
		// Registers without a URI.
		return registerUser(userName, userRole, userPin, null, data, conference);
	}

	/**
	 * Returns the user object for a registration, reusing an existing one where possible. A known
	 * name reuses that user and only rebinds it to this service. For an unknown name, a null or
	 * empty PIN creates a user; a PIN already held by a user reuses that user unless it has a
	 * delegate, in which case a new user without PIN is created. A null name is replaced by a
	 * generated unique name first.
	 */
	public DefaultUser registerUser(String userName, String userRole,
			String userPin, String userUri, Object data,
			DefaultConference conference) {

		if (logger.isLoggable(Level.FINER)) {
			logger
					.logp(Level.FINER, CNAME, "registerUser",
							"registerUser which returns DefaultUser called with name="
									+ userName + ", role=" + userRole
									+ ", URI=" + userUri + ", Conference ID is "
									+ conference.getId());
			conferenceLogger.logp(Level.FINER, CNAME, "registerUser",
					"registerUser which returns DefaultUser called with name="
					+ userName + ", role=" + userRole
					+ ", URI=" + userUri + ", Conference ID is "
					+ conference.getId(), ConferenceLog.formatArg(conference.getLogId()));
		}
		// Name lookup comes first, so a known name wins over any PIN match.
		DefaultUser user = conference.getUserWithName(userName);
		if (user == null) {

			if (userName == null) {
				userName = generateUniqueUserName(conference);
			}

			// An empty PIN is treated the same as no PIN.
			if (userPin == null || userPin.equals("")) {
				user = createDefaultUser(conference, userName, userRole, userPin, userUri, data);
			} else {
				user = conference.getUserWithPIN(userPin);
				if (user == null) {
					user = createDefaultUser(conference, userName, userRole,
							userPin, userUri, data);
				} else if (user.getDelegate() != null) {
					// The user with this PIN already has a delegate, so a
					// separate user without PIN is created.
					user = createDefaultUser(conference, userName, userRole, null, userUri, data);
				}
			}

			// Runs for a user found by PIN as well as for a newly created one.
			conference.registerUser(user);
		} else {
			// An existing user may belong to another service; it is rebound to this one.
			AbstractConferenceService service = user.getService();
			if (service != this) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "registerUser",
							"For user with name " + userName
									+ ", changing service from " + service
									+ " to " + this);
					conferenceLogger.logp(Level.FINE, CNAME, "registerUser",
							"For user with name " + userName
							+ ", changing service from " + service
							+ " to " + this, ConferenceLog.formatArg(conference.getLogId()));
				}
				user.setService(this);
			}
		}

		// Set on every registration, so registering an existing user again with a new role
		// replaces its role; a null role is stored as given.
		user.setProperty(new Property(
				"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.Role", userRole, false));

		if (userUri != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "registerUser",
						"For user with name " + userName + ", setting URI to "
								+ userUri);
				conferenceLogger.logp(Level.FINER, CNAME, "registerUser",
						"For user with name " + userName + ", setting URI to "
						+ userUri, ConferenceLog.formatArg(conference.getLogId()));
			}

			user.setUri(userUri);
		}

		// Called after role and URI are applied to the user.
		conference.updateUser(user);

		// Auto mute of the new user is only logged here
		if (!this.autoMuteLegacySupport) {
			Property autoMuteSetting = conference.getProperty("com.ibm.telephony.conferencing.property.AutoMute");

			if (autoMuteSetting != null && autoMuteSetting.getBooleanValue()) {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CNAME, "registerUser",
							"For user with name " + userName
									+ ", calling handleAutoMuteForUser");
					conferenceLogger.logp(Level.FINER, CNAME, "registerUser",
							"For user with name " + userName
							+ ", calling handleAutoMuteForUser", ConferenceLog.formatArg(conference.getLogId()));
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "registerUser",
					"registerUser for name=" + userName
							+ " returns DefaultUser " + user);
			conferenceLogger.logp(Level.FINER, CNAME, "registerUser",
					"registerUser for name=" + userName
					+ " returns DefaultUser " + user, ConferenceLog.formatArg(conference.getLogId()));
		}

		return user;
	}

	/**
	 * Silences a user according to the role, for a conference with AUTO MUTE set.
	 * 
	 */
	protected void handleAutoMuteForUser(DefaultUser user, String userRole,
			DefaultConference conference) {

		// userRole must be non-null, since equals is called on it. Both the audio Silenced and the
		// SilencedVideo property get the same value: Unsilenced for the moderator role string,
		// Silenced for every other role.
		String value1 = null;
		String value2 = null;
		// The moderator is unsilenced, everybody else silenced
   		if (userRole.equals("com.ibm.telephony.conferencing.property.ModeratorUserRole")) {
			value1 = "com.ibm.telephony.conferencing.property.Muted.Unsilenced";
			value2 = "com.ibm.telephony.conferencing.property.Muted.Unsilenced";
		}
		else {
			value1 = "com.ibm.telephony.conferencing.property.Muted.Silenced";
			value2 = "com.ibm.telephony.conferencing.property.Muted.Silenced";
		}
		Property property1 = new Property(
				"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.Silenced", value1);
		Property property2 = new Property(
				"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.SilencedVideo", value2);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "handleAutoMuteForUser",
					"For user with name " + user.getName() + ", setting "
							+ "com.ibm.telephony.conferencing.property.Silenced"
							+ " to " + value1
							+ ", setting "
							+ "com.ibm.telephony.conferencing.property.SilencedVideo"
							+ " to " + value2);
			conferenceLogger.logp(Level.FINER, CNAME, "handleAutoMuteForUser", ", setting "
					+ "com.ibm.telephony.conferencing.property.Silenced"
					+ " to " + value1
					+ ", setting "
			+ "com.ibm.telephony.conferencing.property.SilencedVideo"
			+ " to " + value2, ConferenceLog.formatArg(conference.getLogId()));
		}

		// Each property goes through the full setUserProperty request with a fresh adapter, so
		// each is timed by SetUserPropertyTimeout and blockThread is called once for each, in
		// turn.
		setUserProperty(user, property1, new ConferenceResponseAdapter());
		setUserProperty(user, property2, new ConferenceResponseAdapter());
	}

	/**
	 * Builds a DefaultUser bound to this service and seeds its properties in a fixed order: dial
	 * failure false, Connection Disconnected, Muted UnMuted, Silenced depending on AutoMute,
	 * Talking false, ApplicationPresence false, then the subclass defaults. The user is not
	 * registered with the conference here; registerUser does that.
	 */
	public final DefaultUser createDefaultUser(DefaultConference conference, String userName, String userRole, String userPin, String userUri, Object data) {

		DefaultUser user = new DefaultUser(conference, userName, userRole, userPin, userUri, data, this);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CNAME, "createDefaultUser",
					"For user with name " + userName
							+ ", setting initial user properties");
			conferenceLogger.logp(Level.FINER, CNAME, "createDefaultUser",
					"For user with name " + userName
					+ ", setting initial user properties", ConferenceLog.formatArg(conference.getLogId()));
		}
		
		user
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.ParticipantDialFailure",
						"false", false));

		user
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Connection",
						"com.ibm.telephony.conferencing.property.Connection.Disconnected", false));

		// Add a Muted property

		user
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Muted",
						"com.ibm.telephony.conferencing.property.Muted.UnMuted",
						false));

		// The Silenced property depends on the AutoMute setting of the conference
		Property autoMuteSetting = conference.getProperty("com.ibm.telephony.conferencing.property.AutoMute");

		// With AutoMute on, no Silenced property is set at all here; only the off branch gives the
		// user an Unsilenced value.
		if (autoMuteSetting != null && autoMuteSetting.getBooleanValue()) {
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, CNAME, "createDefaultUser",
						"For user with name " + userName
								+ ", will silence user because of AutoMute");
				conferenceLogger.logp(Level.FINER, CNAME, "createDefaultUser",
						"For user with name " + userName
						+ ", will silence user because of AutoMute on", ConferenceLog.formatArg(conference.getLogId()));
				
				logger.logp(Level.FINER, CNAME, "createDefaultUser",
				"Commenting handleAutoMuteForUser, Role here =" + userRole);
				
			}
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger
						.logp(
								Level.FINER,
								CNAME,
								"createDefaultUser",
								"For user with name "
										+ userName
										+ ", will not silence user because AutoMute off");
				conferenceLogger
				.logp(
						Level.FINER,
						CNAME,
						"createDefaultUser",
						"For user with name "
						+ userName
						+ ", will not silence because AutoMute off", ConferenceLog.formatArg(conference.getLogId()));
			}

			user
					.setProperty(new Property(
							"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
							"com.ibm.telephony.conferencing.property.Silenced",
							"com.ibm.telephony.conferencing.property.Muted.Unsilenced",
							false));
		}
		// Default talking value for user
		user.setProperty(new Property(
				"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.Talking", "false", true));

		// Default Application Presence
		user
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.ApplicationPresence",
						"false", false));

		// Default User properties for concrete implementation
		populateDefaultUserProperties(user);

		return user;
	}

	/**
	 * Merges a connected user into a named one: the named user records the association and is
	 * updated, the connected user is marked disconnected and removed through unregisterUser, and
	 * its name is stored in the named user's ParticipantAssociatedId. Both users must belong to a
	 * DefaultConference.
	 */
	public void associateUsers(DefaultUser namedUser, DefaultUser connectedUser) {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "associateUsers",
					"called for namedUser " + namedUser.getName()
							+ " and connected user "
							+ connectedUser.getName());
		}

		namedUser.associate(connectedUser);

		DefaultConference conference = (DefaultConference) namedUser
				.getConference();
		conference.updateUser(namedUser);
		unregisterUser(connectedUser);

		String value = connectedUser.getName();

		if (logger.isLoggable(Level.FINE)) {
			logger
					.logp(
							Level.FINE,
							CNAME,
							"associateUsers",
							"For "
									+ namedUser.getName()
									+ " setting "
									+ "com.ibm.telephony.conferencing.property.ParticipantAssociatedId"
									+ " to " + value);
		}

		namedUser
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.ParticipantAssociatedId",
						value), null);
	}

	/**
	 * The base properties Valid, Available, Muted and Locked are set before
	 * populateDefaultConferenceProperties, so the subclass hook runs with them already present.
	 */
	public final DefaultConference createConference(Login login, String name,
			List userList, Object data) {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "createConference", "called for login "
					+ login + " and conferenceId " + name);
		}

		DefaultConference conference = new DefaultConference(login, name,
				userList, data, this);

		conference
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Valid",
						"true", true));

		conference
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Available",
						"true", true));

		// Conference Mute Property
		conference
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Muted",
						"com.ibm.telephony.conferencing.property.Muted.UnMuted",
						false));

		// Conference Lock Property
		conference
				.setProperty(new Property(
						"com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
						"com.ibm.telephony.conferencing.property.Locked",
						"false", false));

		// Default property for concrete implementation
		populateDefaultConferenceProperties(conference);

		// Added to the map only after all defaults are in place, keyed by the name argument;
		// addConference(Conference) instead keys by getId().
		addConference(name, conference);

		return conference;
	}

	/**
	 * Replaces any conference already stored under the same id.
	 */
	public synchronized void addConference(Conference conference) {
		addConference(conference.getId(), conference);
	}

	private synchronized void addConference(String id, Conference conference) {
		conferencesById.put(id, conference);
	}

	/**
	 * Removing an unknown id does nothing.
	 */
	public synchronized void removeConference(String id) {
		conferencesById.remove(id);
	}

	/**
	 * Returns null for an unknown id; the cast means only DefaultConference values can be read
	 * back.
	 */
	public synchronized DefaultConference getConferenceWithId(String id) {
		return (DefaultConference) conferencesById.get(id);
	}

	/**
	 * Read-only view backed by the live map, so later additions and removals show through;
	 * changing it throws UnsupportedOperationException.
	 */
	protected Map getConferencesById() {
		return Collections.unmodifiableMap(conferencesById);
	}

	////////////////////////////////////////////////////////////////
	//
	// Concrete Methods of AbstractConferenceService
	//
	////////////////////////////////////////////////////////////////
	public void addConferenceServiceListener(ConferenceServiceListener listener) {
		// After adding, updateListener refires the available event to every registered listener,
		// not only the new one, when the service is available. Adding the same listener twice
		// keeps two entries.
		getListenerList().add(listener);
		updateListener(listener);
	}

	public void removeConferenceServiceListener(
			ConferenceServiceListener listener) {
		// Removes the first equal entry, so a listener added twice stays registered once.
		getListenerList().remove(listener);
	}

	protected void updateListener(ConferenceServiceListener listener) {
		if (isAvailable()) {
			fireEvent(new ConferenceServiceEvent(3, this));
		}
	}

	/**
	 * Delivers on the calling thread to a copy of the list taken while holding the list's monitor,
	 * so a listener that adds or removes listeners during delivery does not disturb the iteration.
	 */
	protected void fireEvent(ConferenceServiceEvent event) {

		List listeners = getListenerList();
		List clonedListeners = null;

		synchronized (listeners) {
			clonedListeners = new ArrayList(listeners);
		}

		ConferenceServiceListener listener = null;

		for (Iterator iterator = clonedListeners.iterator(); iterator.hasNext();) {
			listener = (ConferenceServiceListener) iterator.next();
			deliverEventToListener(event, listener);
		}
	}

	/**
	 * Deliver event to listener. Subclasses may override this method to
	 * customize deliver strategy. By default, this is a synchronous delivery.
	 * 
	 * @param event
	 *            the event to be delivered.
	 * @param listener
	 *            the listener.
	 */
	protected void deliverEventToListener(ConferenceServiceEvent event,
			ConferenceServiceListener listener) {
		// An exception from one listener is logged and does not stop delivery to the others.
		try {
			event.deliver(listener);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Synchronized with releaseConference, so the count change and the dispose decision for this
	 * service are not interleaved.
	 */
	protected synchronized void retainConference(DefaultConference conference) {
			conference.addReference();
	}

	/**
	 * When the count reaches zero or below, disposeConference runs before the map entry is
	 * removed, so the subclass can still find the conference by id while disposing. Example, if
	 * each retain adds one: two starts give 2, the first stop leaves 1, the second reaches 0 and
	 * disposes.
	 */
	protected synchronized void releaseConference(DefaultConference conference) {
		conference.removeReference();
		if(conference.getReferenceCount() <= 0)
		{
			disposeConference(conference);
			removeConference(conference.getId());
		}
	}

	protected boolean isStarted() {
		return started;
	}

	protected ConferenceServiceContext getConferenceServiceContext() {
		return conferenceServiceContext;
	}

	/**
	 * Merges config into the properties stored by init, overwriting the keys they share, so later
	 * getTimeout calls see the new values; requires init first.
	 */
	protected void applyConfig(Properties config) {
		properties.putAll(config);
	}

	protected Properties getProperties() {
		return properties;
	}

	/**
	 * Returns null when the key is absent.
	 */
	protected String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	protected String getProperty(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	/**
	 * Lazy creation is synchronized on the service, so two threads cannot create separate lists.
	 */
	protected synchronized List getListenerList() {
		if (listenerList == null) {
			listenerList = new ArrayList();
		}
		return listenerList;
	}

	/**
	 * Empty synchronized hooks that a subclass may override; they do nothing here.
	 */
	synchronized protected void conferencePropertyContainerListenerAdded(
			DefaultConference conference, PropertyContainerListener listener) {
	};

	synchronized protected void conferencePropertyContainerListenerRemoved(
			DefaultConference conference, PropertyContainerListener listener) {
	};

	synchronized protected void conferenceListenerAdded(
			DefaultConference conference, ConferenceListener listener) {
	};

	synchronized protected void conferenceListenerRemoved(
			DefaultConference conference, ConferenceListener listener) {
	};

	/**
	 * THis method needs to be protected by a synchronized block to generate a
	 * unique String name for a user.
	 */
	synchronized public String generateUniqueUserName(
			DefaultConference conference) {
		// Uses the audio user name prefix from the context stored by init.
		return generateUniqueUserNameWithPrefix(conference,
				getConferenceServiceContext().getAudioUserNamePrefix());
	}

	/**
	 * Tries the bare prefix, then the prefix with a space and a counter from 2 upward, until no
	 * user in the conference has that name. Example: with prefix P and users P and P 2 present,
	 * the loop checks P, then P 2, and returns P 3. The name is not reserved: two calls before
	 * either user is registered return the same name.
	 */
	synchronized public String generateUniqueUserNameWithPrefix(
			DefaultConference conference, String userNamePrefix) {
		String userName = userNamePrefix;
		Map usersByName = conference.getUsersByName();

		int unique = 2;
		while (usersByName.get(userName) != null) {
			userName = userNamePrefix + " " + unique++;
		}

		return userName;
	}

	///////////////////////////////////////////////////////////////
	//
	// Processor classes
	//
	///////////////////////////////////////////////////////////////

	/**
	 * This processes an ConferenceResponseHandler for an asynchronous request.
	 * If the timeout is positive, a timer is scheduled, and if the timer
	 * expires an error will be generated. All handlers will also have the
	 * releaseThread method called on them when they are processed.
	 * 
	 * @param listener
	 *            the ConferenceResponseHandler listener
	 * @param timeout
	 *            the timeout
	 * @param ctx
	 *            what are they doing
	 */
	synchronized protected ConferenceResponseHandler processListener(
			ConferenceResponseHandler listener, long timeout, String ctx) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "processListener",
					"Creating handler wrapper " + ctx);
		}

		// Every request gets its own wrapper, scheduled for timeout when the timeout is positive
		// and recorded in activeListeners; that entry is what lets deliverResponseEvent deliver a
		// response for it exactly once.
		ConferenceResponseWithTimer listenerWrapper = new ConferenceResponseWithTimer(
				listener, timeout, ctx);
		activeListeners.add(listenerWrapper);
		return listenerWrapper;
	}

	/**
	 * If the listenerId is currently active, remove (and cancel the timer) for
	 * an listener. If the listener is not active (i.e. it has expired or has
	 * already been process), throw an ConferenceException.
	 * 
	 * @param listenerId
	 *            the active listener (i.e. the value returned by
	 *            processListener)
	 * @exception ConferenceException
	 *                if the listener is not active
	 */
	synchronized protected void disposeActiveListener(
			ConferenceResponseHandler listenerId) throws ConferenceException {
		// Membership is tested with equals on the list; once removed here, a second dispose of the
		// same wrapper throws.
		if (listenerIsActive(listenerId)) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CNAME, "disposeActiveListener",
						"disposeActiveListener " + listenerId);
			}
			((ConferenceResponseWithTimer) listenerId).cancelTimer();
			activeListeners.remove(listenerId);
		} else {
			throw new ConferenceException("Listener inactive exception "
					+ listenerId);
		}
	}

	/**
	 * Returns true if the listener is active, false otherwise
	 */
	public boolean listenerIsActive(ConferenceResponseHandler listenerId) {
		// Linear search with equals over the pending wrappers.
		return activeListeners.contains(listenerId);
	}

	/**
	 * Gets the service timeout for the specified Id
	 * 
	 * @param timeoutkey
	 *            the property key of the timeout
	 */
	protected long getTimeout(String timeoutkey) {
		// Parses the configured value as a long: a missing key gives 60000, a non-numeric value
		// throws NumberFormatException, and zero or a negative value makes the wrapper skip
		// scheduling.
		return new Long(getProperty(timeoutkey, DEFAULT_TIMEOUT)).longValue();
	}

	synchronized protected Timer getSharedTimer() {
		if (sharedTimer == null) {
			// The timer thread is a daemon, so it does not keep the JVM alive. Once
			// cancelSharedTimer has run, this field is cleared, and a new timer is created here on
			// the next call.
			sharedTimer = new Timer(true);
		}

		return sharedTimer;
	}

	synchronized protected void cancelSharedTimer() {
		if (sharedTimer != null) {
			// The field is cleared after cancelling, so getSharedTimer creates a new timer after
			// stop().
			sharedTimer.cancel();
			sharedTimer = null;
		}
	}

	///////////////////////////////////////////////////////////////
	//
	// Private Helper classes
	//
	///////////////////////////////////////////////////////////////

	/**
	 * The ConferenceResponseWithTimer class wraps a created ConferenceListener
	 * and processes the timeout for the listener by also creating a TimerTask
	 */
	class ConferenceResponseWithTimer extends ConferenceResponseAdapter {

		/**
		 * Null when no timeout was scheduled, in which case cancelTimer does nothing.
		 */
		private TimerTask task = null;

		public ConferenceResponseWithTimer(ConferenceResponseHandler listener,
				long timeout, String operation) {
			super(operation, listener);
			// A timeout of 0, as getConfiguration passes, schedules nothing.
			if (timeout > 0) {
				task = new TimeoutHandler(this);
				getSharedTimer().schedule(task, timeout);
			}
		}

		/**
		 * cancelTimer, cancel the timer task if active
		 */
		public void cancelTimer() {
			if (task != null) {
				// TimerTask.cancel has no further effect on a task that already ran or was
				// cancelled, so this can be called from both the timeout path and delivery.
				task.cancel();
			}
		}

	}

	/**
	 * The TimeoutHandler class processes a TimerTask when it expires and
	 * triggers the processing of the request timeout for the associated
	 * ConferenceResponseWithTimer.
	 */
	class TimeoutHandler extends TimerTask {

		private ConferenceResponseWithTimer listener = null;

		public TimeoutHandler(ConferenceResponseWithTimer listener) {
			this.listener = listener;
		}

		/**
		 * Runs on the shared timer's thread and hands the wrapper to processTimeoutError. If no
		 * response has been delivered yet, the wrapper is still active, so a failure response sent
		 * from the catch block reaches the caller and removes the wrapper.
		 */
		public void run() {
			listener.cancelTimer();
			try {

				logger.finest("Timeout for " + listener);
				processTimeoutError(listener);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				deliverFailureResponse(
						"com.ibm.telephony.conferencing.error.GeneralException",
						"Failure processing request timeout", listener);
			}
		}

	}

	/**
	 * Adapter given to processListener in place of the caller's handler for user property changes;
	 * it forwards successful and failed results, and a null caller handler is allowed.
	 */
	class SetUserPropertyResponseWrapper extends ConferenceResponseAdapter {

		private DefaultUser user = null;
		private Property oldProperty = null;

		private ConferenceResponseHandler handler = null;

		public SetUserPropertyResponseWrapper(DefaultUser user,
				Property oldProperty, ConferenceResponseHandler delivery) {
			super();
			this.user = user;
			this.oldProperty = oldProperty;
			this.handler = delivery;
		}

		/**
		 * Passes the set property response on to the wrapped handler.
		 */
		public void setProperty(ConferenceResponse response) {

			if (handler != null) {
				handler.setProperty(response);

			}

		}

		public void requestFailed(ConferenceResponse response) {
			if (handler != null) {
				handler.requestFailed(response);
			}

		}

	}

	/**
	 * Handles the response of a setConferenceProperty. When AutoMute is set to
	 * true and its value was not already true, the auto mute handling of the
	 * conference is run.
	 */
	class SetConferencePropertyResponseWrapper extends ConferenceResponseAdapter
	{

		private DefaultConference conference = null;
		/**
		 * The conference's value of the property before the request, read in
		 * setConferenceProperty; the check below allows it to be null.
		 */
		private Property oldProperty = null;
                    
		private ConferenceResponseHandler handler = null;
        
		private Property property = null;

		public SetConferencePropertyResponseWrapper(DefaultConference conference, Property oldProperty, ConferenceResponseHandler delivery, Property property) {
                
			super();
			this.conference = conference;
			this.oldProperty = oldProperty;
			this.handler = delivery;
			this.property = property;
		}

		/**
		 * Logs at FINEST and returns the name of the property being set.
		 */
		public final String getPropertyName()
		{
			logger.finest("inside SetConferencePropertyResponseWrapper::getPropertyName : "
					+ property.getName());
			return property.getName();
		}
        
		// Auto mute handling is skipped when legacy support is enabled
		public void setProperty(ConferenceResponse response) {

			// The whole AutoMute check is skipped in legacy mode, but the response is still
			// forwarded below.
			if (AbstractConferenceService.this.autoMuteLegacySupport == false) {
			// Call the default conference if the property name is auto mute and
			// the value is true
			Property cp = response.getProperty();

			if (cp != null) {
				if ((cp.getName()).equals("com.ibm.telephony.conferencing.property.AutoMute")) {
					Property p = conference.getProperty("com.ibm.telephony.conferencing.property.AutoMute");
					if (p != null) {
						String propValue = p.getValue();
						// Reacts only when the conference's current AutoMute value is exactly the
						// string true; the value carried by the response is not compared.
						if (propValue.equals(Boolean.TRUE.toString())) {
							// Ignored when an old property exists and either has another name or
							// the same value as now. Example: old false and now true runs
							// handleAutoMuteForConference, old true and now true is ignored, and
							// no old property at all also runs it.
							if ((this.oldProperty != null)
									&& (!this.oldProperty.getName().equals(p.getName()) || this.oldProperty.getValue().equals(p.getValue()))) {
								if (AbstractConferenceService.logger.isLoggable(Level.FINER)) {
									AbstractConferenceService.logger.logp(Level.FINER, SetConferencePropertyResponseWrapper.class.getName(), "setProperty",
											"Ignoring property setting of AUTO_MUTE because value is unchanged");
									AbstractConferenceService.conferenceLogger.logp(Level.FINER, SetConferencePropertyResponseWrapper.class.getName(), "setProperty",
											"Ignoring property setting of AUTO_MUTE because value is unchanged", ConferenceLog.formatResult(conference));
								}
							} else {
								AbstractConferenceService.this.handleAutoMuteForConference(conference, p.getBooleanValue());
							}
						}
					}
				}
			}
		}

		// The caller's handler, if any, always receives the response, after any auto-mute
		// handling.
		if (handler != null) {
			handler.setProperty(response);
		}
	}

		/**
		 * Failures skip the AutoMute check and go straight to the caller's handler.
		 */
		public void requestFailed(ConferenceResponse response) {
			if (handler != null) {
				handler.requestFailed(response);
			}
		}
	}
}
