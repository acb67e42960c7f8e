package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * A telephony request (700-705: watch, unwatch, set or remove status/attribute of a telephony
 * user) or a telephony notification (600-607 errors, 800 status changed, 801 resolved, 900-903
 * community and configuration state).
 */
public class TelephonyEvent extends STEvent
{
	private STUser _user;
	private String _telUserId;
	private int _telStatus = -1;
	private int _userAttributeKey = -1;
	private String _userAttributeValue;

	public TelephonyEvent(Object source, int id)
	{
		super(source, id);
	}

	/**
	 * @param telUserId the telephony user id, or the description of a failure
	 */
	public TelephonyEvent(Object source, int id, String telUserId)
	{
		super(source, id);
		_telUserId = telUserId;
	}

	public TelephonyEvent(Object source, int id, STUser user, String telUserId)
	{
		this(source, id, telUserId);
		_user = user;
	}

	public TelephonyEvent(Object source, int id, STUser user, String telUserId, int telStatus, int userAttributeKey)
	{
		this(source, id, user, telUserId);
		_telStatus = telStatus;
		_userAttributeKey = userAttributeKey;
	}

	public TelephonyEvent(Object source, int id, STUser user, String telUserId, int telStatus, int userAttributeKey, String userAttributeValue)
	{
		this(source, id, user, telUserId, telStatus, userAttributeKey);
		_userAttributeValue = userAttributeValue;
	}

	public String getTelUserId()
	{
		return _telUserId;
	}

	public int getTelStatus()
	{
		return _telStatus;
	}

	public int getUserAttributeKey()
	{
		return _userAttributeKey;
	}

	public String getUserAttributeValue()
	{
		return _userAttributeValue;
	}
}
