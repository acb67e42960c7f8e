/*
 * Carries out one user-information query for one user and reports the result to UserInfoImpl.
 * executeQuery fails at once when the session is not logged in; otherwise it opens a channel.
 * channelOpened then sends a card query or a field query as message type 0, and a type-0 reply is
 * read as one UTF string and passed to onServerResponseReceived. If the channel cannot be opened,
 * the same query is made over HTTP through the impl's servlet connector, queued on the impl's
 * AsyncExecutionQueue rather than run inside the channel callback. Failures go to onQueryFailed
 * with a fixed error code.
 */
package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.AsyncExecutionQueue;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class UserInfoQuery implements ChannelListener {
   UserInfoImpl m_impl;
   private STUser m_user;
   private String[] m_fieldNames;
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");
   private static final int USERINFO_PROT_VERSION = 0;

   public UserInfoQuery(STUser user, String[] fieldsToRetrive, UserInfoImpl uiImpl) {
      this.m_impl = uiImpl;
      this.m_user = user;
      this.m_fieldNames = fieldsToRetrive;
   }

   public void executeQuery() {
      STSession session = this.m_impl.getSession();
      ChannelService channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
      // The channel and community services are looked up from the same component name; a query
      // made while logged out never opens a channel.
      boolean loggedIn = ((CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase")).isLoggedIn();
      if (!loggedIn) {
         this.m_impl.onQueryFailed(this.m_user, -2147483647);
         return;
      }

      short serviceType = 83;
      short messageType = 83;
      int messageVersion = 0;
      Channel channel = channelService.createChannel(serviceType, messageType,
            messageVersion, EncLevel.ENC_LEVEL_DONT_CARE, (byte[]) null,
            (STId) null);
      // The listener is added before open() so that the open result is delivered to the callbacks
      // below.
      channel.addChannelListener(this);
      if (this.m_logger.isLoggable(Level.FINEST)) {
         this.m_logger.logp(Level.FINEST, this.getClass().getName(), "executeQuery",
               "Opening channel");
      }

      channel.open();
   }

   public void channelOpened(ChannelEvent evt) {
      if (this.m_logger.isLoggable(Level.FINEST)) {
         this.m_logger.logp(Level.FINEST, this.getClass().getName(), "channelOpened",
               "Open channel succeeded");
      }

      // The user id must be set; a null field list selects the card query, as when
      // UserInfoComp.queryUser(user) is called without fields.
      Debug.stAssert(this.m_user.getId() != null && this.m_user.getId().getId() != null);
      String userId = this.m_user.getId().getId();
      String prtclMsg = null;
      if (this.m_fieldNames == null) {
         prtclMsg = ProtocolHelpers.getCardQueryMessage(userId);
      } else {
         prtclMsg = ProtocolHelpers.getUserQueryMessage(userId, this.m_fieldNames);
      }

      this.sendChannelQueryMsg(evt.getChannel(), prtclMsg);
   }

   public void channelOpenFailed(ChannelEvent evt) {
      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelOpenFailed",
               "UserInfoQuery: couldn't open a channel. Trying HTTP");
      }

      Channel channel = evt.getChannel();
      // The listener is removed from the failed channel before the HTTP retry, so this query takes
      // no further callbacks from that channel.
      channel.removeChannelListener(this);
      AsyncExecutionQueue queue = this.m_impl.getQueue();
      // The queue is started lazily, by the first fallback that needs it.
      if (!queue.isSarted()) {
         queue.start();
      }

      // The HTTP query is handed to the queue to run later instead of running inside the channel
      // callback.
      queue.executeLater(new Runnable() {
         public void run() {
            UserInfoQuery.this.doSynchronousHttpQuery(UserInfoQuery.this.m_user, UserInfoQuery.this.m_fieldNames);
         }
      });
   }

   public void channelClosed(ChannelEvent evt) {
      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelClosed",
               "UserInfo: channel closed");
      }

      Channel channel = evt.getChannel();
      // Closing only detaches the listener; if the channel closes before a reply arrives, nothing
      // is reported to the impl.
      channel.removeChannelListener(this);
   }

   public void channelMsgReceived(ChannelEvent evt) {
      short messageType = evt.getMessageType();
      // Only message type 0 carries a query response; any other type is just logged.
      if (messageType == 0) {
         this.readQueryResponseFromMessage(evt.getData());
      } else if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelMsgReceived",
               "Unknown message received from userinfo: " + messageType);
      }

   }

   private void doSynchronousHttpQuery(STUser user, String[] fieldNames) {
      UserInfoServletConnector servletConnector = this.m_impl.getUserInfoServletConnector();
      // Without a connector or a servlet URI there is no fallback, so the query fails with the
      // same code as the logged-out case.
      if (servletConnector != null && servletConnector.getServletURI() != null) {
         Debug.stAssert(this.m_user.getId() != null && this.m_user.getId().getId() != null);
         String userId = user.getId().getId();
         String queryResponse = null;

         try {
            queryResponse = servletConnector.getUserInfoDocument(userId, fieldNames);
            if (this.m_logger.isLoggable(Level.FINEST)) {
               this.m_logger.logp(Level.FINEST, this.getClass().getName(), "doSynchronousHttpQuery",
                     "UserInfoQuery: got servlet response:" + queryResponse);
            }
         } catch (IOException e) {
            if (this.m_logger.isLoggable(Level.FINER)) {
               this.m_logger.logp(Level.FINER, this.getClass().getName(), "doSynchronousHttpQuery",
                     "UserInfoQuery: Couldn't create connection to server:",
                     e);
            }

            // A connection error ends the query as failed instead of passing a null response on.
            this.m_impl.onQueryFailed(user, -2147483647);
            return;
         }

         this.m_impl.onServerResponseReceived(queryResponse, user);
      } else {
         this.m_impl.onQueryFailed(user, -2147483647);
      }

   }

   private void readQueryResponseFromMessage(byte[] data) {
      String queryResponse = null;

      try {
         NdrInputStream nis = new NdrInputStream(data);
         // The reply holds a single UTF string; if it can't be read, queryResponse stays null and
         // the query is reported as failed below.
         queryResponse = nis.readUTF();
      } catch (IOException e) {
         if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "readQueryResponseFromMessage",
                  "UserInfoQuery: Couldn't read response: " + e);
         }
      }

      if (queryResponse != null) {
         if (this.m_logger.isLoggable(Level.FINEST)) {
            this.m_logger.logp(Level.FINEST, this.getClass().getName(), "readQueryResponseFromMessage",
                  "UserInfoQuery: Got response on channel: " + queryResponse);
         }

         this.m_impl.onServerResponseReceived(queryResponse, this.m_user);
      } else {
         this.m_impl.onQueryFailed(this.m_user, -2147483647);
      }

   }

   private void sendChannelQueryMsg(Channel channel, String prtclMsg) {
      try {
         NdrOutputStream nos = new NdrOutputStream();
         nos.writeUTF(prtclMsg);
         // An IOException while encoding only trips the debug assertion; no failure is reported,
         // so the impl gets no result for this query.
         channel.sendMsg((short) 0, nos.toByteArray(), false);
      } catch (IOException e) {
         Debug.stAssert(false);
      }

   }
}
