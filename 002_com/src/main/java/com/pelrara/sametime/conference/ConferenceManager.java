/*
 * Keeps the table of conflets attached to one conference and routes the protocol callbacks from
 * their MCS connections to them. registerConflet opens an McsConnection per conflet on the shared
 * SametimeConnection, stores a ConfletEntry under the id that attachUser returns, and blocks until
 * onConnectionResult notifies that connection. Most callbacks look up the entry, token or channel
 * by conflet id and either call it directly or enqueue a ChannelStatusEvent on the entry's
 * ConfletEventQueue. Entry 0 belongs to the node controller from attachNodeController, which is
 * told of each successful attach and which enables shutdown. cleanupConference detaches every
 * entry, stops the queues and the SametimeConnection, and empties the table.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.ProtocolException;
import com.pelrara.sametime.auth.ConnectionConfigException;
import com.pelrara.sametime.auth.ConnectionFailedException;
import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.auth.McsListener;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.VmPrivilegeSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConferenceManager extends ConferenceState implements McsListener{
    /**
     * Reads the sink through the synchronized getter, so a listener set from another thread is
     * seen; with no sink the event is dropped.
     */
    protected void deliverToEventSink(ConnectionEvent ev) {

        if(getEventSink() != null) {
            getEventSink().handleConnectionEvent(ev);
        }
    }

    /**
     * Optional receiver for connection-level events; registerConflet uses it to report the
     * too-many-users attach failure.
     */
    private ConnectionListener eventSink;

    public synchronized void setEventSink(ConnectionListener listener){
        eventSink = listener;
    }

    public synchronized ConnectionListener getEventSink() {
        return eventSink;
    }


    /**
     * Resolves the SametimeConnection's remote host name; returns null when the lookup fails.
     */
    public InetAddress getRemoteAddress(){
        InetAddress address = null;
        // Under VmPrivilegeSupport's Netscape check, the privilege-enable method is invoked
        // reflectively before resolving; if that call throws, the failure is printed and the
        // lookup is still attempted.
        if (VmPrivilegeSupport.netscapeDetected) {
            try {
                VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
            }
            catch (Exception ee) {
                System.out.println("30Capabilities exception caught " + ee);
            }
        }

        try{
            address = InetAddress.getByName( connection.getRemoteHost() );
        }
        catch( UnknownHostException e ){
            log.error("getRemoteAddress ",e);
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Calls every conflet's callback synchronously on the caller's thread, not through the queues.
     * It iterates a clone, so adds and removes during delivery cannot disturb the enumeration, and
     * an exception from one callback is logged without stopping delivery to the rest.
     */
    protected void deliverConferenceEvent(ChannelStatusEvent ev){
        Hashtable table = (Hashtable)conflets.clone();

        for (Enumeration e = table.elements() ; true == e.hasMoreElements() ;) {
            ConfletEntry entry = (ConfletEntry)e.nextElement();
            try{
                entry.getCallback().onConferenceEvent(ev);
            }
            catch( Exception exception ){
                log.error("deliverConferenceEvent ",exception);
            }
        }
    }

    /**
     * Because useSharedQueue is true, every caller gets the single shared queue, so one slow
     * callback delays events for all conflets. The other branch gives each conflet its own worker
     * thread, named after the attach name.
     */
    protected ConfletEventQueue createConfletQueue(String name){
        ConfletEventQueue queue = null;
        if(true == useSharedQueue ){
            queue = getSharedQueue();
        }
        else{
            queue = new ConfletEventQueue(name);
            queue.start();
        }
        return queue;
    }

    /**
     * Creates and starts the shared worker lazily; being synchronized keeps two concurrent first
     * callers from starting two threads.
     */
    protected synchronized ConfletEventQueue getSharedQueue(){
        if(null == sharedQueue){
            sharedQueue = new ConfletEventQueue("Shared Conflet Queue");
            sharedQueue.start();
        }
        return sharedQueue;
    }

    public InetAddress getLocalAddress(){
        return connection.getLocalAddress();
    }

    public String describeCode(byte resultCode){
        return place.getPassword();
    }

    /**
     * Setting the unset state first makes any later waitForState on this manager block. The reason
     * code then picks the shutdown text, for example 4 gives "Disconnected: MCS_SOCKET_OUTPUT_IO",
     * and any code outside 0 to 5 gives "Disconnected". The event byte is not read.
     */
    public void updateState(byte event, byte reasonCode){
        setState(unsetState);

        String reason = null;
        switch (reasonCode) {
        case 2:
            reason = "Disconnected";
            break;

        case 1:
            reason = "Conference does not exist";
            break;

        case 0:
            reason = "Disconnected: MCS_SOCKET_NO_ERROR";
            break;

        case 3:
            reason = "Disconnected: MCS_SOCKET_INPUT_INTR";
            break;

        case 4:
            reason = "Disconnected: MCS_SOCKET_OUTPUT_IO";
            break;

        case 5:
            reason = "Disconnected: MCS_SOCKET_OUTPUT_INTR";
            break;

        default:
            reason = "Disconnected";
        break;
        }

        cleanupConference( reason );
    }

    /**
     * Token callbacks find the token by conflet id and token id and pass the result code on; an
     * unknown pair is ignored. Every callback here returns true whatever happened.
     */
    public boolean onTokenInhibitAck(byte confletId,
                      byte resultCode,
                      int tokenId) {

        ConferenceToken handle = conferenceRegistry.findToken(confletId,tokenId);

        if( null != handle ){
            handle.inhibitConfirm(resultCode);
        }

        return true;
    }

    public boolean onTokenGrabAck(byte confletId,
                   byte resultCode,
                   int tokenId) {

        ConferenceToken handle = conferenceRegistry.findToken(confletId,tokenId);

        if( null != handle ){
            handle.grabConfirm(resultCode);
        }

        return true;
    }

    /**
     * Ignores its arguments; only the true return is produced. onUserChannelEvent below does the
     * same.
     */
    public boolean onTokenPlaceAck(byte confletId,
                    byte resultCode,
                    int tokenId) {

        return true;
    }

    public boolean onUserChannelEvent(byte confletId,
                       int channelId,
                       int userId) {

        return true;
    }

    public boolean onTokenReleaseEvent(byte confletId,
                        byte reason,
                        int tokenId) {

        ConferenceToken handle = conferenceRegistry.findToken(confletId,tokenId);

        if( null != handle ){
            handle.releaseIndication(reason);
        }

        return true;
    }

    /**
     * A known token gets the count through giveIndication. Otherwise the conflet's own connection
     * answers with sendTokenPlace for the same id, and a send failure is only printed.
     */
    public boolean onUserListEvent(byte confletId,
                    int id_count,
                    int id) {

        ConfletEntry entry = null;
        ConferenceToken token = conferenceRegistry.findToken(confletId, id);
        if (token != null)
        {
            token.giveIndication(id_count);
        }
        else 
        {
            // No token is known for this id, so the request is answered directly.
            Integer confId = new Integer(confletId);
            entry = (ConfletEntry)(conflets.get(confId));
            if (null != entry) 
            {
                McsConnection connection = entry.getAttachment();
                try
                {
                    connection.sendTokenPlace(id, (byte)15);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Despite the channel name, this acts on a token: placeIndication receives the result byte.
     */
    public boolean onChannelLeaveEvent(byte confletId,
                      byte result,
                      int tokenId) {

        ConferenceToken handle = conferenceRegistry.findToken(confletId,tokenId);

        if( null != handle ){
            handle.placeIndication(result);
        }
        return true;
    }

    public boolean onChannelJoinEvent(byte confletId,
                   byte result,
                   int tokenId) {

        ConferenceToken handle = conferenceRegistry.findToken(confletId,tokenId);
        if( null != handle ){
            handle.giveConfirm(result);
        }

        return true;
    }

    /**
     * The packet goes to the channel found by conflet id and channel id; if there is none it is
     * dropped silently.
     */
    public boolean onDataIndication(byte confletId,
                     int channelId,
                     byte priority,
                     int userId,
                     byte[] packet) {

        Channel channel   = channels.findChannel( confletId, channelId );

        if( null != channel ){
            channel.dataReceived(packet, priority, userId);
        }

        return true;
    }

    /**
     * Same delivery as onDataIndication, but a missing channel prints a stack trace naming the
     * channel and conflet. Nothing is thrown, so the callback still returns true.
     */
    public boolean onUniformDataIndication(byte confletId,
                            int channelId,
                            byte priority,
                            int userId,
                            byte[] packet) {


        Channel channel = channels.findChannel( confletId, channelId );


        if( null != channel ){
            channel.dataReceived(packet, priority, userId);
        }
        else{
            new Throwable( ("Channel " +
                    channelId +
                    " for conflet " +
                    confletId +
                    " is null")  ).printStackTrace();
        }

        return true;
    }

    /**
     * Builds a 205 event addressed only to this conflet's own listener, carrying the third
     * argument as the channel id. The channel's status is set before the event is enqueued, so the
     * listener, which runs later on the queue thread, already sees the new status.
     */
    public boolean onChannelConveneEvent(byte confletId,
                          byte result,
                          int userId) {

        Integer _confletId = new Integer(confletId);
        ConfletEntry entry = (ConfletEntry)(conflets.get(_confletId));

        if( null != entry ){
             ChannelStatusListener  listener   = entry.getCallback();
             ConfletEventQueue queue2 = entry.getQueue();
             Vector        listeners = new Vector();
             listeners.addElement( listener );

             ChannelStatusEvent ev  = new ChannelStatusEvent( 205, this, listeners );
             ev.setReason("Channel Expel Indication");
             ev.setChannelId(userId);


             Channel _chan2 = channels.findChannel( confletId, userId );
             if( null != _chan2 ){
                 _chan2.setStatus(result);
             }

            queue2.enqueue(ev);
        }

        return true;
    }

    /**
     * Same pattern as onChannelConveneEvent, but the event code is 204 and its reason text
     * differs.
     */
    public boolean onChannelReleaseEvent(byte confletId,
                          byte result,
                          int userId) {

        // Let the conflet know that a channel was disbanded.
        Integer _confletId = new Integer(confletId);
        ConfletEntry entry = (ConfletEntry)(conflets.get(_confletId));

        if( null != entry ){
             ChannelStatusListener  listener   = entry.getCallback();
             ConfletEventQueue queue2 = entry.getQueue();
             Vector        listeners = new Vector();
             listeners.addElement( listener );

             ChannelStatusEvent ev  = new ChannelStatusEvent( 204, this, listeners );
             ev.setReason( "Channel Disband Indication");
             ev.setChannelId(userId);


             Channel _chan2 = channels.findChannel( confletId, userId );
             if( null != _chan2 ){
                 _chan2.setStatus(result);
             }

            queue2.enqueue(ev);
        }

        return true;
    }

    /**
     * Unlike the convene and release handlers, the event carries both user and channel ids and no
     * channel status is changed.
     */
    public boolean onUserAttachEvent(byte confletId,
                      int userId,
                      int channelId) {

        // Let the conflet know that a user was admitted to a channel.
        Integer _confletId = new Integer(confletId);
        ConfletEntry entry = (ConfletEntry)(conflets.get(_confletId));

        if( null != entry ){

             ChannelStatusListener  listener   = entry.getCallback();
             ConfletEventQueue queue2 = entry.getQueue();
             Vector        listeners = new Vector();
             listeners.addElement( listener );

             ChannelStatusEvent ev  = new ChannelStatusEvent( 203, this, listeners );
             ev.setReason( "Channel Admit Indication");
             ev.setUserId(userId);
             ev.setChannelId(channelId);


             queue2.enqueue(ev);
        }

        return true;
    }

    /**
     * Looks up a channel group by the first byte argument. A result of 0 confirms the convene with
     * true, and any other result with false; the third argument is passed as the channel id in
     * both cases.
     */
    public boolean onDisconnectEvent(byte reason,
                      byte result,
                      int channelId) {

        PrivateChannel channel = channels.findChannelGroup(reason);

        log.detail("Channel convene confirm " + reason +
                " " +
                channelId);

        if( null != channel ){
            if( result == 0 ){
                channel.conveneConfirm(true, channelId);
            }
            else{
                channel.conveneConfirm(false, channelId);
            }
        }

        return true;
    }

    public boolean onChannelStateEvent(byte confletId,
                        byte result,
                        int channelId) {

        Channel channel = null;

        channel = channels.findChannel( confletId, channelId);

        if(null != channel ){
            channel.setStatus(result);
        }

        return true;
    }

    /**
     * A channel id of 0 selects the conflet's default channel instead of a numbered one. A result
     * of 0 means a successful join.
     */
    public boolean onTokenGiveEvent(byte confletId,
                     byte result,
                     int channelId,
                     int idcount) {

        Channel channel = null;

        if( 0 == channelId ){
            channel = channels.findDefaultChannel(confletId);
        }
        else{
            channel = channels.findChannel(confletId,channelId);
        }

        if( null != channel ){
            if( result == 0 ){
                channel.joinConfirm(true, idcount);
            }
            else{
                channel.joinConfirm(false, idcount);
            }
        }

        return true;
    }

    /**
     * Counterpart of the wait in registerConflet, which finds its entry under this same conflet
     * id. The Hashtable lookup waits for the table's lock, so it cannot run before
     * registerConflet's put.
     */
    public boolean onConnectionResult(byte confletId,
                           byte result,
                           int id_count,
                           boolean attachCompleted) {

        Vector  _event_handlers         = null;
        ChannelStatusEvent     event    = null;
        ConfletEventQueue queue         = null;
        ChannelStatusListener _callback      = null;


        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(confletId) ));
        if( null != entry ){

            if( result != 0 ){
                log.info("attachUserConfirm: FAILED: result = " +
                       result + ":" + entry.getEntryName() );
            }

            McsConnection connection = entry.getAttachment();

            // Wakes the thread waiting in registerConflet.
            synchronized( connection ){
                connection.notifyAll();
            }

            // Only a successful attach is reported, and only to entry 0, the node controller; with
            // no node controller attached, nothing is queued. The waiting registerConflet decides
            // failure on its own by checking the user id.
            if( result == 0){
               ConfletEntry entry2  = (ConfletEntry)(conflets.get( new Integer(0) ));
                if( null != entry2 ){

                    _callback  = entry2.getCallback();
                    queue      = entry2.getQueue();


                    // Let the conference know that a conflet attached. Id 0 is conference...
                    _event_handlers      = new Vector();
                    _event_handlers.addElement( _callback );

                    event  = new ChannelStatusEvent( 206 , this, _event_handlers );
                    event.setAttachCompleted(attachCompleted);

                    queue.enqueue(event);
               }
           }
        }

        return true;
    }

    /**
     * When the detached user id equals the conflet's own user id, the conflet gets a 201 event. If
     * its name was registered through attachConfletNamed, the whole conference is also cleaned up.
     * Any other user id produces a 202 event carrying that id.
     */
    public boolean onTokenTestEvent(byte confletId,
                     byte result,
                     int userId){

        Integer _confletId = new Integer(confletId);
        ConfletEntry entry = (ConfletEntry)(conflets.get(_confletId));

        if( null != entry ){
             ChannelStatusListener  listener   = entry.getCallback();
             McsConnection connection = entry.getAttachment();
             ConfletEventQueue queue2 = entry.getQueue();
             Vector        listeners = new Vector();
             listeners.addElement( listener );

             ChannelStatusEvent ev = null;
             if( userId == connection.getUserId() ){
                 // The conflet's own user was detached.
                 ev = new ChannelStatusEvent( 201, this, listeners );
                 ev.setReason("Detach User Indication");
                 if( null != namedEntries.get( entry.getEntryName() ) ){
                     cleanupConference("Server initiated shutdown");
                 }
             }
             else{
                 ev = new ChannelStatusEvent( 202, this, listeners );
                 ev.setDetachedUserId(userId);
             }

            queue2.enqueue(ev);
        }

        return true;
    }

    /**
     * Returns the attachment's getUserId value for the conflet, or 0 when the id is not in the
     * table.
     */
    public int getUserCount(int conferenceId){
        int count = 0;
        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(conferenceId) ));
        if( null != entry ){
            McsConnection connection = entry.getAttachment();
            count = connection.getUserId();
        }
        return count;
    }

    /**
     * The token is created through the factory and bound to the conflet's connection and queue, so
     * its confirmations can later be found by onToken* callbacks. An unknown conflet id throws
     * ConfletHandleException.
     */
    public ConferenceToken getConfletHandle(int conferenceId, int tokenId)
        throws ConfletHandleException{

        ConferenceToken handle = null;
        McsConnection connection = null;

        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(conferenceId) ));
        if( null != entry ){
            connection = entry.getAttachment();
            ConfletEventQueue queue = entry.getQueue();
            handle = conferenceRegistry.createToken(conferenceId,connection,queue,tokenId);
        }
        else{
            throw new ConfletHandleException( "Invalid conflet handle." );
        }
        return handle;
    }

    /**
     * Uses the conflet's own user id as the channel's id and does not return until the channel's
     * waitForState does. Callers therefore block until that channel's state has been set.
     */
    public Channel getChannel(int conferenceId)
        throws ConfletHandleException {

        Channel channel = null;
        McsConnection connection = null;

        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(conferenceId) ));
        if( null != entry ){
            connection = entry.getAttachment();
            ConfletEventQueue queue = entry.getQueue();
            channel = channels.createChannel(conferenceId,connection,queue,connection.getUserId());
            channel.waitForState();
        }
        else
        {
            throw new ConfletHandleException( "Invalid conflet handle." );
        }

       return channel;
    }

    public PrivateChannel getChannelGroup(int conferenceId)
        throws ConfletHandleException{

        PrivateChannel channel = null;
        McsConnection connection = null;

        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(conferenceId )));
        if( null != entry ){
            connection = entry.getAttachment();
            ConfletEventQueue queue = entry.getQueue();
            channel    = channels.createChannelGroup(conferenceId,connection,queue);
            channel.waitForState();
        }
        else
        {
            throw new ConfletHandleException( "Invalid conflet handle." );
        }

        return channel;
    }

    /**
     * Same as getChannel, but the caller supplies the id passed as the channel's last argument.
     */
    public Channel getChannelAt(int conferenceId, int userId)
        throws ConfletHandleException{

        Channel channel = null;
        McsConnection connection = null;

        ConfletEntry entry = (ConfletEntry)(conflets.get( new Integer(conferenceId )));
        if( null != entry ){
            connection = entry.getAttachment();
            ConfletEventQueue queue = entry.getQueue();
            channel    = channels.createChannel(conferenceId,connection,queue,userId);
            channel.waitForState();
        }
        else
        {
            throw new ConfletHandleException( "Invalid conflet handle." );
        }
        return channel;
    }

    /**
     * Returns the handler registered under this name by attachConfletNamed, or null if there is
     * none.
     */
    public Object getNamedEntry(String attachName) {
        return namedEntries.get(attachName);
    }

    public int getMeetingNumber(){
        return meetingId.getMeetingNumber();
    }

    public Place getPlace(){
        return place;
    }

    public SametimeConnection getConnection(){
        return connection;
    }

    /**
     * Safe to call for an id with no entry: the channel and token cleanup at the end runs either
     * way. The node controller entry has no connection, which is why the attachment is
     * null-checked. The shared queue is never stopped here, because that would halt delivery for
     * every other conflet.
     */
    public synchronized void removeConflet( int confletId ){

        Integer _id = new Integer(confletId);
        ConfletEntry entry = null;
        McsConnection connection = null;
        ConfletEventQueue queue  = null;


        entry = (ConfletEntry)conflets.get( _id );
        if( null != entry ){
            connection = entry.getAttachment();
            queue      = entry.getQueue();

            if( null != connection ){

                connection.detach();
            }

            if( null != queue ){
                if(queue != sharedQueue){
                    queue.stop();
                }
            }

            conflets.remove( _id );
            namedEntries.remove( entry.getEntryName() );
        }

        channels.removeChannels(confletId);

        conferenceRegistry.removeTokens(confletId);
    }

    /**
     * Returns the id that attachUser assigns, not the requested conflet id. Every later lookup,
     * including onConnectionResult's, uses that returned id as the key.
     */
    public int registerConflet( ChannelStatusListener _event_handler,
                                          byte _conflet_id,
                                          String _attach_name,
                                          boolean _add_user)
        throws Exception,
               ProtocolException,
               ConfletHandleException {

        int _ret_code                = 0;
        McsConnection connection         = null;
        ConfletEntry _register_entry = null;
        ConfletEventQueue queue      = createConfletQueue(_attach_name);


        connection = new McsConnection(this.connection);

        // The connection's monitor is taken before attachUser and released only inside wait. This
        // way the notifyAll in onConnectionResult cannot run before this thread is waiting, which
        // would leave it waiting with no further notify.
        synchronized( connection ){
            // onConnectionResult's lookup waits for the table's lock, so it cannot run before the put.
            synchronized( conflets ){
                // The attach, the entry creation and the put all happen under the table lock, so
                // the callback's get blocks until the entry exists.
                _ret_code = connection.attachUser(_conflet_id, meetingId.toByteArray(), this, _add_user);

                _register_entry = new ConfletEntry(_attach_name,queue, _event_handler, connection);

                conflets.put( new Integer(_ret_code), _register_entry );
            }


            // Released by onConnectionResult once the attach is confirmed.
            try{
                connection.wait();
            }
            catch( java.lang.InterruptedException ex ){
                ex.printStackTrace();
                throw new Exception("Exception occured while waiting for attach.");
            }
        }

        // A user id of 0 after waking means the attach failed. The queue is stopped only when it
        // is not the shared one, and the entry is removed.
        if( connection.getUserId() == 0 ){
            byte resultCode = connection.getAttachResult();

            Integer _conflet_id_key = new Integer(_ret_code);

            log.info("registerConflet failed:" + _attach_name );
            log.info("Attach Result:" + resultCode );

            if( queue != sharedQueue ){
                queue.stop();
            }
            conflets.remove( _conflet_id_key );

            // Maps the attach result to an exception: 13 also sends a MCSTooManyUsers event to the
            // sink and throws ConnectionFailedException, 16 throws ProtocolException, 15 or 18
            // throw ConnectionConfigException, and any other code throws ConfletHandleException.
            switch( resultCode ){
                case 13:
                    log.info("STConference - TOO MANY USERS");
                    deliverToEventSink(
                            new ConnectionEvent(TOO_MANY_USERS_EVENT,
                                                new Object[]{new Integer(13)},
                                                ConnectionEvent.ERROR, 1));
                    throw new ConnectionFailedException("Failure attaching to MCS. Too Many Users.");
                case 16: {
                    log.info("Conference Authentication Failure");
                    throw new ProtocolException("Failure attaching to MCS. Status:"+connection.getStatus());
                }
                case 18:
                case 15:
                    log.info("Server Allocation Failure");
                    throw new ConnectionConfigException("Failure attaching to MCS. Server resource failure.");
                default:
                    throw new ConfletHandleException("Failure attaching to MCS. Status:"+connection.getStatus());
            }
        }

        return _ret_code;
    }

    /**
     * Always passes true for _add_user.
     */
    public int attachConflet( ChannelStatusListener _event_handler,
                                          byte _conflet_id,
                                          String _attach_name)
        throws Exception,
               ProtocolException,
               ConfletHandleException {

        int _ret_code = registerConflet( _event_handler,
                                _conflet_id,
                                _attach_name,
                                true );
        return _ret_code;
    }

    /**
     * The name is recorded only after the attach succeeds, so a failed attach leaves no named
     * entry. Registering by name makes a self-detach in onTokenTestEvent shut down the whole
     * conference.
     */
    public int attachConfletNamed( ChannelStatusListener _event_handler,
                                          byte _conflet_id,
                                          String _attach_name)
        throws Exception,
               ProtocolException,
               ConfletHandleException {

        int _ret_code = attachConflet( _event_handler,
                                _conflet_id,
                                _attach_name );

        namedEntries.put( _attach_name, _event_handler );
        return _ret_code;
    }

    /**
     * Works in order: a 207 event to every callback, then detaching and stopping each entry's
     * queue (including the shared one), then a direct 201 event with the reason. After that the
     * SametimeConnection stops and a 208 event goes out. The 208 is sent before the table is
     * cleared so the callbacks still receive it.
     */
    private synchronized void cleanupConference(String reason) {
        McsConnection tmpconnection = null;
        ConfletEventQueue queue     = null;

        log.detail( "cleanupConference: Conference is being shutdown");

        deliverConferenceEvent(new ChannelStatusEvent(207, this , null));

        Hashtable table;
        // The snapshot is taken under the table lock, so detaching entries cannot disturb the
        // loop.
        synchronized(conflets){
             table = (Hashtable)conflets.clone();
        }

        for (Enumeration e = table.elements() ; e.hasMoreElements() ;) {
            ConfletEntry entry = (ConfletEntry)e.nextElement();
            if(null != entry){
                tmpconnection = entry.getAttachment();
                queue         = entry.getQueue();
            }

            if(null != tmpconnection){
                tmpconnection.detach();
            }

            if(null != queue){
                queue.stop();
            }

            ChannelStatusEvent ev = new ChannelStatusEvent(201, this, null);
            ev.setReason( reason );
            try{
                entry.getCallback().onConferenceEvent(ev);
            }
            catch( Exception ex ){
                log.error("cleanupConference ",ex);
            }
        }
        this.connection.stop();
        deliverConferenceEvent(new ChannelStatusEvent(208, this , null));

        conflets.clear();
    }

    /**
     * Does nothing until attachNodeController has set shutdownRequested.
     */
    public void shutdown(){
        if( true == shutdownRequested ){
            log.detail("Conference Shutdown...");
            cleanupConference("Node Controller Shutdown");
        }
    }

    /**
     * Only the first call registers; later calls are ignored because shutdownRequested is already
     * true. The entry is stored under key 0 with no connection, and it is the entry
     * onConnectionResult notifies of attaches.
     */
    public synchronized void attachNodeController(ChannelStatusListener listener)
        throws ConfletHandleException{

        ConfletEntry entry = null;
        ConfletEventQueue queue = null;
        Integer key = new Integer(0);

        if( false == shutdownRequested ){

            queue = createConfletQueue("NodeController");

            entry = new ConfletEntry( "NodeController", queue, listener, null );

            conflets.put( key, entry );

            shutdownRequested = true;
        }
    }

    /**
     * Builds the meeting id from the place name and moves to the ready state, so waitForState on
     * this manager returns at once.
     */
    public ConferenceManager(SametimeConnection connection, Place where)
        throws ConfletHandleException{
        super();
        this.connection = connection;
        this.place = where;
        this.eventSink = null;
        meetingId = new MeetingId(place.getName());
        setState(readyState);
    }

    /**
     * Leaves the state unset and meetingId null, so registerConflet and getMeetingNumber need the
     * other constructor.
     */
    public ConferenceManager(){
        super();
        this.connection = null;
        this.place = null;
        this.eventSink = null;
    }

    /**
     * Built from a name, so getMeetingNumber returns 0, the MeetingId default.
     */
    private MeetingId meetingId = null;
    private SametimeConnection connection    = null;
    private Place place = null;
    private boolean shutdownRequested = false;
    private boolean useSharedQueue = true;

    private ConfletEventQueue sharedQueue = null;
    /**
     * Maps Integer conflet id to ConfletEntry; key 0 holds the node controller. namedEntries below
     * maps attach name to handler.
     */
    private Hashtable conflets = new Hashtable();

    private Hashtable namedEntries = new Hashtable();

    private ConferenceTokenFactory conferenceRegistry = new ConferenceTokenFactory();

    private ChannelFactory channels = new ChannelFactory();


    private static final String TOO_MANY_USERS_EVENT =
        new String( "MCSTooManyUsers" );

    private static Diagnostic log = null;
    static{
      log = Diagnostic.getDiagnostic( "Conference1" );
   }
}
