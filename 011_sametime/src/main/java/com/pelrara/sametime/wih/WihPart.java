/*
 * Connects the session to "places" over community channels and reports their membership and
 * traffic as WihEvent posts. openPlace builds a channel from the place's WihInfo, stores a
 * WihPlace under its id in placesById, then opens it. Channel callbacks find the place by channel
 * and dispatch each incoming message by type to handlers that update the place's user table and
 * post events. Outgoing text and data go out as message type 4 behind a leading int kind: 1 for
 * text, 2 for data. Requests arrive as WihEvents through processSTEvent and handleEvent. Both
 * services must be set, by the constructor or attachService, before places are used.
 */
package com.pelrara.sametime.wih;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  the who-is-here part 
 */
public class WihPart extends STCompPart implements LoginListener, ChannelListener
{
	private CommunityService communityService;
	private ChannelService channelService;
	
	private Vector awaitingPlaces;		// List of places
	/**
	 * Holds each open place by Integer id from openPlace until it is closed, fails to open, or is
	 * cleared by logout or stop.
	 */
	private Hashtable placesById = new Hashtable();

	// public methods (API)

	/**
	 *  send a text message to a place
	 */
	public void sendText(Integer placeId, String s)
	{
		// Frames the message as int 1 then the UTF string, the same kind value that onMessage
		// reads as text.
		Channel channel = findChannel(placeId);
		Debug.assert_(channel != null && channel.isOpen());
		if(channel == null || !channel.isOpen())
			return;
		NdrOutputStream outputstream = new NdrOutputStream();
		try
		{
			outputstream.writeInt(1);
			outputstream.writeUTF(s);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		channel.sendMsg((short)4, outputstream.toByteArray(), true);
	}

	/**
	 * Each service is taken only while its field is still null, so a listener never replaces one
	 * found in the constructor.
	 */
	public void attachService(STEventListener listener)
	{
	   	if (channelService == null) {
   			if (listener instanceof ChannelService)
   			{
   				channelService = (ChannelService)listener;
   			}
   	   	}
   		
		if (communityService == null) {
			if (listener instanceof CommunityService)
			{
				communityService = (CommunityService) listener;
				// The login listener is added only when the community service is first attached
				// here.
				communityService.addLoginListener(this);
			}
		}
   	}
		
	// The following implement ChannelListener
	public void channelOpened(ChannelEvent cevent)
	{
	}

	public void channelMsgReceived(ChannelEvent cevent)
	{
		Channel channel = cevent.getChannel();
		// Messages from a channel that no stored place owns are dropped.
		WihPlace place = findPlaceByChannel(channel);
		Debug.assert_(place != null);
		if (place == null)
			return;
		try
		{
			NdrInputStream inputstream = new NdrInputStream(cevent.getData());
			switch(cevent.getMessageType())
			{
			// Types 6 and any unlisted type are read past and ignored; an IOException from a
			// handler is printed and the message dropped.
			case 6:
				break;
			case 4:
				onMessage(inputstream, place);
				break;
			case 2:
				onUserJoined(inputstream, place);
				break;
			case 3:
				onUserLeft(inputstream, place);
				break;
			case 0:
	            onUserList(inputstream, channel, place);
				break;
			default:
				break;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reads the place info, skips one short, then reads count pairs of client id and user
	 * instance, adding each to the place.
	 */
	public void onUserList(NdrInputStream inputstream, Channel channel, WihPlace place) throws IOException {
		WihInfo _info = WihInfo.readFrom(inputstream);
		inputstream.readShort();

		int count = inputstream.readInt();
		// Each entry takes at least two bytes, so a count above the bytes left cannot be valid.
		// For example, a count of 1000 with 40 bytes left throws before the array is allocated.
		if (count < 0 || count > inputstream.available())
			throw new IOException("Invalid user count: " + count);
		STUserInstance userList[] = new STUserInstance[count];
		for(int i = 0; i < count; i++)
		{
			short clientId = inputstream.readShort();
			userList[i] = new STUserInstance(inputstream);
			place.addUser(clientId, userList[i]);
		}

		// A place not in awaitingPlaces gets one PLACE_ENTERED event with the whole list.
		// Otherwise each other user is reported as entering.
		if (!awaitingPlaces.contains(place)) {
			postEvent(new WihEvent(this, WihEvent.PLACE_ENTERED, place.getPlaceId(), _info, userList));			
		} else {
			WihEvent evt = null;
			for(int i = 0; i < count; i++) {
				if (!isMe(userList[i]))
					evt = new WihEvent(this, WihEvent.USER_ENTERED_PLACE, place.getPlaceId(), place.getPlaceInfo(), userList[i]);			
				postEvent(evt);	
				awaitingPlaces.removeElement(place);				
			}
		}
	}
	
	public void channelClosed(ChannelEvent cevent)
	{
		Channel channel = cevent.getChannel();
		int reason = cevent.getReason();
		// Close events for channels with no stored place are ignored.
		Integer placeId = placeIdFor(channel);
		if (placeId == null) {
			return;
		}
		// The place was moved to another host, so we recreate its channel
		if (reason == -2147483614)
		{
			reconnectPlace(placeId, cevent.getData());
			return;
		}
		// Any other reason removes the place and reports PLACE_LEFT with that reason.
		WihPlace place = (WihPlace)placesById.remove(placeId);
		postEvent(new WihEvent(this, WihEvent.PLACE_LEFT, placeId, place.getPlaceInfo(), reason));
	}

//-------------------------------------------------------------------
	public void channelOpenFailed(ChannelEvent cevent) {
		// The place is removed so a failed open leaves no entry behind.
		Integer placeId = placeIdFor(cevent.getChannel());
		Debug.assert_(placeId != null);
		if (placeId == null)
			return;
		WihPlace place = (WihPlace)placesById.remove(placeId);
		postEvent(new WihEvent(this, WihEvent.ENTER_PLACE_FAILED, placeId, place.getPlaceInfo(), cevent.getReason()));
	}

    public void processSTEvent(STEvent event)
    {
        // WihEvents go to handleEvent; every other event is left to the superclass.
        if (event instanceof WihEvent)
        {
            handleEvent((WihEvent)event);
        }
        else
            super.processSTEvent(event);
    }

    /**
     * Returns null when no stored place uses the channel.
     */
    private Integer placeIdFor(Channel channel)
    {
        WihPlace place = findPlaceByChannel(channel);
        if(place != null)
		{
			return place.getPlaceId();
		}
		else
		{
			return null;
		}
    }

	private WihPlace getPlace(Integer placeId) {
        return (WihPlace)placesById.get(placeId);
	}

	public WihPart(STSession stsession)	throws DuplicateObjectException
	{
		super("Who is here", stsession);
		// awaitingPlaces is created only here, so it must exist before any user list arrives.
		awaitingPlaces = new Vector();
		// Both services come from the same STBase component, cast to each interface.
		channelService = (ChannelService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
		communityService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
		// If STBase is not found, attachService can still supply the service and register the
		// listener later.
		if(communityService != null)
		{
			communityService.addLoginListener(this);
		}
	}


    /**
     * Called to start the part.
     */
    public void start()
    {
    	// Only logs and checks that both services are set; no channels are opened here.
    	Debug.println(this + ": Start Called.");
    	Debug.assert_(channelService != null);
    	Debug.assert_(communityService != null);
    }    

    /**
     * Scans every stored place comparing channels by identity and returns the first match. The
     * cost grows with the number of places.
     */
    private WihPlace findPlaceByChannel(Channel channel)
    {
        WihPlace wihplace = null;

        Enumeration e = placesById.elements();
        while (e.hasMoreElements()) {
        	WihPlace pl = (WihPlace)e.nextElement();
        	if (pl.getChannel() == channel) {
        		wihplace = pl;
        		break;
        	}
        }

		return wihplace;
    }

	private Channel findChannel(Integer placeId) {
        WihPlace place = getPlace(placeId);
        if (place != null)
            return place.getChannel();
        return null;
	}

    private Channel createChannel(WihInfo info, STLoginId user)
    {
		// A null user is replaced by a login id built from two empty strings.
		if (user == null) user = new STLoginId("","");
		// The channel's creation data is the place info followed by an int 0.
		NdrOutputStream outputstream = new NdrOutputStream();
		try
		{
			info.writeTo(outputstream);
			outputstream.writeInt(0);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The numeric arguments are passed to the service unchanged.
		Channel channel = channelService.createChannel(
			-2147483621,
			29,
			1,
			EncLevel.ENC_LEVEL_NONE,		// no encryption
			outputstream.toByteArray(),
			user);
		return channel;	   
    }
    
    /**
	 * WIH channel sendData
	 */
	public void sendData(Integer placeId, int i, int j, byte data[])
	{
		// Unknown or closed places are skipped silently.
		Channel channel = findChannel(placeId);
		Debug.assert_(channel != null && channel.isOpen());
		if(channel == null || !channel.isOpen())
		{
			return;
		}
		// Frames the message as int 2, type, subtype, length, then the bytes. A 3-byte array gives
		// four ints plus 3 bytes, 19 bytes in all; null data is sent as length 0 with no bytes.
		NdrOutputStream outputstream = new NdrOutputStream();
		try
		{
			outputstream.writeInt(2);
			outputstream.writeInt(i);
			outputstream.writeInt(j);
			if(data != null)
			{
				outputstream.writeInt(data.length);
				outputstream.write(data);
			}
			else
			{
				outputstream.writeInt(0);
			}
		}
		catch(IOException ioexception)
		{
			Debug.println("Send data - failed to create message");
			ioexception.printStackTrace();
		}
		channel.sendMsg((short)4, outputstream.toByteArray(), true);
	}

	/**
	 * Reads the sender's client id, resolves it through the place's user table, then skips four
	 * bytes before the message kind.
	 */
	public void onMessage(NdrInputStream inputstream, WihPlace place) throws IOException {
		short clientId = inputstream.readShort();
		STUserInstance user = place.getUser(clientId);
		inputstream.skip(4L);
		WihEvent evt = null;
		int msgType = inputstream.readInt();
		if(msgType == 1)	// text message
		{
			String text = inputstream.readUTF();
			evt = new WihEvent(this, WihEvent.TEXT_RECEIVED, place.getPlaceId(), place.getPlaceInfo(), user, text);
		} else if(msgType == 2) {	// data message
			int type = inputstream.readInt();
			int subType = inputstream.readInt();
			int length = inputstream.readInt();
			// Rejects a negative length or one longer than the unread bytes before allocating the
			// buffer.
			if (length < 0 || length > inputstream.available())
				throw new IOException("Invalid data length: " + length);
			byte data[] = new byte[length];
			// A read that returns -1 posts the event with null data.
			if(inputstream.read(data) == -1)
				data = null;
			evt = new WihEvent(this, 
				WihEvent.DATA_RECEIVED, 
				place.getPlaceId(), 
				place.getPlaceInfo(), user, type, subType, data);
		}
		postEvent(evt);
	}

	public void onUserLeft(NdrInputStream inputstream, WihPlace place) throws IOException {
		short clientId = inputstream.readShort();
		// The event carries whatever instance removeUser returns for that client id.
		STUserInstance user = place.removeUser(clientId);
		postEvent(new WihEvent(this, WihEvent.USER_LEFT_PLACE, place.getPlaceId(), place.getPlaceInfo(), user));
	}
	
	public void onUserJoined(NdrInputStream inputstream, WihPlace place) throws IOException {
		short clientId = inputstream.readShort();
		STUserInstance user = new STUserInstance(inputstream);
		// The user is added to the place before the event is posted, so listeners see the updated
		// user table.
		place.addUser(clientId, user);
		postEvent(new WihEvent(this, WihEvent.USER_ENTERED_PLACE, place.getPlaceId(), place.getPlaceInfo(), user));
	}
	
	public void loggedIn(LoginEvent e) {
	}

	/* 
	 * on logout, forget all places this part holds.
	 */
	public void loggedOut(LoginEvent e) {
		// Only forgets the places; the channels are not closed. Later messages from them find no
		// place and are dropped.
		placesById.clear();
	}

	private boolean isMe(STUserInstance user) {
		// Needs a community service with a current login; users are matched by login id equality.
		STLoginId myLoginId = communityService.getLogin().getMyUserInstance().getLoginId();
		return myLoginId.equals(user.getLoginId());
	}

	
	/*
	 * Recreates the channel of a place whose channel was closed for rehosting,
	 * using the login id read from the close data.
	 */
	private void reconnectPlace(Integer placeId, byte data[]) {
		STUserInstance user = null;
		String crashedId = "";
		// The close data starts with a UTF login id, which is used as the user of the new channel.
		NdrInputStream in = new NdrInputStream(data);
		try {
			crashedId = in.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}

		WihPlace place = (WihPlace)placesById.get(placeId);

		// notify that the other users left
		Enumeration enu = place.getUsers();
		// Other users are reported as leaving before the table is cleared; the own instance is
		// skipped.
		while (enu.hasMoreElements()) {
			user = (STUserInstance)enu.nextElement();
			if (!isMe(user))
				postEvent(new WihEvent(this, WihEvent.USER_LEFT_PLACE, place.getPlaceId(), place.getPlaceInfo(), user));			
		}
		place.clear();
		
		Channel c = createChannel(place.getPlaceInfo(), new STLoginId(crashedId, ""));
		// The new channel replaces the old one in the same WihPlace, so the placesById key stays
		// the same.
		place.replaceChannel(c);
		// The listener is added before open so the opening callbacks reach this part.
		c.addChannelListener(this);
		c.open();
	}

	public void closePlace(Integer placeId) {
		Channel channel = findChannel(placeId);
		Debug.assert_(channel != null && channel.isOpen());
		if(channel == null || !channel.isOpen())
		{
			return;
		}
		// The entry is removed before close. If close leads to channelClosed, placeIdFor returns
		// null there, so PLACE_LEFT is posted only here, with reason 0.
		WihPlace place = (WihPlace)placesById.remove(placeId);
		channel.close(0, null);
		postEvent(new WihEvent(this, WihEvent.PLACE_LEFT, placeId, place.getPlaceInfo(), 0));
	}

	public void openPlace(Integer placeId, WihInfo info) {
    	Channel channel = createChannel(info, null);

    	// The place is stored before the listener is added and the channel opened, so callbacks
    	// can already find it.
    	placesById.put(placeId, new WihPlace(channel, placeId, info));

    	channel.addChannelListener(this);		
    	channel.open();		
	}

    /**
     * Called to stop the part.
     */
    public void stop()
    {
    	Debug.println(this + ": Stop Called.");

    	// Removes the login listener before closing each channel and then clearing the map.
    	communityService.removeLoginListener(this);
    	
        // close all channels
        Enumeration e = placesById.elements();
        while (e.hasMoreElements()) {
        	Channel c = ((WihPlace)e.nextElement()).getChannel();
        	c.close(0, null);
        }
        placesById.clear();
    }

    protected void handleEvent(WihEvent event)
    {
    	// Ids 1 to 4 request an action and are marked consumed. Any other id is left untouched.
    	switch(event.getId())
    	{
    	case 4:	// open place
    		openPlace(event.getPlaceId(), event.getPlaceInfo());
    		event.setConsumed(true);
    		break;

    	case 3:	// close place
    		closePlace(event.getPlaceId());
    		event.setConsumed(true);
    		break;

   	    case 1:	// send data
           	sendData(event.getPlaceId(), event.getDataType(),event.getDataSubType(), event.getData());
            event.setConsumed(true);
            break;	    	
    		
    	case 2:	// send text
    		sendText(event.getPlaceId(), event.getText());
    		event.setConsumed(true);
    		break;
    	}
    }
};
