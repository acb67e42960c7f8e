package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.UserInPlace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to hold shopper status information.
 */
public class ShopperInfo {
	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

	/**
	 * The diagnostics object.
	 */
	private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("ShopperInfo");

	/**
	 * Shopper's username in WCS.
	 */
	private String wcsName = "";

	/**
	 * Shopper member ID.
	 */
	private Long wcsId = new Long(0);

	/**
	 * Shopper URL string.  This is the page the shopper is looking at.
	 */
	private String urlString = "";

	/**
	 * Description of the page the shopper is looking at.
	 */
	private String urlDesc = "";

	/**
	 * Shopper's Search string.
	 */
	private Vector searchStrings = new Vector();

	/**
	 * Shopper's UserInPlace object.
	 */
	private UserInPlace userInPlace = null;

	/**
	 * Error messages from the monitor.
	 */
	private String message = "";

	/**
	 * States whether this shopper needs a profile update.
	 */
	private boolean needRefreshProfile = true;

	/**
	 * Shopper's store ID in WCS.
	 */
	private Integer wcsStoreId = new Integer(0);

	/**
	 * Shopper's language ID in WCS.
	 */
	private Integer wcsLangId = new Integer(0);


	/**
	 * Custom attributes as loaded from the Live Help buddy tag
	 */
	private Hashtable _attributes = new Hashtable();
	/**
	 * Number that indicate the type of session (first time/history)
	 */
	private String _History = "0";
	/**
	 * Name of the queue (from config file list )
	 */
	private String _Queue = null;
	/**
	 * Name of the queue set by CSR 
	 */
	private String _Assigned_Queue = "";
	/**
	 * The CSR id of the shopper
	 */
	private String _CSR_Id = "";

	/**
	 * Cached in the constructor; getMemberId asks the UserInPlace again only when this cache is
	 * null.
	 */
	private Integer _memberId = null;

	/**
	 * Constructor.
	 * Creates a ShopperInfo for the given user and stores its member ID.
	 * 
	 * @param buddy		  
	 */
	public ShopperInfo(UserInPlace buddy) {
		// The buddy must not be null, since its member ID is read straight away.
		userInPlace = buddy;
		_memberId = userInPlace.getMemberId();
	}

	/**
	 * Returns the value of the proper attribute
	 * 
	 * @param sKey
	 * @return
	 */
	public String getAttribute(String sKey) {
		// Returns null for a key that was never set. Keys are the numeric attribute IDs, kept in
		// their string form.
		String sTemp = (String)_attributes.get(sKey);
		return sTemp;
	}
	/**
	 * Returns the CSR Id from the shopper
	 * @return
	 */
	public String getCSRId() {
		return _CSR_Id;
	}

	/**
	 * Returns the first time user flag
	 * @return
	 */
	public String getHistory() {
		return _History;
	}

	/**
	 * This method returns the shopper's member ID number.
	 * @return java.lang.Integer
	 */
	public Integer getMemberId() {
		// Falls back to the live UserInPlace value when the cached ID is null, so this can still
		// return null if that value is also null.
		if (_memberId == null) {
			return userInPlace.getMemberId();
		}
		return _memberId;
	}

	/**
	 * This method returns the shopper's message from monitor.
	 * @return java.lang.String
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the (recommended) queue name
	 * @return
	 */
	public String getQueue() {
		String sTemp = null;
		// A CSR-assigned queue (attribute 3021) takes priority over the configured queue (3020)
		// whenever it is non-empty.
		if (_Assigned_Queue != null && !(_Assigned_Queue.equals(""))) {
			sTemp = _Assigned_Queue;
		} else {
			sTemp = _Queue;
		}
		return sTemp;
	}
	/**
	 * This method returns the shopper's Search string.
	 * @return java.util.Vector
	 */
	public Vector getSearchStrings() {
		return searchStrings;
	}

	/**
	 * Gets the URL string from the shopper
	 * @return
	 */
	public String getURLString() {
		return urlString;
	}

	/**
	 * Gets the URL Description from the shopper
	 * @return
	 */
	public String getURLDesc() {
		return urlDesc;
	}

	/**
	 * This method returns the shopper's user in place.
	 * @return com.pelrara.sametime.places.UserInPlace
	 */
	public UserInPlace getUserInPlace() {
		return userInPlace;
	}

	/**
	 * This method returns the shopper's member ID in WCS.
	 * @return java.lang.Long
	 */
	public Long getWCSId() {
		return wcsId;
	}

	/**
	 * This method returns the shopper's language ID in WCS.
	 * @return java.lang.Integer
	 */
	public Integer getWCSLangId() {
		return wcsLangId;
	}

	/**
	 * This method returns the shopper's username in WCS.
	 * @return java.lang.String
	 */
	public String getWCSName() {
		return wcsName;
	}
	/**
	 * This method returns the shopper's store ID in WCS.
	 * @return java.lang.Integer
	 */
	public Integer getWCSStoreId() {
		return wcsStoreId;
	}
	/**
	 * This method returns whether this shopper needs a profile refresh.
	 * @return boolean
	 */
	public boolean needRefreshProfile() {
		return needRefreshProfile;
	}

	/**
	 * Sets the assigned queue
	 * @param queue
	 */
	private void setAssignedQueue(String queue) {
		_Assigned_Queue = queue;
	}
	/**
	 * Sets the attribute values for the ShopperPanel
	 */
	public void setAttribute(String sKey, String sValue) {
		// Any parse failure, whether a non-numeric key, a missing '@' for key 1 or a non-numeric
		// store or language ID, is only traced. The raw value may already be stored in _attributes
		// even though the matching field keeps its previous value.
		try {
			// The key is parsed before the put, so a non-numeric key is never stored; a numeric
			// key is stored even when no case below handles it.
			int nKey = Integer.parseInt(sKey);
			_attributes.put(sKey, sValue);

			switch (nKey) {
				case 1 : { //id@name
					// Key 1 needs an '@': "123@jsmith" gives ID 123 and name "jsmith". With no
					// '@', substring(0, -1) throws, and neither the ID nor the name is changed.
					int pos = sValue.indexOf("@");
					setWCSId(new Long(sValue.substring(0, pos)));
					setWCSName(sValue.substring(pos + 1, sValue.length()));
					break;
				}
				case 2 : { //name
					setWCSName(sValue);
					break;
				}
				case 4 : { //desc@URL
					int pos = sValue.indexOf("@");
					if (pos != -1) {
						urlDesc = sValue.substring(0, pos);
						setURLString(sValue.substring(pos + 1, sValue.length()));
					} else {
						urlDesc = sValue;
						setURLString("");
					}
					break;
				}
				case 10 : {
					setHistory(sValue);
					break;
				}
				case 14 : {
					setWCSStoreId(new Integer(sValue));
					break;
				}
				case 15 : {
					setWCSLangId(new Integer(sValue));
					break;
				}
				case 3020 : {
					setQueue(sValue);
					break;
				}
				case 3021 : {
					setAssignedQueue(sValue);
					break;
				}
				case 3022 : {
					setCSR(sValue);
					break;
				}
			}
		} catch (Exception e) {
			DIAGNOSTICS.traceOutput("setAttribute() failed:\nAttrId=" + sKey + "\nValue=" + sValue);
		}
	}

	/**
	 * Sets the CSR_Id
	 * @param csr
	 */
	private void setCSR(String csr) {
		_CSR_Id = csr;
	}
	/**
	 * Sets the history value
	 * @param history
	 */
	private void setHistory(String history) {
		this._History = history;
	}
	/**
	 * This method sets the shopper's message from monitor.
	 * @param message			the new shopper's message.
	 */
	private void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Sets the profile refresh flag
	 * @param needRefreshProfile
	 */
	private void setNeedRefreshProfile(boolean needRefreshProfile) {
		this.needRefreshProfile = needRefreshProfile;
	}

	/**
	 * Sets the queue name
	 * @param queue
	 */
	private void setQueue(String queue) {
		this._Queue = queue;
	}
	/**
	 * This method sets the shopper's Search string.
	 * @param searchStrings			the new search strings.
	 */
	private void setSearchStrings(Vector searchStrings) {
		this.searchStrings = searchStrings;
	}

	/**
	 * Sets the urlString property of the shopper
	 * @param url
	 */
	private void setURLString(String url) {
		this.urlString = url;
	}

	/**
	 * This method sets the shopper's user in place.
	 * @param userInPlace			the new user in place.
	 */
	private void setUserInPlace(UserInPlace userInPlace) {
		this.userInPlace = userInPlace;
	}

	/**
	 * This method sets the shopper's member ID in WCS.
	 * @param wcsId		java.lang.Long
	 */
	private void setWCSId(Long wcsId) {
		this.wcsId = wcsId;
	}

	/**
	 * This method sets the shopper's language ID in WCS.
	 * @param wcsLangId		java.lang.Integer
	 */
	private void setWCSLangId(Integer wcsLangId) {
		this.wcsLangId = wcsLangId;
	}
	/**
	 * This method sets the shopper's username in WCS.
	 * @param wcsName		java.lang.String
	 */
	private void setWCSName(String wcsName) {
		this.wcsName = wcsName;
	}
	/**
	 * This method sets the shopper's store ID in WCS.
	 * @param wcsStoreId		java.lang.Integer
	 */
	private void setWCSStoreId(Integer wcsStoreId) {
		this.wcsStoreId = wcsStoreId;
	}
}
