/*
 * Requests tokens from the server over a channel and reports the outcome as TokenEvents. A
 * TokenEvent with id 1 or 3 reaches processSTEvent, which records whether several tokens are
 * wanted and calls openTokenChannel. That method creates the channel once and sends the request
 * either at once or later from channelOpened. Replies arrive at channelMsgReceived and are parsed
 * by handleTokenResponse or handleTokensResponse. channelClosed and channelOpenFailed reset the
 * shared flags and the channel through channelDestroyed, while the login and service listeners
 * sense the channel's service type and raise an availability event when it appears.
 */
package com.pelrara.sametime.token;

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
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class TokenImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {
   private ChannelService m_channelService;

   private CommunityService m_comm;

   private Channel m_channel;

   public static final short MSG_GET_TOKEN_REQUEST = (short) 0;

   public static final short MSG_GET_TOKEN_RESPONSE = (short) 1;

   public static final short MSG_GET_TOKENS_REQUEST = (short) 3;

   public static final short MSG_GET_TOKENS_RESPONSE = (short) 4;

   /**
    * Set by sendGetTokenRequest and cleared by both response handlers and by channelDestroyed;
    * while it is true, openTokenChannel sends nothing.
    */
   private boolean m_tokenRequested = false;

   /**
    * Chosen by processSTEvent from the event id (3 means true) and read when sending and when
    * picking the success or failure event id; channelDestroyed resets it to false.
    */
   private boolean m_requestMultipleTokens = false;

   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.token");

   public static final int GET_TOKEN_PROT_VERSION = 0;

   public TokenImpl(STSession session) throws DuplicateObjectException {
      super("com.pelrara.sametime.token.TokenComp", session);
      // Both fields come from the same component name, cast to two interfaces; if that component
      // isn't loaded yet they stay null until componentLoaded supplies them.
      this.m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
      this.m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
      if (this.m_comm != null) {
         this.m_comm.addLoginListener(this);
         this.m_comm.addServiceListener(this);
         // If the session is already logged in, sensing happens now; otherwise loggedIn triggers
         // it later.
         if (this.m_comm.isLoggedIn()) {
            this.m_comm.senseService(-2147483603);
         }

      }
   }

   public void start() {
      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "start",
               "" + this + ": Start Called.");
      }

   }

   public void stop() {
      super.stop();
      // Removing the listeners stops further login, service and channel callbacks reaching this
      // component after stop.
      if (this.m_comm != null) {
         this.m_comm.removeLoginListener(this);
         this.m_comm.removeServiceListener(this);
      }

      if (this.m_channel != null) {
         this.m_channel.removeChannelListener(this);
      }

      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "stop",
               "" + this + ": Stop Called.");
      }

   }

   public void componentLoaded(STCompApi comp) {
      // Fills only fields that are still null, so a service found by the constructor is not
      // replaced or registered with twice.
      if (this.m_channelService == null && comp instanceof ChannelService) {
         this.m_channelService = (ChannelService) comp;
      }

      if (null == this.m_comm && comp instanceof CommunityService) {
         this.m_comm = (CommunityService) comp;
         this.m_comm.addLoginListener(this);
         this.m_comm.addServiceListener(this);
         if (this.m_comm.isLoggedIn()) {
            this.m_comm.senseService(-2147483603);
         }
      }

   }

   /**
    * Does nothing while a request is outstanding; the flag is cleared when a reply arrives or the
    * channel closes or fails to open.
    */
   public void openTokenChannel() {
      if (!this.m_tokenRequested) {
         int serviceType = -2147483603;
         short messageType = 36;
         int messageVersion = 0;
         // The channel is created and opened once and then reused; if it exists but isn't open
         // yet, nothing is sent here and channelOpened sends the request once it opens.
         if (this.m_channel == null) {
            this.m_channel = this.m_channelService.createChannel(serviceType,
                  messageType, messageVersion,
                  EncLevel.ENC_LEVEL_RC2_40, (byte[]) null, (byte[]) null);
            this.m_channel.addChannelListener(this);
            this.m_channel.open();
         }

         if (this.m_channel.isOpen()) {
            this.sendGetTokenRequest();
         }

      }
   }

   public void channelOpened(ChannelEvent evt) {
      this.sendGetTokenRequest();
   }

   public void channelMsgReceived(ChannelEvent evt) {
      // Types 1 and 4 match MSG_GET_TOKEN_RESPONSE and MSG_GET_TOKENS_RESPONSE; any other message
      // type is ignored.
      if (evt.getMessageType() == 1) {
         this.handleTokenResponse(evt);
      } else if (evt.getMessageType() == 4) {
         this.handleTokensResponse(evt);
      }

   }

   private void handleTokenResponse(ChannelEvent evt) {
      this.m_tokenRequested = false;
      int vpkStatus = 0;
      String fullToken = null;
      String loginName = null;

      // If the status or the token cannot be read, the outer catch leaves fullToken null, so the
      // failure branch reports whatever status was read, or 0 when even that failed.
      try {
         NdrInputStream is = new NdrInputStream(evt.getData());
         vpkStatus = is.readInt();
         fullToken = is.readUTF();

         try {
            loginName = is.readUTF();
         } catch (IOException e) {
            // Older servers omit the login name; fall back to our own user id
            loginName = this.getDefaultLoginName();
         }
      } catch (IOException e) {
      }

      TokenEvent ev = null;
      if (fullToken != null && STError.VpkSucceeded(vpkStatus)) {
         // A token wrapped in parentheses is of type 0, anything else type 1
         int type = fullToken != null && fullToken.startsWith("(") && fullToken.endsWith(")")
               ? 0 : 1;
         Token token = new Token(loginName, fullToken, (short) type);
         // A single-token reply can answer a multiple-token request when sendGetTokenRequest fell
         // back to message 0, so it is wrapped in a one-element array under the multiple-token
         // success id.
         if (!this.m_requestMultipleTokens) {
            ev = new TokenEvent(this, -2147483647, token);
         } else {
            Token[] tokens = new Token[]{token};
            ev = new TokenEvent(this, -2147483642, tokens);
         }
      } else {
         // The failure id follows the request mode, so a listener sees the same mode for failure
         // as it would for success.
         int failedId = this.m_requestMultipleTokens ? -2147483640
               : -2147483645;
         ev = new TokenEvent(this, failedId, vpkStatus);
      }

      this.sendEvent((STEvent) ev);
   }

   private void handleTokensResponse(ChannelEvent evt) {
      this.m_tokenRequested = false;
      int vpkStatus = 0;
      int numTokens = 0;
      Object ev = null;
      // Starts empty, so a parse failure before toArray leaves no tokens and leads to the failure
      // event.
      Token[] tokens = new Token[numTokens];

      try {
         NdrInputStream is = new NdrInputStream(evt.getData());
         vpkStatus = is.readInt();
         numTokens = is.readInt();
         // A negative count is turned into an IOException and is handled like any other parse
         // error.
         if (numTokens < 0) {
            throw new IOException("Invalid token count: " + numTokens);
         }

         List<Token> readTokens = new ArrayList<Token>();
         for (int i = 0; i < numTokens; ++i) {
            short type = is.readShort();
            String fullToken = is.readUTF();
            readTokens.add(new Token("", fullToken, type));
         }
         tokens = readTokens.toArray(new Token[readTokens.size()]);

         String loginName;
         try {
            loginName = is.readUTF();
         } catch (IOException e) {
            loginName = this.getDefaultLoginName();
         }

         // Every token gets the single login name that follows the list.
         for (int i = 0; i < numTokens; ++i) {
            tokens[i].setLoginName(loginName);
         }
      } catch (IOException e) {
         // The catch can only run before toArray, so tokens is still empty here: a reply that
         // claims 2 tokens but ends after the first sets numTokens to 0 and reports failure with
         // the status already read.
         numTokens = tokens.length;
         this.m_logger.warning("Error parsing tokens response: "
               + e.getLocalizedMessage());
      }

      TokenEvent resultEvent = null;
      // Success needs both a good status and at least one token; a good status with a count of 0
      // is still reported as failure.
      if (numTokens != 0 && STError.VpkSucceeded(vpkStatus)) {
         resultEvent = new TokenEvent(this, -2147483642, tokens);
      } else {
         resultEvent = new TokenEvent(this, -2147483640, vpkStatus);
      }

      this.sendEvent((STEvent) resultEvent);
   }

   public void channelClosed(ChannelEvent evt) {
      this.channelDestroyed(evt);
   }

   public void channelOpenFailed(ChannelEvent evt) {
      // The failure id is computed before channelDestroyed, because that call resets
      // m_requestMultipleTokens to false.
      int failedId = this.m_requestMultipleTokens ? -2147483640
            : -2147483645;
      this.sendEvent(new TokenEvent(this, failedId, evt.getReason()));
      this.channelDestroyed(evt);
   }

   private void channelDestroyed(ChannelEvent evt) {
      this.m_tokenRequested = false;
      // Dropping the channel makes the next openTokenChannel create and open a new one.
      this.m_channel = null;
      this.m_requestMultipleTokens = false;
      // Only this close reason prompts the service type to be sensed again.
      if (evt.getReason() == -2147483635) {
         if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "channelDestroyed",
                  "TOKEN SERVICE IS UP");
         }

         this.m_comm.senseService(-2147483603);
      }

   }

   public void serviceAvailable(ServiceEvent ev) {
      // Only the service type used by the token channel counts; the availability event carries no
      // status.
      if (ev.getServiceType() == -2147483603) {
         this.sendEvent(new TokenEvent(this, -2147483644));
      }

   }

   public void loggedIn(LoginEvent ev) {
      this.m_comm.senseService(-2147483603);
   }

   public void loggedOut(LoginEvent ev) {
   }

   private void sendGetTokenRequest() {
      Debug.stAssert(this.m_channel != null && this.m_channel.isOpen());
      this.m_tokenRequested = true;
      // Message 3 is sent only when it was requested and the helper for this session's name
      // reports support; otherwise message 0 is sent, even in multiple mode.
      if (this.m_requestMultipleTokens && STSessionHelperMgr.getInstance().getSTSessionHelper(this.getSession().getName()).multipleTokensSupported()) {
         this.m_channel.sendMsg((short) 3, (byte[]) null, false);
      } else {
         this.m_channel.sendMsg((short) 0, (byte[]) null, false);
      }

   }

   private String getDefaultLoginName() {
      CommunityService service = (CommunityService) this.getSession().getCompApi("com.pelrara.sametime.community.STBase");
      // Returns the id string of the logged-in user's own instance, read from the session's
      // community service rather than from m_comm.
      return service.getLogin().getMyUserInstance().getId().getId();
   }

   public void processSTEvent(STEvent ev) {
      if (ev instanceof TokenEvent) {
         // Ids 1 and 3 both start a request, with 3 choosing multiple tokens; TokenEvents with any
         // other id are dropped here rather than passed to the superclass.
         if (ev.getId() == 1 || ev.getId() == 3) {
            this.m_requestMultipleTokens = ev.getId() == 3;
            this.openTokenChannel();
         }
      } else {
         super.processSTEvent(ev);
      }

   }
}
