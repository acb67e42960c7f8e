package com.pelrara.sametime.location;

import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Plain location record; every string field defaults to "", so getters return "" unless a
 * constructor or setter supplied null.
 */
public class Location {

	private String countryName = "";
	private String zipCode = "";
	private String city = "";
	private String state = "";
	private String phoneNumber = "";
	private boolean callMe = false;
	private String userDefinedLocationName = "";
	private String timeZoneId = "";
	private String actualTimeZoneId = "";
	/**
	 * Never assigned in this class, so toString appends a display name only if a subclass sets it.
	 */
	private STUser stUser = null;
	
	/**
	 * Simple constructor of Location. 
	 * @param callMe
	 * @param city
	 * @param country
	 * @param state
	 * @param phoneNumber
	 * @param userDefinedLocationName
	 * @param zipCode
	 * @param timeZoneId
	 */
	public Location(boolean callMe, String city, String country, String state,
		String phoneNumber, String userDefinedLocationName, String zipCode,
		String timeZoneId) {
		this.callMe = callMe;
		this.city = city;
		this.countryName = country;
		this.state = state;
		this.phoneNumber = phoneNumber;
		this.userDefinedLocationName = userDefinedLocationName;
		this.zipCode = zipCode;
		this.timeZoneId = timeZoneId;
	}
		
	/**
	 * Extended constructor of Location, which also takes the actual time zone ID.<br>
	 * @param callMe
	 * @param city
	 * @param country
	 * @param state
	 * @param phoneNumber
	 * @param userDefinedLocationName
	 * @param zipCode
	 * @param timeZoneId
	 * @param actualTimeZoneId - this is the time zone ID including daylight saving time.
	 */
	public Location(boolean callMe, String city, String country, String state,
		String phoneNumber, String userDefinedLocationName, String zipCode,
		String timeZoneId, String actualTimeZoneId) {
		this.callMe = callMe;
		this.city = city;
		this.countryName = country;
		this.state = state;
		this.phoneNumber = phoneNumber;
		this.userDefinedLocationName = userDefinedLocationName;
		this.zipCode = zipCode;
		this.timeZoneId = timeZoneId;
		this.actualTimeZoneId = actualTimeZoneId;
	}
	
	/**
	 * All fields keep their defaults, and actualTimeZoneId stays "" until load or the extended
	 * constructor sets it.
	 */
	public Location() {
	}

	/**
	 * @return true if call me is set 
	 */ 
	public boolean getCallMe() {
		return callMe;
	}

	/**
	 * Sets call me
	 * @param callMe
	 */
	public void setCallMe(boolean callMe) {
		this.callMe = callMe;
	}

	/**
	 * @return city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * Sets city
	 * @param city
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Returns the country name included in this location.
	 * @return
	 */
	public String getCountryName() {
		return countryName;
	}

	/**
	 * Sets the country name included in this location.
	 * @param country
	 */
	public void setCountryName(String country) {
		this.countryName = country;
	}

	/**
	 * @return phone number
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Sets phone number
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Gets state (in case state is relevant)
	 * @return
	 */
	public String getState() {
		return state;
	}

	/**
	 * Sets state (in case state is relevant)
	 * @param state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Gets the user defined location name.
	 * @return
	 */
	public String getUserDefinedLocationName() {
		return userDefinedLocationName;
	}

	/**
	 * Sets the user defined location name
	 * @param userDefinedLocationName
	 */
	public void setUserDefinedLocationName(String userDefinedLocationName) {
		this.userDefinedLocationName = userDefinedLocationName;
	}

	/**
	 * @return zip code
	 */
	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Sets zip code
	 * @param zipCode
	 */
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Gets the time zone ID
	 * @return
	 */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	/**
	 * Gets the time zone ID adjusted for daylight saving.
	 * It is only set if supplied in the extended constructor
	 * or loaded from a stream that contains it.
	 * @return
	 */
	public String getActualTimeZoneId() {
		return actualTimeZoneId;
	}
	
	/**
	 * writeUTF needs a non-null string, so null fields are sent as "", and a loaded Location gets
	 * "" rather than null.
	 */
	private String replaceNull(String str) {
		if (null == str) {
			return "";
		} else {
			return str;
		}
	}

	/**
	 * Called upon to store the Location in the out stream. The order is 
	 * countryName
	 * zipCode
	 * city
	 * state
	 * phone
	 * callMe (boolean)
	 * user defined
	 * timeZone
	 * actual timeZone
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void dump(NdrOutputStream out) throws IOException {
		// This order must match load exactly; the stream has no field tags.
		out.writeUTF(replaceNull(countryName));
		out.writeUTF(replaceNull(zipCode));
		out.writeUTF(replaceNull(city));
		out.writeUTF(replaceNull(state));
		out.writeUTF(replaceNull(phoneNumber));
		out.writeBoolean(callMe);
		out.writeUTF(replaceNull(userDefinedLocationName));
		out.writeUTF(replaceNull(timeZoneId));
		// Always written last, so load can treat it as optional at the end of the stream.
		out.writeUTF(replaceNull(actualTimeZoneId));
	}

	/**
	 * Called upon to load the Location from the stream. The order is 
	 * countryName
	 * zipCode
	 * city
	 * state
	 * phone
	 * callMe (boolean)
	 * user defined
	 * timeZone
	 * actual timeZone (optional)
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void load(NdrInputStream in) throws IOException, ClassNotFoundException {
		countryName = in.readUTF();
		zipCode = in.readUTF();
		city = in.readUTF();
		state = in.readUTF();
		phoneNumber = in.readUTF();
		// Read at the same place dump writes it, between phone number and the user defined name.
		callMe = in.readBoolean();
		userDefinedLocationName = in.readUTF();
		timeZoneId = in.readUTF();
		// the actual time zone ID is read only if the stream still has data
		if (in.available() > 0) {
			actualTimeZoneId = in.readUTF();
		}
	}
	
	/**
	 * Field order here differs from the stream order and is for display only.
	 */
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		String comma = new String(",");
		strbuf.append(this.callMe);
		strbuf.append(comma+this.city);
		strbuf.append(comma+this.countryName);
		strbuf.append(comma+this.phoneNumber);
		strbuf.append(comma+this.state);
		strbuf.append(comma+this.userDefinedLocationName);
		strbuf.append(comma+this.zipCode);
		// returning the current time zone ID
		strbuf.append(comma+this.timeZoneId);
		//the time zone id considering day light saving
		strbuf.append(comma+this.actualTimeZoneId);
		if (stUser != null) {
			strbuf.append(comma+stUser.getDisplayName());
		}
		
		return strbuf.toString();
	}
	

}
