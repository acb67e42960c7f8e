/*
 * Runs each place over its own channel and turns place requests and server replies into events.
 * registerPlace opens a channel and keeps the place in pendingPlaces; channelOpened then moves it
 * to openPlaces and sends the entry request, while channelOpenFailed reports the failure. Incoming
 * channel messages are routed by message type to parser methods. These read NDR fields in a fixed
 * order and deliver events to the place, one of its members, or the local user's MyselfInPlace.
 * Outgoing requests arrive as PlacesEvents through processSTEvent, are matched by event id, and
 * are encoded onto the place's channel. Login and service callbacks keep serviceUp current, and
 * subscriptions are tracked per place with activity and pending indexes that map member ids to
 * request ids.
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

/**
 * Acts as a login, service and channel listener at once, so a single instance receives all
 * community and channel callbacks for every place it manages.
 */
class PlacesComponent extends STCompImpl implements
	LoginListener, ServiceListener, ChannelListener
{

    // Private Variables

    private boolean serviceUp;
    /**
     * Set either in the constructor or later in componentLoaded, whichever first finds a
     * CommunityService; channelClosed, loggedIn and stop call it without a null check.
     */
    private CommunityService communityService;
    /**
     * Used only by openChannel to create place channels; start asserts that it has been set.
     */
    private ChannelService channelService;
    /**
     * Maps each opened Channel to its Place. Entries are added in channelOpened and removed in
     * channelClosed, and it is the only map that findPlace and channelMsgReceived consult.
     */
    private Hashtable openPlaces = new Hashtable();
    /**
     * Holds places whose channel was created by registerPlace but has not yet been reported open
     * or failed; channelOpened and channelOpenFailed each remove the entry.
     */
    private Hashtable pendingPlaces;

    // Constructors

    public PlacesComponent (STSession session) throws DuplicateObjectException
    {
        // The constructor can throw DuplicateObjectException.
        super("Places", session);
        pendingPlaces = new Hashtable();
        serviceUp = false;
        // Both services are looked up under the same name, so a single loaded object is cast to
        // both interfaces; if nothing is loaded yet, both stay null until componentLoaded assigns
        // them.
        channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
        communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
        // Listeners are attached here only when the service already exists; otherwise
        // componentLoaded attaches them when the service arrives.
        if (communityService != null)
        {
            communityService.addServiceListener(this);
            communityService.addLoginListener(this);
        }
    }

    public void serviceAvailable(ServiceEvent e)
    {
        // Only this service type counts; as an int the hex literal equals -2147483614, the same
        // service type used for sensing and for place channels, and events for other types are
        // ignored.
        if (e.getServiceType() != 0x80000022) return;
        serviceUp = true;
        sendEvent(
            new PlacesServiceEvent(this, PlacesServiceEvent.SERVICE_AVAILABLE)
        );
    }

    /**
     * Unknown place ids are dropped silently. The text is wrapped with tag 1 by encodeText and
     * sent as channel message 3 through sendToMember.
     */
    public void sendTextMessage(
        Integer placeId, Integer toMemberId, String text)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        sendToMember(place, toMemberId, encodeText(text));
    }

    /**
     * Maps event ids to outgoing channel requests. Each handled id marks the event consumed; any
     * other id returns and leaves the event unconsumed for other handlers.
     */
    protected void handlePlaceEvent(PlaceEvent e)
    {
        int code = e.getId();
        switch (code)
        {
        case 6:
            // A target id of 0 addresses the place itself. A failure reply to this message 50
            // comes back through handleUserError, which turns destination 0 into a place event.
            sendUsers(
                e.getPlaceMemberId(),
                new Integer(0),
                e.getUsers()
            );
            e.setConsumed(true);
            break;
        case 7:
            // Uses the same target id 0 as case 6; failure replies arrive as message 51 and are
            // handled by handleErrorReport.
            sendRemoveUsers(
                e.getPlaceMemberId(),
                new Integer(0),
                e.getUsers()
            );
            e.setConsumed(true);
            break;
        case 5:
            sendUserInfo(
                e.getPlaceMemberId(),
                e.getUser(),
                e.getInviteText(),
                e.isSendNotice()
            );
            e.setConsumed(true);
            break;
        case 4:
            sendData(
                e.getPlaceMemberId(),
                e.getDataType(),
                e.getData()
            );
            e.setConsumed(true);
            break;
        case 8:
            sendStringValue(
                e.getPlaceMemberId(),
                e.getActivityOwnerId(),
                e.getNewName()
            );
            e.setConsumed(true);
            break;
        case 1:
            // The event's source must be a Place, because it is cast directly and its channel is
            // opened here.
            registerPlace((Place) e.getSource());
            e.setConsumed(true);
            break;
        case 2:
            // Only closes the channel; the place learns the outcome later from channelClosed.
            closeChannel(e.getPlaceMemberId(), e.getReason());
            e.setConsumed(true);
            break;
        default:
            return;
        }
    }

    /**
     * Places events go to this component's own dispatcher; every other event type falls back to
     * the base component.
     */
    public void processSTEvent(STEvent e)
    {
        if (e instanceof PlacesEvent)
            dispatchEvent((PlacesEvent) e);
        else super.processSTEvent(e);
    }

    /**
     * Decodes message 20 by its leading short subtype. Subtypes 2 and 3 answer the subscribe and
     * unsubscribe requests that subscribeMember and unsubscribeMember send on the same message
     * type, subtype 0 carries a member batch, and subtype 1 carries an incremental update.
     */
    private void handleMembersEvent(Place place, NdrInputStream in)
    {
        int type = 0;
        try
        {
            // If the subtype cannot be read, the whole message is dropped.
            type = in.readShort();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        switch (type)
        {
        case 0:
            handlePlaceMemberBatch(place, in);
            break;
        case 2:
            handleSubscribeResult(place, in);
            break;
        case 1:
            handleMemberUpdate(place, in);
            break;
        case 3:
            handleUnsubscribe(place, in);
            break;
        default:
            Debug.println("Places: Got an unknown eventMembers event.");
            break;
        }
    }

    /**
     * The sender must already be a known member or the data is dropped. The destination scope is
     * computed first and may be -1 for an unknown target; the data is still delivered to the local
     * user's MyselfInPlace in that case.
     */
    private void notifyBinaryMessage(
        Place place, Integer fromId, Integer toId, int type, byte array[])
    {
        int dest = getMessageScope(place, toId);
        PlaceMember pm = place.getMember(fromId);

        if (pm == null)
        {
            Debug.println("Places: Received a message from an unknown member");
            return;
        }

        MyselfInPlace myself = place.getMyselfInPlace();
        myself.processPlacesEvent(
            new MyselfEvent(
                myself,
                MyselfEvent.DATA_RECEIVED,
                pm,
                dest,
                type,
                array
            )
        );
    }

    /**
     * Follows the same path as notifyBinaryMessage but raises TEXT_RECEIVED with the decoded
     * string; a -1 scope still reaches the local user.
     */
    private void notifyTextMessage(
        Place place, Integer fromId, Integer toId, String text)
    {
        int dest = getMessageScope(place, toId);
        PlaceMember pm = place.getMember(fromId);

        if (pm == null)
        {
            Debug.println("Places: Received a message from an unknown member");
            return;
        }

        MyselfInPlace myself = place.getMyselfInPlace();
        myself.processPlacesEvent(
            new MyselfEvent(
                myself,
                MyselfEvent.TEXT_RECEIVED,
                pm, dest, text)
        );
    }

    /**
     * Handles message 51, the reply to sendRemoveUsers. The destination id is read first, then the
     * error. Only codes that STError.VpkFailed marks as failures raise an event: destination 0
     * goes to the place, and any other id goes to that member as a SectionEvent.
     */
    private void handleErrorReport(Place place, NdrInputStream in)
    {
        Integer destId = new Integer(0);
        int error = 0;

        try
        {
            destId = new Integer(in.readInt());
            error = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if ( STError.VpkFailed(error))
        {
            PlaceMember dest;
            PlacesEvent e;
            if (destId.intValue() == 0)
            {
                int code = -2147483635;
                // Destination 0 means the request targeted the whole place, matching the 0 that
                // handlePlaceEvent writes as the target.
                dest = place;
                e = new PlaceEvent(place, code, error);
            }
            else
            {
                int code = -2147483644;
                dest = place.getMember(destId);
                e = new SectionEvent(dest, code, error);
            }
            dest.processPlacesEvent(e);
        }
    }

    /**
     * Handles message 5. It reads a full user instance followed by an int protocol version, in
     * that order, and reports both to the place as INVITE_15_DECLINED. The outgoing invite sent by
     * sendUserInfo also uses message 5.
     */
    private void handleUserInstance(Place place, NdrInputStream in)
    {
        STUserInstance userInstance = null;
        int protoVer = 0;
        try
        {
            userInstance = new STUserInstance(in);
            protoVer = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        place.processPlacesEvent(
            new PlaceEvent(
                place,
                PlaceEvent.INVITE_15_DECLINED,
                userInstance, protoVer)
        );
    }

    /**
     * Only channels in openPlaces are served, so messages that arrive while a place is still
     * pending, or on foreign channels, are dropped. Each message type is parsed from a fresh NDR
     * stream over the payload, and types not listed in the switch are ignored.
     */
    public void channelMsgReceived(ChannelEvent e)
    {
        Channel channel = e.getChannel();
        Place place = (Place) openPlaces.get(channel);
        if (place == null) return;

        NdrInputStream in = new NdrInputStream(e.getData());
        int msgType = e.getMessageType();

        switch (msgType)
        {

        case 0:
            handleSectionSet(place, in);
            break;
        case 4:
            handleMessage(place, in);
            break;
        case 1:
            handleMyselfSection(place, in);
            break;
        case 3:
            handleMemberEvent(place, in);
            break;
        case 10:
            handleAttrChange(place, in);
            break;
        case 20:
            handleMembersEvent(place, in);
            break;
        case 2:
            handlePlaceInfo(place, in);
            break;
        case 5:
            handleUserInstance(place, in);
            break;
        case 21:
            handleActivityEvent(place, in);
            break;
        case 11:
            handleAttrRemove(place, in);
            break;
        case 12:
            handleAttrContent(place, in);
            break;
        case 30:
            handleRawEvent(place, in);
            break;
        case 50:
            handleUserError(place, in);
            break;
        case 51:
            handleErrorReport(place, in);
            break;
        }
    }

    /**
     * Only pending channels are reported. The place is removed from pendingPlaces so that a later
     * callback for the same channel finds nothing, and it receives ENTER_PLACE_FAILED with the
     * channel's reason.
     */
    public void channelOpenFailed(ChannelEvent e)
    {
        Channel channel = e.getChannel();
        if (pendingPlaces.containsKey(channel))
        {
            Place place = (Place) pendingPlaces.remove(channel);
            place.processPlacesEvent(
                new PlaceEvent(
                    place,
                    PlaceEvent.ENTER_PLACE_FAILED,
                    e.getReason())
            );
        }
    }

    /**
     * Handles message 1, the reply to changeSection. It reads the status first and then the
     * section id. On failure the place's section is left unchanged and CHANGE_SECTION_FAILED
     * carries the status; on success the place enters the new section before SECTION_CHANGED
     * reports place.getMySection().
     */
    private void handleMyselfSection(Place place, NdrInputStream in)
    {

        Integer sectionId;
        int status = 0;

        try
        {
            status = in.readInt();
            sectionId = new Integer(in.readInt());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        MyselfInPlace myself = place.getMyselfInPlace();


        if ( STError.VpkFailed(status))
        {
            myself.processPlacesEvent(
                new MyselfEvent( myself,
                    MyselfEvent.CHANGE_SECTION_FAILED,
                    status
                )
            );
            return;
        }

        place.enterSection(sectionId);

        myself.processPlacesEvent(
            new MyselfEvent(myself,
                MyselfEvent.SECTION_CHANGED,
                place.getMySection()
            )
        );
    }

    /**
     * Writes the target id, the user count, and each user's id in array order, then sends message
     * 50. An empty array still sends a count of 0. The final sendMsg flag is false here, as it is
     * for most requests in this class.
     */
    public void sendUsers(Integer placeId, Integer toId, STUser user[])
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(toId);
            out.writeInt(user.length);
            for (int i = 0; i < user.length; i++)
            {
                user[i].getId().dump(out);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 50,
            out.toByteArray(),
            false
        );
    }

    /**
     * Reads one member record of a batch or an add update. An already known member id returns the
     * existing object without parsing the rest, and skipMarks runs on that path too, so each
     * return leaves the stream at the end of the record. Record type 4 builds an Activity, 2 a
     * Section and 3 a user. Any other type, or an IOException, yields null, and nothing is added.
     * Only newly built members are added to the place.
     */
    private PlaceMember readMember(
        Place place, NdrInputStream in, Integer batchId)
    {
        PlaceMember pm;
        try
        {
            in.loadMark();
            Integer memberId = new Integer(in.readInt());
            pm = place.getMember(memberId);

            if (pm != null)
            {
                in.skipMarks();
                return pm;
            }
            int type = in.readShort();

            switch (type)
            {
            case 4:
                {
                    // Activity fields are read in this order: activity type, creation bytes,
                    // creator id, accept flag. The created-by-me flag is true only when the
                    // creator id equals the local user's member id.
                    int actType = in.readInt();
                    byte[] creationData = in.readBytes();
                    Integer creatorId = new Integer(in.readInt());
                    boolean acceptInvites = in.readBoolean();
                    pm =
                        new Activity(
                            getSession(),
                            place,
                            memberId,
                            actType,
                            creationData,
                            place.getMyselfInPlace().getMemberId().equals(
                                creatorId),
                            acceptInvites
                        );
                    break;
                }
            case 2:
                {
                    int count = in.readInt();
                    pm = new Section(getSession(), place, memberId, count);
                    break;
                }
            case 3:
                {
                    STId userId = new STId(in);
                    STLoginId loginId =
                    new STLoginId(in.readUTF(), userId.getCommunityName());
                    String userName = in.readUTF();
                    short userState = in.readShort();
                    int flags = 0;
                    // The trailing flags int is read only when bytes remain in the stream; records
                    // without it get flags 0.
                    if (in.available() != 0) flags = in.readInt();
                    // The new user's section is the batch's parent member, looked up by batchId
                    // and cast to Section.
                    Section s = (Section) place.getMember(batchId);
                    UserInPlace myself = place.getMyselfInPlace();
                    if (memberId.equals(myself.getMemberId()))
                    {
                        // The local user is reused instead of creating a new member
                        myself.section = s;
                        pm = myself;
                    }
                    else
                        pm = new UserInPlace(getSession(),
                            memberId, s, userId, userName,
                            loginId, userState, flags);
                    break;
                }
            default:
                break;
            }
            in.skipMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        if ( pm != null) place.addMember(pm);

        return pm;
    }

    /**
     * Handles message 20 subtype 1. Updates are accepted only for parents in the pending index,
     * which handlePlaceMemberBatch fills and unsubscribeMember or handleUnsubscribe clear. The
     * semantics value picks the action: 0 adds, 1 deletes, 4 sets an attribute and 3 deletes one.
     * Any other value is ignored. All resulting events go to the parent member pm rather than to
     * the place.
     */
    private void handleMemberUpdate(Place place, NdrInputStream in)
    {

        int semantics = 0;
        Integer memberId;
        try
        {
            semantics = in.readShort();
            memberId = new Integer(in.readInt());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if (!place.hasPendingIndex(memberId))
            return;

        PlaceMember pm = place.getMember(memberId);

        if (semantics == 0) //ADD
        {
            // The parent id doubles as batchId, so a user added here is placed in the parent
            // section.
            PlaceMember added = readMember(place, in, memberId);
            if (added == null)
            {
                Debug.println("Places: Type mismatch on add member");
                return;
            }
            else
            {
                handleAddMember(place, added);
            }
        }

        else if (semantics == 1) //DELETE
        {
            Integer toDelete;
            try
            {
                toDelete = new Integer(in.readInt());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            // A member id that is already unknown produces no event.
            PlaceMember removed = place.removeMember(toDelete);
            if (removed == null) return;

            PlacesEvent e = null;

            // Users are checked first, so removing the local MyselfInPlace, which is a
            // UserInPlace, also yields a SectionEvent on the parent.
            if (removed instanceof UserInPlace)
                e =
                    new SectionEvent(
                        (Section)pm,
                        -2147483646,
                        (UserInPlace) removed
                    );
            else if (removed instanceof Section)
                e =
                    new PlaceEvent(
                        place,
                        PlaceEvent.SECTION_REMOVED,
                        (Section) removed
                    );
            else if (removed instanceof Activity)
                e =
                    new PlaceEvent(
                        place,
                        PlaceEvent.ACTIVITY_REMOVED,
                        (Activity) removed
                    );
            else
            {
                Debug.println("Places: Unknown member on delete member");
                return;
            }

            pm.processPlacesEvent(e);
        }
        else if (semantics == 4) //SET
        {
            STExtendedAttribute attr;

            try
            {
                attr = new STExtendedAttribute(in);
                // The trailing int after the attribute is read and discarded so the stream is
                // consumed in order.
                new Integer(in.readInt());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            pm.processPlacesEvent(new PlaceMemberEvent(pm,
                    PlaceMemberEvent.ATTR_CHANGED,
                    attr));

        }
        else if (semantics == 3)
        {
            int key;
            try
            {
                key = in.readInt();
                new Integer(in.readInt());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            pm.processPlacesEvent(
                new PlaceMemberEvent(pm, PlaceMemberEvent.ATTR_DELETED, key));
        }
    }

    /**
     * Handles message 4. The outer fields are sender id, target id and a byte payload. The payload
     * is itself an NDR stream whose first int is a tag: 1 carries a UTF text and 2 carries an int
     * type plus bytes. This mirrors encodeText and encodeBinary, and other tags are ignored.
     */
    private void handleMessage(Place place, NdrInputStream in)
    {
        Integer fromId;
        Integer toId;
        byte data[];

        try
        {
            fromId = new Integer(in.readInt());
            toId = new Integer(in.readInt());
            data = in.readBytes();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        NdrInputStream stream = new NdrInputStream(data);
        try
        {
            int type = stream.readInt();
            switch (type)
            {
            case 1:
                notifyTextMessage(place, fromId, toId, stream.readUTF());
                break;
            case 2:
                notifyBinaryMessage(
                    place, fromId, toId,
                    stream.readInt(), stream.readBytes());
                break;
            default:
                break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 11, the reply to sendMemberValue. The fields are member id, version and
     * attribute key, in that order. Every such reply becomes DELETE_ATTR_FAILED for a known
     * member; no success event is raised here.
     */
    private void handleAttrRemove(Place place, NdrInputStream in)
    {
        Integer memberId;
        int version;
        int attrKey;

        try
        {
            memberId = new Integer(in.readInt());
            version = in.readInt();
            attrKey = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        PlaceMember pm = place.getMember(memberId);
        if (pm == null)
        {
            Debug.println("Places: Attr remove failed on an unknown member");
            return;
        }
        pm.processPlacesEvent(
            new PlaceMemberEvent(
                pm, PlaceMemberEvent.DELETE_ATTR_FAILED, attrKey, version));
    }

    /**
     * Uses the same layout as sendUsers but message 51, so a failure reply comes back through
     * handleErrorReport.
     */
    public void sendRemoveUsers(Integer placeId, Integer toId, STUser user[])
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(toId);
            out.writeInt(user.length);
            for (int i = 0; i < user.length; i++)
                user[i].getId().dump(out);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 51,
            out.toByteArray(),
            false
        );
    }

    /**
     * Only open places are handled. The event code depends on whether the place reports it was
     * entered, and the channel's reason is passed on. A service-unavailable reason also marks the
     * service down once, notifies listeners and asks the community service to sense it again.
     */
    public void channelClosed(ChannelEvent e)
    {
        Channel channel = e.getChannel();

        if (openPlaces.containsKey(channel))
        {
            Place place = (Place) openPlaces.remove(channel);

            int code =
                place.isInPlace() ?
                    -2147483645 :
                    -2147483646;

            place.processPlacesEvent(
                new PlaceEvent(place, code, e.getReason())
            );

            // The serviceUp guard means that when several places close for this reason,
            // SERVICE_UNAVAILABLE is sent only for the first of them.
            if (e.getReason() == STError.ST_SERVICE_NONAVAIL
                && serviceUp == true)
            {
                serviceUp = false;

                sendEvent(
                    new PlacesServiceEvent(
                        this, PlacesServiceEvent.SERVICE_UNAVAILABLE)
                );

                // Sensing again lets serviceAvailable mark the service up and notify listeners
                // when the server returns.
                communityService.senseService(
                    -2147483614);
            }
        }
    }

    /**
     * Sends message 60 with the string first and the member id second. handlePlaceEvent case 8
     * passes the activity owner id and the new name.
     */
    public void sendStringValue(Integer placeId, Integer memberId, String string)
    {
        Place place = findPlace(placeId);
        if (place == null) return;

        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeUTF(string);
            out.writeInt(memberId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        place.getChannel().sendMsg(
            (short) 60,
            out.toByteArray(),
            false
        );
    }

    /**
     * Handles message 2, the place information sent after entry. A first marked block holds a
     * discarded int and a status; a failure status ends processing silently. A second block
     * re-reads its leading int and a type short, and only type 1 is parsed further. Note that
     * displayEnter is read before sendNotice, but the event constructor takes them in the opposite
     * order.
     */
    private void handlePlaceInfo(Place place, NdrInputStream in)
    {
        int status = 0;
        try
        {
            in.loadMark();
            new Integer(in.readInt());
            status = in.readInt();
            in.skipMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if ( STError.VpkFailed(status))
        {
            return;
        }

        try
        {
            in.loadMark();
            in.readInt();
            int type = in.readShort();
            if (type != 1)
            {
                return;
            }
            String description = in.readUTF();
            boolean displayEnter = in.readBoolean();
            boolean sendNotice = in.readBoolean();
            int publish = in.readInt();
            String meeting = in.readUTF();
            // The event reuses the section set by handleSectionSet and the encryption level
            // recorded in channelOpened.
            place.processPlacesEvent(
                new PlaceEvent(place,
                    PlaceEvent.PLACE_ENTERED,
                    description,
                    place.getMySection(),
                    place.getEncLevel(),
                    sendNotice,
                    displayEnter,
                    publish,
                    meeting
                )
            );
            in.skipMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Acts only on members whose batch has arrived, meaning they are in the pending index. It
     * removes the index before sending so that later updates for that member are dropped by
     * handleMemberUpdate. It then sends message 20 subtype 3 with the member id and false.
     */
    private void unsubscribeMember(Integer placeId, Integer parentId)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        if (!place.hasPendingIndex(parentId))
            return;

        place.removePendingIndex(parentId);

        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeShort(3);
            out.writeInt(parentId);
            out.writeBoolean(false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 20,
            out.toByteArray(),
            false
        );
    }

    /**
     * Target id 0 returns 3 without any lookup. A section returns 2 and a user returns 1; since
     * MyselfInPlace is a UserInPlace, a message addressed to the local user gets 1. An unknown id,
     * or another member kind such as an activity, returns -1.
     */
    private int getMessageScope(Place place, Integer toId)
    {
        if (toId.intValue() == 0)
            return 3;

        PlaceMember toPm = place.getMember(toId);
        if (toPm == null)
        {
            Debug.println("Places: Got a message to an unknown destination");
            return -1;
        }
        if (toPm instanceof Section)
            return 2;
        if (toPm instanceof UserInPlace)
            return 1;
        Debug.println("Places: can't get the message scope.");
        return -1;
    }

    /**
     * Handles message 12, the reply to requestAttribute. It reads the member id, an error code and
     * the key. A failure code raises GET_ATTR_FAILED with that error. Otherwise it reads the value
     * bytes; if that read fails, GET_ATTR_FAILED carries a fixed code instead. A successful read
     * raises ATTR_CHANGED with an attribute built from the key and bytes.
     */
    private void handleAttrContent(Place place, NdrInputStream in)
    {
        Integer memberId;
        int error;
        int attrKey;
        try
        {
            memberId = new Integer(in.readInt());
            error = in.readInt();
            attrKey = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        PlaceMember pm = place.getMember(memberId);
        if (pm == null)
        {
            Debug.println("PLACES:Got attribute content on an unknown member");
            return;
        }

        if ( STError.VpkFailed(error))
        {
            pm.processPlacesEvent(
                new PlaceMemberEvent(
                    pm,
                    PlaceMemberEvent.GET_ATTR_FAILED,
                    attrKey,
                    error
                )
            );
            return;
        }

        byte data[];
        try
        {
            data = in.readBytes();
        }
        catch (IOException e)
        {
            pm.processPlacesEvent(
                new PlaceMemberEvent(
                    pm,
                    PlaceMemberEvent.GET_ATTR_FAILED,
                    attrKey,
                    -2147483641
                )
            );
            return;
        }

        STExtendedAttribute attr = new STExtendedAttribute(attrKey, data);

        pm.processPlacesEvent(
            new PlaceMemberEvent(
                pm, PlaceMemberEvent.ATTR_CHANGED, attr));
    }

    /**
     * Reflects the last service or login callback; it starts false and is set true only by
     * serviceAvailable.
     */
    public boolean isServiceUp()
    {
        return serviceUp;
    }

    /**
     * Sends message 5 with the user id, the name, a login id, the invite text and the notice flag.
     * The login id is written only for STUserInstance values; other users write an empty string,
     * so the field count stays fixed.
     */
    public void sendUserInfo(
        Integer placeId,
        STUser user,
        String invText,
        boolean sendInvNotice)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();

        try
        {
            user.getId().dump(out);
            out.writeUTF(user.getName());
            if (user instanceof STUserInstance)
                out.writeUTF(((STUserInstance) user).getLoginId().getId());
            else
                out.writeUTF("");
            out.writeUTF(invText);
            out.writeBoolean(sendInvNotice);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 5,
            out.toByteArray(),
            false
        );
    }

    /**
     * Sends message 11 with the member id and an int. handlePlaceMemberEvent case 6 passes the
     * attribute key as that int, and the reply is parsed by handleAttrRemove.
     */
    public void sendMemberValue(Integer placeId, Integer memberId, int value)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(memberId);
            out.writeInt(value);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        byte data[] = out.toByteArray();
        place.getChannel().sendMsg(
            (short) 11,
            data,
            false
        );
    }

    /**
     * Sends message 10 with the member id followed by a marked block holding the attribute key and
     * value bytes; dumpMarks closes that block. This request uses sendMsg flag true, and failure
     * replies come back through handleAttrChange.
     */
    public void sendAttribute(
        Integer placeId, Integer memberId, STExtendedAttribute attr)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(memberId);
            out.startMark();
            out.writeInt(attr.getKey());
            out.writeBytes(attr.getValue());
            out.dumpMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        place.getChannel().sendMsg(
            (short) 10,
            out.toByteArray(),
            true
        );
    }

    // Searches a snapshot of the open places for the given place id
    private Place findPlace(Integer placeId)
    {
        Enumeration places = ((Hashtable) openPlaces.clone()).elements();
        while (places.hasMoreElements())
        {
            Place place = (Place) places.nextElement();
            // The first place with an equal id wins. With no match it returns null, and every
            // public sender that calls it then returns without sending.
            if (place.getPlaceId().equals(placeId)) return place;
        }
        return null;
    }

    /**
     * The reason is handed to the channel; channelClosed performs the cleanup and reporting.
     */
    public void closeChannel(Integer placeId, int reason)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        place.getChannel().close(reason, null);
    }

    /**
     * The channel is stored on the place before the pending entry, because channelOpened sends the
     * entry request through place.getChannel(). Keying by channel lets the open and fail callbacks
     * find the place again.
     */
    public void registerPlace(Place place)
    {
        Channel channel = openChannel(place);
        place.setChannel(channel);
        pendingPlaces.put(channel, place);
    }

    /**
     * Fills in services that were missing at construction. Listeners are attached only when
     * communityService is assigned here. If the user is already logged in and the service is not
     * known to be up, sensing starts at once rather than waiting for loggedIn.
     */
    public void componentLoaded(STCompApi listener)
    {
        if (channelService == null && listener instanceof ChannelService)
            channelService = (ChannelService) listener;

        if (communityService == null && listener instanceof CommunityService)
        {
            communityService = (CommunityService) listener;
            communityService.addServiceListener(this);
            communityService.addLoginListener(this);
            if (!serviceUp && communityService.isLoggedIn())
                communityService.senseService(-2147483614);
        }
    }

    /**
     * Sends message 30 with a type int followed by the bytes. Failure replies arrive on the same
     * message type through handleRawEvent as ADD_ACTIVITY_FAILED.
     */
    public void sendData(Integer placeId, int type, byte data[])
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(type);
            out.writeBytes(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 30,
            out.toByteArray(),
            false
        );
    }

    /**
     * Handles message 3, the reply to sendToMember. The member id and a value are reported as
     * SEND_FAILED to a known member.
     */
    private void handleMemberEvent(Place place, NdrInputStream in)
    {
        Integer memberId;
        int value;
        try
        {
            memberId = new Integer(in.readInt());
            value = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        PlaceMember pm = place.getMember(memberId);
        if (pm == null)
        {
            Debug.println("Places: Member event on an unknown member");
            return;
        }
        pm.processPlacesEvent(
            new PlaceMemberEvent(pm, PlaceMemberEvent.SEND_FAILED, value));
    }

    /**
     * Skips members that already have a batch or an outstanding request. Otherwise a new unique
     * request id is recorded in the activity index and sent in message 20 subtype 2 with the
     * member id and false. For example, if request id 17 is stored, a batch carrying 16 is ignored
     * by handlePlaceMemberBatch.
     */
    private void subscribeMember(Integer placeId, Integer memberId)
    {
        Place place = findPlace(placeId);
        if (place == null) return;

        if (!place.hasPendingIndex(memberId)
            && !place.hasActivityIndex(memberId))
        {
            int requestId = STCompPart.getUniqueId();
            place.putActivityIndex(memberId, requestId);

            NdrOutputStream out = new NdrOutputStream();
            try
            {
                out.writeShort(2);
                out.writeInt(memberId);
                out.writeBoolean(false);
                out.writeInt(requestId);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            place.getChannel().sendMsg(
                (short) 20,
                out.toByteArray(),
                false
            );
        }
    }

    /**
     * Only logs and checks that a channel service exists; channels are opened later by
     * registerPlace.
     */
    public void start()
    {
        Debug.println(this + ": Start Called.");
        Debug.assert_(channelService != null);
    }

    /**
     * Id 1 adds and id 2 removes users on the section given by the event, through messages 50 and
     * 51; other ids are left unconsumed.
     */
    protected void handleSectionEvent(SectionEvent e)
    {
        switch (e.getId())
        {
        case 1:
            sendUsers(e.getPlaceId(), e.getSectionId(), e.getStUsers());
            e.setConsumed(true);
            break;
        case 2:
            sendRemoveUsers(e.getPlaceId(), e.getSectionId(), e.getStUsers());
            e.setConsumed(true);
            break;
        default:
            return;
        }
    }

    /**
     * Handles message 50, the reply to sendUsers. Failures for destination 0 go to the place as
     * ADD_ALLOWED_USERS_FAILED, and failures for any other id go to that member as a SectionEvent.
     */
    private void handleUserError(Place place, NdrInputStream in)
    {
        Integer destId;
        int error;

        try
        {
            destId = new Integer(in.readInt());
            error = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if ( STError.VpkFailed(error))
        {
            PlaceMember dest;
            PlacesEvent e;
            if (destId.intValue() == 0)
            {
                dest = place;
                e = new PlaceEvent(place, PlaceEvent.ADD_ALLOWED_USERS_FAILED, error);
            }
            else
            {
                dest = place.getMember(destId);
                e = new SectionEvent(dest, SectionEvent.ADD_ALLOWED_USERS_FAILED, error);
            }
            dest.processPlacesEvent(e);
        }
    }

    /**
     * Handles message 0, the reply to the entry request sent by channelOpened. It reads the local
     * member id and the initial section id, enters that section and creates the local user. It
     * then subscribes to id 0, which starts the batch flow: subtype 2 request, subtype 0 batch,
     * then pending index and updates.
     */
    private void handleSectionSet(Place place, NdrInputStream in)
    {
        Integer myselfId;
        Integer sectionId;
        try
        {
            myselfId = new Integer(in.readInt());
            sectionId = new Integer(in.readInt());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.enterSection(sectionId);
        place.createMyself(myselfId);
        // Member id 0 stands for the place itself
        subscribeMember(place.getPlaceId(), new Integer(0));
    }

    /**
     * Only channels with the place service type and protocol 33, the values openChannel uses, are
     * treated as places. The place moves from pending to open and records the negotiated
     * encryption level. It then sends message 0 with the password, auto-enter flag, publish mode
     * and creation mode.
     */
    public void channelOpened(ChannelEvent e)
    {
        Channel channel = e.getChannel();
        if (channel.getServiceType() == -2147483614
            && channel.getProtocolType() == 33)
        {
            Place place = (Place) pendingPlaces.remove(channel);
            place.setEncLevel(channel.getEncLevel());
            openPlaces.put(channel, place);

            NdrOutputStream out = new NdrOutputStream();
            try
            {
                out.writeUTF(place.getPassword());
                out.writeBoolean(place.isAutoEnter());
                out.writeShort(place.getPublishMode());
                out.writeShort(place.getCreationMode());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return;
            }

            place.getChannel().sendMsg(
                (short) 0,
                out.toByteArray(),
                true
            );
        }
    }

    /**
     * The type checks run in this order and at most one handler runs; any other PlacesEvent
     * subtype is ignored.
     */
    protected void dispatchEvent(PlacesEvent e)
    {
        if (e instanceof PlaceEvent)
            handlePlaceEvent((PlaceEvent) e);
        else if (e instanceof PlaceMemberEvent)
            handlePlaceMemberEvent((PlaceMemberEvent) e);
        else if (e instanceof SectionEvent)
            handleSectionEvent((SectionEvent) e);
        else if (e instanceof MyselfEvent)
            handleMyselfEvent((MyselfEvent) e);
    }

    /**
     * Unknown place ids are dropped. The payload is tagged 2 by encodeBinary and sent as message
     * 3.
     */
    public void sendBinaryMessage(
        Integer placeId, Integer toMemberId, int type, byte data[])
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        sendToMember(place, toMemberId, encodeBinary(type, data));
    }

    /**
     * Writes tag 2, the type and the bytes, which is the layout handleMessage expects for binary
     * payloads.
     */
    private byte[] encodeBinary(int type, byte data[])
    {
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(2);
            out.writeInt(type);
            out.writeBytes(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Writes tag 1 followed by the UTF text, which is the layout handleMessage expects for text
     * payloads.
     */
    private byte[] encodeText(String text)
    {
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(1);
            out.writeUTF(text);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Each login starts a new sense of the place service; the answer arrives through
     * serviceAvailable.
     */
    public void loggedIn(LoginEvent e)
    {
        communityService.senseService(-2147483614);
    }

    /**
     * Only id 1 is handled here, as a section change request whose result comes back through
     * handleMyselfSection.
     */
    protected void handleMyselfEvent(MyselfEvent e)
    {
        switch (e.getId())
        {
        case 1:
            changeSection(e.getPlaceId(), e.getSectionId());
            e.setConsumed(true);
            break;
        default:
            return;
        }
    }

    /**
     * Ids 1 to 7 map to channel requests for the event's place and member. Id 8 sends nothing; it
     * wraps the event's listener in a new event and hands it to the member.
     */
    protected void handlePlaceMemberEvent(PlaceMemberEvent e)
    {
        switch (e.getId())
        {
        case 1:
            subscribeMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            break;
        case 2:
            unsubscribeMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            break;
        case 3:
            sendTextMessage(e.getPlaceId(), e.getMemberId(), e.getText());
            e.setConsumed(true);
            break;
        case 4:
            sendBinaryMessage(
                e.getPlaceId(), e.getMemberId(),
                e.getDataType(), e.getData());
            e.setConsumed(true);
            break;
        case 5:
            sendAttribute(e.getPlaceId(), e.getMemberId(), e.getAttribute());
            e.setConsumed(true);
            break;
        case 6:
            sendMemberValue(
                e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            break;
        case 7:
            requestAttribute(
                e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            break;
        case 8:
            {
                PlaceMember pm = e.getMember();
                pm.processPlacesEvent(
                    new PlaceMemberEvent(pm, -2147483638, e.getListener()));
                e.setConsumed(true);
                break;
            }
        default:
            return;
        }
    }

    /**
     * The creation data is the place name, display name and place type. The channel uses the place
     * service type, protocol 33 and the place's initial encryption level. The listener is added
     * before open so that the open or fail callbacks reach this component. It returns null if the
     * creation data cannot be encoded.
     */
    private Channel openChannel(Place place)
    {
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeUTF(place.getName());
            out.writeUTF(place.getDisplayName());
            out.writeInt(place.getPlaceType());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        Channel channel =
            channelService.createChannel(
                -2147483614,
                33,
                4,
                place.getInitialEncLevel(),
                out.toByteArray(),
                null
            );
        channel.addChannelListener(this);
        channel.open();
        return channel;
    }

    /**
     * A user is announced to its own section as a one-element USERS_ENTERED array. Activities and
     * sections are announced to the place. A null member is only logged.
     */
    private void handleAddMember(Place place, PlaceMember pm)
    {
        if (pm == null)
        {
            Debug.println("Places: OnAddMember with a null member.");
            return;
        }

        if (pm instanceof UserInPlace)
        {
            UserInPlace user = (UserInPlace) pm;
            UserInPlace users[] = { user };
            PlaceMember section = user.getSection();
            section.processPlacesEvent(
                new SectionEvent(section, SectionEvent.USERS_ENTERED, users));
        }
        else if (pm instanceof Activity)
        {
            Activity activity = (Activity) pm;
            place.processPlacesEvent(
                new PlaceEvent(place, PlaceEvent.ACTIVITY_ADDED, activity));
        }
        else if (pm instanceof Section)
        {
            place.processPlacesEvent(
                new PlaceEvent(place, PlaceEvent.SECTION_ADDED, (Section) pm));
        }
    }

    /**
     * Sends message 12 with the member id and the key; handleAttrContent parses the reply.
     */
    public void requestAttribute(Integer placeId, Integer memberId, int attrKey)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(memberId);
            out.writeInt(attrKey);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        place.getChannel().sendMsg(
            (short) 12,
            out.toByteArray(),
            false
        );
    }

    /**
     * Only clears the flag and raises no event; the next loggedIn senses the service again.
     */
    public void loggedOut(LoginEvent e)
    {
        serviceUp = false;
    }

    /**
     * Handles message 21. It reads a type short, the activity id and a discarded int. Only type 1
     * removes the activity from the place and reports ACTIVITY_REMOVED.
     */
    private void handleActivityEvent(Place place, NdrInputStream in)
    {
        short type;
        Integer activityId;
        try
        {
            type = in.readShort();
            activityId = new Integer(in.readInt());
            in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if (type == 1)
        {
            Activity activity = (Activity) place.removeMember(activityId);
            place.processPlacesEvent(
                new PlaceEvent(place, PlaceEvent.ACTIVITY_REMOVED, activity));
        }
    }

    /**
     * Handles message 20 subtype 3. It clears the pending index and removes the member. A
     * departing user is reported as USER_LEFT to its section, and a section as SECTION_REMOVED to
     * the place. Any other kind is removed but only logged.
     */
    private void handleUnsubscribe(Place place, NdrInputStream in)
    {
        Integer memberId;
        try
        {
            memberId = new Integer(in.readInt());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.removePendingIndex(memberId);
        PlaceMember pm = place.removeMember(memberId);
        if (pm == null)
        {
            Debug.println("Places: unsubscribe failed on an unknown member");
            return;
        }

        if (pm instanceof UserInPlace)
        {
            UserInPlace user = (UserInPlace) pm;
            PlaceMember section = user.getSection();
            section.processPlacesEvent(
                new SectionEvent(section, SectionEvent.USER_LEFT, user));
            return;
        }
        if (pm instanceof Section)
        {
            place.processPlacesEvent(
                new PlaceEvent(place, PlaceEvent.SECTION_REMOVED, (Section) pm));
            return;
        }
        Debug.println("Places: Unknown member unsubscribed");
    }

    /**
     * Handles message 20 subtype 2. The stored request id is removed before comparing, so a reply
     * with a mismatched id still clears the outstanding request. A matching reply passes the error
     * to the member.
     */
    private void handleSubscribeResult(Place place, NdrInputStream in)
    {
        Integer memberId;
        int requestId;
        int error;
        try
        {
            memberId = new Integer(in.readInt());
            requestId = in.readInt();
            error = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if (place.removeActivityIndex(memberId) != requestId)
            return;

        PlaceMember pm = place.getMember(memberId);
        if (pm == null)
        {
            Debug.println("Places: Subscribe failed on an unknown member");
            return;
        }
        pm.processPlacesEvent(
            new PlaceMemberEvent(pm, -2147483645, error));
    }

    /**
     * Handles message 30, the reply to sendData. Only failure codes raise ADD_ACTIVITY_FAILED,
     * which carries the sent type and the error.
     */
    private void handleRawEvent(Place place, NdrInputStream in)
    {
        int type;
        int error;
        try
        {
            type = in.readInt();
            error = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if ( STError.VpkFailed(error))
        {
            place.processPlacesEvent(
                new PlaceEvent(place, PlaceEvent.ADD_ACTIVITY_FAILED, type, error));
        }
    }

    /**
     * Handles message 20 subtype 0. The header's request id must equal the one subscribeMember
     * stored; the member then moves from the activity index to the pending index, after which
     * updates and unsubscribes are accepted. The counts, members and attributes follow as separate
     * marked blocks read in that order.
     */
    private void handlePlaceMemberBatch(Place place, NdrInputStream in)
    {
        Integer memberId;
        int requestId;
        try
        {
            in.loadMark();
            memberId = new Integer(in.readInt());
            requestId = in.readInt();
            in.skipMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        // Only answers to the latest subscription request are handled
        if (place.getActivityIndex(memberId) != requestId)
            return;

        place.removeActivityIndex(memberId);
        place.putPendingIndex(memberId, requestId);

        Vector users = new Vector();
        PlaceMember pm = place.getMember(memberId);
        try
        {
            in.loadMark();
            int memberCount = in.readInt();
            int attrCount = in.readInt();
            in.skipMarks();

            in.loadMark();
            // Users, including ones already known, are collected into one USERS_ENTERED event sent
            // after the attributes. Every other result, including null, is announced immediately.
            // For example, three users and one section yield one SECTION_ADDED first and then one
            // event listing the three users.
            for (int i = 0; i < memberCount; i++)
            {
                PlaceMember member = readMember(place, in, memberId);
                if (member != null && member instanceof UserInPlace)
                    users.addElement(member);
                else
                    handleAddMember(place, member);
            }
            in.skipMarks();

            in.loadMark();
            // Each batch attribute becomes an ATTR_CHANGED event on the parent member.
            for (int i = 0; i < attrCount; i++)
            {
                STExtendedAttribute attr = new STExtendedAttribute(in);
                pm.processPlacesEvent(
                    new PlaceMemberEvent(pm, PlaceMemberEvent.ATTR_CHANGED, attr));
            }
            in.skipMarks();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        if (users.size() != 0)
        {
            UserInPlace userArray[] = new UserInPlace[users.size()];
            users.copyInto(userArray);
            pm.processPlacesEvent(
                new SectionEvent(pm, SectionEvent.USERS_ENTERED, userArray));
        }
    }

    /**
     * Handles message 10, the reply to sendAttribute. The member id, version and key are reported
     * as CHANGE_ATTR_FAILED to a known member.
     */
    private void handleAttrChange(Place place, NdrInputStream in)
    {
        Integer memberId;
        int version;
        int attrKey;
        try
        {
            memberId = new Integer(in.readInt());
            version = in.readInt();
            attrKey = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        PlaceMember pm = place.getMember(memberId);
        if (pm == null)
        {
            Debug.println("Places: Attr change failed on an unknown member");
            return;
        }
        pm.processPlacesEvent(
            new PlaceMemberEvent(
                pm, PlaceMemberEvent.CHANGE_ATTR_FAILED, attrKey, version));
    }

    /**
     * Sends message 3 with the target member id followed by the tagged payload. Target 0 reaches
     * the whole place, matching scope 3 in getMessageScope.
     */
    private void sendToMember(Place place, Integer toMemberId, byte data[])
    {
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(toMemberId);
            out.writeBytes(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 3,
            out.toByteArray(),
            true
        );
    }

    /**
     * Detaches the service listener.
     */
    public void stop()
    {
        Debug.println(this + ": Stop Called.");
        communityService.removeServiceListener(this);
    }

    /**
     * Sends message 1 containing only the section id; success or failure comes back through
     * handleMyselfSection.
     */
    public void changeSection(Integer placeId, Integer sectionId)
    {
        Place place = findPlace(placeId);
        if (place == null) return;
        NdrOutputStream out = new NdrOutputStream();
        try
        {
            out.writeInt(sectionId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        place.getChannel().sendMsg(
            (short) 1,
            out.toByteArray(),
            false
        );
    }
}
