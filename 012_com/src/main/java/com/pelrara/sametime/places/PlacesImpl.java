/*
 * Connects place objects to a channel-based places service. enterPlace opens one channel per place
 * and holds the place in a waiting table until channelOpened moves it to the active table and
 * sends the initial request. Requests such as section changes, activities, attributes,
 * subscriptions, allowed users, text and data are NDR-encoded and sent on the place's channel,
 * each with its own short message type. Incoming channel messages are routed by message type to
 * handlers that decode them, update the place's member tables and raise events on the place, a
 * section, a member or myself. Login and service events keep m_serviceUp current, and
 * processSTEvent turns application events back into these requests.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to channel, service and login events. Every place it manages lives in exactly one of two
 * channel-keyed tables: waiting while its channel opens, or active once it is open. Handlers run
 * on incoming channel events and look up the Place by the event's channel.
 */
class PlacesImpl extends STCompImpl
			implements ChannelListener, ServiceListener, LoginListener {
	/**
	 * Open places keyed by their Channel. channelOpened fills it, channelClosed empties it,
	 * channelMsgReceived looks places up by channel and getPlace searches its values by place id.
	 */
	private Hashtable              m_places = new Hashtable();
    /**
     * Places whose channel has been created and opened but not yet confirmed, keyed by Channel.
     * Entries leave through channelOpened (success) or channelOpenFailed.
     */
    private Hashtable              m_waitingPlaces = new Hashtable();
	/**
	 * Both service fields are fetched under the same component name and cast to two different
	 * interfaces, so one component provides both.
	 */
	private ChannelService         m_cnlService;
	private CommunityService       m_commService;
	/**
	 * Set true by serviceAvailable. Set false on logout, and also when a place channel closes with
	 * reason -2147483635 while the flag was true.
	 */
	private boolean                m_serviceUp = false;
    private Logger                 m_logger =
        Logger.getLogger("com.pelrara.sametime.places");

	/**
	 * Listeners are registered here only if the community service already exists; otherwise
	 * componentLoaded registers them when the service loads later.
	 */
	public PlacesImpl( STSession s ) throws DuplicateObjectException {
		super("com.pelrara.sametime.places.PlacesComp",s);
    	m_cnlService = (ChannelService) s.getCompApi(
			"com.pelrara.sametime.community.STBase");
		m_commService = (CommunityService) s.getCompApi(
			"com.pelrara.sametime.community.STBase");
		if (m_commService != null) {
    		m_commService.addServiceListener(this);
    		m_commService.addLoginListener(this);
		}
	}

    /**
     * Only logs and asserts that the channel service was found; no channel is opened until
     * enterPlace.
     */
    public void start() {
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "start",
                          this + ": Start Called.");
        }
		Debug.stAssert(m_cnlService != null);
	}

    /**
     * Unregisters the service and login listeners that the constructor or componentLoaded added,
     * after the base class has stopped.
     */
    public void stop() {
        super.stop();
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "stop",
                          this + ": Stop Called.");
        }
        m_commService.removeServiceListener(this);
        m_commService.removeLoginListener(this);
    }

    /**
     * Fills in whichever service was missing at construction, taking only the first matching API
     * for each field, and registers the listeners once the community service appears.
     */
    public void componentLoaded(STCompApi api) {
		if ((m_cnlService == null) && (api instanceof ChannelService))
			m_cnlService = (ChannelService) api;

		if ((m_commService == null) && (api instanceof CommunityService)) {
			m_commService = (CommunityService) api;
			m_commService.addServiceListener(this);
			m_commService.addLoginListener(this);
			// A community service that loads after login gets an immediate sense request, so
			// serviceAvailable can still report the places service.
			if (!m_serviceUp && m_commService.isLoggedIn())
				m_commService.senseService(-2147483614);
		}
	}

	public boolean isServiceUp() {
		return(m_serviceUp);
	}

	/**
	 * Entry is asynchronous: the place waits under its new channel until channelOpened or
	 * channelOpenFailed reports the outcome.
	 */
	public void enterPlace(Place p) {
		Channel channel = createPlacesChannel(p);
        p.setChannel(channel);
        m_waitingPlaces.put(channel, p);
	}

	/**
	 * An unknown place id (including a place whose channel has not opened yet) is ignored. The
	 * reason code passes straight to the channel close.
	 */
	public void leavePlace(Integer placeId, int reason) {
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}
		p.getChannel().close(reason,null);
        // The closeEvent handler will do all necessary work
	}

	/**
	 * Asks to move into another section with message type 1, whose payload is the destination id.
	 * Incoming type-1 messages go to handleNavigate, which records the new section and tells
	 * myself.
	 */
	public void changeSection(Integer placeId, Integer destinationId) {
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(destinationId.intValue()); /* nDestId */
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
		byte[] msg = out.toByteArray();

		// The third argument is false here; sendToMember, setAttribute and the channel
		// initialization pass true.
		p.getChannel().sendMsg((short) 1, msg,false);
	}

	/**
	 * Sends activity type and data as message type 30. Incoming type-30 messages go to
	 * handleAddActivity, which raises an event only when the status shows failure.
	 */
	public void addActivity(Integer placeId, int type, byte[] data) {
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(type);
			out.writeBytes(data);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
		byte[] msg = out.toByteArray();

		p.getChannel().sendMsg((short) 30, msg,false);
	}

	/**
	 * Sends my identifier within an activity as message type 60: the UTF id first, then the
	 * activity id.
	 */
	public void setMyIdInActivity(Integer placeId, Integer actId,
	                              String id)
	{
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeUTF(id);
			out.writeInt(actId.intValue());
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
		}
		byte[] msg = out.toByteArray();

		p.getChannel().sendMsg((short) 60,msg,false);
	}

	/**
	 * Sends message type 10. The member id is written first, then the attribute key and value
	 * inside a startMark/dumpMarks block. handleSetAttr reports the status on the member.
	 */
	public void setAttribute(Integer placeId, Integer memberId,
	                         STExtendedAttribute attr)
	{
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(memberId.intValue());
            out.startMark();

            out.writeInt(attr.getKey());
            out.writeBytes(attr.getValue());

            out.dumpMarks();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
		}
		byte[] msg = out.toByteArray();

		p.getChannel().sendMsg((short) 10,msg,true);
	}

	/**
	 * Sends message type 11 with member id and key. handleRemoveAttr reports the result on the
	 * member.
	 */
	public void removeAttribute(Integer placeId, Integer memberId,
	                            int key)
	{
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(memberId.intValue());
			out.writeInt(key);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
		}
		byte[] msg = out.toByteArray();

		p.getChannel().sendMsg((short) 11,msg,false);
	}

	/**
	 * Asks for one attribute's content with message type 12. The answer comes back through
	 * handleGetAttrContent, which carries the content only when the status shows success.
	 */
	public void getAttributeContent(Integer placeId, Integer memberId,
	                                int key)
	{
		Place p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(memberId.intValue());
			out.writeInt(key);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
		}
		byte[] msg = out.toByteArray();

		p.getChannel().sendMsg((short) 12,msg,false);
	}

    /**
     * A member can be pending or subscribed but never asked for twice. The pending entry records a
     * fresh subscriber id that handleSnapshot and handleSubscribe compare against the id echoed in
     * the reply, so stale replies are dropped.
     */
    private void subscribeOnMember(Integer placeId, Integer memberId) {
        Place  p = getPlace(placeId);
        if (null == p) {
            return;
        }

        if (p.isSubscribed(memberId) || p.isWaitingSubscriber(memberId)) {
            // no need to subscribe, since we already are
            return;
        }

        // The id is recorded before the message is built so it is in place before any reply can
        // arrive.
        int subrId = STCompPart.getUniqueId();
        p.addWaitingSubscriber(memberId, subrId);

        // Message type 20 payload: short sub-operation 2, int member id, boolean deep-hierarchy
        // flag (always false here), int subscriber id. Incoming type 20 uses the same sub-type
        // numbering in handleEventMembers.
        NdrOutputStream   out = new NdrOutputStream();
        try {
            // write sub_op_subscribe
            int nSubOp = 2;
            out.writeShort((short)nSubOp);
            // write memberId
            out.writeInt(memberId.intValue());
            out.writeBoolean(false); /* fDeepHierarchy */
            // write subscriberId
            out.writeInt(subrId);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
        }

        byte[] msg = out.toByteArray();
        p.getChannel().sendMsg((short) 20,msg,false);
    }

    /**
     * Only members already confirmed as subscribed are unsubscribed; a subscription still pending
     * is left alone.
     */
    private void unsubscribeOnMember(Integer placeId, Integer memberId) {
        Place  p = getPlace(placeId);
        if (null == p) {
            return;
        }

        if (!p.isSubscribed(memberId)) {
            // no need to unsubscribe, since we already aren't subscribed
            return;
        }

        // The local entry is removed before the request goes out, so handleEventOnSubscribedMember
        // immediately drops later events for this member because isSubscribed is now false.
        p.removeSubscriber(memberId);

        // Same type-20 layout as subscribe, with sub-operation 3 and no subscriber id.
        NdrOutputStream   out = new NdrOutputStream();
        try {
            // write sub_op_unsubscribe
            int nSubOp = 3;
            out.writeShort((short)nSubOp);
            // write memberId
            out.writeInt(memberId.intValue());
            out.writeBoolean(false); /* fDeepHierarchy */
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
        }

        byte[] msg = out.toByteArray();
        p.getChannel().sendMsg((short) 20,msg,false);
    }

	/**
	 * Sends message type 5: the user's id, name, login id, the invitation text and the auto-invite
	 * flag. A decline comes back as incoming type 5 and is handled by handleInviteDeclined.
	 */
	public void invite15Client(Integer placeId, STUser o,
	                           String text, boolean autoInvite)
	{
		Place  p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream   out = new NdrOutputStream();
		try {
			o.getId().dump(out);
			out.writeUTF(o.getName());
			// Only an STUserInstance has a login id. For a plain STUser an empty string is written
			// so the field order stays the same.
			if (o instanceof STUserInstance)
				out.writeUTF(((STUserInstance) o).getLoginId().getId());
			else
				out.writeUTF("");
			out.writeUTF(text);
			out.writeBoolean(autoInvite);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		byte[] msg = out.toByteArray();
		p.getChannel().sendMsg((short) 5,msg,false);
	}

	/**
	 * Payload for message type 50: section id, member count, then each member's dumped id. For
	 * example, two users in section 7 give int 7, int 2 and two ids. Section 0 addresses the place
	 * itself, as processPlaceEvent uses it.
	 */
	public void addAllowedUsers(Integer placeId, Integer sectionId,
	                            STUser[] members)
	{
		Place  p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(sectionId.intValue());
			out.writeInt(members.length);
			// An empty array writes a count of zero and no ids.
			for (int i = 0; i < members.length; i++)
			    members[i].getId().dump(out);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		byte[] msg = out.toByteArray();
		p.getChannel().sendMsg((short) 50,msg,false);
	}

	/**
	 * Mirror of addAllowedUsers with message type 51; failures return through
	 * handleRemoveAllowedUsersFailed.
	 */
	public void removeAllowedUsers(Integer placeId, Integer sectionId,
	                               STUser[] members)
	{
		Place  p = getPlace(placeId);
		if (null == p) {
            return;
		}

		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(sectionId.intValue());
			out.writeInt(members.length);
			for (int i = 0; i < members.length; i++)
			    members[i].getId().dump(out);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		byte[] msg = out.toByteArray();
		p.getChannel().sendMsg((short) 51,msg,false);
	}

	/**
	 * The text is wrapped twice: buildTextMessage adds the inner header 1, and sendToMember
	 * prefixes the receiver id.
	 */
	public void sendText(Integer placeId, Integer receiverId, String txt) {
		Place  p = getPlace(placeId);
		if (null == p) {
            return;
		}

		byte[]  msg = buildTextMessage(txt);
		sendToMember(p,receiverId,msg);
	}

	/**
	 * Same two-layer wrapping as sendText, with inner header 2 and the application data type.
	 */
	public void sendData(Integer placeId, Integer receiverId,
	                     int type, byte[] data)
	{
		Place  p = getPlace(placeId);
		if (null == p) {
            return;
		}

		byte[] msg = buildDataMessage(type,data);
		sendToMember(p,receiverId,msg);
	}

	/**
	 * Every member-to-member payload goes out as message type 3 with the destination id in front.
	 * Receiver id 0 is the whole place, as getScope shows. Incoming type 3 carries the send status
	 * back to handleSendToMember.
	 */
	private void sendToMember(Place p, Integer destId, byte[] msg) {
		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(destId.intValue());
			out.writeBytes(msg);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		byte[] wholeMsg = out.toByteArray();

		p.getChannel().sendMsg((short) 3,wholeMsg,true);
	}

	/**
	 * Gets events for every channel this object listens to, so it filters on the same service type
	 * and protocol 33 that createPlacesChannel uses.
	 */
	public void channelOpened(ChannelEvent cnlEvent) {
		Channel cnl = cnlEvent.getChannel();
		if ((cnl.getServiceType() != -2147483614) ||
		    (cnl.getProtocolType() != 33))
		{
			// Not a channel we are interested in.
			return;
		}

        // Moves the place from waiting to active and stores the encryption level the channel
        // actually opened with, which may differ from the one requested.
        Place  p = (Place) m_waitingPlaces.remove(cnl);
        p.setEncLevel(cnl.getEncLevel());
        m_places.put(cnl, p);

		// initialize the place
        NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeUTF(p.getPassword()); // our password
			out.writeBoolean(p.getToStage()); // fToStage
			out.writeShort(p.getPublishMode()); // nPublishMode
			out.writeShort(p.getCreationMode()); // nCreationMode
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
		byte[] msg = out.toByteArray();
        p.getChannel().sendMsg((short) 0,msg,true);
	}

	/**
	 * Only channels still waiting are reported. The place gets a failure PlaceEvent carrying the
	 * channel's reason.
	 */
	public void channelOpenFailed(ChannelEvent cnlEvent) {
		Channel cnl = cnlEvent.getChannel();
		if (m_waitingPlaces.containsKey(cnl)) {
            Place p = (Place) m_waitingPlaces.remove(cnl);
            p.processPlacesEvent(new PlaceEvent(p,
                                                -2147483646,
                                                cnlEvent.getReason()));
		}
	}

	/**
	 * Only active places are handled here. The place event code is -2147483645 while the place
	 * reports isInPlace() and -2147483646 otherwise, and both carry the close reason.
	 */
	public void channelClosed(ChannelEvent cnlEvent) {
		Channel cnl = cnlEvent.getChannel();
		if (m_places.containsKey(cnl)) {
            Place   p = (Place) m_places.remove(cnl);

            int      placeCode = (p.isInPlace())?
                -2147483645 : -2147483646;
            p.processPlacesEvent(new PlaceEvent(p, placeCode,
                                                cnlEvent.getReason()));

            // A close with reason -2147483635 while the service was marked up is taken as the
            // service going down. Listeners get a PlacesServiceEvent and a new sense request is
            // sent, which serviceAvailable will answer.
            if (cnlEvent.getReason() == -2147483635 && m_serviceUp) {
                // places service went down.
                m_serviceUp = false;
				sendEvent(new PlacesServiceEvent(this,-2147483646));
                // now, sense for the service again
                m_commService.senseService(-2147483614);
            }
        }
	}

	/**
	 * Messages on channels that are not active places are ignored, and message types without a
	 * case fall through with no action. For example, type 20 goes to handleEventMembers, which
	 * reads a further short sub-type.
	 */
	public void channelMsgReceived(ChannelEvent cnlEvent) {
		Channel cnl = cnlEvent.getChannel();
		Place p = (Place) m_places.get(cnl);
		if (null == p) {
			return;  // not our place.
		}

		NdrInputStream in = new NdrInputStream(cnlEvent.getData());
		switch (cnlEvent.getMessageType()) {
		case 0:
			handleEntered(p,in);
			break;

		case 1:
			handleNavigate(p,in);
			break;

		case 2:
			handleGetProperties(p,in);
			break;

		case 3:
			handleSendToMember(p,in);
			break;

		case 4:
			handleMsgFromMember(p,in);
			break;

		case 5:
			handleInviteDeclined(p,in);
			break;

		case 10:
			handleSetAttr(p,in);
			break;

		case 11:
			handleRemoveAttr(p,in);
			break;

		case 12:
			handleGetAttrContent(p,in);
			break;

		case 20:
			handleEventMembers(p,in);
			break;

		case 21:
			handleEventActivity(p,in);
			break;

		case 30:
			handleAddActivity(p,in);
			break;

		case 50:
			handleAddAllowedUsersFailed(p,in);
			break;

		case 51:
			handleRemoveAllowedUsersFailed(p,in);
			break;
		}
	}

	/**
	 * Each login starts a sense for the places service; the answer arrives through
	 * serviceAvailable.
	 */
	public void loggedIn(LoginEvent lgnEvent) {
		m_commService.senseService(-2147483614);
	}

	/**
	 * Only the flag is cleared here; open places are handled through their channel close events.
	 */
	public void loggedOut(LoginEvent lgnEvent) {
		m_serviceUp = false;
	}

	/**
	 * Inner text payload: int header 1, then the UTF text. dispatchIncomingMessage reads the same
	 * header to tell text from data. Returns null if encoding fails.
	 */
	private byte[] buildTextMessage(String txt) {
		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(1);
			out.writeUTF(txt);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return(null);
		}
		return(out.toByteArray());
	}

	/**
	 * Inner data payload: int header 2, the caller's data type, then the bytes.
	 * dispatchIncomingMessage reads them back in that order.
	 */
	private byte[] buildDataMessage(int datType, byte[] dat) {
		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(2);
			out.writeInt(datType);
			out.writeBytes(dat);
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return(null);
		}
		return(out.toByteArray());
	}

	/**
	 * Requests one member's properties with message type 2. handleMsgFromMember uses it when a
	 * message arrives from a sender not yet known, and handleGetProperties processes the reply.
	 */
	private void getProperties(Place p, Integer placeMemberId) {
		NdrOutputStream   out = new NdrOutputStream();
		try {
			out.writeInt(placeMemberId.intValue());
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		byte[] msg = out.toByteArray();
		p.getChannel().sendMsg((short) 2,msg,false);
	}

	/**
	 * Reply to the initialization message: my member id and my section id, in that order.
	 */
	private void handleEntered(Place p, NdrInputStream in) {
		// read myId and section
		Integer myId,mySection;
		try {
			myId = new Integer(in.readInt());
			mySection = new Integer(in.readInt());
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

        p.setMySection(mySection);
		p.setMyself(myId); // important to do this after setMySection .
		// subscribe on the place itself.
		subscribeOnMember(p.getPlaceId(),new Integer(0));
	}

	/**
	 * Reply to changeSection: status code first, then a section id that is read even when the
	 * status shows failure.
	 */
	private void handleNavigate(Place p, NdrInputStream in) {
		// read error code, last section.
		int errCode = 0;
		Integer lastId = null;
		try {
			// read error code
			errCode = in.readInt();
			lastId = new Integer(in.readInt());
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		MyselfInPlace myself = p.getMyselfInPlace();
		// A failed status leaves my section unchanged and passes the error code to myself. On
		// success the section is stored first so the event reports the new section.
		if (STError.VpkFailed(errCode)) {
			myself.processPlacesEvent(new MyselfEvent(myself,
			                                          -2147483644,
			                                          errCode));
		}
		else {
			p.setMySection(lastId);
			myself.processPlacesEvent(new MyselfEvent(myself,
			                                          -2147483645,
			                                          p.getMySection()));
		}
	}

	/**
	 * Member id and status are read inside a mark block and the rest of that block is skipped
	 * before the member record itself is read. A failed status ends handling with no event.
	 */
	private void handleGetProperties(Place p, NdrInputStream in) {
		int errCode = 0;
		Integer memberId = null;
		try {
			in.loadMark();
			memberId = new Integer(in.readInt());
			errCode = in.readInt();
			in.skipMarks();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
		if (STError.VpkFailed(errCode))
			return;

		// loadMember adds the member to the place, so messages queued while the sender was unknown
		// can now be delivered with a known sender.
		PlaceMember m = loadMember(p,in,memberId);

		if(null != m) {
			// walk the incomingMessages vector here
			Enumeration messages = p.getMessages(m.getMemberId()).elements();
			while (messages.hasMoreElements()) {
				IncomingMessage msg = (IncomingMessage) messages.nextElement();
				dispatchIncomingMessage(p,m,msg.getReceiverId(),
				                        msg.getMessage());
			}
		}
	}

	/**
	 * Status reply to addActivity: activity id, then status. Only a failed status raises an event,
	 * carrying the activity id and error code.
	 */
	private void handleAddActivity(Place p, NdrInputStream in) {
		int  errCode = 0;
		int  actId = -1;
		try {
			actId = in.readInt();
			errCode = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		if (STError.VpkFailed(errCode))
			p.processPlacesEvent(new PlaceEvent(p,
			                                    -2147483641,
			                                    actId,errCode));
	}

	/**
	 * Reply layout: member id, status, attribute key, and then the content bytes only on success.
	 */
	private void handleGetAttrContent(Place p, NdrInputStream in) {
		Integer memberId = null;
		int  errCode = 0;
		int  attrKey = -1;
		try {
			memberId = new Integer(in.readInt());
			errCode = in.readInt();
			attrKey = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		PlaceMember pm = p.getMember(memberId);
		if (null == pm) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleGetAttrContent",
                              "PLACES:Got attribute content on an unknown member");
            }
			return;
		}

		// A failed status ends with its failure event; no content is read.
		if (STError.VpkFailed(errCode)) {
			pm.processPlacesEvent(new PlaceMemberEvent(pm,
			                                           -2147483641,
			                                           attrKey,errCode));
			return;
		}

		byte[] attrContent;
		try {
			attrContent = in.readBytes();
		} catch (IOException exc) {
            // A read failure on the content is reported to the member as a failed fetch for that
            // key, with -2147483641 also passed as the error code.
            pm.processPlacesEvent(new PlaceMemberEvent(pm,
                                                       -2147483641,
                                                       attrKey,
                                                       -2147483641));
            return;
		}

		STExtendedAttribute attr =
			new STExtendedAttribute(attrKey,attrContent);
		pm.processPlacesEvent(new PlaceMemberEvent(pm,
		                                           -2147483647,attr));
	}

	/**
	 * A declined invitation carries the user instance and a decline code, both passed to the place
	 * event.
	 */
	private void handleInviteDeclined(Place p, NdrInputStream in) {
		STUserInstance inviter;
		int declineCode;
		try {
			inviter = new STUserInstance(in);
			declineCode = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		p.processPlacesEvent(new PlaceEvent(p,
		                                    -2147483637,
                                            inviter,declineCode));
	}

	/**
	 * Reply to addAllowedUsers: section id and status. Nothing is raised on success.
	 */
	private void handleAddAllowedUsersFailed(Place p, NdrInputStream in) {
		Integer sectionId;
		int errCode;
		try {
			sectionId = new Integer(in.readInt());
			errCode = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		if (STError.VpkFailed(errCode)) {
            PlacesEvent evt;
            PlaceMember src;
            // sectionId 0 refers to the place itself
            if (sectionId.intValue() == 0) {
                evt = new PlaceEvent(p,
                                     -2147483636,
                                     errCode);
                src = p;
            } else {
                src = p.getMember(sectionId);
                evt = new SectionEvent(src,
                                       -2147483645,
                                       errCode);
            }
			src.processPlacesEvent(evt);
        }
	}

	/**
	 * Same as handleAddAllowedUsersFailed with the remove-side event codes, -2147483635 for the
	 * place and -2147483644 for a section.
	 */
	private void handleRemoveAllowedUsersFailed(Place p, NdrInputStream in) {
		Integer sectionId;
		int errCode;
		try {
			sectionId = new Integer(in.readInt());
			errCode = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		if (STError.VpkFailed(errCode)) {
            PlacesEvent evt;
            PlaceMember src;
            // sectionId 0 refers to the place itself
            if (sectionId.intValue() == 0) {
                evt = new PlaceEvent(p,
                                     -2147483635,
                                     errCode);
                src = p;
            } else {
                src = p.getMember(sectionId);
                evt = new SectionEvent(src,
                                       -2147483644,
                                       errCode);
            }
			src.processPlacesEvent(evt);
        }
	}

	/**
	 * Status of a sendToMember request. It is reported on the destination member whether the
	 * status shows success or failure.
	 */
	private void handleSendToMember(Place p, NdrInputStream in) {
		Integer receiverId = null;
		int errCode = 0;
		try {
			receiverId = new Integer(in.readInt());
			errCode = in.readInt();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
		PlaceMember dest = p.getMember(receiverId);
		dest.processPlacesEvent(new PlaceMemberEvent(dest,
		                                             -2147483642,errCode));
	}

	/**
	 * Payload: sender id, receiver id, then the inner message bytes built by buildTextMessage or
	 * buildDataMessage on the sender's side.
	 */
	private void handleMsgFromMember(Place p, NdrInputStream in) {
		Integer sourceId,receiverId;
		byte[] msg;
		try {
			sourceId = new Integer(in.readInt());
			receiverId = new Integer(in.readInt());
			msg = in.readBytes();
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}

		PlaceMember sender = p.getMember(sourceId);
		// Messages from an unknown sender are queued on the place. A properties request is sent
		// only when addMessage returns false, and handleGetProperties replays the queue once the
		// sender is loaded.
		if (null == sender) {
			// don't know anything about the sender, ask for its properties
			if (!p.addMessage(new IncomingMessage(sourceId,receiverId,msg)))
				getProperties(p,sourceId);
			return;
		}

		dispatchIncomingMessage(p,sender,receiverId,msg);
	}

	/**
	 * Decodes the inner header: 1 is text and 2 is typed data. Any other header is ignored without
	 * logging.
	 */
	private void dispatchIncomingMessage(Place p, PlaceMember sender,
	                                     Integer receiverId, byte[] msg)
	{
		NdrInputStream in = new NdrInputStream(msg);
		try {
			int header = in.readInt();
			switch (header) {
			case 1: {
				String txt =  in.readUTF();
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, this.getClass().getName(), "dispatchIncomingMessage",
                                  "Text message received for place [" + p.getName()
                                  + "::" + p.getPlaceId() + "] from [" + sender + "]"
                                  + " msg length [" + txt.length() + "]");
                }
				textMessageReceived(p,sender,receiverId,txt);
				break;
			}
			case 2: {
				int type = in.readInt();
				byte[] dat = in.readBytes();
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, this.getClass().getName(), "dispatchIncomingMessage",
                                  "Data message received for place [" + p.getName()
                                  + "::" + p.getPlaceId() + "] from [" + sender + "]"
                                  + " data length [" + dat.length + "]");
                }
			    dataMessageReceived(p,sender,receiverId,type,dat);
				break;
			}
			}
		} catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
		}
	}

	/**
	 * Receiver id 0 gives scope 3, a section gives 2 and a user gives 1. An unknown destination
	 * gives -1, which is still delivered to myself.
	 */
	private void textMessageReceived(Place p, PlaceMember sender,
	                                 Integer receiverId, String txt)
	{
		int scope = getScope(p,receiverId);
		MyselfInPlace myself = p.getMyselfInPlace();
		myself.processPlacesEvent(new MyselfEvent(myself,
		                                          -2147483647,
		                                          sender,scope,txt));
	}

	private void dataMessageReceived(Place p, PlaceMember sender,
	                                 Integer receiverId, int type, byte[] dat)
	{
		int scope = getScope(p,receiverId);
		MyselfInPlace myself = p.getMyselfInPlace();
		myself.processPlacesEvent(new MyselfEvent(myself,
		                                          -2147483646,
		                                          sender,scope,type,dat));
	}

	/**
	 * Status reply to setAttribute: member id, status, key. The status goes to the member whether
	 * it shows success or failure; unknown members are only logged.
	 */
	private void handleSetAttr(Place p, NdrInputStream in) {
		int          errCode = -1;
		int          attrKey = -1;
		Integer      memberId = null;

		try {
			memberId = new Integer(in.readInt());
			errCode = in.readInt();
			attrKey = in.readInt();
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		PlaceMember pm = p.getMember(memberId);
		if (null == pm) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleSetAttr",
                              "Places: Attr change failed on an unknown member");
            }
			return;
		}

		pm.processPlacesEvent(new PlaceMemberEvent(pm,
		                                           -2147483640, attrKey,errCode));
	}

	/**
	 * Status reply to removeAttribute, same layout and handling as handleSetAttr with a different
	 * event code.
	 */
	private void handleRemoveAttr(Place p, NdrInputStream in) {
		int          errCode = -1;
		int          attrKey = -1;
		Integer      memberId = null;

		try {
			memberId = new Integer(in.readInt());
			errCode = in.readInt();
			attrKey = in.readInt();
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		PlaceMember pm = p.getMember(memberId);
		if (null == pm) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleRemoveAttr",
                              "Places: Attr remove failed on an unknown member");
            }
			return;
		}

		pm.processPlacesEvent(new PlaceMemberEvent(pm,
		                                           -2147483639, attrKey,errCode));
	}

	/**
	 * Type-20 sub-types: 0 snapshot, 1 change on a subscribed member, 2 subscribe status, 3
	 * unsubscribe. 2 and 3 match the sub-operations subscribeOnMember and unsubscribeOnMember
	 * send.
	 */
	private void handleEventMembers(Place p, NdrInputStream in) {
		short  eventType;
		try {
			eventType = in.readShort();
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		switch (eventType) {
		case 0:
			handleSnapshot(p,in);
			break;

		case 1:
			handleEventOnSubscribedMember(p,in);
			break;

		case 2:
			handleSubscribe(p,in);
			break;

		case 3:
			handleUnsubscribe(p,in);
			break;

		default:
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventMembers",
                              "Places: Got an unknown eventMembers event.");
            }
			break;
		}
	}

	/**
	 * The first full state after a subscription. Three mark blocks follow one another: the ids,
	 * the counts, then the member records, followed by an attribute block.
	 */
	private void handleSnapshot(Place p, NdrInputStream in) {
		Integer                memberId = null;
		Vector                 sectionContents = new Vector();
		int                    subscriberId = -1;
		int                    memberCount, attributeCount;
		UserInPlace[]          sectionMembers;
		PlaceMember            member;

		try {
			// read in memberId, subscriberId
			in.loadMark();
			memberId = new Integer(in.readInt());
			subscriberId = in.readInt();
			in.skipMarks();

			// Only a snapshot echoing the subscriber id recorded by subscribeOnMember is accepted.
			// A member that is no longer pending, or one re-subscribed with a new id, drops the
			// old snapshot here.
			if (p.getWaitingSubscriber(memberId) != subscriberId) {
				// We're no longer waiting for this event
				return;
			}
			p.removeWaitingSubscriber(memberId);
			// subscription success. go with the processing.
			p.addSubscriber(memberId,subscriberId);

			member = p.getMember(memberId);

			// read in the list of members
			in.loadMark();
			memberCount = in.readInt();
			attributeCount = in.readInt();
			in.skipMarks();

			in.loadMark();
			// Users are collected so their section gets a single batched SectionEvent afterwards;
			// sections and activities are announced one by one through memberAdded. For example,
			// memberCount 3 with two users and one activity gives one activity event inside the
			// loop and one SectionEvent with two users afterwards.
			for (int i=0; i<memberCount; i++) {
				PlaceMember m = loadMember(p,in,memberId);
				if (m instanceof UserInPlace)
					sectionContents.addElement(m);
				else
					memberAdded(p,m);
			}
			in.skipMarks();

			// read in the attributes
			in.loadMark();
			// Each attribute of the subscribed member raises its own event on that member.
			for (int i=0; i<attributeCount; i++) {
				STExtendedAttribute attr = new STExtendedAttribute(in);
				member.processPlacesEvent(new PlaceMemberEvent(member,
				                                               -2147483647,
				                                               attr));
			}
			in.skipMarks();
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		// create sectionContents event
		if (0 != sectionContents.size())  {
		    sectionMembers = new UserInPlace[sectionContents.size()];
		    sectionContents.copyInto(sectionMembers);
            member.processPlacesEvent(new SectionEvent(member,
                                         -2147483647,
                                         sectionMembers));
		}
	}

	/**
	 * Subscribe status: member id, subscriber id, status. A reply whose subscriber id differs from
	 * the pending one is ignored, as in handleSnapshot.
	 */
	private void handleSubscribe(Place p, NdrInputStream in) {
		int                          errCode = 0;
		Integer                      subscribeId = null;
		int                          subscriberId = -1;
		PlaceMember                  member;

		try {
			subscribeId = new Integer(in.readInt());
			subscriberId = in.readInt();
			errCode = in.readInt();
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		if (p.removeWaitingSubscriber(subscribeId) != subscriberId) {
			// we were waiting for someone else
			return;
		}

		// subscription success or failure. go with the processing.
		member = p.getMember(subscribeId);
		if (null == member) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleSubscribe",
                              "Places: Subscribe failed on an unknown member");
            }
			return;
		}
		member.processPlacesEvent(new PlaceMemberEvent(member,
		                                               -2147483645, errCode));
	}

	/**
	 * The single id read here is used both to clear the subscription and as the member id to
	 * remove.
	 */
	private void handleUnsubscribe(Place p, NdrInputStream in) {
		Integer                      subscriberId;

		try {
			subscriberId = new Integer(in.readInt());
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}

		// We're no longer subscribed, waiting, or anything else.
		p.removeSubscriber(subscriberId);

		// remove the member
		PlaceMember sectionOrMember = p.removeMember(subscriberId);
	    if (null == sectionOrMember) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleUnsubscribe",
                              "Places: unsubscribe failed on an unknown member");
            }
			return;
		}
		// determine which event to dispatch
		if (sectionOrMember instanceof UserInPlace) {
			UserInPlace sm = (UserInPlace) sectionOrMember;
			PlaceMember section = sm.getSection();
			section.processPlacesEvent(new SectionEvent(section,
			                                            -2147483646,sm));
		} else if (sectionOrMember instanceof Section) {
			p.processPlacesEvent(new PlaceEvent(p,
			                                    -2147483638,
			                                    (Section) sectionOrMember));
		} else if (sectionOrMember instanceof Activity) {
			p.processPlacesEvent(new PlaceEvent(p,
			                                    -2147483640,
			                                    (Activity) sectionOrMember));
		} else {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "handleUnsubscribe",
                              "Places: Unknown member unsubscribed");
            }
		}
	}

	private void handleEventActivity(Place p, NdrInputStream in) {
		// The activity event is read and otherwise ignored.
        try {
            // Read activityEvent
            int activityEvent = in.readShort();
            // Read subscriberId
            Integer subscriberId = new Integer(in.readInt());
            // Read checkOk
            int checkOk = in.readInt();
        } catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return;
        }
	}

	/**
	 * Change on a subscribed member: short event type and destination member id first. Event types
	 * other than 0, 1, 3 and 4 are ignored.
	 */
	private void handleEventOnSubscribedMember(Place     p, NdrInputStream  in) {
		short  eventType;
		PlaceMember                  dest;
		PlaceMember                  member;
		Integer                      destId = null;

		try {
			eventType = in.readShort();
			destId = new Integer(in.readInt());
		} catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return;
		}
        // Events for members that unsubscribeOnMember has already cleared, or that were never
        // subscribed, are dropped.
        if (!p.isSubscribed(destId)) {
			// Not interested in this event, we have unsubscribed
			return;
		}
		dest = p.getMember(destId);

		// Type 0 adds a member under the destination; loadMember returns null for a place record
		// or an unknown type.
		if (eventType == 0) {
			member = loadMember(p,in,destId);
			if (member == null) {
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventOnSubscribedMember",
                                  "Places: Type mismatch on add member");
                }
				return;
			}
			memberAdded(p,member);
		} else if (eventType == 1)
		{
			PlaceMember pm;
			Integer memberId;
			try {
				memberId = new Integer(in.readInt());
			} catch (IOException e) {
                if (m_logger.isLoggable(Level.WARNING)) {
                    m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
                }
                return;
			}
			pm = p.removeMember(memberId);
			if (null == pm)
				return;

			PlacesEvent event = null;
	        if (pm instanceof UserInPlace) {
	            UserInPlace sm = (UserInPlace) pm;
				event = new SectionEvent((Section) dest,
				                         -2147483646, sm);
	        } else if (pm instanceof Section) {
				event = new PlaceEvent(p,
				                       -2147483638, (Section) pm);
	        } else if (pm instanceof Activity) {
				event = new PlaceEvent(p,
				                       -2147483640, (Activity) pm);
	        } else {
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, this.getClass().getName(), "handleEventOnSubscribedMember",
                                  "Places: Unknown member on delete member");
                }
				return;
	        }
	        dest.processPlacesEvent(event);
		} else if (eventType == 4)
		{
			STExtendedAttribute attr;
			try {
				attr = new STExtendedAttribute(in);
				Integer memberId = new Integer(in.readInt());
			} catch (IOException e) {
                if (m_logger.isLoggable(Level.WARNING)) {
                    m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
                }
                return;
			}
			dest.processPlacesEvent(new PlaceMemberEvent(dest,
			                                             -2147483647,attr));
		} else if (eventType == 3)
		{
			Integer memberId;
			int     attributeKey;

			try {
				attributeKey = in.readInt();
				memberId = new Integer(in.readInt());
			} catch (IOException e) {
                if (m_logger.isLoggable(Level.WARNING)) {
                    m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
                }
                return;
			}
			dest.processPlacesEvent(new PlaceMemberEvent(dest,-2147483646, attributeKey));
		}
	}

    /**
     * Reads one member record inside a mark block: member id, short record type, then fields for
     * that type. Types 2, 3 and 4 build or reuse a PlaceMember and add it to the place. Type 1
     * describes the place itself and only raises a PlaceEvent with its details, and it and any
     * unknown type return null.
     */
    private PlaceMember loadMember(Place     p,
                                   NdrInputStream in,
                                   Integer            memberOfId) {
        short  type;
        PlaceMember   member = null;

        try {
            in.loadMark();
            Integer memberId = new Integer(in.readInt());
            type = in.readShort();
            switch (type) {
            case 1: {
                String            branchId = in.readUTF();
                boolean           childrenShown = in.readBoolean();
                boolean           channelEncrypted = in.readBoolean();
                int               flags = in.readInt();
                String            publicProperties = in.readUTF();

                p.processPlacesEvent(new PlaceEvent(p,
                                                    -2147483647,
                                                    branchId,
                                                    p.getMySection(),
                                                    p.getEncLevel(),
                                                    channelEncrypted,
                                                    childrenShown,
                                                    flags,
                                                    publicProperties));
                break;
            }
            case 2: {
                int       flags = in.readInt();
                Section   mySection = p.getMySection();
                // A record for my own section reuses the existing Section object instead of
                // creating a new one.
                if (memberId.equals(mySection.getMemberId())) {
                    member = mySection;
                    break;
                }
                member = new Section(getSession(),p,
                                        memberId,
                                        flags);
                break;
            }
            case 3: {
                // read in STId
                STId            stid = new STId(in);
                // need to read in the loginId
                STLoginId       loginId = new STLoginId(in.readUTF(),stid.getCommunityName());
                String          publicProperties = in.readUTF();
                short           clientType = in.readShort();
                int             placesCapabilities = in.readInt();
                // read in the sectionId (if it exists)
                Integer         sectionId = memberOfId;
                // From protocol version 5 on, the record carries the user's section id; for
                // earlier versions the parent id passed in by the caller is used.
                if (p.getChannel().getProtocolVersion() >= 5)
                    sectionId = new Integer(in.readInt());

                Section sect = (Section) p.getMember(sectionId);

                MyselfInPlace myself = p.getMyselfInPlace();
                // A record for myself updates my section and reuses the MyselfInPlace object
                // instead of creating a separate UserInPlace.
                if (memberId.equals(myself.getMemberId())) {
                    // if this is me, use it.
                    myself.m_section = sect;
                    member = myself;
                    break;
                }
                member = new UserInPlace(getSession(),
                                           memberId,
                                           p,sect,stid,publicProperties,loginId,
                                           clientType,
                                           placesCapabilities);
                break;
            }
            case 4: {
                // read in activityType and activityData
                int             activityType = in.readInt();
                byte[]          activityData = in.readBytes();
                Integer         creatorId = new Integer(in.readInt());
                boolean         fSingleton = in.readBoolean();

                MyselfInPlace myself = p.getMyselfInPlace();
                // An activity counts as created by me when its creator id equals my member id.
                boolean         fCreatedByMe = myself.getMemberId().equals(creatorId);
                member = new Activity(getSession(),
                                          p,
                                          memberId,
                                          activityType,
                                          activityData,
                                          fCreatedByMe,
                                          fSingleton);
                break;
            }
            }
            // Skipping to the end of the mark block keeps the stream aligned for the next record
            // even if this type has fields not read here.
            in.skipMarks();
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,e.getLocalizedMessage(),e);
            }
            return(null);
        }

        if (member != null) {
            p.addMember(member);
        }
        return(member);
    }

    /**
     * Routes one new member's event: a user to its section as a one-element SectionEvent, and an
     * activity or section to the place.
     */
    private void memberAdded(Place p, PlaceMember m) {
        PlacesEvent  event = null;

        if (null == m) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "memberAdded",
                              "Places: OnAddMember with a null member.");
            }
            return;
        }

        if (m instanceof UserInPlace) {
            UserInPlace sm = (UserInPlace) m;
            UserInPlace [ ] array = new UserInPlace[1];
            array[0] = sm;

            // now dispatch the event
            PlaceMember dest = sm.getSection();
            event = new SectionEvent(dest,
                                     -2147483647,array);
            dest.processPlacesEvent(event);
        } else if (m instanceof Activity) {
            Activity        a = (Activity) m;
            event = new PlaceEvent(p,
                                   -2147483642, a);
            p.processPlacesEvent(event);
        } else if (m instanceof Section) {
            event = new PlaceEvent(p, -2147483639,
                    (Section) m);
            p.processPlacesEvent(event);
        }
    }

	/**
	 * Only the places service type flips the flag and raises a PlacesServiceEvent to listeners.
	 */
	public void serviceAvailable(ServiceEvent event) {
		if (event.getServiceType() != -2147483614)
		{
			return;
		}

		m_serviceUp = true;
		sendEvent(new PlacesServiceEvent(this,-2147483647));
	}


    /**
     * The channel's user data carries the place name, display name and place type. It opens with
     * service type -2147483614, protocol 33 and version 5 at the place's requested encryption
     * level, and the open result comes back through channelOpened or channelOpenFailed. Returns
     * null if encoding fails.
     */
    private Channel createPlacesChannel(Place p) {
        NdrOutputStream out = new NdrOutputStream();
        try {
            out.writeUTF(p.getName());
            out.writeUTF(p.getDisplayName());
            out.writeInt(p.getPlaceType());
        } catch (IOException exc) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING,exc.getLocalizedMessage(),exc);
            }
            return null;
        }

        Channel cnl = m_cnlService.createChannel(-2147483614,
                                                 33,    // protType
                                                 5,     // protVer
                                                 p.getRequestedEncLevel(),
                                                 out.toByteArray(), // user data
                                                 null); // Options

        // We need to listen to cnlEvents.
        cnl.addChannelListener(this);

        // open channel here
        cnl.open();

        // The listener was added before open() so that an open result reported during open() still
        // reaches this object.
        return cnl;
    }

    /**
     * Linear search over active places by place id; waiting places are not found. The table is
     * cloned first so the enumeration is not disturbed if a handler changes m_places during the
     * loop.
     */
    private Place getPlace( Integer placeId ) {
        Hashtable  htable = (Hashtable) m_places.clone();
        Enumeration places = htable.elements();
        while (places.hasMoreElements()) {
            Place  p = (Place)places.nextElement();
            if (p.getPlaceId().equals(placeId))
                return(p);
        }
        return(null);
    }

    /**
     * Maps the receiver to a scope number: 0 gives 3 (whole place), a Section gives 2, a
     * UserInPlace gives 1. Unknown or other members give -1. For example, receiver 0 returns 3
     * without any member lookup.
     */
    private int getScope (Place p, Integer receiverId) {
        if (receiverId.intValue() == 0)
            return(3);
        PlaceMember destMember = p.getMember(receiverId);
        if (null == destMember) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "getScope",
                              "Places: Got a message to an unknown destination");
            }
            return(-1);
        }

        if (destMember instanceof Section)
            return(2);
        if (destMember instanceof UserInPlace)
            return(1);
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "getScope",
                          "Places: can't get the message scope.");
        }
        return(-1);
    }

	/**
	 * Places events go to processPlacesEvent; all others go to the base component handling.
	 */
	public void processSTEvent(STEvent event) {
		if (event instanceof PlacesEvent) {
			processPlacesEvent((PlacesEvent) event);
		} else {
			super.processSTEvent(event);
		}
	}

	/**
	 * Dispatches on the event's class to the matching handler. An event of none of these four
	 * classes is left unhandled.
	 */
	protected void processPlacesEvent(PlacesEvent event) {
		if (event instanceof PlaceEvent) {
			processPlaceEvent((PlaceEvent) event);
		} else if (event instanceof PlaceMemberEvent) {
			processPlaceMemberEvent((PlaceMemberEvent) event);
		} else if (event instanceof SectionEvent) {
			processSectionEvent((SectionEvent) event);
		} else if (event instanceof MyselfEvent) {
			processMyselfEvent((MyselfEvent) event);
		}
	}

	/**
	 * Turns application place requests into channel operations and marks each handled event
	 * consumed. Ids 6 and 7 pass section 0, so the allowed-user change applies to the place
	 * itself. Other ids stay unconsumed.
	 */
	protected void processPlaceEvent(PlaceEvent pe) {
		switch (pe.getId()) {
		case 1:
			enterPlace((Place) pe.getSource());
			pe.setConsumed(true);
			break;

		case 2:
			leavePlace(pe.getPlaceId(),pe.getReason());
			pe.setConsumed(true);
			break;

		case 4:
			addActivity(pe.getPlaceId(),pe.getType(),pe.getData());
			pe.setConsumed(true);
			break;

		case 5:
			invite15Client(pe.getPlaceId(),pe.getUser(),pe.getInviteText(),pe.getAutoInvite());
			pe.setConsumed(true);
			break;

		case 6:
			addAllowedUsers(pe.getPlaceId(),new Integer(0),pe.getAllowedUsers());
			pe.setConsumed(true);
			break;

		case 7:
			removeAllowedUsers(pe.getPlaceId(),new Integer(0),pe.getAllowedUsers());
			pe.setConsumed(true);
			break;

		case 8:
			setMyIdInActivity(pe.getPlaceId(),pe.getActivityId(),
			                  pe.getIdInActivity());
			pe.setConsumed(true);
			break;
		}
	}

	/**
	 * Member-level requests: ids 1 and 2 subscribe and unsubscribe, 3 and 4 send text and data, 5
	 * to 7 work on attributes. Id 8 re-raises the listener on the member itself with a new event.
	 */
	protected void processPlaceMemberEvent(PlaceMemberEvent pe) {
		switch (pe.getId()) {
		case 1:
			subscribeOnMember(pe.getPlaceId(),pe.getMemberId());
			pe.setConsumed(true);
			break;

		case 2:
			unsubscribeOnMember(pe.getPlaceId(),pe.getMemberId());
			pe.setConsumed(true);
			break;

		case 3:
			sendText(pe.getPlaceId(),pe.getMemberId(),pe.getText());
			pe.setConsumed(true);
			break;

		case 4:
			sendData(pe.getPlaceId(),pe.getMemberId(),pe.getType(),pe.getData());
			pe.setConsumed(true);
			break;

		case 5:
			setAttribute(pe.getPlaceId(),pe.getMemberId(),pe.getAttribute());
			pe.setConsumed(true);
			break;

		case 6:
			removeAttribute(pe.getPlaceId(),pe.getMemberId(),pe.getAttributeKey());
			pe.setConsumed(true);
			break;

		case 7:
			getAttributeContent(pe.getPlaceId(),pe.getMemberId(),pe.getAttributeKey());
			pe.setConsumed(true);
			break;

		case 8:
			PlaceMember m = pe.getMember();
			m.processPlacesEvent(new PlaceMemberEvent(m,
			                                          -2147483638,pe.getListener()));
			pe.setConsumed(true);
			break;
		}
	}

	/**
	 * Section-level allowed-user changes use the section's own id, unlike the place-level ones
	 * that pass 0.
	 */
	protected void processSectionEvent(SectionEvent se) {
		switch (se.getId()) {
		case 1:
			addAllowedUsers(se.getPlaceId(),se.getSectionId(),se.getAllowedUsers());
			se.setConsumed(true);
			break;

		case 2:
			removeAllowedUsers(se.getPlaceId(),se.getSectionId(),se.getAllowedUsers());
			se.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1, a section change for myself, is acted on; the result returns through
	 * handleNavigate.
	 */
	protected void processMyselfEvent(MyselfEvent me) {
		switch (me.getId()) {
		case 1:
			changeSection(me.getPlaceId(),me.getSectionId());
			me.setConsumed(true);
			break;
		}
	}
}
