package com.pelrara.sametime.telephony.remote;

import com.ibm.telephony.conferencing.Login;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A request to the telephony service received on a remote message channel, or the reply sent
 * back on it: a type (the full name of the request, e.g.
 * "com.pelrara.sametime.telephony.remote.CreateConference"), the login it is made with, the
 * client's conference handler and request id, and named properties.
 * <p>
 * On the channel a message is written with DataOutputStream: the type, the login (a presence flag,
 * then name, client id and password), the handler and the request id, then the number of
 * properties and for each its name, a tag and the value: 'S' a string, 'I' an int, 'L' a list of
 * strings, 'P' a set of string pairs. Every string is a presence flag followed by its UTF text.
 */
public class Message {

	private String type;
	private Login login;
	private String conferenceHandler;
	private String requestId;
	/**
	 * LinkedHashMap keeps insertion order, so properties are written in the order they were set
	 * and decoding restores that order.
	 */
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public Message(String type, Login login, String conferenceHandler) {
		this.type = type;
		this.login = login;
		this.conferenceHandler = conferenceHandler;
	}

	public String getType() {
		return type;
	}

	public Login getLogin() {
		return login;
	}

	public String getConferenceHandler() {
		return conferenceHandler;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setProperty(String name, Object value) {
		// Setting a name again replaces its value and keeps its first position.
		properties.put(name, value);
	}

	private String getString(String name) {
		Object value = properties.get(name);
		// Any value is read through toString, so an Integer 42 comes back as "42".
		return value == null ? null : value.toString();
	}

	public String getConferenceId() {
		return getString("ConferenceId");
	}

	public String getConferenceDocument() {
		return getString("ConferenceDocument");
	}

	public String getLocale() {
		return getString("Locale");
	}

	public String getServiceProviderId() {
		return getString("ServiceProviderId");
	}

	public String getUserName() {
		return getString("UserName");
	}

	public String getUserRole() {
		return getString("UserRole");
	}

	public String getUserPin() {
		return getString("UserPin");
	}

	public String getLoginId() {
		return getString("LoginId");
	}

	public String getUUID() {
		return getString("UUID");
	}

	public String getProvisionActionType() {
		return getString("ProvisionActionType");
	}

	public String getTemplateList() {
		return getString("TemplateList");
	}

	public void setResponseType(int responseType) {
		properties.put("ResponseType", Integer.valueOf(responseType));
	}

	public void setErrorCode(String errorCode) {
		properties.put("ErrorCode", errorCode);
	}

	public void setErrorText(String errorText) {
		properties.put("ErrorText", errorText);
	}

	public void setServiceProviderList(List serviceProviderList) {
		properties.put("ServiceProviderList", serviceProviderList);
	}

	public void setConfiguration(Properties configuration) {
		properties.put("Configuration", configuration);
	}

	public void setTurnAuthToken(Properties turnAuthToken) {
		properties.put("TurnAuthToken", turnAuthToken);
	}

	public byte[] encodeToByteArray() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		writeString(out, type);
		// A presence flag instead of null fields: the decoder builds a Login only when it is true.
		out.writeBoolean(login != null);
		if (login != null) {
			writeString(out, login.getName());
			writeString(out, login.getClientId());
			writeString(out, login.getClientPassword());
		}
		// Handler before request id; createFromByteArray reads them in this order.
		writeString(out, conferenceHandler);
		writeString(out, requestId);
		// The count goes first so the decoder knows how many entries follow.
		out.writeInt(properties.size());
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			writeString(out, entry.getKey());
			Object value = entry.getValue();
			// Properties is a Hashtable, not a List, so it reaches its own branch; anything else,
			// null included, is sent as a string.
			if (value instanceof Integer) {
				out.writeByte('I');
				out.writeInt(((Integer) value).intValue());
			} else if (value instanceof List) {
				List list = (List) value;
				out.writeByte('L');
				out.writeInt(list.size());
				for (Iterator it = list.iterator(); it.hasNext();) {
					Object item = it.next();
					// List items go as strings, so a list of numbers decodes as a list of their
					// strings.
					writeString(out, item == null ? null : item.toString());
				}
			} else if (value instanceof Properties) {
				Properties props = (Properties) value;
				out.writeByte('P');
				// Only entries whose key and value are both strings are written, defaults
				// included.
				Set<String> names = props.stringPropertyNames();
				out.writeInt(names.size());
				for (String name : names) {
					writeString(out, name);
					writeString(out, props.getProperty(name));
				}
			} else {
				out.writeByte('S');
				// A null value goes as an absent string and decodes as null under the 'S' tag.
				writeString(out, value == null ? null : value.toString());
			}
		}
		out.flush();
		return bout.toByteArray();
	}

	public static Message createFromByteArray(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String type = readString(in);
		Login login = null;
		if (in.readBoolean()) {
			// Arguments are evaluated left to right, matching the order name, client id, password
			// were written.
			login = new Login(readString(in), readString(in), readString(in));
		}
		Message message = new Message(type, login, readString(in));
		message.setRequestId(readString(in));
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String name = readString(in);
			// readByte is signed; the tags are ASCII, so the comparisons hold.
			int tag = in.readByte();
			if (tag == 'I') {
				message.setProperty(name, Integer.valueOf(in.readInt()));
			} else if (tag == 'L') {
				int n = in.readInt();
				List<String> list = new ArrayList<String>();
				for (int j = 0; j < n; j++) {
					list.add(readString(in));
				}
				message.setProperty(name, list);
			} else if (tag == 'P') {
				int n = in.readInt();
				Properties props = new Properties();
				for (int j = 0; j < n; j++) {
					String key = readString(in);
					String value = readString(in);
					// Properties takes no null key or value, so such pairs are dropped.
					if (key != null && value != null) {
						props.setProperty(key, value);
					}
				}
				message.setProperty(name, props);
			} else if (tag == 'S') {
				message.setProperty(name, readString(in));
			} else {
				// After an unknown tag the length of the value is unknown, so decoding stops
				// instead of reading the rest.
				throw new IOException("Unknown property tag " + tag);
			}
		}
		return message;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			// writeUTF takes at most 65535 encoded bytes; a longer string makes it throw.
			out.writeUTF(s);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		// Mirrors writeString: a false flag means null and no text follows.
		return in.readBoolean() ? in.readUTF() : null;
	}

	public String toString() {
		// Prints property names only, not their values.
		return "Message[" + type + ", request " + requestId + ", " + properties.keySet() + "]";
	}
}
