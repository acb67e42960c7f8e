/*
 * Keeps one channel per place and translates between place and member objects and the messages on
 * those channels. registerPlace opens a channel and parks the place in pendingPlaces.
 * channelOpened moves it into activePlaces and sends the connect message. Its type 0 reply makes
 * handlePlaceInfo subscribe member 0. From then on, channelMsgReceived decodes each incoming
 * message into events on the place, its sections, users, activities and the local user. Outgoing
 * requests arrive as dispatched PlacesEvents, and the send methods encode them. Both maps are
 * keyed by Channel. servicesReady follows login and service-availability callbacks from the
 * community service.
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
 * Implements the Places service.
 */
class PlacesComponent extends STCompImpl
    implements LoginListener, ServiceListener, ChannelListener
{
    /**
     * Filled in the constructor from the same component lookup as channelService; it stays null if
     * that component is not loaded yet, and componentLoaded fills it in later.
     */
    private CommunityService  communityService;
    /**
     * Needed by createPlaceChannel; start asserts that it is set by the time the component starts.
     */
    private ChannelService    channelService;

    // set to <code>true</code> when the places service is available
    private boolean           servicesReady;

    // collection of <code>Place</code> waiting for channels to open
    // keyed by <code>Channel</code>
    private Hashtable         pendingPlaces;

    // collection of active <code>Place</code>
    // keyed by <code>Channel</code>
    private Hashtable         activePlaces = new Hashtable();


    /**
     * Registers as service and login listener right away when the community component already
     * exists. Otherwise componentLoaded does that registration once the component appears.
     */
    public PlacesComponent(STSession session)
        throws DuplicateObjectException
    {
        // Registers this component under its own name with the session; the superclass declares
        // DuplicateObjectException for this registration.
        super("com.pelrara.sametime.places.PlacesComp", session);
        pendingPlaces = new Hashtable();
        servicesReady = false;
        // The same component object is cast to both ChannelService and CommunityService, so one
        // lookup provides both services.
        channelService = (ChannelService)
            session.getCompApi("com.pelrara.sametime.community.STBase");
        communityService = (CommunityService)
            session.getCompApi("com.pelrara.sametime.community.STBase");
        // Listeners can only be attached to a service that was found; a null here defers
        // registration to componentLoaded.
        if ( communityService != null ) {
            communityService.addServiceListener(this);
            communityService.addLoginListener(this);
        }
    }

    /**
     * Called for components loaded after this one; it fills each service field only while it is
     * still null, so a service found in the constructor is never replaced or registered twice.
     */
    public void componentLoaded(STCompApi api) {
        if ( channelService == null &&
          api instanceof com.pelrara.sametime.community.ChannelService )
        {
            // The instanceof test guards the cast, so unrelated components passed here are
            // ignored.
            channelService = (ChannelService)api;
        }
        if ( communityService == null &&
          api instanceof com.pelrara.sametime.community.CommunityService )
        {
            communityService = (CommunityService)api;
            communityService.addServiceListener(this);
            communityService.addLoginListener(this);
            // If the login already happened before this listener existed, loggedIn was never
            // called for it, so the service check is started here instead.
            if ( servicesReady == false &&
              communityService.isLoggedIn() == true )
            {
                // The answer to this query arrives asynchronously through serviceAvailable, which
                // is the only place that sets servicesReady to true.
                communityService.senseService(-2147483614);
            }
        }
    }

    public void start() {
        com.pelrara.sametime.core.util.Debug.println(this +
          ": Start Called.");
        // Debug assertion that a channel service is available before any place channel can be
        // created.
        Debug.stAssert(channelService != null);
    }

    public void stop() {
        com.pelrara.sametime.core.util.Debug.println(this +
          ": Stop Called.");
        // Only the service listener is removed here.
        communityService.removeServiceListener(this);
    }

    /**
     * Every login starts a new service query. The flag is only set again when serviceAvailable
     * reports the matching type.
     */
    public void loggedIn(LoginEvent loginevent) {
        communityService.senseService(-2147483614);
    }

    /**
     * Clearing the flag makes isServiceAvailable report false until the next login's query
     * succeeds.
     */
    public void loggedOut(LoginEvent loginevent) {
        servicesReady = false;
    }

    public void serviceAvailable(ServiceEvent serviceevent) {
        // The community service may report other service types to this listener; only -2147483614,
        // the same type used to sense and to create place channels, counts here.
        if ( serviceevent.getServiceType() != -2147483614 ) {
            return;
        }
        servicesReady = true;
        // Announces readiness by passing a PlacesServiceEvent through dispatchPlacesEvent.
        dispatchPlacesEvent(new PlacesServiceEvent(this,
          -2147483647));
    }

    public boolean isServiceAvailable() {
        // Mirrors the flag maintained by serviceAvailable, loggedOut and channelClosed.
        return servicesReady;
    }

    // Pending pool processing ..........................
    // When we get a member message for an unknown member.
    // This can happen when the following occurs:
    // - I subscribe to member (and expect to fill in the member at dispatch)
    // - I receive a member message before I get an AddMember.
    // (or a member message that arrives after I unsubscribe from the member).
    // All these messages are kept in a pool until I receive the corresponding
    // AddMember at which point all messages are dispatched.

    // Connect handshake ..................................

    public void channelOpened(ChannelEvent channelevent) {
        // Returns early for channels with another service or protocol type. This matches the
        // -2147483614 and 33 passed to createChannel in createPlaceChannel.
        Channel channel = channelevent.getChannel();
        if ( channel.getServiceType() != -2147483614 ||
             channel.getProtocolType() != 33 )
        {
            return;
        }
        // Moves the place from pending to active before the connect message is sent, so that the
        // reply, looked up in activePlaces by channelMsgReceived, finds the place.
        Place place = (Place)pendingPlaces.remove(channel);
        // The place records the encryption level the channel actually opened with; readMember
        // later passes it on in the place-info event.
        place.setEncLevel(channel.getEncLevel());
        activePlaces.put(channel, place);
                                        // Build connect msg
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Connect message layout, in order: password string, public flag, publish mode short,
            // creation mode short.
            ndr.writeUTF(place.getPassword());
            ndr.writeBoolean(place.isPublic());
            ndr.writeShort(place.getPublishMode());
            ndr.writeShort(place.getCreationMode());
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        }
        // Message type 0 is the connect request; the reply comes back with the same type and is
        // handled by handlePlaceInfo.
        place.getChannel().sendMsg((short) 0,ndr.toByteArray(),true);
    }

    /**
     * Only places still waiting in pendingPlaces are notified. The event id -2147483646 is the
     * same one channelClosed uses for a place that was never entered.
     */
    public void channelOpenFailed(ChannelEvent channelevent) {
        Channel channel = channelevent.getChannel();
        if ( pendingPlaces.containsKey(channel) ) {
            Place place = (Place)pendingPlaces.remove(channel);
            place.processPlacesEvent(
              new PlaceEvent(place, -2147483646, channelevent.getReason()));
        }
    }

    // Reply to connect : retrieve id's
    private void handlePlaceInfo(Place place, NdrInputStream ndr) {
        // The connect reply carries two ints: the first is stored through setSection and the
        // second becomes the local user's section id.
        Integer msection;
        Integer protocolVersion;
        try {
            protocolVersion = new Integer(ndr.readInt());
            msection = new Integer(ndr.readInt());
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        place.setMySectionId(msection);
        place.setSection(protocolVersion);
        // Subscribes to member id 0. Elsewhere, 0 as a member or source id means the place itself:
        // handleSectionError, handlePlaceError and messageScope all treat it that way.
        subscribeMember(place.getPlaceId(), new Integer(0));
        return;
    }

    // When I close a connected place channel,
    // I might be getting a notification that I have closed a
    // place I am already in and I will get a callback
    // onClosePlace while for an unconnected place I get
    // a callback onJoinPlace failed.
    public void channelClosed(ChannelEvent channelevent) {
        // Only channels in activePlaces are handled. A channel that closes before it opened is
        // reported through channelOpenFailed instead.
        Channel channel = channelevent.getChannel();
        if ( activePlaces.containsKey(channel) == true ) {
            Place place = (Place)activePlaces.remove(channel);
            // Chooses -2147483645 when the user was in the place and -2147483646 otherwise, so
            // listeners can tell a left place from a failed join.
            int id = place.isInPlace() == true ?
                -2147483645 : -2147483646;
            place.processPlacesEvent(
              new PlaceEvent(place, id, channelevent.getReason()));
            // On reason -2147483635 while the service was ready, readiness is withdrawn and
            // announced. A new query is then started so that serviceAvailable can restore the
            // flag.
            if ( channelevent.getReason() == -2147483635 &&
                 servicesReady == true ) {
                servicesReady = false;
                dispatchPlacesEvent(new PlacesServiceEvent(this,
                  -2147483646));
                communityService.senseService(-2147483614);
            }
        }
    }

    // off the wire .............................................
    public void channelMsgReceived(ChannelEvent channelevent) {
        // Messages on channels not yet in activePlaces, including channels still pending, are
        // dropped.
        Channel channel = channelevent.getChannel();
        Place place = (Place)activePlaces.get(channel);
        if ( place == null ) {
            return;
        }

        // Each message gets a fresh stream over its payload, so handlers never see bytes from
        // another message.
        NdrInputStream ndr = new NdrInputStream(channelevent.getData());
        // Routes by message type; types not listed here are ignored without a log.
        switch ( channelevent.getMessageType() ) {
        case 0:
            handlePlaceInfo(place, ndr);
            return;
        case 3:
            handleMemberEvent(place, ndr);
            return;
        case 4:
            handleMemberMessage(place, ndr);
            return;
        case 2:
            handleMemberMessages(place, ndr);
            return;
        case 20:
            handleEventMembers(place, ndr);
            return;
        case 10:
            handleAttributeChange(place, ndr);
            return;
        case 11:
            handleAttributeRemove(place, ndr);
            return;
        case 12:
            handleAttributeContent(place, ndr);
            return;
        case 1:
            handleMyselfSection(place, ndr);
            return;
        case 30:
            handleRemoteError(place, ndr);
            return;
        case 51:
            handleSectionError(place, ndr);
            return;
        case 50:
            handlePlaceError(place, ndr);
            return;
        case 5:
            handleUserInstance(place, ndr);
            return;
        case 21:
            handleIgnoredMessage(place, ndr);
            return;
        }
    }
    /**
     * Payload order is member id, subscription id, then an int value that is passed on in the
     * event.
     */
    private void handleSubscribe(Place place, NdrInputStream ndr) {
        Integer memberId;
        int     subId, tmp;
        try {
            memberId = new Integer(ndr.readInt());
            subId = ndr.readInt();
            tmp = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        // The subscription id must equal the value place.clearVersion returns for this member; any
        // other reply, such as one for an older subscription, is dropped.
        if ( place.clearVersion(memberId) != subId) {
            return;
        }
        PlaceMember member = place.getMember(memberId);
        if ( member == null ) {
            Debug.println("Places: Subscribe failed on an unknown member");
            return;
        }
        // Event -2147483645 carries the third int read from the payload.
        member.processPlacesEvent(new PlaceMemberEvent(member,
           -2147483645,tmp));
    }

    /**
     * Pending messages for the member are discarded first, then the member is removed from the
     * place. The event goes to the owner of the removed member.
     */
    private void handleUnsubscribe(Place place,NdrInputStream ndr) {
        Integer memberId;
        try {
            memberId = new Integer(ndr.readInt());
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        place.clearPending(memberId);
        PlaceMember member = place.removeMember(memberId);
        if ( member == null ) {
            Debug.println("Places: unsubscribe failed on an unknown member");
            return;
        }
        // A user's removal is reported to the section it belongs to, not to the place.
        if ( member instanceof UserInPlace ) {
            UserInPlace uip = (UserInPlace)member;
            PlaceMember pm = uip.getSection();
            // Uses the same event ids as removal in handleMemberChange: -2147483646 for a user,
            // -2147483638 for a section, -2147483640 for an activity.
            pm.processPlacesEvent(
                new SectionEvent(pm, -2147483646, uip));
            return;
        }
        if (member instanceof Section) {
            place.processPlacesEvent(
                new PlaceEvent(place, -2147483638,
                        (Section)member));
            return;
        }
        if (member instanceof Activity) {
            place.processPlacesEvent(
                new PlaceEvent(place, -2147483640,
                        (Activity)member));
            return;
        }
        Debug.println("Places: Unknown member unsubscribed");
    }

    private void handleIgnoredMessage(Place place, NdrInputStream ndr) {
        short mtype;
        Integer memberId;
        int prot_ver;
        try {
            mtype = ndr.readShort();
            memberId = new Integer(ndr.readInt());
            prot_ver = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
    }

    /**
     * Payload is a status int followed by a section id. The status decides between the failure and
     * success event.
     */
    private void handleMyselfSection(Place place, NdrInputStream ndr) {
        int sectionVersion;
        Integer sectionId;
        try {
            sectionVersion = ndr.readInt();
            sectionId = new Integer(ndr.readInt());
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        MyselfInPlace myself = place.getMyselfInPlace();
        // On failure the section id is not applied, and the event carries the status code.
        if(STError.VpkFailed(sectionVersion)) {
            myself.processPlacesEvent(
                new MyselfEvent(myself, -2147483644, sectionVersion));
        } else { //SUCCESS CASE
            // The section id must be stored before building the event, because the event reports
            // place.getMySection(), which reflects the new id.
            place.setMySectionId(sectionId);
            myself.processPlacesEvent(
                new MyselfEvent(myself,-2147483645,place.getMySection()));
        }
    }

    /**
     * Forwards the int read from the payload to a known member as event -2147483642. Events for
     * members not in the place are logged and dropped.
     */
    private void handleMemberEvent(Place place, NdrInputStream ndr) {
        Integer memberId;
        int     n;
        try {
            memberId = new Integer(ndr.readInt());
            n = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        PlaceMember member = place.getMember(memberId);
        if ( member == null ) {
            Debug.println("Places: Member event on an unknown member");
            return;
        }
        member.processPlacesEvent(
            new PlaceMemberEvent(member,-2147483642,n));
    }

    private void handleUserInstance(Place place, NdrInputStream ndr) {
        STUserInstance userInstance;
        int ndrNumUser;
        try {
            // STUserInstance reads its own fields from the stream, so the count int is taken only
            // after it.
            userInstance = new STUserInstance(ndr);
            ndrNumUser = ndr.readInt();
        } catch ( IOException ex ) {
            ex.printStackTrace();
            return;
        }
        // The decoded user instance and the count are reported on the place as event -2147483637.
        place.processPlacesEvent(
                new PlaceEvent(place,
                    -2147483637,
                    userInstance,
                    ndrNumUser)
            );
    }

    /**
     * Encodes user id, name, login id, instance id and the update flag as message type 5. Nothing
     * is sent when no active place has this id.
     */
    public void sendUserInfo(Integer placeid, STUser user, String instanceId, boolean updateMysquare) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            user.getId().dump(ndr);
            ndr.writeUTF(user.getName());
            // Only STUserInstance carries a login id; for a plain STUser an empty string keeps the
            // field layout the same.
            if (user instanceof STUserInstance)
                ndr.writeUTF(((STUserInstance)user).getLoginId().getId());
            else
                ndr.writeUTF("");
            ndr.writeUTF(instanceId);
            ndr.writeBoolean(updateMysquare);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        place.getChannel().sendMsg((short) 5, ndr.toByteArray(), false);

    }

    /**
     * Reports only when the code fails STError.VpkFailed. Source 0 addresses the place, with event
     * -2147483635; any other source is looked up as a member, with section event -2147483644.
     */
    private void handleSectionError(Place place, NdrInputStream ndr) {
        Integer source;
        int vpk;
        try {
            source = new Integer(ndr.readInt());
            vpk = ndr.readInt();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        if (STError.VpkFailed(vpk)) {
            PlaceMember member;
            PlacesEvent event;
            // Source id 0 stands for the place itself, which is handled as a PlaceMember here.
            if (source.intValue() == 0) {
                member = (PlaceMember)place;
                event = new PlaceEvent(place, -2147483635, vpk);
            } else {
                member = place.getMember(source);
                event = new SectionEvent(member, -2147483644, vpk);
            }
            member.processPlacesEvent(event);
        }
    }

    /**
     * Same layout as handleSectionError, but with different ids: -2147483636 for the place and
     * -2147483645 for a member.
     */
    private void handlePlaceError(Place place,NdrInputStream ndr) {
        Integer source;
        int vpk;
        try {
            source = new Integer(ndr.readInt());
            vpk = ndr.readInt();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        if ( STError.VpkFailed(vpk) ) {
            PlaceMember member;
            PlacesEvent event;
            if ( source.intValue() == 0 ) {
                member = (PlaceMember)place;
                event = new PlaceEvent(place,
                        -2147483636, vpk);
            } else {
                member = place.getMember(source);
                event = new SectionEvent(
                        member,
                        -2147483645,
                        vpk);
            }
            member.processPlacesEvent(event);
        }
    }

    // dispatch received messages
    private void handleMemberMessage(Place place, NdrInputStream ndr) {
        // Payload is destination id, sender id and the raw inner message. The inner message is
        // decoded only once a target member exists.
        Integer dest, source;
        byte[] message;
        try {
            dest = new Integer(ndr.readInt());
            source = new Integer(ndr.readInt());
            message = ndr.readBytes(); // dont unpack yet ...
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        PlaceMember member = place.getMember(dest);
        if ( member == null ) {
            // A message for a destination that is not yet known is queued on the place.
            // handleMemberMessages delivers the queue once the member is read.
            if ( place.queuePending(
                    new PendingMessage(dest,source,message)) == true)
            {
                return;
            }
            // When queuePending returns false, the message is not kept, and an acknowledgement of
            // type 2 naming the destination is sent instead.
            sendMemberAck(place, dest);
            return;
        }
                        // deliver message
        deliverMessage(place, member, source, message);
    }

    /**
     * The inner message starts with a kind int that mirrors encodeText and encodeBinary. Kind 1 is
     * a UTF text and kind 2 is a format int plus bytes; any other kind is dropped.
     */
    private void deliverMessage(Place place,
        PlaceMember member, Integer source, byte[] content)
    {
        int scope = -1;
        NdrInputStream ndr = new NdrInputStream(content);
        try {
            switch ( ndr.readInt() ) {
            case 1:
                String text = ndr.readUTF();
                // The sender id is passed as the id from which the message scope is computed.
                deliverTextToMyself(place, member, source, text);
                return;
            case 2:
                int type = ndr.readInt();
                byte[] bytes = ndr.readBytes();
                deliverBinaryToMyself(place, member, source, type, bytes);
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the member header, rejects a failure code in the count slot, then reads the member
     * record. All messages queued for that member id are then delivered.
     */
    private void handleMemberMessages(Place place,NdrInputStream ndr) {
        Integer memberId;
        int nMessages;
        try {
            // The header is read between loadMark and skipMarks, the same bracket readMember and
            // handleMemberSnapshot place around each block of fields.
            ndr.loadMark();
            memberId = new Integer(ndr.readInt());
            nMessages = ndr.readInt();
            ndr.skipMarks();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        // The second int doubles as a status; a value that fails STError.VpkFailed ends handling
        // before any member is read.
        if ( STError.VpkFailed(nMessages) ) {
            return;
        }
        // readMember also adds the member to the place, so later messages for this id find it
        // directly instead of being queued.
        PlaceMember member = readMember(place, ndr, memberId);
        if (member == null) {
            return;
        }
        // Pending messages are delivered in queue order, each with its original sender id.
        Vector p = place.getPendingFor(member.getMemberId());
        for ( Enumeration enumeration = p.elements();
                enumeration.hasMoreElements(); )
        {
            PendingMessage pm = (PendingMessage)enumeration.nextElement();
            deliverMessage(place, member, pm.getSenderId(), pm.getBytes());
        }
    }

    /**
     * Applies a full member list and attribute set, but only when the version in the payload
     * equals the version the place expects for this member.
     */
    private void handleMemberSnapshot(Place place,NdrInputStream ndr) {
        Integer memberId;
        int version;
        try {
            ndr.loadMark();
            memberId = new Integer(ndr.readInt());
            version = ndr.readInt();
            ndr.skipMarks();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        // A snapshot with a different version is dropped before anything is read or changed.
        if ( place.getVersion(memberId) != version) {
            return;
        }
        // clear previous version & set current
        place.clearVersion(memberId);
        place.setVersion(memberId, version);
        int nmembers;
        int nattrs;
        Vector memberVec = new Vector();  // put userinplace off
        PlaceMember member = place.getMember(memberId);
                            // Read The message ...............
        try {
            // Counts come first in their own marked block, followed by one marked block for the
            // members and one for the attributes.
            ndr.loadMark();
            nmembers = ndr.readInt();
            nattrs = ndr.readInt();
            ndr.skipMarks();
            ndr.loadMark();
            // Example: nmembers = 3 with two users and one section. The section is reported at
            // once through onMemberAdded, and the two users are held back and reported together
            // after the loop.
            for ( int i = 0; i < nmembers; i++ ) {
                            // READ members
                PlaceMember pmember = readMember(place, ndr, memberId);
                if ( pmember != null && pmember instanceof UserInPlace ) {
                    memberVec.addElement(pmember); // do users last
                } else {
                    // Non-user members, including a null from a failed read, go straight to
                    // onMemberAdded, which logs and skips a null.
                    onMemberAdded(place, pmember);
                }
            }
            ndr.skipMarks();
            ndr.loadMark();
            for ( int i = 0; i < nattrs; i++ ) {
                            // READ attributes
                STExtendedAttribute da = new STExtendedAttribute(ndr);
                // Each attribute is delivered to the snapshot's owning member as event
                // -2147483647, the same id handleAttributeContent uses for a received attribute
                // value.
                member.processPlacesEvent(
                    new PlaceMemberEvent(member,
                            -2147483647, da));
            }
            ndr.skipMarks();
        } catch ( IOException ioe ) {
            // An error part way through leaves earlier events delivered and skips the user-list
            // event.
            ioe.printStackTrace();
            return;
        }
                            // do the user list at the end
        if ( memberVec.size() != 0 ) {
            UserInPlace [] ms = new UserInPlace[memberVec.size()];
            memberVec.copyInto(ms);
            member.processPlacesEvent(new SectionEvent(member,
                -2147483647,ms));
        }
        return;
    }

                    // Generic member .................................

    private byte[] encodeText(String text) {
        // Layout is kind 1 followed by the UTF text, matching case 1 of deliverMessage; returns
        // null if writing fails.
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeInt(1);
            ndr.writeUTF(text);
        } catch (IOException ex) {
            ex.printStackTrace();
            return (null);
        }
        return (ndr.toByteArray());
    }

    /**
     * Linear scan for the active place whose place id equals the given id. Enumerating a clone
     * means puts and removes on activePlaces during the scan cannot affect the enumeration.
     */
    private Place findPlaceById(Integer id) {
        Object o = null;
        for (Enumeration e = ((Hashtable)activePlaces.clone()).elements();
            e.hasMoreElements(); )
        {
            o = e.nextElement();
            if (((Place)o).getPlaceId().equals(id)) {
                return ((Place)o);
            }
        }
        return (null);
    }

    private byte[] encodeBinary(int type, byte[] b) {
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Layout is kind 2, then the format int, then the bytes, matching case 2 of
            // deliverMessage.
            ndr.writeInt(2);
            ndr.writeInt(type);
            ndr.writeBytes(b);
        } catch (IOException ex) {
            ex.printStackTrace();
            return (null);
        }
        return (ndr.toByteArray());
    }

    // To deliver a message to myself
    private void deliverTextToMyself(Place place, PlaceMember member, Integer toid, String text) {
        // The scope is computed from the id passed in as toid, which deliverMessage fills with the
        // sender id.
        int scope = messageScope(place, toid);
        MyselfInPlace uip = place.getMyselfInPlace();
        // Every received text is delivered to the local user's object as event -2147483647, with
        // the member and scope attached.
        uip.processPlacesEvent(new MyselfEvent(
            uip, -2147483647, member, scope, text));
    }

    private void deliverBinaryToMyself(Place place, PlaceMember member, Integer toid, int type, byte[] bytes) {
        int scope = messageScope(place, toid);
        MyselfInPlace uip = place.getMyselfInPlace();
        // Binary messages use event id -2147483646 and carry the format int and the bytes.
        uip.processPlacesEvent(new MyselfEvent(
            uip, -2147483646, member, scope, type, bytes));
    }

    /**
     * Maps an id to a scope code: 0 gives 3, a Section gives 2, a UserInPlace gives 1, and an
     * unknown id or another member kind gives -1. For example, id 0 returns 3 without any lookup.
     */
    private int messageScope(Place place, Integer tid) {
        if ( tid.intValue() == 0 ) {
            return (3);
        }
        PlaceMember member = place.getMember(tid);
        if ( member == null ) {
            Debug.println("Places: Got a message to an unknown destination");
            return (-1);
        }
        if ( member instanceof Section ) {
            return (2);
        }
        if ( member instanceof UserInPlace ) {
            return (1);
        }
        Debug.println("Places: can't get the message scope.");
        return (-1);
    }

    private Channel createPlaceChannel(Place place) {
        // Channel creation data is the place name, display name and place type, in that order.
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeUTF(place.getName());
            ndr.writeUTF(place.getDisplayName());
            ndr.writeInt(place.getPlaceType());
        } catch (IOException ex) {
            ex.printStackTrace();
            return (null);
        }
        // Service type -2147483614 and protocol type 33 must match the filter in channelOpened, or
        // the open callback would ignore this channel.
        Channel channel = channelService.createChannel(
            -2147483614,
            33,
            5,
            place.getKey(),
            ndr.toByteArray(),
            null);
        // The listener is added before open, so that the open, failure, message and close
        // callbacks for this channel reach this component.
        channel.addChannelListener(this);
        channel.open();
        return (channel);
    }

    // if an exception occurs we might consider that the
    // client is corrupted. Do we close its channel ?
    private PlaceMember readMember(Place place, NdrInputStream ndr, Integer sectionId) {
        PlaceMember member = null;
        try {
            // Each record is bracketed by loadMark and skipMarks.
            ndr.loadMark();
            Integer memberId = new Integer(ndr.readInt());
            int vpk;
            switch (ndr.readShort()) {
            case 3:
                STId stid = new STId(ndr);
                STLoginId loginId = new STLoginId(ndr.readUTF(), stid.getCommunityName());
                String name = ndr.readUTF();
                short type = ndr.readShort();
                int status = ndr.readInt();
                Integer mysqId;
                // From channel protocol version 5 on, a user record carries its own section id.
                // Before that, the caller's sectionId is used; at version 4 a user read from the
                // snapshot for section 7 is placed in section 7.
                if (place.getChannel().getProtocolVersion() >= 5) {
                    mysqId = new Integer(ndr.readInt());
                } else {
                    mysqId = sectionId; //sectionid is mysquareid before version 5
                }
                Section mysq = (Section) place.getMember(mysqId);
                UserInPlace uip = place.getMyselfInPlace();
                // The record for the local user updates the existing MyselfInPlace instead of
                // creating a second object for the same member id.
                if (memberId.equals(uip.getMemberId())) {
                    uip.currentSection = mysq;
                    member = uip;
                } else {
                    member = new UserInPlace(getSession(),
                            memberId, place, mysq, stid, name, loginId, type, status);
                }
                break;
            case 2:
                vpk = ndr.readInt();
                PlaceMemberImpl mysquare = place.getMySection();
                // The local user's own section is reused when its id matches, so the object held
                // by the place stays the same.
                if (memberId.equals(mysquare.getMemberId())) {
                    member = mysquare;
                } else {
                    member = new Section(getSession(), place, memberId, vpk);
                }
                break;
            case 1:
                String placeName = ndr.readUTF();
                boolean canAdd = ndr.readBoolean();
                boolean isPublic = ndr.readBoolean();
                vpk = ndr.readInt();
                String displayName = ndr.readUTF();
                // The place-info event combines wire fields with the local section and the
                // encryption level recorded in channelOpened.
                PlaceEvent pe = new PlaceEvent(place, -2147483647, placeName,
                        place.getMySection(), place.getEncLevel(), isPublic, canAdd, vpk, displayName);
                place.processPlacesEvent(pe);
                break;
            case 4:
                int activityType = ndr.readInt();
                byte[] activityData = ndr.readBytes();
                Integer ownerId = new Integer(ndr.readInt());
                boolean activityFlag = ndr.readBoolean();
                // The activity is marked as mine when its owner id equals the local user's member
                // id.
                boolean isMine = place.getMyselfInPlace().getMemberId().equals(ownerId);
                member = new Activity(getSession(), place, memberId,
                        activityType, activityData, isMine, activityFlag);
                break;
            default:
                break;
            }
            ndr.skipMarks();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        // Only non-null results are added, so place-info records, unknown kinds and failed reads
        // leave the member set unchanged.
        if (member != null) {
            place.addMember(member);
        }
        return (member);
    }

    /**
     * Announces a newly read member to its owner. A user is reported to its section as a
     * one-element list, while an activity or a section is reported to the place. Null is logged
     * and ignored.
     */
    private void onMemberAdded(Place place, PlaceMember member) {
        if ( member == null ) {
            // Read problem
            Debug.println("Places: OnAddMember with a null member.");
            return;
        }
        if ( member instanceof UserInPlace ) {
            UserInPlace uip = (UserInPlace)member;
            UserInPlace [] mlist = new UserInPlace[1];
            mlist[0] = uip;
            PlaceMember pm = uip.getSection();
            pm.processPlacesEvent(new SectionEvent(pm, -2147483647, mlist));
            return;
        }
        if ( member instanceof Activity ) {
            Activity activity = (Activity)member;
            place.processPlacesEvent(
                new PlaceEvent(place, -2147483642, activity));
            return;
        }
        if ( member instanceof Section ) {
            place.processPlacesEvent(
                new PlaceEvent(place, -2147483639, (Section)member));
            return;
        }
    }

    /**
     * Applies one change to a subscribed member: 0 adds a member, 1 removes one, 4 delivers an
     * attribute and 3 delivers a result code. Other change kinds are ignored.
     */
    private void handleMemberChange(Place place, NdrInputStream ndr) {
        short change;
        Integer objectId;
        try {
            change = ndr.readShort();
            objectId = new Integer(ndr.readInt());
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
                            // am I subscribed to this member ?
        if ( place.containsMember(objectId) == false ) {
            return;
        }
        PlaceMember member = place.getMember(objectId);
        if ( change == 0 ) {
            // The changed object's id is passed as the section id for records from protocol
            // versions before 5.
            PlaceMember m = readMember(place, ndr, objectId);
            if ( m == null ) {
                Debug.println("Places: Type mismatch on add member");
                return;
            }
            onMemberAdded(place, m);
            return;
        }
        if ( change == 1 ) {
            Integer removeId;
            try {
                removeId = new Integer(ndr.readInt());
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
            // The removed member's id follows the object id; removal happens before the event, so
            // listeners already see the member gone.
            PlaceMember m = place.removeMember(removeId);
            if ( m == null ) {
                return;
            }
            PlacesEvent veto = null;
            if ( m instanceof UserInPlace ) {
                UserInPlace uip = (UserInPlace)m;
                // A removed user is reported through the changed object, which is cast to Section
                // here.
                veto = new SectionEvent((Section)member,
                    -2147483646, uip);
            } else if ( m instanceof Section ) {
                veto = new PlaceEvent(place, -2147483638,
                    (Section)m);
            } else if ( m instanceof Activity ) {
                veto = new PlaceEvent(place, -2147483640,
                    (Activity)m);
            } else {
                Debug.println("Places: Unknown member on delete member");
                return;
            }
            member.processPlacesEvent(veto);
            return;
        }
        if ( change == 4 ) {
            STExtendedAttribute da;
            try {
                // The attribute is followed by an int id that is read and not used.
                da = new STExtendedAttribute(ndr);
                Integer by = new Integer(ndr.readInt());
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                return;
            }
            member.processPlacesEvent(
                    new PlaceMemberEvent(member,
                        -2147483647, da));
            return;
        }
        if ( change == 3 ) {
            int res;
            try {
                // The result int comes first and is delivered as event -2147483646; the member id
                // after it is read and not used.
                res = ndr.readInt();
                Integer memId = new Integer(ndr.readInt());
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                return;
            }
            member.processPlacesEvent(
                new PlaceMemberEvent(member,
                    -2147483646,res));
            return;
        }
    }

    /**
     * Reports only when the second int fails STError.VpkFailed; both ints go into place event
     * -2147483641, in the order they were read.
     */
    private void handleRemoteError(Place place,NdrInputStream ndr) {
        int result;
        int op;
        try {
            result = ndr.readInt(); // operation code
            op = ndr.readInt();             // error code
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        if ( STError.VpkFailed(op) ) {
            place.processPlacesEvent(
                new PlaceEvent(place, -2147483641, result, op));
        }
    }

    /**
     * Field order here is member id, stver, vpk. The content and remove handlers read vpk before
     * stver, so the layouts differ.
     */
    private void handleAttributeChange(Place place, NdrInputStream ndr) {
        Integer place_member_id;
        int stver, vpk;
        try {
            place_member_id = new Integer(ndr.readInt());
            stver = ndr.readInt();
            vpk = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        PlaceMember member = place.getMember(place_member_id);
        if ( member == null ) {
            Debug.println("Places: Attr change failed on an unknown member");
            return;
        }
        // Event -2147483640 carries vpk first and stver second.
        member.processPlacesEvent(new PlaceMemberEvent(
            member,
            -2147483640,
            vpk, stver));
    }

    private void handleAttributeContent(Place place, NdrInputStream ndr) {
        Integer place_member_id;
        int stver, vpk;

        try {
            place_member_id = new Integer(ndr.readInt());
            vpk = ndr.readInt();
            stver = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        PlaceMember member = place.getMember(place_member_id);
        if ( member == null ) {
            Debug.println("PLACES:Got attribute content on an unknown member");
            return;
        }
        // A failure code yields event -2147483641 with the stver and the code, and no content is
        // read.
        if ( STError.VpkFailed(vpk) ) {
            member.processPlacesEvent(new PlaceMemberEvent(
               member,
               -2147483641,
               stver, vpk));
            return;
        }
        byte[] content;
        try {
            // If the content bytes cannot be read, the same failure event is sent with -2147483641
            // in place of a server code.
            content = ndr.readBytes();
        } catch ( IOException ioe ) {
            member.processPlacesEvent(new PlaceMemberEvent(
                member,
                -2147483641,
                stver,
                -2147483641));
            return;
        }
        // On success, the attribute is built from stver and the bytes and delivered as event
        // -2147483647.
        STExtendedAttribute da = new STExtendedAttribute(stver, content);
        member.processPlacesEvent(
            new PlaceMemberEvent(member,
                -2147483647, da));
        return;
    }

    /**
     * Payload order is member id, vpk, stver; the removal is reported to the member as event
     * -2147483639.
     */
    private void handleAttributeRemove(Place place, NdrInputStream ndr) {
        Integer place_member_id;
        int vpk, stver;

        try {
            place_member_id = new Integer(ndr.readInt());
            vpk = ndr.readInt();
            stver = ndr.readInt();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        PlaceMember member = place.getMember(place_member_id);
        if ( member == null ) {
            Debug.println("Places: Attr remove failed on an unknown member");
            return;
        }
        member.processPlacesEvent(new PlaceMemberEvent(
            member,
            -2147483639,
            stver, vpk));
    }

                // sending generic member commands
    private void sendBroadcastBytes(Place place, Integer from,
        byte[] broadcast)
    {
        // Wire layout is the id, then the already encoded inner message, matching what
        // handleMemberMessage reads on the receiving side.
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeInt(from);
            ndr.writeBytes(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        // Sent as message type 3 with the flag set to true.
        place.getChannel().sendMsg(
            (short) 3, ndr.toByteArray(), true);
    }

    /**
     * Message type 20 carries a sub-kind short: 0 snapshot, 1 change, 2 subscribe reply, 3
     * unsubscribe reply. Anything else is logged.
     */
    private void handleEventMembers(Place place, NdrInputStream ndr) {
        short eventType;
        try {
            eventType = ndr.readShort();
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            return;
        }
        switch ( eventType ) {
        case 0:
            handleMemberSnapshot(place, ndr);
            return;
        case 1:
            handleMemberChange(place, ndr);
            return;
        case 2:
            handleSubscribe(place, ndr);
            return;
        case 3:
            handleUnsubscribe(place, ndr);
            return;
        }
        Debug.println("Places: Got an unknown eventMembers event.");
    }

    /**
     * Sends nothing when the place is not active or when the member is already present or has a
     * subscription outstanding, so repeated requests do not duplicate subscriptions.
     */
    private void subscribeMember(Integer placeToId, Integer memberWhoId) {
        Place place = findPlaceById(placeToId);
        if ( place == null ) {
            return;
        }
        if ( place.containsMember(memberWhoId) ||
               place.hasPending(memberWhoId) ) {
            return;
        }
        // A fresh id from STCompPart.getUniqueId is stored against the member before sending.
        int id = com.pelrara.sametime.core.comparch.STCompPart.getUniqueId();
        place.setPendingId(memberWhoId, id);
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Sub-kind 2, the member id, false, then the request id, sent as type 20; the reply
            // comes back as type 20 sub-kind 2 and reaches handleSubscribe.
            ndr.writeShort(2);
            ndr.writeInt(memberWhoId);
            ndr.writeBoolean(false);
            ndr.writeInt(id);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
            (short) 20, ndr.toByteArray(), false);
        return;
    }

    public void sendMemberText(Integer placeid, Integer toId, String text) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        // encodeText wraps the text as kind 1, and sendBroadcastBytes puts the member id in front
        // of it.
        byte[] message = encodeText(text);
        sendBroadcastBytes(place, toId, message);
    }

    /**
     * Sent as message type 2 carrying only the destination id, when handleMemberMessage cannot
     * queue a message for an unknown member.
     */
    private void sendMemberAck(Place place, Integer destinationId) {
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeInt(destinationId);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
                (short) 2, ndr.toByteArray(), false);
    }

    /**
     * The channel is created and opened first, then stored on the place and keyed in
     * pendingPlaces, where channelOpened or channelOpenFailed pick the place up.
     */
    public void registerPlace(Place place) {
        Channel channel = createPlaceChannel(place);
        place.setChannel(channel);
        pendingPlaces.put(channel, place);
    }

    /**
     * Routes by event class; PlaceEvent is tested first, and events matching none of the four
     * classes are ignored.
     */
    protected void dispatchPlacesEvent(PlacesEvent e) {
        if ( e instanceof PlaceEvent ) {
            dispatchPlaceEvent((PlaceEvent)e);
            return;
        }
        if ( e instanceof PlaceMemberEvent ) {
            dispatchPlaceMemberEvent((PlaceMemberEvent)e);
            return;
        }
        if ( e instanceof SectionEvent ) {
            dispatchSectionEvent((SectionEvent)e);
            return;
        }
        if ( e instanceof MyselfEvent ) {
            dispatchMyselfEvent((MyselfEvent)e);
            return;
        }
    }

    /**
     * Ids 1 and 2 turn into add and remove user requests for the event's section, and the event is
     * then marked consumed.
     */
    protected void dispatchSectionEvent(SectionEvent e) {
        switch ( e.getId() ) {
        case 1:
            sendUserAddRequest(e.getPlaceId(), e.getSectionId(), e.getUsers());
            e.setConsumed(true);
            return;
        case 2:
            sendUserRemoveRequest(e.getPlaceId(), e.getSectionId(), e.getUsers());
            e.setConsumed(true);
            return;
        }
    }

    /**
     * Id 1 sends the event's section id as message type 1; incoming type 1 messages are handled by
     * handleMyselfSection.
     */
    protected void dispatchMyselfEvent(MyselfEvent e) {
        switch (e.getId()) {
        case 1:
            sendPlaceCommandInt(e.getPlaceId(), e.getSectionId());
            e.setConsumed(true);
            return;
        }
    }

    /**
     * Maps member event ids 1 to 8 onto subscribe, unsubscribe, text, binary, attribute, integer
     * request, integer message and acknowledgement. Each handled event is marked consumed.
     */
    protected void dispatchPlaceMemberEvent(PlaceMemberEvent e) {
        switch ( e.getId() ) {
        case 1:
            subscribeMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            return;
        case 2:
            unsubscribeMember(e.getPlaceId(), e.getMemberId());
            e.setConsumed(true);
            return;
        case 3:
            sendMemberText(e.getPlaceId(), e.getMemberId(), e.getText());
            e.setConsumed(true);
            return;
        case 4:
            sendBinaryToMember(e.getPlaceId(), e.getMemberId(), e.getFormatId(), e.getContent());
            e.setConsumed(true);
            return;
        case 5:
            sendAttributeToPlace(e.getPlaceId(), e.getMemberId(), e.getAttribute());
            e.setConsumed(true);
            return;
        case 6:
            // Ids 6 and 7 both send the event's attribute key as the integer value.
            sendIntegerRequest(e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            return;
        case 7:
            sendIntegerMessage(e.getPlaceId(), e.getMemberId(), e.getAttributeKey());
            e.setConsumed(true);
            return;
        case 8:
            PlaceMember pm = e.getMember();
            // An acknowledgement is not sent on the wire; it is returned to the member itself as
            // event -2147483638 with the ack data.
            pm.processPlacesEvent(new PlaceMemberEvent(pm,
              -2147483638, e.getAckData()));
            e.setConsumed(true);
            return;
        }
    }

    /**
     * Only members currently in the place are unsubscribed; their pending messages are discarded
     * before the request is sent.
     */
    private void unsubscribeMember(Integer placeToId, Integer memberWhoId) {
        Place place = findPlaceById(placeToId);
        if ( place == null ) {
            return;
        }
        if ( place.containsMember(memberWhoId) == false ) {
            return;
        }
        place.clearPending(memberWhoId);
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Sub-kind 3 with the member id and false, sent as type 20. Unlike subscribeMember, no
            // request id is included.
            ndr.writeShort(3);
            ndr.writeInt(memberWhoId);
            ndr.writeBoolean(false);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
          (short) 20, ndr.toByteArray(), false);
    }

    public void closePlaceChannel(Integer placeid, int reason) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        // Closing triggers channelClosed, which removes the place from activePlaces and sends the
        // place its close event.
        place.getChannel().close(reason, null);
    }

    protected void dispatchPlaceEvent(PlaceEvent e) {
        switch ( e.getId() ) {
        // Id 1 registers the event's source, which must be a Place.
        case 1:
            registerPlace((Place)e.getSource());
            e.setConsumed(true);
            return;
        case 2:
            closePlaceChannel(e.getPlaceId(), e.getReason());
            e.setConsumed(true);
            return;
        case 4:
            sendTypedBytes(e.getPlaceId(), e.getDataType(), e.getData());
            e.setConsumed(true);
            return;
        case 6:
            // Ids 6 and 7 pass member id 0, which addresses the place itself rather than a
            // section.
            sendUserAddRequest(e.getPlaceId(), new Integer(0), e.getUsers());
            e.setConsumed(true);
            return;
        case 7:
            sendUserRemoveRequest(e.getPlaceId(), new Integer(0), e.getUsers());
            e.setConsumed(true);
            return;
        case 5:
            sendUserInfo(e.getPlaceId(), e.getUser(), e.getInstanceId(), e.isUpdateMySquare());
            e.setConsumed(true);
            return;
        case 8:
            sendIntegerRequest(e.getPlaceId(), e.getMemberId(), e.getValue());
            e.setConsumed(true);
            return;
        }
    }

    /**
     * Places events are handled here; every other event goes to the superclass handler.
     */
    public void processSTEvent(com.pelrara.sametime.core.comparch.STEvent ste) {
        if ( ste instanceof PlacesEvent ) {
            dispatchPlacesEvent((PlacesEvent)ste);
            return;
        }
        super.processSTEvent(ste);
    }

    public void sendIntegerMessage(Integer id, Integer from, int value) {
        Place place = findPlaceById(id);
        if ( place == null ) {
            return;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Layout is the from id, then the value, sent as message type 12.
            ndr.writeInt(from);
            ndr.writeInt(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        place.getChannel().sendMsg(
          (short) 12, ndr.toByteArray(), false);
    }

    public void sendBinaryToMember(Integer placeid,
            Integer memberId, int formatId, byte[] content)
    {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        // Binary content is wrapped as kind 2 with its format id before the member id is put in
        // front.
        byte[] message = encodeBinary(formatId, content);
        sendBroadcastBytes(place, memberId, message);
    }

    public void sendIntegerRequest(Integer placeid, Integer memberId, int value) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Layout is the member id, then the value, sent as message type 11.
            ndr.writeInt(memberId);
            ndr.writeInt(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        byte[] message = ndr.toByteArray();
        place.getChannel().sendMsg(
                (short) 11, message, false);
    }

    public void sendPlaceCommandInt(Integer placeid, Integer val)
    {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // A single int, sent as message type 1.
            ndr.writeInt(val);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
                (short) 1, ndr.toByteArray(), false);
    }

    public void sendTypedBytes(Integer placeid, int tag, byte[] content) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // Layout is the tag, then the bytes, sent as message type 30; incoming type 30
            // messages go to handleRemoteError.
            ndr.writeInt(tag);
            ndr.writeBytes(content);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
                (short) 30, ndr.toByteArray(), false);
    }

    public void sendAttributeToPlace(Integer placeid, Integer placeMemberId,
        STExtendedAttribute attr)
    {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return ;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // The member id comes first, and the key and value are written inside a marked block.
            // The message is sent as type 10 with the flag set to true.
            ndr.writeInt(placeMemberId);
            ndr.startMark();
            ndr.writeInt(attr.getKey());
            ndr.writeBytes(attr.getValue());
            ndr.dumpMarks();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        place.getChannel().sendMsg(
                (short) 10,
                ndr.toByteArray(), true);
    }

    public void sendStringRequest(Integer placeid, Integer memberId, String attrName) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return ;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            // The attribute name is written before the member id, and the message is sent as type
            // 60.
            ndr.writeUTF(attrName);
            ndr.writeInt(memberId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        place.getChannel().sendMsg(
             (short) 60, ndr.toByteArray(), false);
    }

    /**
     * Layout is the member id (0 for the place), the user count, then each user's id. For two
     * users that is int, int 2, and two id records; the message is type 50.
     */
    public void sendUserAddRequest(Integer placeid, Integer memberId, STUser[] users) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return ;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeInt(memberId);
            ndr.writeInt(users.length);
            for (int i = 0; i < users.length; i++) {
                users[i].getId().dump(ndr);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
                (short) 50,
                ndr.toByteArray(), false);
    }

    /**
     * Same layout as sendUserAddRequest, sent as message type 51.
     */
    public void sendUserRemoveRequest(Integer placeid, Integer member, STUser[] users) {
        Place place = findPlaceById(placeid);
        if ( place == null ) {
            return ;
        }
        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.writeInt(member);
            ndr.writeInt(users.length);
            for (int i = 0; i < users.length; i++) {
                users[i].getId().dump(ndr);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        place.getChannel().sendMsg(
                (short) 51,
                ndr.toByteArray(), false);
    }

}
