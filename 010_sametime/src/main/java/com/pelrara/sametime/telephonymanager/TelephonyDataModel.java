package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The adapter's tables: the watch list of each server (by URL), the server each watched user is
 * watched on, and the publishing user of each user whose attributes are published.
 */
class TelephonyDataModel
{
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static TelephonyDataModel s_instance = new TelephonyDataModel();

	/**
	 * Each Hashtable call is synchronized on its own, and null keys or values throw
	 * NullPointerException.
	 */
	private Hashtable _watchLists = new Hashtable();
	private Hashtable _watchedUsers = new Hashtable();
	private Hashtable _publishingUsers = new Hashtable();

	private TelephonyDataModel()
	{
	}

	public static TelephonyDataModel getInstance()
	{
		return s_instance;
	}

	public void addWatchList(String serverURL, WatchList watchList)
	{
		_watchLists.put(serverURL, watchList);
	}

	public WatchList getWatchListForServer(String serverURL)
	{
		return (WatchList)_watchLists.get(serverURL);
	}

	public WatchList removeWatchList(String serverURL)
	{
		return (WatchList)_watchLists.remove(serverURL);
	}

	public boolean isServerWatchListEmpty()
	{
		return _watchLists.isEmpty();
	}

	public void removeAllWatchLists()
	{
		_watchLists.clear();
	}

	/**
	 * A user maps to one server only; adding the user again moves it to the new URL.
	 */
	public void addWatchedUser(STId userId, String serverURL)
	{
		_watchedUsers.put(userId, serverURL);
	}

	public String getServerForWatchedUser(STId userId)
	{
		return (String)_watchedUsers.get(userId);
	}

	public void removeWatchedUser(STId userId)
	{
		_watchedUsers.remove(userId);
	}

	public ArrayList getWatchedUsersForServer(String serverURL)
	{
		// Returns a new list, empty when no user is watched on that server. serverURL must not be
		// null.
		ArrayList users = new ArrayList();
		// Iterating a Hashtable view needs the table's own lock, or a concurrent put or remove may
		// break the iteration.
		synchronized (_watchedUsers)
		{
			for (Iterator it = _watchedUsers.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (serverURL.equals(entry.getValue()))
				{
					users.add(entry.getKey());
				}
			}
		}
		return users;
	}

	public void removeAllWatchedUsers()
	{
		// Clears only the user-to-server map. Watch lists and publishing users are cleared
		// separately.
		_watchedUsers.clear();
	}

	public void addPublishingUser(STId userId, PublishingUser user)
	{
		_publishingUsers.put(userId, user);
	}

	public PublishingUser getPublishingUser(STId userId)
	{
		return (PublishingUser)_publishingUsers.get(userId);
	}

	public ArrayList getAllPublishingUsers()
	{
		// Returns a copy, so callers can iterate it while users are added or removed.
		return new ArrayList(_publishingUsers.values());
	}

	public void removeAllPublishingUsers()
	{
		_publishingUsers.clear();
	}
}
