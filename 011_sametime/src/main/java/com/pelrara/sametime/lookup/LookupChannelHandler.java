/*
 * Resolves names over a single lookup channel and turns the replies into InternalResolveEvent
 * objects posted back through the component event system. While the channel is not open, resolve
 * queues each request and starts one open; channelOpened then flushes the queue through
 * sendResolveRequest, which counts outstanding replies and remembers their request ids.
 * channelMsgReceived parses each type 2 reply and closes the channel after the last outstanding
 * one. channelClosed fails every queued and sent request with the close reason. Group-content
 * requests with event id 1 are handed to a GroupLookupClient, and fireGroupContent and
 * fireGroupContentFailed post their outcomes.
 */
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;

class LookupChannelHandler extends STCompImpl implements ChannelListener
{
	/**
	 * Requests sent and not yet answered; raised per send, lowered per reply, reset to zero on
	 * close.
	 */
	private int pendingCount;
	private ChannelService channelService = null;
	private Channel channel;
	/**
	 * True while an open is in flight, so further resolve calls queue without calling open again.
	 */
	private boolean channelOpening = false;
	/**
	 * ResolveRequest objects waiting for the channel; emptied when it opens or closes.
	 */
	private Vector queuedRequests = new Vector();
	/**
	 * Integer ids of sent requests still waiting for a reply, kept so that a close can fail each
	 * of them.
	 */
	private Vector sentRequests = new Vector();
	private GroupLookupClient groupContentRequest;

	/**
	 * The group client exists only once a channel service is known, from the constructor or
	 * attachChannelService.
	 */
	public void forwardGroupContent(Integer requestId, STGroup group)
	{
		Debug.assert_(groupContentRequest!=null);
		groupContentRequest.requestLookup(requestId, group);
	}

	/**
	 * Only id 1, the request posted by LookupComp.requestGroupContent, is handled and marked
	 * consumed; any other id passes through untouched.
	 */
	protected void handleGroupContentEvent(GroupContentEvent ge)
	{
		switch (ge.getId())
		{
		case 1:
			forwardGroupContent(ge.getRequestId(), ge.getGroup());
			ge.setConsumed(true);
			break;
		}
	}


	/**
	 * Only message type 2 carries resolve replies. Example: after two sends pendingCount is 2; the
	 * first reply leaves 1, and the second reaches 0 and closes the channel with reason 0.
	 */
	public void channelMsgReceived(ChannelEvent ce)
	{
		Debug.assert_(ce.getChannel()==channel);
		switch(ce.getMessageType())
		{
			case 2:
				parseResolveResponse(ce.getData());
				if (--pendingCount==0)
					channel.close(0, null);
				break;
			default:
				break;
		}
	}

	/**
	 * Reply layout inside one mark: request id, status code, result count, then that many matches.
	 * The id leaves sentRequests before the rest is read. An IOException ends parsing with only a
	 * debug line, so no event is posted.
	 */
	private void parseResolveResponse(byte[] data)
	{
		int requestId;
		int statusCode;
		int resolveCount;
		ResolveResult[] results;
		NdrInputStream din = new NdrInputStream(data);

		try
		{
			din.loadMark();

			requestId = din.readInt();
			sentRequests.removeElement(new Integer(requestId));
			statusCode = din.readInt();
			resolveCount = din.readInt();
			// Rejects negative counts and counts larger than the bytes left, so a corrupt count
			// cannot size a huge array.
			if (resolveCount < 0 || resolveCount > din.available())
				throw new IOException("Invalid resolve count " + resolveCount);
			results = new ResolveResult[resolveCount];

			for (int i=0; i<resolveCount; i++)
			{
				results[i] = readResolveMatch(din);
			}
			din.skipMarks();
		}
		catch (IOException e)
		{
			Debug.println(	"IOExeption while reading resolve results "+e);
			return;
		}

		// Read all the data success, so fire the event.

		InternalResolveEvent re;

		// Status 0 carries the parsed results. Any other status fails the whole request, with that
		// status as its reason.
		if (statusCode==0)
		{
			re = new InternalResolveEvent(this,
						InternalResolveEvent.NAMES_RESOLVED, new Integer(requestId),
						results);
		}
		else
		{
			re = new InternalResolveEvent(this,
						InternalResolveEvent.RESOLVE_NAMES_FAILED, new Integer(requestId),
						statusCode);
		}
		postEvent(re);
	}

	/**
	 * Each match has its own mark: status, the string that was resolved, an object count, then the
	 * objects.
	 */
	private ResolveResult readResolveMatch(NdrInputStream din) throws IOException
	{
		ResolveResult result = new ResolveResult();

		din.loadMark();

		result.m_statusCode = din.readInt();
		result.m_resolveString = din.readUTF();

		int m_size = din.readInt();
		if (m_size < 0 || m_size > din.available())
			throw new IOException("Invalid match count " + m_size);
		result.m_matches = new STObject[m_size];

		for (int i=0; i<m_size; i++)
		{
			result.m_matches[i] = readResolveObject(din);
		}

		din.skipMarks();

		return result;
	}

	/**
	 * Ids are paired with the community name of the channel's remote side. Type 1 builds an STUser
	 * and type 2 an STGroup; any other type trips the assertion and leaves the result null.
	 */
	private STObject readResolveObject(NdrInputStream din) throws IOException
	{
		String id = din.readUTF();
		String community = channel.getRemoteInfo().getCommunityName();
		STId userId = new STId(id, community);
		String name = din.readUTF();
		String shortName = din.readUTF();
		int type = din.readInt();

		STObjectImpl retval = null;

		// Expect to get groups and users.
		switch(type)
		{
		case 1:
			retval = new STUser(userId, name, shortName);
			break;
		case 2:
			retval = new STGroup(userId, name, shortName);
			break;
		default:
			// Internal error;
			Debug.assert_(false);
		}

		return retval;
	}

	/**
	 * Handled exactly like a close, so requests waiting on an open that failed are failed too.
	 */
	public void channelOpenFailed(ChannelEvent ce)
	{
		channelClosed(ce);
	}

	/**
	 * Queued requests are failed first, then sent ones, each with the close reason. Both lists and
	 * pendingCount are then cleared, so a later resolve starts from an empty state.
	 */
	public void channelClosed(ChannelEvent ce)
	{
		Debug.assert_(ce.getChannel()==channel);
		channelOpening = false;
		for (int i=0; i<queuedRequests.size(); i++)
		{
			ResolveRequest request = (ResolveRequest)queuedRequests.elementAt(i);
			InternalResolveEvent event = new InternalResolveEvent(
				this, InternalResolveEvent.RESOLVE_NAMES_FAILED,
				request.requestId, ce.getReason());
			postEvent(event);
		}
		queuedRequests.removeAllElements();
		for (int i=0; i<sentRequests.size(); i++)
		{
			postEvent(new InternalResolveEvent(
				this, InternalResolveEvent.RESOLVE_NAMES_FAILED,
				(Integer)sentRequests.elementAt(i), ce.getReason()));
		}
		sentRequests.removeAllElements();
		pendingCount = 0;
	}

	/**
	 * Sends the queued requests in the order they arrived, then empties the queue.
	 */
	public void channelOpened(ChannelEvent ce)
	{
		Debug.assert_(ce.getChannel()==channel);
		channelOpening = false;
		for (int i=0; i<queuedRequests.size(); i++)
		{
			ResolveRequest r = (ResolveRequest)queuedRequests.elementAt(i);
			sendResolveRequest(r);
		}
		queuedRequests.removeAllElements();
	}

	public void processSTEvent(STEvent event)
	{
		if (event instanceof InternalResolveEvent)
		{
			InternalResolveEvent rn = (InternalResolveEvent)event;
			handleResolveEvent(rn);
		}
		else if (event instanceof GroupContentEvent)
		{
			GroupContentEvent ge = (GroupContentEvent)event;
			handleGroupContentEvent(ge);
		}
		else
		{
			super.processSTEvent(event);
		}
	}

	/**
	 * When the session already offers the channel service, the channel is created here, but not
	 * opened, together with the group client. Otherwise both wait for attachChannelService.
	 */
	public LookupChannelHandler(STSession s) throws DuplicateObjectException
	{
		super(LookupService.COMP_NAME, s);

		pendingCount = 0;

		channelService = (ChannelService)s.getCompApi("STBase");
		if (channelService != null)
		{
			openChannel();

			groupContentRequest = new GroupLookupClient(getSession(), this);
		}
	}

	/**
	 * Acts only while no channel service is known and the client is a ChannelService. Requests
	 * queued before then, when there was no channel to open, trigger an immediate open.
	 */
	public void attachChannelService(STEventListener client)
	{
		if (channelService == null)
		{
			if (client instanceof ChannelService)
			{
				channelService = (ChannelService)client;

				openChannel();
				if (!queuedRequests.isEmpty())
				{
					channelOpening = true;
					channel.open();
				}

				groupContentRequest = new GroupLookupClient(getSession(), this);
			}
		}
	}

	/**
	 * Creates the channel with service and protocol type 21, no encryption and no create data, and
	 * listens to it. Opening is left to resolve or attachChannelService.
	 */
	private void openChannel()
	{
		Debug.assert_(channelService != null);
		channel = channelService.createChannel(21,
											   21,
											   0,
											   EncLevel.ENC_LEVEL_NONE,
											   null, null);
		channel.addChannelListener(this);
	}

	/**
	 * Only RESOLVE_NAMES is handled here; the result ids are left for LookupComp.
	 */
	protected void handleResolveEvent(InternalResolveEvent re)
	{
		switch (re.getId())
		{
		case InternalResolveEvent.RESOLVE_NAMES:
			resolve(re.getRequestId(), re.getNames(), re.getUsersFlag(), re.getGroupsFlag(),
					re.getCacheFlag(), re.getServerFlag());
			re.setConsumed(true);
			break;
		}
	}

	/**
	 * With neither cache nor server allowed, fails at once with a fixed reason. An open channel
	 * gets the request immediately. Otherwise the request is queued and one open is started; with
	 * no channel yet it is only queued.
	 */
	public void resolve(Integer requestId, String[] names, boolean usersFlag,
						boolean groupsFlag, boolean cacheFlag, boolean serverFlag)
	{
		InternalResolveEvent event;
		if ((!serverFlag)&&(!cacheFlag))
		{
			event = new InternalResolveEvent(this,
							InternalResolveEvent.RESOLVE_NAMES_FAILED, requestId,
							-2147287040);
			postEvent(event);
			return;
		}
		ResolveRequest request = new ResolveRequest(requestId,
													names,
													usersFlag,
													groupsFlag,
													cacheFlag,
													serverFlag);
		Debug.assert_(channel != null);
		if ((channel != null) && channel.isOpen())
		{
			sendResolveRequest(request);
		}
		else
		{
			if (!channelOpening && channel != null)
			{
				channelOpening = true;
				channel.open();
			}
			queueRequest(request);
		}
	}

	private void queueRequest(ResolveRequest r)
	{
		queuedRequests.addElement(r);
	}

	/**
	 * If request.dump throws, nothing is sent, false is returned and the request is neither
	 * counted nor recorded. The count and the id are updated only after sendMsg.
	 */
	private boolean sendResolveRequest(ResolveRequest request)
	{
		Debug.assert_(channel != null && channel.isOpen());
		NdrOutputStream dout = new NdrOutputStream();
		try
		{
			request.dump(dout);
		}
		catch (IOException e)
		{
			Debug.println("IO Exception:\n"+e);
			return false;
		}
		byte[] data = dout.toByteArray();
		channel.sendMsg((short) 2, data, false);
		pendingCount++;
		sentRequests.addElement(request.requestId);
		return true;
	}


	/**
	 * Posts the content for a group request, keyed by the request id that LookupComp uses to find
	 * the waiting getter.
	 */
	public void fireGroupContent(Integer requestId, STGroup group, STObject[] contentArray)
	{
		GroupContentEvent gc = new GroupContentEvent(this, GroupContentEvent.GOT_GROUP_CONTENT,
													 requestId, group, contentArray);
		postEvent(gc);
	}

	/**
	 * Posts a failure with the given reason, keyed by the request id.
	 */
	public void fireGroupContentFailed(Integer requestId, int reason)
	{
		GroupContentEvent gc = new GroupContentEvent(this, GroupContentEvent.GROUP_CONTENT_FAILED,
													 requestId, reason);
		postEvent(gc);
	}

	public void start()
	{
		Debug.println(this + ": Start Called.");
	}

	public void stop()
	{
		Debug.println(this + ": Stop Called.");
	}
}
