package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.STException;

/**
 * An exception that occurs if the toolkit fails to join a conference channel.
 * <br>
 *
 * @see STConference
 */
public class STExceptionChannelJoinFailed extends STException {
   /** Create a STExceptionChannelJoinFailed object with a default message. */
   public STExceptionChannelJoinFailed() {
      // Used when no detail about the join failure is available.
      super();
   }

   /** Create a STExceptionChannelJoinFailed object with a custom message. */
   public STExceptionChannelJoinFailed(String msg) {
      // The message should say why joining the channel failed.
      super(msg);
   }
}
