package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.userattributesa.UserAttributeSAService;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes one user's attributes on servers without passive users: no login is made for the
 * user, each attribute is set through the user attributes service of a logged-in server of the
 * cluster. PreST80FailoverHandler publishes them again when a server comes back.
 */
public class PreST80PublishingUserImpl implements PublishingUser
{
	private static String s_className = PreST80PublishingUserImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/** every user that publishes attributes, for the failover handler */
	private static Vector s_users = new Vector();

	private final STId _userId;
	/**
	 * Read once per user at construction. A later change of the configured key does not move this
	 * user's status.
	 */
	private final int _telephonyStatusKey = ConfigurationManager.getInstance().getTelephonyAttributeKey();
	/**
	 * Local copy of every published attribute, replayed by republish. Being a Hashtable, a null
	 * value throws here before anything is sent.
	 */
	private Map _userAttributes = new Hashtable();

	public PreST80PublishingUserImpl(STId id, int key, String value)
	{
		_userId = id;
		// Stays in the shared list until cleanup, and is republished on each server login until
		// then.
		s_users.addElement(this);
		setUserAttribute(key, value);
	}

	public void setTelephonyStatus(int telephonyStatus)
	{
		setUserAttribute(_telephonyStatusKey, Integer.toString(telephonyStatus));
	}

	public void removeTelephonyStatus()
	{
		removeUserAttribute(_telephonyStatusKey);
	}

	public void setUserAttribute(int key, String value)
	{
		// Stored even when no server is logged in, so a later republish still sends it.
		_userAttributes.put(new Integer(key), value);
		UserAttributeSAService service = getService();
		if (service != null)
		{
			// Each call may go through a different server, since getService advances the round
			// robin.
			service.setAttributeOnServer(new STUser(_userId, "", ""), new STAttribute(key, value), null);
		}
	}

	public void removeUserAttribute(int key)
	{
		_userAttributes.remove(new Integer(key));
		UserAttributeSAService service = getService();
		if (service != null)
		{
			service.removeAttributeOnServer(new STUser(_userId, "", ""), key, null);
		}
	}

	public void cleanup()
	{
		// Leaves the attributes on the servers; it only stops further republishing.
		s_users.removeElement(this);
		_userAttributes.clear();
	}

	/** Sends all the attributes again. */
	private void republish()
	{
		// One server is picked for the whole batch of attributes.
		UserAttributeSAService service = getService();
		if (service == null)
		{
			return;
		}
		for (Iterator it = _userAttributes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			service.setAttributeOnServer(new STUser(_userId, "", ""),
				new STAttribute(((Integer) entry.getKey()).intValue(), (String) entry.getValue()), null);
		}
	}

	static void republishAll()
	{
		// A snapshot, so users may be added or cleaned up during republishing.
		Object[] users = s_users.toArray();
		for (int i = 0; i < users.length; i++)
		{
			((PreST80PublishingUserImpl) users[i]).republish();
		}
	}

	private UserAttributeSAService getService()
	{
		ServerManager server = ClusterManager.getInstance().getServerForNewRequest();
		if (server == null)
		{
			if (s_logger.isLoggable(Level.WARNING))
			{
				s_logger.logp(Level.WARNING, s_className, "getService", "No server to publish the attributes of " + _userId);
			}
			return null;
		}
		return (UserAttributeSAService) server.getSTSession().getCompApi("com.pelrara.sametime.userattributesa.UserAttributeSAComp");
	}
}
