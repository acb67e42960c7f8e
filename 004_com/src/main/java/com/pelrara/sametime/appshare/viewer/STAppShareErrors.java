package com.pelrara.sametime.appshare.viewer;

/**
 * STAppShareErrors is an interface of error attributes. When these errors
 * occur, an error event is fired and one of the errors in this interface is
 * stored in that event.
 */
public interface STAppShareErrors
{
   /**
    * This value is used when the host version is newer than the protocol
    * version supported by the viewer.
    * Reference the value with: STAppShareErrors.PROTOCOL_MISMATCH_HOST_NEWER
    */
   public static final int PROTOCOL_MISMATCH_HOST_NEWER = 1;

   /**
    * This value is used when the receiver version is newer than the protocol
    * version supported by the image provider.
    * Reference the value with: STAppShareErrors.PROTOCOL_MISMATCH_RECEIVER_NEWER
    */
   public static final int PROTOCOL_MISMATCH_RECEIVER_NEWER = 2;
}
