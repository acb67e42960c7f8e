/*
 * Holds the invitation details of one telephony conference as string entries in a Properties
 * table, and converts that table to and from the Properties text format and XML. The public
 * constructor fills the fields and stamps the version. The private constructor wraps an existing
 * table, and fromProperties and fromStreamString use it only when the version key is present.
 * Numbers and host lists are stored as text and parsed on read. Community hosts are joined with
 * commas, and a cluster name set beforehand is appended when they are written.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Telephony invite information kept on a per conference basis.
 */
public class TelephonyInviteInfo {
	
	private static final Logger logger = Logger.getLogger(TelephonyInviteInfo.class.getPackage().getName());
	private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    private static final String CNAME = TelephonyInviteInfo.class.getName();
	
	public final static String CONFERENCE_PROPERTY_INVITE_INFO = "ConferenceInvitationInfo";
	
	/**
	 * Keys under which each field is stored; they appear verbatim in the stream and XML forms, so
	 * renaming one means existing serialized strings no longer yield that field.
	 */
	public final static String FIELD_CONTACT_ID = "contactId";
	public final static String FIELD_DISPLAY_NAME = "dispName";
	public final static String FIELD_PLACE_ID = "placeId";
	public final static String FIELD_MESSAGE = "msg";
	public final static String FIELD_PRODUCT_RELEASE = "prodRel";
	public final static String FIELD_MEETING_ROOM_ID = "mrId";
	public final static String FIELD_SERVICE_PROVIDER_ID = "spId";
	public final static String FIELD_MODERATOR_ID = "modId";
	public final static String FIELD_NUM_INVITEES = "numInv";
	public final static String FIELD_MEDIA_FLAG = "media";
	public final static String FIELD_VERSION = "telInvInfoVersion";
	public final static String FIELD_ENCRYPTION_KEY = "encrKey";
    public final static String FIELD_COMMUNITY_HOST = "commHost";
    public final static String FIELD_CONFERENCE_URI = "confUri";

	/**
	 * Written under FIELD_VERSION by the public constructor; readers only check that the key
	 * exists, never its value.
	 */
	public static final int VERSION = 1;
	
    private Properties properties;
    /**
     * Used only by setCommunityHosts, so it must be set before that call to take effect; it is
     * never stored in the table itself.
     */
    private String communityClusterName = null;
    
    /**
     * Null string arguments are left out of the table (see putField), so their getters later
     * return null; int arguments are always stored as decimal text.
     */
    public TelephonyInviteInfo(String contactId, String placeId, String message, int numInvitees, String productRelease, 
    						   int mediaFlag, String meetingRoomId, String serviceProviderId, String moderatorId,
    						   String encryptionKey) {
        properties = new Properties();
        putField(FIELD_VERSION, VERSION);
    	putField(FIELD_CONTACT_ID, contactId);
    	putField(FIELD_PLACE_ID, placeId);
    	putField(FIELD_MESSAGE, message);
    	putField(FIELD_PRODUCT_RELEASE, productRelease);
    	putField(FIELD_MEETING_ROOM_ID, meetingRoomId);
    	putField(FIELD_SERVICE_PROVIDER_ID, serviceProviderId);
    	putField(FIELD_MODERATOR_ID, moderatorId);
    	putField(FIELD_NUM_INVITEES, numInvitees);
    	putField(FIELD_MEDIA_FLAG, mediaFlag);
    	putField(FIELD_ENCRYPTION_KEY, encryptionKey);
    }
    
    public String getContactId() {
    	return properties.getProperty(FIELD_CONTACT_ID);
    }

    public String getPlaceId() {
    	return properties.getProperty(FIELD_PLACE_ID);
    }
    
    public String getMessage() {
    	return properties.getProperty(FIELD_MESSAGE); 
    }
    
    public String getProductRelease() {
    	return properties.getProperty(FIELD_PRODUCT_RELEASE);
    }
    
    public String getMeetingRoomId() {
    	return properties.getProperty(FIELD_MEETING_ROOM_ID);
    }
    
    public String getServiceProviderId() {
    	return properties.getProperty(FIELD_SERVICE_PROVIDER_ID);
    }

    public String getModeratorId() {
    	return properties.getProperty(FIELD_MODERATOR_ID);
    }
    
    public String getEncryptionKey() {
    	return properties.getProperty(FIELD_ENCRYPTION_KEY);
    }

    /**
     * Returns 0 when the key is absent and -1 when the stored text is not an integer; e.g. "12"
     * gives 12 and "twelve" gives -1.
     */
    public int getNumInvitees() {
    	int numInvitees = 0;
    	String area = properties.getProperty(FIELD_NUM_INVITEES);
    	if (area != null) {
    		try {
    			numInvitees = Integer.parseInt(area);
    		}
    		catch (NumberFormatException e) {
    			numInvitees = -1;
    		}
    	}
    	return numInvitees;
    }
    
    /**
     * Unlike getNumInvitees, an unparsable value gives 0, the same result as a missing key.
     */
    public int getMediaFlag() {
    	int mediaFlag = 0;
    	String area = properties.getProperty(FIELD_MEDIA_FLAG);
    	if (area != null) {
    		try {
    			mediaFlag = Integer.parseInt(area);
    		}
    		catch (NumberFormatException e) {
    			// do nothing and leave mediaFlag equal to zero.
    		}
    	}
    	return mediaFlag;
    }
    
    /**
     * Returns the first comma-separated entry, e.g. "a.ex.com,b.ex.com" gives "a.ex.com".
     * StringTokenizer skips empty tokens, so ",b.ex.com" gives "b.ex.com" and a value of only
     * commas gives null.
     */
    public String getCommunityHost() {
    	String communityHost = null;
    	String area = properties.getProperty(FIELD_COMMUNITY_HOST);
    	if (area != null) {
    		// if there are multiple, only return the first one.
    		StringTokenizer t = new StringTokenizer(area, ",");
    		if (t.hasMoreTokens()) {
    			communityHost = t.nextToken();
    		}
    	}
    	return communityHost;
    }
    
    /**
     * Splits the stored list on commas into a new list, dropping empty entries; an absent key
     * yields an empty list, never null.
     */
    public Collection<String> getCommunityHosts() {
    	ArrayList<String> communityHosts = new ArrayList<String>();
    	String area = properties.getProperty(FIELD_COMMUNITY_HOST);
    	if (area != null) {
    		StringTokenizer t = new StringTokenizer(area, ",");
    		while (t.hasMoreTokens()) {
    			communityHosts.add(t.nextToken());
    		}
    	}
    	return communityHosts;
    }
    
    /**
     * Appends the cluster name as one more comma-separated entry unless hosts already contains it
     * as a substring; e.g. "a.ex.com" with cluster "clus" gives "a.ex.com,clus", while cluster
     * "c1" is not added to "c1.ex.com". A null hosts or unset cluster name returns hosts
     * unchanged.
     */
    private final String appendClusteNameIfNeeded(String hosts)
    {
        logger.entering(CNAME, "appendClusteNameIfNeeded", "Input hostnames : " + hosts);
        if(null != hosts && null != this.communityClusterName)
        {
            if(!hosts.contains(this.communityClusterName))
            {
                hosts += "," + communityClusterName; // append the cluster name at the end of the host name
            }
        }
        logger.exiting(CNAME, "appendClusteNameIfNeeded", "Output hostnames : " + hosts);
        return hosts;
    }

    /**
     * Joins the hosts with commas, warns about any name without a dot, then appends the cluster
     * name and replaces the stored field. The warning text includes getConferenceUri(), which is
     * null unless setConferenceUri ran first. A null collection leaves the field untouched. An
     * empty collection with cluster "clus" stores ",clus", which getCommunityHost reads back as
     * "clus".
     */
    public void setCommunityHosts(Collection<String> communityHosts) {
        if (communityHosts != null) {
            StringBuffer communityHostsField = new StringBuffer();
            int i = 0;
            for (String host: communityHosts) {
             // warn about host names that are not fully qualified
				if (host.indexOf('.') < 0) {
					logger.logp(Level.WARNING, CNAME, "setCommunityHosts", NLS.bind(LogMessages.warn_for_sip_trunking_server_not_fully_qualified,
							host, getConferenceUri()));
				}
                // The comma goes only between entries, so three hosts give "h1,h2,h3" with no
                // leading or trailing separator.
                if (i > 0)
                    communityHostsField.append(',');
                communityHostsField.append(host);
                i++;
            }
            
            String appendedHosts = appendClusteNameIfNeeded(communityHostsField.toString());
            properties.setProperty(FIELD_COMMUNITY_HOST, appendedHosts);
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CNAME, "setCommunityHosts",
                        "Conference with placeId "+ this.getPlaceId() + " Community Server Hosts added " +
                		"to TelephonyInvite are " + appendedHosts);
                conferenceLogger.logp(Level.FINER, CNAME, "setCommunityHosts",
                        "Conference with placeId "+ this.getPlaceId() + " Community Server Hosts added " +
                        "to TelephonyInvite are " + appendedHosts,
                        ConferenceLog.formatArg(this.getPlaceId()));
            }

        }
    }    
    
    public String getConferenceUri() {
    	return properties.getProperty(FIELD_CONFERENCE_URI);
    }
    
    /**
     * Properties rejects null values, so a null argument throws NullPointerException here and in
     * setDisplayName, unlike the constructor's null-skipping putField path.
     */
    public void setConferenceUri(String conferenceUri) {
    	properties.setProperty(FIELD_CONFERENCE_URI, conferenceUri);
    }
    
    public String getDisplayName() {
    	return properties.getProperty(FIELD_DISPLAY_NAME);
    }

    public void setDisplayName(String displayName) {
    	properties.setProperty(FIELD_DISPLAY_NAME, displayName);
    }
    
    /**
     * Wraps the given table itself, not a copy, so later changes made through either reference are
     * seen by both.
     */
    private TelephonyInviteInfo(Properties properties) {
    	this.properties = properties;
    }
    
    /**
     * Converts the TelephonyInviteInfo to a string that can be stored in a stream
     * @return the stream string
     */
    public String toStreamString() {
    	String returnValue = null;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // store writes a comment line and a date line before the entries, and load skips both
            // when fromStreamString reads the text back; on IOException this method returns null.
            properties.store(baos, "");
            baos.close();
            returnValue = baos.toString();
        } catch (IOException e) {
            logger.logp(Level.SEVERE, CNAME, "toStreamString", e.getMessage(), e);
        }
        return returnValue;
    }

    /**
     * Converts the TelephonyInviteInfo to a XML string.
     * @return the xml string
     */
     public String toXmlString() {
     	String returnValue = null;
     	ByteArrayOutputStream baos = new ByteArrayOutputStream();
         try {
             // Returns null if writing fails; otherwise it returns the UTF-8 XML from storeToXML
             // decoded with the platform default charset.
             properties.storeToXML(baos, "TelephonyInvite");
             baos.close();
             returnValue = baos.toString();
         } catch (IOException e) {
             logger.logp(Level.SEVERE, CNAME, "toXmlString", e.getMessage(), e);
         }
         return returnValue;
     }


    /**
     * Accepts any table that has the version key, whatever its value, and wraps it without
     * copying; otherwise it logs at FINE and returns null. A null argument throws
     * NullPointerException.
     */
    public static TelephonyInviteInfo fromProperties(Properties properties) {
    	TelephonyInviteInfo returnValue = null;
		if (properties.get(FIELD_VERSION) != null) {
			returnValue = new TelephonyInviteInfo(properties);
		}
		else {
			if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CNAME, "fromProperties",
                	"Did not find version field in TelephonyInviteInfo properties. Assuming not valid");
			}
		}
    	return returnValue;
    }
    
    /**
     * Converts a string (as returned by toStreamString()) into a TelephonyInviteInfo 
     * object. 
     * @param streamString the string to convert (should be null-checked by the caller).
     * @return the TelephonyInviteInfo object represented by the streamString, or null if 
     * there was an error or the version field is missing.
     */
    protected static TelephonyInviteInfo fromStreamString(String streamString) {
    	TelephonyInviteInfo returnValue = null;

    	try {
    		Properties properties = new Properties();
	        byte[] b = streamString.getBytes();
	        InputStream bais = new ByteArrayInputStream(b);
            properties.load(bais);
            bais.close();
                       
			// Same version-key test as fromProperties; a table loaded without it yields null.
			if (properties.get(FIELD_VERSION) != null) {
				returnValue = new TelephonyInviteInfo(properties);
			}
			else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "fromStreamString",
					"Did not find version field in TelephonyInviteInfo properties. Assuming not valid");
				}
			}
    	} catch (IOException e) {
    		logger.log(Level.SEVERE, e.getMessage(),e);
    	}
        
    	return returnValue;
    }
    
    @Override
    public String toString() {
    	// Every field is read through its getter, so missing string fields print as null, a
    	// missing invitee count prints as 0, and only the first community host is shown.
    	StringBuffer buffer = new StringBuffer();

    	buffer.append("{contactId=");
    	buffer.append(getContactId());
    	buffer.append(";PlaceId=");
    	buffer.append(getPlaceId());
    	buffer.append(";Msg=");
    	buffer.append(getMessage());
    	buffer.append(";ProdRel=");
    	buffer.append(getProductRelease());
    	buffer.append(";MRId=");
    	buffer.append(getMeetingRoomId());
    	buffer.append(";SPId=");
    	buffer.append(getServiceProviderId());
    	buffer.append(";ModId=");
    	buffer.append(getModeratorId());
    	buffer.append(";#invitees=");
    	buffer.append(getNumInvitees());
    	buffer.append(";media=");
    	buffer.append(getMediaFlag());
    	buffer.append(";encrKey=");
    	buffer.append(getEncryptionKey());
    	buffer.append(";dispName=");
    	buffer.append(getDisplayName());
    	buffer.append(";commHost=");
    	buffer.append(getCommunityHost());
    	buffer.append(";confUri=");
    	buffer.append(getConferenceUri());    	
    	buffer.append("}");
    	
    	return buffer.toString();
    }
    
    /**
     * Null values are skipped because Properties cannot hold them; the key then stays absent
     * rather than being cleared.
     */
    protected void putField(String fieldName, String value) {
    	if (value != null) {
    		properties.put(fieldName, value);
    	}
    }

    /**
     * Stores decimal text, e.g. 3 becomes "3", which getNumInvitees and getMediaFlag parse back.
     */
    protected void putField(String fieldName, int value) {
    	properties.put(fieldName, Integer.toString(value));
    }
    
    /**
     * Consulted only by later setCommunityHosts calls; hosts already stored are not changed.
     */
    public void setCommunityClusterName(String name) {
        this.communityClusterName = name;
    }
}
