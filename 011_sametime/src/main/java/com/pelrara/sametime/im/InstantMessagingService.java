package com.pelrara.sametime.im;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

/**
 * InstantMessagingService is the STCompApi of the ImComp class.
 */
public interface InstantMessagingService extends STCompApi
{
	/**
	 * ImComp passes this name to its STComp superclass and registers itself in the session under
	 * getName().
	 */
	public static final String COMP_NAME = "Instant Messaging";
	/**
	 * Version string for this component API.
	 */
	public static final String COMP_VERSION = "2.0.0";
	
	/**
	 * createIm()
	 * An application calls this method to create a new Im object
	 * and send the destination one or more messages.
	 */
	Im createIm(STUser con, EncLevel encLevel, int imType);

	/**
	 * addImServiceListener()
	 * An ImServiceListener calls this method to register for Im events.
	 */
	void addImServiceListener(ImServiceListener listener);

	/**
	 * registerImType()
	 * The application calls this method to start receiving Im requests of
	 * this type.
	 */
	int registerImType(int imType);
	
	/**
	 * removeImServiceListener()
	 * An ImServiceListener calls this method to unregister for Im events.
	 */
	void removeImServiceListener(ImServiceListener listener);
		
	/**
	 * unregisterImType()
	 * The application calls this method to stop receiving Im requests of
	 * this type.
	 */
	int unregisterImType(int imType);
}
