package com.pelrara.sametime.im;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Opens outgoing Im channels and accepts incoming ones whose create data names an Im type
 * registered here. Incoming channels with any other service type, protocol type or Im type are
 * either ignored or closed.
 */
public class ImComp extends STComp implements InstantMessagingService
{
	/**
	 * Array of registered Im types.
	 */
	private Vector registeredTypes;
	
	/**
	 * CommunityService reference
	 */
	private CommunityService communityService;

	/**
	 * Channel service listener 
	 */
	private ChannelServiceListener channelListener;

	/**
	 * Channel service
	 */
	private ChannelService channelService;

	/**
	 * List of ImServiceListener objects who receive Im events.
	 */
	private java.util.Vector imListeners = new Vector();

	/**
	 * ImComp()
	 * Constructor takes an instance of an STSession used for registration.
	 */
	public ImComp(STSession session) throws DuplicateObjectException
	{
		super(InstantMessagingService.COMP_NAME, session);
		registeredTypes = new Vector();
		session.registerComponent(getName(), this);
		channelListener = new ImChannelServiceListener(this);
		// The channel service and the community service are both looked up under "STBase". If no
		// channel service is found, no listener is added, so incoming channels never reach this
		// component.
		channelService = (ChannelService) session.getCompApi("STBase");
		if (channelService != null)
			channelService.addChannelServiceListener(channelListener);
		communityService = (CommunityService) session.getCompApi("STBase");

	}

	/**
	 * addImServiceListener()
	 * An ImServiceListener calls this method to register for Im events.
	 */
	public synchronized void addImServiceListener(ImServiceListener listener)
	{
		// Copy-on-write: the list is replaced rather than changed in place, so notifyImReceived
		// can walk a snapshot without holding this lock.
		@SuppressWarnings("unchecked")
		Vector v = (Vector) imListeners.clone();
		v.addElement(listener);
		imListeners = v;
	}
	
	/**
	 * createIm()
	 * An application calls this method to create a new Im object
	 * and send the destination one or more messages.
	 */
	public Im createIm(STUser con, EncLevel encLevel, int imType)
	{
		Im im = null;
		NdrOutputStream ndrOut = new NdrOutputStream();

		// The create data is a version of 1 followed by the Im type. handleChannelAccepted reads
		// the same two ints in the same order.
		try
		{
			// send the channel create data
			// versionNumber
			ndrOut.writeInt(1);
			// Im type
			ndrOut.writeInt(imType);

			Channel channel = channelService.createChannel(4096,
					4096, 3,
					encLevel, ndrOut.toByteArray(), con.getId());

			im = new Im(channel, imType, false, this, con);
		}
		catch (IOException e)
		{
			Debug.println(this + ": Failed on createMessage" + e.getMessage());
			e.printStackTrace();
		}

		// Returns null if writing the create data throws IOException.
		return im;
	}

	/**
	 * handleChannelAccepted()
	 * Determine if the Remote user is asking for an Im channel we have registered for.
	 */
	void handleChannelAccepted(ChannelEvent channelEvent)
	{
		Channel channel = channelEvent.getChannel();

		// Only channels with service type 4096 and protocol type 4096 or 4097 are handled here.
		// Any other channel returns without being closed.
		if (channel.getServiceType() != 4096)
		{
			return;
		}
		
		// if not im protocol do nothing.
		int protocolType = channel.getProtocolType();
		if (protocolType != 4096
				&& protocolType != 4097)
		{
			return;
		}

		// The local status is read before parsing because it can refuse type 1 and is echoed back
		// in the accept data.
		STUserStatus myStatus = communityService.getLogin().getMyStatus();

		try
		{
			//versionNumber
			DataInputStream in = new NdrInputStream(channel.getCreateData());
			// The version int is read only to skip it; its value is not checked.
			in.readInt();
			int imType = in.readInt();
			short sendingUserStatus = myStatus.getStatusType();

			if (!isRegisteredType(imType))
			{
				// A type that is not registered is refused by closing the channel, and no Im is
				// created.
				channel.close(-2147475451, null);
				return;
			}
			else
			{
				// Type 1 is refused when the local status type is 128.
				if (imType == 1)
				{

					if (sendingUserStatus == 128)
					{
						channel.close(-2147475455, null);
						return;
					}
				}
			}

			// Accept data layout: version 1, imType, optional field id 2 with the status written
			// as a char, a 0 ending the optional fields, then the status description.
			NdrOutputStream outarr = new NdrOutputStream();
			// versionNumber
			outarr.writeInt(1);
			
			// imType
			outarr.writeInt(imType);
			// optional field id
			outarr.writeInt(2);
			// clientStatus
			outarr.writeChar(sendingUserStatus);
			// 0 end of optional fields
			outarr.writeInt(0);
			// client description
			outarr.writeUTF(myStatus.getStatusDescription());

			channel.accept(channel.getEncLevel(), outarr.toByteArray());

			// The Im is not kept here. The third argument is true for accepted channels and false
			// in createIm.
			new Im(channel, imType, true, this, channel.getRemoteInfo());
		}
		catch (IOException e)
		{
			Debug.println(this + "Failed on channelAccepted" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * isRegisteredType()
	 * Returns true if the Im type is a registered type.
	 */
	private boolean isRegisteredType(int imType)
	{
		// Types are boxed as Integer; contains uses equals, so values compare by number rather
		// than by reference.
		return registeredTypes.contains(new Integer(imType));
	}

	/**
	 * notifyImReceived()
	 * Fires an Im received event to all registered listeners.
	 */
	void notifyImReceived(Im im)
	{
		// Walks a snapshot, so a listener may add or remove listeners while being notified.
		@SuppressWarnings("unchecked")
		Vector v = (Vector) imListeners.clone();
		Enumeration e = v.elements();
		ImEvent imRecevied = new ImEvent(im, 6);

		while (e.hasMoreElements())
		{
			((ImServiceListener) e.nextElement()).imReceived(imRecevied);
		}
	}

	/**
	 * registerImType()
	 * The application calls this method to start receiving Im requests of
	 * this type.
	 */
	public int registerImType(int imType)
	{
		// Returns 0 when added, or -2147475452 if the type is already present, so the list never
		// holds duplicates.
		int err = 0;

			synchronized (registeredTypes)
			{
				if (!registeredTypes.contains(new Integer(imType)))
				{
					registeredTypes.addElement(new Integer(imType));
				} 
				else
				{
					err = -2147475452;
				}
			}
		return err;
	}

	/**
	 * removeImServiceListener()
	 * An ImServiceListener calls this method to unregister for Im events.
	 */
	public synchronized void removeImServiceListener(ImServiceListener listener)
	{
		@SuppressWarnings("unchecked")
		Vector v = (Vector) imListeners.clone();
		v.removeElement(listener);
		imListeners = v;
	}

	/**
	 * start()
	 * Called to start the component.
	 */
	protected void start()
	{
		Debug.println(this + " Started");
	}

	/**
	 * stop()
	 * Called to stop the component.
	 */
	protected void stop()
	{
		Debug.println(this + " Stopped");
	}

	/**
	 * unregisterImType()
	 * The application calls this method to stop receiving Im requests of
	 * this type.
	 */
	public int unregisterImType(int imType)
	{
		int err = 0;

			// Synchronize this in case there's multiple app threads
			// trying to register.
			synchronized (registeredTypes)
			{
				// removeElement drops one match. Because duplicates are never added, one call
				// removes the type completely. Returns -2147475451 if the type was not registered.
				if (!registeredTypes.removeElement(new Integer(imType)))
					err = -2147475451;
			}
		return err;
	}
	
}
