package com.pelrara.sametime.appshare.viewer;

/**
 * <p>The STAppShareVersion interface provides a number representing the current
 *    version of the application sharing viewer.</p>
 */
public interface STAppShareVersion {

   /**
    * HEADER_VERSION is the version of the header sent from an image
    * provider.
    */
   public static final byte   HEADER_VERSION = (byte)0x03;

}
