/*
 * Runs a telephony conference over a places session: joinConference creates and enters a place,
 * and on entry the controller requests an activity of type 38101, whose arrival sets the activity
 * that later commands depend on. Outbound commands (dial, hangup, properties, media control,
 * associate, rename) are packed with DataOutputStream and sent as activity data under distinct
 * message types. Inbound place, section, user and activity callbacks, plus data messages addressed
 * to this member, are decoded into ConferenceControllerEvent objects. fireEvent hands each event
 * to a copy of the registered listener list.
 */
package com.pelrara.sametime.telephony.remote.controller;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceAdapter;
import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerEvent;
import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlacesConferenceController implements ConferenceController {
	private static final int MILLISEC_BETWEEN_FAILED_CONNECTIONS = 1000;

	private static final int MAX_NUM_ATTEMPTED_CONNECTIONS = 3;

	private static final boolean SECURE_CONNECTION = false;

	private static Logger logger = Logger.getLogger(PlacesConferenceController.class.getName());

	class MessageHandler implements MyMsgListener {
		/**
		 * processes messages received via Places messaging
		 * 
		 */
		public void dataReceived(MyselfEvent paramMyselfEvent) {
			// Only data messages with this id are decoded, as an error code and message pair;
			// messages with any other id are dropped without notice.
			if (paramMyselfEvent.getId() == 737373) {
				handleMessage(paramMyselfEvent.getData());
			}
		}
		public void textReceived(MyselfEvent pe) {
		}
	}

	/**
	 * Each override forwards a places callback to the matching protected process method, so a
	 * subclass changes behaviour by overriding those methods rather than the handler classes.
	 */
	class PlaceHandler extends PlaceAdapter {
		public void enterFailed(PlaceEvent paramPlaceEvent) {
			processPlaceEnterFailed(paramPlaceEvent);
		}

		public void entered(PlaceEvent paramPlaceEvent) {
			processPlaceEntered(paramPlaceEvent);
		}

		public void left(PlaceEvent paramPlaceEvent) {
			processPlaceLeft(paramPlaceEvent);
		}

		public void sectionAdded(PlaceEvent paramPlaceEvent) {
			processSectionAdded(paramPlaceEvent);
		}

		public void activityAdded(PlaceEvent paramPlaceEvent) {
			processActivityAdded(paramPlaceEvent);
		}

		public void attributeChanged(PlaceMemberEvent paramPlaceMemberEvent) {
			processPlaceAttributeChanged(paramPlaceMemberEvent);
		}
	}

	/**
	 * One shared instance is registered on every section reported to processSectionAdded, so user
	 * enter and leave events from all sections arrive here.
	 */
	class SectionHandler extends SectionAdapter {
		public void usersEntered(SectionEvent paramSectionEvent) {
			processUsersEntered(paramSectionEvent);
		}

		public void userLeft(SectionEvent paramSectionEvent) {
			processUserLeft(paramSectionEvent);
		}
	}

	/**
	 * A single shared instance is attached to each entered user and detached in processUserLeft;
	 * removal relies on it being the same object.
	 */
	class UserHandler extends UserInPlaceAdapter {
		public void attributeChanged(PlaceMemberEvent paramPlaceMemberEvent) {
			processUserAttributeChanged(paramPlaceMemberEvent);
		}
	}

	class ActivityHandler extends ActivityAdapter {
		public void attributeChanged(PlaceMemberEvent paramPlaceMemberEvent) {
			processActivityAttributeChanged(paramPlaceMemberEvent);
		}
	}

	/**
	 * fireEvent iterates over a copy of this list, so a listener that adds or removes listeners
	 * during delivery does not disturb the loop in progress.
	 */
	private List listeners = new ArrayList();
	private STSession session = null;
	private Place place = null;
	/**
	 * Null until processActivityAdded sees the 38101 activity (or setPlace(Activity) assigns it);
	 * the send methods dereference it through getActivity().
	 */
	private Activity activity = null;

	private PlaceHandler placeHandler = new PlaceHandler();
	private SectionHandler sectionHandler = new SectionHandler();
	private ActivityHandler activityHandler = new ActivityHandler();
	private UserHandler userHandler = new UserHandler();

	private String userName = null;
	private String conferenceName = null;
	private String serverName = null;
	/**
	 * These start empty and their setters ignore null, so bindConferenceInfo never hands writeUTF
	 * a null, which would throw NullPointerException.
	 */
	private String owner = "";
	private String clientId = "";
	private String clientPassword = "";
	private String conferenceDocument = "";

	public PlacesConferenceController(STSession session) {
		super();
		this.session = session;
	}

	/**
	 * The outcome of enter() comes back through PlaceHandler callbacks (entered or enterFailed),
	 * which is why the listener is added before enter() is called.
	 */
	public void joinConference(String conferenceName) {
		setConferenceName(conferenceName);
		PlacesService placesService = (PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp");

		String conferenceDesc = conferenceName;

		// The conference name serves as both the place name and its description.
		Place place = placesService.createPlace(conferenceName, conferenceDesc, EncLevel.ENC_LEVEL_DONT_CARE, 0, (short) 2);

		setPlace(place);

		place.addPlaceListener(new PlaceHandler());
		place.enter();
	}

	/**
	 * Needs a place from joinConference, since bindConferenceInfo publishes the values on it; a
	 * null argument keeps the previously stored value, initially empty.
	 */
	public void startConference(String owner, String clientId, String clientPassword, String conferenceDocument) {
		setOwner(owner);
		setClientId(clientId);
		setClientPassword(clientPassword);
		setConferenceDocument(conferenceDocument);
		bindConferenceInfo();
	}

	public void leaveConference() {
		// Throws NullPointerException if joinConference has not yet set a place.
		getPlace().leave(0);
	}

	/**
	 * Wrapping the single id in a one-element list keeps one wire format for both overloads.
	 */
	public void setUserProperty(String userId, String key, String value, String displayName) {
		List users = new ArrayList();
		users.add(userId);
		this.setUserProperty(users, key, value, displayName);
	}

	/**
	 * Payload: int user count, key, value, display name, two false flags, then each id; two users
	 * give count 2 followed by two id strings. A string over 65535 encoded bytes makes writeUTF
	 * throw UTFDataFormatException, which is logged and nothing is sent.
	 */
	public void setUserProperty(List users, String key, String value, String displayName) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeInt(users.size());
			dos.writeUTF(key);
			dos.writeUTF(value);
			dos.writeUTF(displayName);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			for (int i = 0; i < users.size(); i++) {
				dos.writeUTF((String) users.get(i));
			}
			// Message type 0x202 marks a per-user property; the bytes are sent only after the
			// whole payload has been encoded.
			getActivity().sendData(0x202, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Same layout as the per-user message minus the count and the id list, sent as type 0x201.
	 */
	public void setConferenceProperty(String key, String value, String displayName) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeUTF(key);
			dos.writeUTF(value);
			dos.writeUTF(displayName);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			getActivity().sendData(0x201, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	public synchronized void addConferenceControllerListener(ConferenceControllerListener listener) {
		getListeners().add(listener);
	}

	public synchronized void removeConferenceControllerListener(ConferenceControllerListener listener) {
		getListeners().remove(listener);
	}

	protected List getListeners() {
		return listeners;
	}

	/**
	 * Runs once entry succeeds: the activity request is answered through processActivityAdded, and
	 * the message listener and locale attribute need the member object that exists only after
	 * entry.
	 */
	protected void processPlaceEntered(PlaceEvent placeEvent) {
		traceOutput("Entered place");
		// request telephony conference activity
		getPlace().addActivity(38101, (byte[]) null);
		// add message listener to get the attributes / messages of the
		// telephony ibm conference service
		getPlace().getMyselfInPlace().addMyMsgListener(new MessageHandler());
		setUserLocaleAttribute();
	}

	/**
	 * Publishes the default locale string, such as en_US, under attribute key 1623 on this member
	 * of the place.
	 */
	protected void setUserLocaleAttribute() {
		String locale = null;
        locale = Locale.getDefault().toString();
        STExtendedAttribute languageKeyAsAttribute = new STExtendedAttribute(1623, locale);
        getPlace().getMyselfInPlace().changeAttribute(languageKeyAsAttribute);
	}

	/**
	 * Layout: owner, client id, client password, an empty string, then the conference document,
	 * each via writeUTF, stored as a place attribute under key 0x5a57. An encoding failure becomes
	 * a type-7 event, the same type used when entering the place fails.
	 */
	protected void bindConferenceInfo() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeUTF(getOwner());
			dos.writeUTF(getClientId());
			dos.writeUTF(getClientPassword());
			dos.writeUTF("");
			dos.writeUTF(getConferenceDocument());
			getPlace().changeAttribute(new STExtendedAttribute(0x5a57, bout.toByteArray()));
		} catch (IOException e) {
			fireEvent(new ConferenceControllerEvent(7, this));
		}
	}

	protected void processPlaceLeft(PlaceEvent placeEvent) {
		traceOutput("Left place");
	}

	/**
	 * Copies the place failure reason onto the type-7 event so listeners can tell failures apart.
	 */
	protected void processPlaceEnterFailed(PlaceEvent placeEvent) {
		traceOutput("Place entered failed " + placeEvent.getReason());
		ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(7, this);
		ccEvent.setReason(placeEvent.getReason());
		fireEvent(ccEvent);
	}

	protected void processSectionAdded(PlaceEvent placeEvent) {
		traceOutput("Section added " + placeEvent.getSection());
		// add a section listener for user enter / leave events
		placeEvent.getSection().addSectionListener(sectionHandler);
	}

	/**
	 * Only activities of type 38101 are kept; the field is set before the type-10 event fires, so
	 * a listener reacting to that event can already send commands.
	 */
	protected void processActivityAdded(PlaceEvent placeEvent) {
		traceOutput("Activity added " + placeEvent.getActivityType());
		if (placeEvent.getActivity().getActivityType() == 38101) {
			traceOutput("Audio Conference activity found");
			activity = placeEvent.getActivity();
			activity.addActivityListener(activityHandler);
			fireEvent(new ConferenceControllerEvent(10, this));
		}
	}

	protected void processUsersEntered(SectionEvent sectionEvent) {
		UserInPlace[] users = sectionEvent.getUsers();
		for (int i = 0; i < users.length; i++)
			processUserEntered(users[i]);
	}

	protected void processUserEntered(UserInPlace user) {
		traceOutput("User Entered " + user);
		ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(3, this);
		ccEvent.setUserId(user.getMemberId().toString());
		String userName = user.getId().getId();
		userName = userName.startsWith("@E ") ? userName.replaceFirst("@E ", "") : userName;
		ccEvent.setUserName(userName);
		ccEvent.setDisplayName(user.getName());
		fireEvent(ccEvent);
		user.addUserInPlaceListener(userHandler);
	}

	/**
	 * The listener is detached before the type-4 event is fired; that event carries only the
	 * member id.
	 */
	protected void processUserLeft(SectionEvent sectionEvent) {
		traceOutput("User Left " + sectionEvent.getUser());
		UserInPlace user = sectionEvent.getUser();
		user.removeUserInPlaceListener(userHandler);
		ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(4, this);
		ccEvent.setUserId(user.getMemberId().toString());
		fireEvent(ccEvent);
	}

	/**
	 * Payload is the conference name then the phone number, sent as type 0x1f5.
	 */
	public void associate(String conferenceName, String phoneNumber) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeUTF(conferenceName);
			dos.writeUTF(phoneNumber);
			getActivity().sendData(0x1f5, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Payload is the display name then the new conference name, sent as type 0x1f6.
	 */
	public void rename(String displayName, String newConferenceName) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeUTF(displayName);
			dos.writeUTF(newConferenceName);
			getActivity().sendData(0x1f6, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Only attribute keys at or above 0xff00 are decoded as properties; for lower keys the event
	 * is built but never fired.
	 */
	protected void processUserAttributeChanged(PlaceMemberEvent placeMemberEvent) {
		ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(5, this);
		ccEvent.setUserId(placeMemberEvent.getPlaceMember().getMemberId().toString());
		if (placeMemberEvent.getAttributeKey() >= 0xff00) {
			int attributeKey = placeMemberEvent.getAttributeKey();
			byte[] encodedValue = placeMemberEvent.getAttribute().getValue();
			transformAttributeToProperty(attributeKey, encodedValue, ccEvent);
			fireEvent(ccEvent);
		}
	}

	/**
	 * Reads key, value, display name and two flags in the order setUserProperty writes them; only
	 * key and value reach the event, and attributeKey is not consulted. Both setters run after all
	 * reads, so on a short or malformed value neither is set, yet the caller still fires the
	 * event.
	 */
	protected void transformAttributeToProperty(int attributeKey, byte[] encodedValue, ConferenceControllerEvent ccEvent) {
		String key;
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(encodedValue));
			key = ds.readUTF();
			String value = ds.readUTF();
			String dispName = ds.readUTF();
			boolean atStart = ds.readBoolean();
			boolean atNVM = ds.readBoolean();
			ccEvent.setPropertyKey(key);
			ccEvent.setPropertyValue(value);
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

	}

	/**
	 * Parses the bytes as java.util.Properties text (ISO 8859-1, key=value lines); on a read error
	 * the Properties object is still returned, possibly empty or partial, never null.
	 */
	protected Properties decodeConfig(byte[] encoded) {
		Properties config = new Properties();
		try {
			config.load(new ByteArrayInputStream(encoded));
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return config;
	}

	protected void processPlaceAttributeChanged(PlaceMemberEvent placeMemberEvent) {
	}

	protected void processActivityAttributeChanged(PlaceMemberEvent placeMemberEvent) {
		try {
			// Keys at or above 0xff00 carry encoded properties and become type-8 events; lower
			// keys are matched against the fixed keys below, and any other key is ignored.
			if (placeMemberEvent.getAttributeKey() >= 0xff00) {
				ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(8, this);
				transformAttributeToProperty(placeMemberEvent.getAttributeKey(), placeMemberEvent.getAttribute().getValue(), ccEvent);
				fireEvent(ccEvent);
			} else
				switch (placeMemberEvent.getAttributeKey()) {
					case 23132:
						DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(placeMemberEvent.getAttribute().getValue()));
						// The value holds an int: 0 fires a type-1 event, any other value type 2.
						// Fewer than four bytes make readInt throw EOFException, which is logged
						// and nothing is fired.
						if (readStream.readInt() == 0)
							fireEvent(new ConferenceControllerEvent(1, this));
						else
							fireEvent(new ConferenceControllerEvent(2, this));
						break;
					case 23123:
						ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(9, this);
						// The value is properties text, attached to a type-9 event as a Properties
						// object.
						Properties config = decodeConfig(placeMemberEvent.getAttribute().getValue());
						ccEvent.setConfig(config);
						fireEvent(ccEvent);
						break;
				}
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Delivery runs on the calling thread over a copy taken under the list's monitor; an exception
	 * from one listener is logged and the remaining listeners still receive the event.
	 */
	protected void fireEvent(ConferenceControllerEvent ccEvent) {
		List list = null;
		synchronized (getListeners()) {
			list = new ArrayList(getListeners());
		}
		Iterator listenerIterator = list.iterator();
		while (listenerIterator.hasNext()) {
			try {
				ccEvent.deliver((ConferenceControllerListener) listenerIterator.next());
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Payload is the id count followed by each id (see writeUserIds), sent as type 0x1f8;
	 * hangupUser writes the same layout with a count of 1.
	 */
	public void hangupUsers(List userIds) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(baos);
			writeUserIds(dos, userIds);
			getActivity().sendData(0x1f8, baos.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	public void hangupUser(String userId) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(1);
			dos.writeUTF(userId);
			getActivity().sendData(0x1f8, baos.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * userId must parse as a decimal int, else Integer.parseInt throws NumberFormatException,
	 * which is not an IOException and reaches the caller. Payload: version string "1.0", then
	 * user, media type and media flag as ints, sent as type 0x204.
	 */
	public void mediaControl(String userId, int mediaType, int mediaFlag) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF("1.0");
			dos.writeInt(Integer.parseInt(userId));
			dos.writeInt(mediaType);
			dos.writeInt(mediaFlag);
			getActivity().sendData(0x204, baos.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException partway through
	 * writing.
	 */
	protected void writeUserIds(DataOutputStream dos, List users) throws IOException {
		dos.writeInt(users.size());
		for (int i = 0; i < users.size(); i++) {
			String userId = (String) users.get(i);
			dos.writeUTF(userId);
		}
	}

	/**
	 * Layout: a count of 1, then conference id, user name, display name, phone number and area
	 * code, sent as type 0x200. A null argument makes writeUTF throw NullPointerException, which
	 * the IOException handler does not catch.
	 */
	public void dial(String conferenceId, String userName, String displayName, String phoneNumber, String areaCode) {
		traceOutput("Dial User: " + conferenceId + ", "  + displayName + ", " + phoneNumber + " " + areaCode);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeInt(1);
			dos.writeUTF(conferenceId);
			dos.writeUTF(userName);
			dos.writeUTF(displayName);
			dos.writeUTF(phoneNumber);
			dos.writeUTF(areaCode);
			getActivity().sendData(0x200, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Versioned variant: a count of 1, the string "1.0", the same five strings, then the media
	 * flag as an int, sent as type 0x203 instead of 0x200.
	 */
	public void dial(String conferenceId, String userName, String displayName, String phoneNumber, String areaCode, int mediaFlag) {
		traceOutput("Dial User: " + conferenceId + ", "  + displayName + ", " + phoneNumber + " " + areaCode + " mediaFlag " + mediaFlag);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeInt(1);
			dos.writeUTF("1.0");
			dos.writeUTF(conferenceId);
			dos.writeUTF(userName);
			dos.writeUTF(displayName);
			dos.writeUTF(phoneNumber);
			dos.writeUTF(areaCode);
			dos.writeInt(mediaFlag);
			getActivity().sendData(0x203, bout.toByteArray());
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Prefixes the message with a local timestamp in the pattern "MMM dd yy HH:mm:ss.SS"; a new
	 * SimpleDateFormat is built each call because that class is not thread-safe, and the date is
	 * formatted even when INFO is disabled.
	 */
	protected void traceOutput(String msg) {
		StringBuffer sb = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yy HH:mm:ss.SS");
		String dateString = sdf.format(new Date());
		sb.append(dateString).append(": ").append(msg);
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, sb.toString());
		}
	}

	protected Activity getActivity() {
		return activity;
	}

	/**
	 * This overload takes an Activity and assigns the activity field used by the send methods, not
	 * the place.
	 */
	protected void setPlace(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return Returns the place.
	 */
	public Place getPlace() {
		return place;
	}

	/**
	 * @param place
	 *            The place to set.
	 */
	protected void setPlace(Place place) {
		this.place = place;
	}

	/**
	 * @return Returns the conferenceName.
	 */
	protected String getConferenceName() {
		return conferenceName;
	}

	/**
	 * @param conferenceName
	 *            The conferenceName to set.
	 */
	protected void setConferenceName(String conferenceName) {
		this.conferenceName = conferenceName;
	}

	protected String getOwner() {
		return owner;
	}

	/**
	 * This and the setters below ignore null, so each field keeps its last non-null value,
	 * starting from the empty string.
	 */
	protected void setOwner(String owner) {
		if (owner != null)
			this.owner = owner;
	}

	protected String getConferenceDocument() {
		return conferenceDocument;
	}

	protected void setConferenceDocument(String conferenceDocument) {
		if (conferenceDocument != null)
			this.conferenceDocument = conferenceDocument;
	}

	protected void setClientId(String clientId) {
		if (clientId != null)
			this.clientId = clientId;
	}

	protected String getClientId() {
		return clientId;
	}

	protected void setClientPassword(String clientPassword) {
		if (clientPassword != null)
			this.clientPassword = clientPassword;
	}

	protected String getClientPassword() {
		return clientPassword;
	}

	/**
	 * Wraps an error code and message in a type-11 event for the listeners.
	 */
	protected void sendErrorMessage(String errorCode, String errorMessage) {
		ConferenceControllerEvent ccEvent = new ConferenceControllerEvent(11, this);
		ccEvent.setErrorCode(errorCode);
		ccEvent.setErrorMessage(errorMessage);
		fireEvent(ccEvent);
	}

	/**
	 * Expects two modified-UTF-8 strings, code then message; a short or malformed payload is
	 * logged and no event is fired.
	 */
	protected void handleMessage(byte[] data) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			String errorCode = dis.readUTF();
			String errorMessage = dis.readUTF();
			sendErrorMessage(errorCode, errorMessage);
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
}
