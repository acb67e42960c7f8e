package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.STException;

/**
 * An exception that occurs if the toolkit fails to convene a private channel.
 * <br>
 *
 * @see STConference
 */
public class STExceptionChannelConveneFailed extends STException {
   /** Create a STExceptionChannelConveneFailed object with a default message. */
   public STExceptionChannelConveneFailed() {
      // Used when no detail about the convene failure is available.
      super();
   }

   /** Create a STExceptionChannelConveneFailed object with a custom message. */
   public STExceptionChannelConveneFailed(String msg) {
      // The message should say why the private channel convene failed.
      super(msg);
   }
}
