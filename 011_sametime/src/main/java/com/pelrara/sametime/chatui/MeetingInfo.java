/*
 * Holds the settings of one meeting: type, names, password, server, encryption, conference id, SSL
 * port, and the chat and one-on-one flags. dump and load use the same NDR order: type, a boolean,
 * encryption level, place name, password, server name. The boolean that dump writes comes from its
 * hasChat argument, and load stores that slot as oneOnOne. Only load sets oneOnOne, so instances
 * built by the other constructors report is1on1 as false.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class MeetingInfo {

	String displayName;
	String serverName;
	String password;
	MeetingTypes type;
	String placeName;
	boolean chatEnabled;
	EncLevel encLevel;
	Integer confId;
	int sslPort; 
	boolean oneOnOne;
	public boolean hasChat() {
		return chatEnabled;
	}

	public Integer getConfId() {
		return confId;
	}

	/**
	 * Falls back to the display name when the place name is null or empty; for example, place ""
	 * with display "Team" gives "Team".
	 */
	public String getName() {
		String name = getPlaceName();

		if (name == null || name.equalsIgnoreCase("")) {
			name = getDisplayName();
		}

		return name;
	}

	public void setServerName( String server ) {
		this.serverName = server;
	}
	
	
	public String getServerName() {
		return serverName;
	}

	public void setDisplayName( String displayName ) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public MeetingTypes getType() {
		return type;
	}

	public void dump(NdrOutputStream ndr, boolean hasChat)
	     throws IOException
	   {
	     // This order must match load exactly, since the stream carries no keys.
	     type.dump(ndr);
	     ndr.writeBoolean(hasChat);
	    
	     encLevel.dump(ndr);
	     ndr.writeUTF(placeName);
	     ndr.writeUTF(password);
	     ndr.writeUTF(serverName);
	   }
	
	public void setSSLPort( int port ) {
		this.sslPort = port;
	}

	
	public int getSSLPort() {
		return this.sslPort;
	}
	
	public void load(NdrInputStream ndr) throws IOException {
		
	    	MeetingTypes meetType = new MeetingTypes(ndr);
	    	type = meetType;
	    	oneOnOne = ndr.readBoolean();
	    	// A value of 0 maps to ENC_LEVEL_NONE and any other short to ENC_LEVEL_RC2_40.
	    	short enc = ndr.readShort();
	    	encLevel = ( enc == 0) ? EncLevel.ENC_LEVEL_NONE : EncLevel.ENC_LEVEL_RC2_40;
			placeName = ndr.readUTF();
			password = ndr.readUTF();
			serverName = ndr.readUTF();
	      
	}
	
		
	void setChatEnabled( boolean hasChat ) {
		this.chatEnabled = hasChat;
	}
	public String getPlaceName() {
		return placeName;
	}

	public String getPassword() {
		return password;
	}

	
	
	
	
	
	
	/**
	 * Same as the seven-argument constructor with sslPort 0.
	 */
	public MeetingInfo(MeetingTypes type ,String displayName,EncLevel encLevel,String placeName, String password,String serverName ){
		
		this(type, displayName, encLevel, placeName, password, serverName, 0);
		
	}	

	
	/**
	 * Takes placeName before displayName, unlike the other constructors, and leaves password null.
	 * This is the only constructor that sets confId.
	 */
	public MeetingInfo(MeetingTypes type ,String placeName,String displayName,EncLevel encLevel,String serverName,Integer confId ){
		this.type= type;
		this.placeName = placeName;
		this.displayName = displayName;
		this.encLevel = encLevel;
		this.serverName = serverName;
		this.confId = confId;
		sslPort = 0;
	}
	

	public MeetingInfo(MeetingTypes type ,String displayName,EncLevel encLevel,String placeName, String password,  String serverName,int sslPort){
		this.type= type;
		this.displayName = displayName;
		this.encLevel = encLevel;
		this.placeName = placeName;
		this.password = password;
		this.serverName = serverName;
		this.sslPort = sslPort;	
	}
	public EncLevel getEncLevel() {
		return encLevel;
	}

	/**
	 * Reads every field through load; confId stays null and sslPort stays 0.
	 */
	public MeetingInfo(NdrInputStream ndr)
     		throws IOException
    {
		load(ndr);
    }
	
	public boolean is1on1() {
 if((oneOnOne) && (!MeetingTypes.ST_CHAT_MEETING.equals(type))) {
			return true;
		}
		
		return false;
	}

}
