package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.STException;

/**
 * An exception that occurs if the toolkit is not ready for a method to be called.
 * <br>
 *
 * @see STConference
 */
public class STExceptionInvalidObject extends STException {
   /** Create a STExceptionInvalidObject object with a default message. */
   public STExceptionInvalidObject() {
      // Used when the object is not ready yet.
      super();
   }

   /** Create a STExceptionInvalidObject object with a custom message. */
   public STExceptionInvalidObject(String msg) {
      // The message should name the call that came too early.
      super(msg);
   }
}
