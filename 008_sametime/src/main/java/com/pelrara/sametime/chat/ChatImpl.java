/*
 * Tracks chat services by service type and keeps one channel open to each while the community
 * session is up. After login, or at once if already logged in, it asks the community service to
 * sense each registered service. When a service is reported available it opens a channel. When
 * that channel opens, the handler is marked up and a service-available event is sent. Channel
 * messages become events built by the handler. A close or failed open sends a service-unavailable
 * event, then either senses the service again or reopens the channel. Chat history query events
 * are forwarded to the handler, which sends them on its channel.
 */
package com.pelrara.sametime.chat;

import com.pelrara.sametime.chat.history.ChatHistoryEvent;
import com.pelrara.sametime.chat.history.ChatServiceInfoHandler_CH;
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
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the Chat component.
 */
public class ChatImpl
    extends STCompImpl
    implements ChannelListener, LoginListener, ServiceListener
{
    /**
     * Keys are boxed Integer service types and values are ChatServiceInfoHandler objects, so every
     * lookup with an int service type autoboxes to match the key put in populateServicesMap.
     */
    private HashMap m_chatServices;
    private ChannelService m_channelService;
    private CommunityService m_comm;
    private Logger s_logger;

    public ChatImpl(STSession session) throws DuplicateObjectException {

        super("com.pelrara.sametime.chat.ChatComp",session);
        m_chatServices = new HashMap();
        s_logger = Logger.getLogger("com.pelrara.sametime.chat");

        // The map is filled before sensing so that the loop below and later callbacks find the
        // handler.
        populateServicesMap();
        // Both this field and m_comm come from the same component name, so they refer to one
        // object seen through two interfaces.
        m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        // Without the community service no listeners are registered, so no login or service
        // callback ever arrives and no channel is opened.
        if (m_comm != null) {
            m_comm.addLoginListener(this);
            m_comm.addServiceListener(this);
            // If the session is already logged in, services are sensed right away instead of only
            // on a later loggedIn callback.
            if (m_comm.isLoggedIn()) {
                Iterator it = m_chatServices.values().iterator();
                while(it.hasNext()) {
                    ChatServiceInfoHandler handler = (ChatServiceInfoHandler)it.next();
                    m_comm.senseService(handler.getServiceType());
                }
            }
        }
        else {
            msg("Community acqusition failed.");
        }
    }

    @Override
    public void start()
    {
        // Only logs; all channel setup is driven by the listener callbacks.
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(),"start",this + ":" + " Start Called.");
    }

    @Override
    public void stop()
    {
        // Listeners are removed so no further login or service callbacks arrive; after the map is
        // cleared, any remaining channel events find no handler and are only logged.
        super.stop();
        if (m_comm != null) {
            m_comm.removeLoginListener(this);
            m_comm.removeServiceListener(this);
        }
        m_chatServices.clear();
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, this.getClass().getName(),"stop",this + ":" + " Stop Called.");
    }

    private void msg(String text) {
        if (s_logger.isLoggable(Level.FINER))
            s_logger.logp(Level.FINER, getClass().getName(),"msg","ChatImpl: " + text);
    }

    @Override
    public void serviceAvailable(ServiceEvent serviceevent) {
        msg("serviceAvailable, service type = " + serviceevent.getServiceType());
        // An available service with no registered handler is ignored apart from the log line.
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(serviceevent.getServiceType());
        if(handler != null)
             openChannel(handler);
        else
            msg("serviceAvailable, no handler object found for service type = " + serviceevent.getServiceType());
    }

    // Registers the chat service handler (service type 80, protocol type 80, version 0).
    private void populateServicesMap() {
           // Arguments are service type, protocol type and protocol version, in the order the
           // handler constructor takes them.
           ChatServiceInfoHandler handler = new ChatServiceInfoHandler_CH(80,
                                                                          80,
                                                                          0);
           // The same key 80 is looked up directly by processSTEvent.
           m_chatServices.put(80, handler);
    }

    @Override
    public void loggedIn(LoginEvent loginEvent) {
        // Sensing each service leads to serviceAvailable, which opens the channel.
        Iterator it = m_chatServices.values().iterator();
        while(it.hasNext()){
            ChatServiceInfoHandler handler = (ChatServiceInfoHandler)it.next();
            m_comm.senseService(handler.getServiceType());
        }
        msg("loggedIn(LoginEvent event)");
    }

    @Override
    public void loggedOut(LoginEvent loginEvent){
        Iterator it = m_chatServices.values().iterator();
        while( it.hasNext() ){
            ChatServiceInfoHandler handler = (ChatServiceInfoHandler)it.next();
            // Only the up flag is cleared here; the handler's channel and open-request flag keep
            // their values.
            handler.setServiceUp(false);
        }
    }

    @Override
    public void channelOpened(ChannelEvent channelevent){
        msg("Channel opened, channel ID = " + channelevent.getChannel());
        handleChannelOpenedEvent(channelevent.getChannel());
    }

    public void handleChannelOpenedEvent(Channel channel)
    {
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(channel.getServiceType());
        if(handler != null){
            // has sent chn open request
            if( channel == handler.getChannel() ) {
                    // Clearing the request flag lets a later close reopen the channel. The up flag
                    // is set before the event so listeners that call isServiceUp already see true.
                    handler.setChannelOpenRequestSent(false);
                    handler.setServiceUp(true);
                    sendEvent(handler.createServiceAvailablEvent(this));
            }
        }
        if(handler == null && channel != null)
            msg("handleChannelOpenedEvent, no handler object found for service type = " + channel.getServiceType());
    }

    @Override
    public void channelOpenFailed(ChannelEvent channelevent){
        msg("Channel open failed, reason = " +  Integer.toHexString(channelevent.getReason()));
        // A failed open takes the same path as a close, so it also ends in a reopen or a re-sense
        // depending on the reason.
        handleChannelClosedEvent(channelevent.getChannel(), channelevent.getReason());
    }

    @Override
    public void channelClosed(ChannelEvent channelevent)
    {
        msg("Channel closed, reason = " + Integer.toHexString(channelevent.getReason()));
        handleChannelClosedEvent(channelevent.getChannel(), channelevent.getReason());
    }

    @Override
    public void channelMsgReceived(ChannelEvent te)
    {
       handleChannelMessage(te.getChannel(), te.getMessageType(), te.getData());
    }

     public void handleChannelMessage(Channel channel, short messageType, byte []data) {

        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(channel.getServiceType());
        if(handler != null) {
            msg("channelMsgReceived, service type " + channel.getServiceType());
            // The handler may return null for message types it does not turn into an event; in
            // that case nothing is sent.
            STEvent te = handler.createResponseEvent(messageType, data);
            if( te != null )
                sendEvent(te);
        }
        else
            if( channel != null )
                msg("handleChannelMessage, no handler object found for service type = " + channel.getServiceType());
    }


    /**
     * returns serviceUp flag.
     */
    protected boolean isServiceUp(int service_type) {
        // An unknown service type reports false.
        boolean result = false;
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(service_type);
        if(handler != null)
            result = handler.isServiceUp();
        else
            msg("isServiceUp, no handler object found for service type = " + service_type);
        return result;
    }

    public void handleChannelClosedEvent(Channel channel,int reason)
    {
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(channel.getServiceType());
        if(handler != null) {
            // The steps run in this order. The request flag and channel are reset so that
            // openChannel, which needs both cleared, creates a fresh channel. The listener is
            // removed so the old channel's events no longer reach this component. The unavailable
            // event is sent before the up flag turns false.
            handler.setChannelOpenRequestSent(false);
            channel.removeChannelListener(this);
            sendEvent(handler.createServiceUnavailableEvent(this, reason));
             handler.setServiceUp(false);
            handler.setChannel(null);
            // reason code for an unavailable service
            if(reason == -2147483635) {
                msg("CHAT SERVICE OF TYPE " +  channel.getServiceType() + " IS DOWN ");
                m_comm.senseService(handler.getServiceType());
               }
            else
                openChannel(handler);
        }
        else if(channel != null)
                 msg("handleChannelClosedEvent, no handler object found for service type = " + channel.getServiceType());
    }

    /**
     * Process an STEvent.
     */
    @Override
    public void processSTEvent(STEvent ste) {
        // The four query ids are handled identically, each forwarded to the handler under key 80.
        // Any other ChatHistoryEvent id matches no case and is dropped; events of other types go
        // to the superclass.
        if(ste instanceof ChatHistoryEvent){
           ChatHistoryEvent che = (ChatHistoryEvent)ste;
           switch(che.getId()){
            case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED:
             {
                ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(80);
                if(handler != null) {
                     msg("processSTEvent:  QUERY_TWO_WAY_CHATS_REQUESTED  :handle ChatHistory event");
                     processChatEvent(handler, ste);
                   }
                else
                    msg("processSTEvent: QUERY_TWO_WAY_CHATS_REQUESTED :ChatHistory service events are not handled by ChatService");
            }
              break;
            case ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED:
             {
                ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(80);
                if(handler != null) {
                     msg("processSTEvent: QUERY_N_WAY_CHATS_REQUESTED : handle ChatHistory event");
                     processChatEvent(handler, ste);
                   }
                else
                    msg("processSTEvent: QUERY_N_WAY_CHATS_REQUESTED: ChatHistory service events are not handled by ChatService");
             }
              break;
             case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN:
             {
                ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(80);
                if(handler != null) {
                     msg("processSTEvent: QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN: handle ChatHistory event");
                     processChatEvent(handler, ste);
                   }
                else
                    msg("processSTEvent: QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN: ChatHistory service events are not handled by ChatService");
             }
              break;
            case ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN:
             {
                ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(80);
                if(handler != null) {
                     msg("processSTEvent: QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN: handle ChatHistory event");
                     processChatEvent(handler, ste);
                   }
                else
                    msg("processSTEvent: QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN: ChatHistory service events are not handled by ChatService");
             }
             break;
          }
       }
       else
           super.processSTEvent(ste);
    }

    private void openChannel(ChatServiceInfoHandler handler)
    {
        // Nothing is created while a request is pending or a channel is already set. For example,
        // a second serviceAvailable before channelOpened does nothing.
        if(handler.isChannelOpenRequestSent() == false) {
            Debug.stAssert(m_channelService != null);
            if(handler.getChannel() == null) {
                Channel tmpChan = m_channelService.createChannel(handler.getServiceType(),
                                                                 handler.getProtocolType(),
                                                                 handler.getProtocolVersion(),
                                                                 EncLevel.ENC_LEVEL_ALL, null,
                                                                 null);
                Debug.stAssert(tmpChan != null);
                // The listener is added before open() so that the channelOpened or
                // channelOpenFailed callback for this channel reaches this component.
                tmpChan.addChannelListener(this);
                tmpChan.open();
                // The stored channel is what handleChannelOpenedEvent compares against by
                // identity.
                handler.setChannel(tmpChan);
                handler.setChannelOpenRequestSent(true);
                msg("Open Channel requested");
            }
        }
    }

    private void processChatEvent(ChatServiceInfoHandler handler, STEvent ste) {
        try {
            // Only an IOException is turned into a request-send-failure event with a fixed reason
            // code; other exceptions propagate to the caller.
            handler.sendRequestOnChannel(ste);
           }
        catch (IOException io) {
           s_logger.severe("processSTEvent: exceptions is thrown: " + io.getMessage());
           sendEvent(handler.createRequestSendFailureEvent(ste,-2147483639));
        }
    }

    /**
     * Sets handler state directly, without channel events; an unknown service type is silently
     * ignored.
     */
    public void setServiceUpForTest(int service_type,boolean is_service_up)
    {
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(service_type);
        if(handler != null)
           handler.setServiceUp(is_service_up);
    }
    /**
     * Replaces the handler's channel directly; an unknown service type is silently ignored.
     */
    public void setChannelForTest(int service_type, Channel chan)
    {
        ChatServiceInfoHandler handler = (ChatServiceInfoHandler)m_chatServices.get(service_type);
        if(handler != null)
           handler.setChannel(chan);
     }
}
