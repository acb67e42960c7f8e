package com.pelrara.sametime.wih;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * This is the WIH component API interface definition.  The WihComp class
 * implements this interface.
 *
 * @see WihComp
 * @see WihServiceListener
 */
public interface WihService
    extends STCompApi
{
    /** The constant instance of the component name */
    public static final String COMP_NAME = "com.pelrara.sametime.wih.WihComp";
    /** The constant instance of the component version */
    public static final String COMP_VERSION = "2.0.0";

    /**
     * Method for sending data to all participants in a place.
     * 
     * @param data The data to be sent.
     *
     * @see WihServiceListener#dataReceived
     */
    void sendData(Integer    placeId,
    			  int        dataType,
				  int        dataSubType,
				  byte data [] );
    
    /**
     * This method adds a WihServiceListener object.
     *
     */
    public void
    addWihServiceListener(WihServiceListener listener);
    
    /**
     * Method for sending text to all participants in a place.
     *
     * @param text The text to send
     */
    void sendText(Integer placeId, String text );
    
    /**
     * Method for removing a WihServiceListener object.  If it is not in the
     * list of WihServiceListener objects, then it is ignored.
     *
     * @param listener The WihServiceListener object to remove.
     */
    void removeWihServiceListener(WihServiceListener listener);

    /**
     * Leaves the place with the given id.
     *
     * @param placeId The id of the place, as identified by the value returned
     * from a previous enterPlace() call.
     */
    void leavePlace(Integer placeId);

    /**
     * Enters a place using the information passed to the method.
     *
     * @param wihInfo     Used to supply place information such as place name
     *                    and display name
     *
     *
     * @return A placeId which is used to identify this place.
     *
     * @see WihEvent#PLACE_ENTERED
     */
    Integer enterPlace(WihInfo wihInfo );
}
