package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.STException;

/**
 * An exception that occurs if the toolkit fails to create a conference
 * or conference object.
 * <br>
 *
 */
public class STExceptionObjectCreationFailed extends STException {
   /** Create a STExceptionObjectCreationFailed object with a default message. */
   public STExceptionObjectCreationFailed() {
      // Used when no detail about the creation failure is available.
      super();
   }

   /** Create a STExceptionObjectCreationFailed object with a custom message. */
   public STExceptionObjectCreationFailed(String msg) {
      // STConference passes "Invalid conflet handle." or the attach status here.
      super(msg);
   }
}
