/*
 * Bridges attribute change and remove requests between local components and a server channel for
 * service type 44. The constructor, or componentLoaded if the community service arrives later,
 * registers this object for login and service events; loggedIn senses service 44, and
 * serviceAvailable opens a Channel once logged in. AttributeEvents arriving through processSTEvent
 * are encoded and sent on that channel, and each is kept in m_requests under its request id until
 * the matching reply arrives. channelMsgReceived decodes each reply, takes the pending event back
 * out of the table and sends a result event built from it. When the channel closes, listeners are
 * told the service is unavailable and the service is sensed again.
 */
package com.pelrara.sametime.generalawareness;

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
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/** See <code>GeneralAwarenessComp</code>.
*/
public class GeneralAwarenessImpl extends STCompImpl
	implements 	ChannelListener, LoginListener, ServiceListener {

	/**
	 * Message type codes on the channel: replies are asserted to be PUSH_RESPONSE, and requests go
	 * out as CHANGE_ATTR or REMOVE_ATTR.
	 */
	static final short PUSH_RESPONSE = -32765;		
	static final short CHANGE_ATTR = -32766;
	static final short REMOVE_ATTR = -32767;

	private CommunityService m_communityService;
	private ChannelService m_channelService;
	private Channel m_channel;
	/**
	 * Pending requests keyed by the Integer request id and holding the AttributeEvent sent; an
	 * entry is added after each send and removed when its reply is read.
	 */
	private Hashtable m_requests = new Hashtable();
	/**
	 * True only between channelOpened and channelClosed; isServiceAvailable reports it.
	 */
	private boolean m_serviceUp = false;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.generalawareness"); //$NON-NLS-1$

	/** Constructor. 
	* @param service The Service User Interface.
	*/
	public GeneralAwarenessImpl(STSession service) throws DuplicateObjectException{

		super("com.pelrara.sametime.generalawareness.GeneralAwarenessComp", service);
		// Both service fields are taken from the same component API, cast to each interface;
		// either may be null here and is then filled in by componentLoaded.
		m_channelService = (ChannelService)service.getCompApi("com.pelrara.sametime.community.STBase");
		m_communityService = (CommunityService)service.getCompApi("com.pelrara.sametime.community.STBase");
		// Listeners are added only when the community service is already present; otherwise
		// componentLoaded adds them, so they are registered once whichever path supplies the
		// service.
		if (null != m_communityService){
			m_communityService.addLoginListener(this);
			m_communityService.addServiceListener(this);
		}
	}

	// Called when a component API is loaded
	protected void componentLoaded(STCompApi comp) {
        
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "componentLoaded", "GeneralAwarenessImpl ==> componentLoaded" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // A field is set only while still null, so a component seen again does not replace it or
        // add the listeners a second time.
        if(m_channelService == null && comp instanceof ChannelService)
			m_channelService = (ChannelService)comp;

		if(m_communityService == null && comp instanceof CommunityService){
			m_communityService = (CommunityService)comp;
			m_communityService.addLoginListener(this);
			m_communityService.addServiceListener(this);
		}
	}
	
	// Called when an ST event is received
	protected void processSTEvent(STEvent e) {
		// Only event ids 1 and 2 of an AttributeEvent are acted on; any other id is ignored, and
		// events of other types go to the base class.
		if (e instanceof AttributeEvent){
			switch (e.getId()){
				case 1: // change attribute
                    if(m_logger.isLoggable(Level.FINER)) {
                        m_logger.logp(Level.FINER, this.getClass().getName(), "processSTEvent", "GeneralAwarenessImpl ==> processSTEvent: CHANGE_ATTRIBUTE" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
					changeAttr(e);	
					break;
				case 2: // remove attribute
                    if(m_logger.isLoggable(Level.FINER)) {
                        m_logger.logp(Level.FINER, this.getClass().getName(), "processSTEvent", "GeneralAwarenessImpl ==> processSTEvent: REMOVE_ATTRIBUTE" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
					removeAttr(e);	
					break;
			}
		}
		else super.processSTEvent(e);
	}

	// Called at the start of this component.
	protected void start() {
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "start", "GeneralAwarenessImpl ==> start" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}

	// Called when this component is about to unload.
	protected void stop() {
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "stop", "GeneralAwarenessImpl ==> stop" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}
	
	// LoginListener methods

	public void loggedIn(LoginEvent e){
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "loggedIn", "GeneralAwarenessImpl ==> loggedIn" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// Asks the community service about service type 44; serviceAvailable receives the answer
		// and opens the channel.
		m_communityService.senseService(44);
	}

	public void loggedOut(LoginEvent e){
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "loggedOut", "GeneralAwarenessImpl ==> loggedOut" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}
	
	// ServiceListener methods

	public void serviceAvailable(ServiceEvent e){		
		if (e.getServiceType() == 44){
            if(m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "serviceAvailable", "GeneralAwarenessImpl ==> serviceAvailable" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
			// The null check keeps a second availability notice from opening a second channel
			// while one exists.
			if (null == m_channel && m_communityService.isLoggedIn())
				createChannel();
		}        
	}	
	
	private void createChannel(){
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "createChannel", "GeneralAwarenessImpl ==> createChannel" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		try {
			NdrOutputStream ndr = new NdrOutputStream();
			// The marked block holds a single true flag followed by the short value 8, and it is
			// sent as the creation data of the channel.
			ndr.startMark();
			ndr.writeBoolean(true); // fNAware
			ndr.writeShort((short)8);
			ndr.dumpMarks();
			m_channel = m_channelService.createChannel(44, 0, 0, EncLevel.ENC_LEVEL_NONE, ndr.toByteArray(), null);
			// The listener is added before open so that channelOpened or channelOpenFailed reaches
			// this object.
			m_channel.addChannelListener(this);
			m_channel.open();

		} catch ( IOException ioex ) {
            if(m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, ioex.getLocalizedMessage(), ioex  );
            }
		}
	}	
	
	// ChannelListener methods
	public void channelOpened(ChannelEvent event){
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "channelOpened", "GeneralAwarenessImpl ==> channelOpened" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// Set before the event is sent so that listeners calling isServiceAvailable during
		// SERVICE_AVAILABLE see true.
		m_serviceUp = true;
		sendEvent( new GeneralAwarenessServiceEvent(this, GeneralAwarenessServiceEvent.SERVICE_AVAILABLE));
	}

	public void channelOpenFailed(ChannelEvent event){	
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "channelOpenFailed", "GeneralAwarenessImpl ==> channelOpenFailed" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}

	public void channelClosed(ChannelEvent event){
        if(m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, this.getClass().getName(), "channelClosed", "GeneralAwarenessImpl ==> channelClosed" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		m_serviceUp = false;
		// The unavailable event and listener removal happen only if a channel exists; the channel
		// is then cleared so serviceAvailable can create a new one.
		if (null != m_channel){
			m_channel.removeChannelListener(this);
			sendEvent( new GeneralAwarenessServiceEvent(this, GeneralAwarenessServiceEvent.SERVICE_UNAVAILABLE));
			m_channel = null;
		}

		// poke it again
		if (m_communityService.isLoggedIn())
			m_communityService.senseService(44);
	}
	
	public void channelMsgReceived(ChannelEvent event){
		// Replies are expected only from the current channel and only with the PUSH_RESPONSE type;
		// these are debug assertions, and the code below runs regardless.
		Debug.stAssert(m_channel == event.getChannel());
		Debug.stAssert(event.getMessageType() == PUSH_RESPONSE);
		
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "channelMsgReceived", "GeneralAwarenessImpl ==> channelMsgReceived" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
		try {
			NdrInputStream ndr = new NdrInputStream(event.getData());
			// A reply holds, inside a mark, the request id as an int and then a boolean status,
			// read in that order.
			ndr.loadMark();	
			int requestId = ndr.readInt();
			boolean status = ndr.readBoolean();
			ndr.skipMarks();

			// An Integer equal to the one stored by changeAttr or removeAttr, so the Hashtable
			// lookup matches by equals.
			Integer requestKey = new Integer(requestId);

			// Removing the entry means a second reply for the same id finds nothing and is
			// dropped.
			AttributeEvent e = (AttributeEvent)m_requests.remove(requestKey);
			Debug.stAssert(null != e);
			if (null != e)
				handleResponse(e,status);

		} catch ( IOException ioex ) {
            if(m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, ioex.getLocalizedMessage(), ioex  );
            }
		}
	}
	
	private void handleResponse(AttributeEvent e, boolean status){
		AttributeEvent ae = null;
		// The pending event's id picks the result: 2 builds a removed result and 1 a changed
		// result; any other id asserts and sends nothing.
		if (e.getId() == 2){ // remove attribute
            if(m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, this.getClass().getName(), "handleResponse", "GeneralAwarenessImpl ==> handleResponse: REMOVE_ATTRIBUTE" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
			ae = createRemovedEvent(e, status);			
		}
		else if (e.getId() == 1){ // change attribute
            if(m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, this.getClass().getName(), "handleResponse", "GeneralAwarenessImpl ==> handleResponse: CHANGE_ATTRIBUTE" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
			ae = createChangedEvent(e, status);
		}
		else {
			Debug.stAssert(false);
			return;
		}
		sendEvent(ae);
	}

	private AttributeEvent createRemovedEvent(AttributeEvent a, boolean status){
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "createRemovedEvent", "GeneralAwarenessImpl ==> createRemovedEvent" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// The request id, owner and key are copied from the request. A true status gives id 5; a
		// false status gives id 6 with an extra 0 argument.
		AttributeEvent ae = null;
		if (status)
			ae = new AttributeEvent(this, 5, a.getRequestId(), a.getAttrOwner(), a.getKey());
		else 
			ae = new AttributeEvent(this, 6, a.getRequestId(), a.getAttrOwner(), a.getKey(), 0);
		return ae;
	}

	private AttributeEvent createChangedEvent(AttributeEvent a, boolean status){
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "createChangedEvent", "GeneralAwarenessImpl ==> createChangedEvent" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// The same pattern as the removed case, but the attribute is carried instead of the key:
		// true gives id 3, false gives id 4 with an extra 0.
		AttributeEvent ae = null;
		if (status)
			ae = new AttributeEvent(this, 3, a.getRequestId(), a.getAttrOwner(), a.getAttr());
		else 
			ae = new AttributeEvent(this, 4, a.getRequestId(), a.getAttrOwner(), a.getAttr(), 0);
		return ae;
	}
	
	public boolean isServiceAvailable(){
		return m_serviceUp;
	}
	
	private void changeAttr(STEvent e){
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "changeAttr", "GeneralAwarenessImpl ==> changeAttr" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// With no channel the request is dropped: nothing is sent, nothing is stored and no result
		// event follows.
		if (null == m_channel) return;
		
		AttributeEvent ae = (AttributeEvent)e;
		try {
			NdrOutputStream ndr = new NdrOutputStream();
			ndr.startMark();
			// The request id comes first so the server can echo it back in the reply that
			// channelMsgReceived reads.
			ndr.writeInt(ae.getRequestId());
			STObject stObject = ae.getAttrOwner();
			// With no owner, two empty UTF strings are written where the owner's id would
			// otherwise be dumped.
			if (null == stObject){
				String empty = new String("");
				ndr.writeUTF(empty);
				ndr.writeUTF(empty);
			} else {
				stObject.getId().dump(ndr);
			}
			ae.getAttr().dump(ndr);
			ndr.dumpMarks();
			// The message is sent before the request is recorded, and if encoding throws an
			// IOException it is neither sent nor recorded, only logged.
			m_channel.sendMsg(CHANGE_ATTR, ndr.toByteArray(), true);
			m_requests.put(ae.getRequestId(), ae);
			
		} catch ( IOException ioex ) {
            if(m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, ioex.getLocalizedMessage(), ioex  );
            }
		}
	}

	private void removeAttr(STEvent e){
        if(m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, this.getClass().getName(), "removeAttr", "GeneralAwarenessImpl ==> removeAttr" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
		// As in changeAttr, a remove request with no channel is dropped without a result event.
		if (null == m_channel) return;

		AttributeEvent ae = (AttributeEvent)e;
		try {
			NdrOutputStream ndr = new NdrOutputStream();
			ndr.startMark();
			ndr.writeInt(ae.getRequestId());
			STObject stObject = ae.getAttrOwner();
			if (null == stObject){
				String empty = new String("");
				ndr.writeUTF(empty);
				ndr.writeUTF(empty);
			} else {
				stObject.getId().dump(ndr);
			}
			// A remove request carries only the int key of the attribute, where a change carries
			// the whole attribute.
			ndr.writeInt(ae.getKey());
			ndr.dumpMarks();
			m_channel.sendMsg(REMOVE_ATTR, ndr.toByteArray(), true);
			// Stored under the request id so that the reply is matched back to this event and
			// reported as a removed result.
			m_requests.put(ae.getRequestId(), ae);
			
		} catch ( IOException ioex ) {
            if(m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, ioex.getLocalizedMessage(), ioex  );
            }
		}
	}
}
