package com.pelrara.sametime.wih;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

/**
 * A WihEvent represents an event posted to the Who Is Here session. Semantics
 * of the generated events are determined by the event ID. The event ID also
 * determines the type of the arguments to the event.
 *
 * @see WihPart
 */

/*
 * Internally, data arguments to the Who Is Here parts are posted to their
 * part via WihEvent. In these cases, the following are true:
 * <ul>
 * <li>The source of the event is the part posting the event.</li>
 * <li>The event ID determines which constructor is used.</li>
 * </ul>
 */
public class WihEvent extends STEvent
{
    /**
     * The Who Is Here session information (place name and display name).
     * This may be null.
     **/
    private WihInfo placeInfo;
    
    /** Constant user information.  The information used to describe the
     * user in the Who Is Here session.  **/
    private STUserInstance user;
    /** Constant users information.  The information used to describe the
     * users in the Who Is Here session.  **/
    private STUserInstance[] users;

    /**
     * The reason why the enter place or trying to interface with it failed along
     * with the reason event failed.  If no reason was reported, value will
     * be 0.
     */
    private int reason;

    /** Constant target data to send.
     * The format of the data is the responsibility of the sender and receiver. **/
    private byte data[];
    
    /**
     * Set only for TEXT_RECEIVED and text send requests; null otherwise.
     */
    private String text;

    /** Constant data subtype. The definition of the subtype is the
     * responsibility of the Who Is Here session participants. **/
    private int dataSubType;

    /** Constant data type. The definition of the type is the
     * responsibility of the Who Is Here session participants. **/
    private int dataType;
    
    /**
     * Constant Who Is Here session number used for this session.
     */
    private Integer placeId;
    
    /** 
     * A client has entered this Who Is Here session identified by a 
     * constant Who Is Here session number. 
     */
    public static final int PLACE_ENTERED =  -2147483640;
    
    /** 
     * A DATA_RECEIVED event is posted to indicate that data has arrived.
     */
    public static final int DATA_RECEIVED =  -2147483641;
    
    /** 
     * ENTER_PLACE_FAILED is posted in the case where there is a failed attempt
     * to join this Who Is Here session.
     */
    public static final int ENTER_PLACE_FAILED =  -2147483642;
    
    /**
     * A PLACE_LEFT event is posted to indicate that the Who Is Here session
     * has been left.  The reason is given by getReason().
     */
    public static final int PLACE_LEFT =  -2147483643;
    
    /**
     * A TEXT_RECEIVED event is posted with remote user's information from the
     * Who Is Here session that generated the event, together with the text.
     */    
    public static final int TEXT_RECEIVED =  -2147483645;
    
    /**
     * A USER_LEFT_PLACE event is posted to indicate that a user has 
     * left the Who Is Here session. 
     */
    public static final int USER_LEFT_PLACE =    -2147483646;
    
    /**
     * A USER_ENTERED_PLACE event is posted to indicate that a user
     * has entered a Who Is Here session.
     */
    public static final int USER_ENTERED_PLACE = -2147483647;

    /**
     * Gets the data of this event.
     */
    public byte[] getData() {
        // Kept by reference, not copied. Null except for DATA_RECEIVED and data send requests.
        return (data);
    }
    
    /**
     * Gets the place id associated with this event.
     */
    public Integer getPlaceId()
    {
        return placeId;
    }
    
    /**
     * Gets the text of this event.
     */
    public String getText() 
    {
        return (text);
    }
    
    /**
     * Gets the data type.
     */
    public int getDataType() {
        return (dataType);
    }
    
    /**
     * Gets the data subtype.
     */
    public int getDataSubType() {
        return (dataSubType);
    }
    
    /**
     * Returns the reason why the event failed.  If no reason was reported,
     * value will be 0.
     */
    public int getReason()
    {
        // Set only by PLACE_LEFT, ENTER_PLACE_FAILED and leave requests; leavePlace always passes
        // 0.
        return reason;
    }
    
    /**
     * Returns the Who Is Here session user.
     */
    public STUserInstance getUser()
    {
        // Set for DATA_RECEIVED, TEXT_RECEIVED, USER_ENTERED_PLACE and USER_LEFT_PLACE; null
        // otherwise.
        return user;
    }

    /**
     * Returns the Who Is Here session users.
     */
    public STUserInstance[] getUsers()
    {
        // Set only for PLACE_ENTERED; the stored array is returned as is.
        return users;
    }

    /**
     * Retrieve Constant Who Is Here session information.
     */
    public WihInfo getPlaceInfo()
    {
        // Null for data and text send requests and for leave requests, which carry no WihInfo.
        return placeInfo;
    }
    
    WihEvent(Object source, int id, 
			 Integer placeId, WihInfo info, STUserInstance user,
			 int dataType, int dataSubType, byte[] data) {
				 
        super(source, id);
        // Each constructor accepts only the IDs it asserts. Fields it does not set keep null or 0,
        // and the getters return exactly that.
        Debug.assert_(id == WihEvent.DATA_RECEIVED);
        this.placeId = placeId;
        this.placeInfo = info;
        this.user = user;
        this.dataType = dataType;
        this.dataSubType = dataSubType;
        this.data = data;
    }
    
    
    WihEvent(Object source, int id, 
			 Integer placeId, WihInfo info, STUserInstance user,
			 String text) {
				 
        super(source, id);
        Debug.assert_(id == WihEvent.TEXT_RECEIVED);
        this.placeId = placeId;
        this.placeInfo = info;
        this.user = user;
        this.text = text;
    }
    
    WihEvent(Object source, int id, Integer placeId, WihInfo info,
    			  STUserInstance user) {
        super(source, id);
        Debug.assert_(id == WihEvent.USER_ENTERED_PLACE || 
					  id == WihEvent.USER_LEFT_PLACE);
	    this.placeId = placeId;
        this.placeInfo = info;
        this.user = user;
    }

    /**
     * The parameter named reason is the event ID and must be PLACE_ENTERED; no reason is stored.
     */
    WihEvent(Object source, int reason, Integer placeId, WihInfo info,
            STUserInstance userArr[]) {
        super(source, reason);
        Debug.assert_(reason == WihEvent.PLACE_ENTERED);
        this.placeId = placeId;
        this.placeInfo = info;
        this.users = userArr;
    }

    WihEvent(Object source, int id, Integer placeId, WihInfo info, int reason) {
        super(source, id);
        Debug.assert_(id == WihEvent.PLACE_LEFT ||
					  id == WihEvent.ENTER_PLACE_FAILED);
	    this.placeId = placeId;
        this.placeInfo = info;
        this.reason = reason;
    }
    
    // data send request (id 1)
    WihEvent(Object source, int id, Integer placeId, int dataType,
			 int dataSubType, byte [] data )
    {
        super(source, id);
        // Request IDs 1 to 4 are small positives, so they never match the negative result IDs that
        // WihComp.dispatchWihEvent delivers.
        Debug.assert_(id == 1);
        this.placeId = placeId;
        this.dataType = dataType;
        this.dataSubType = dataSubType;
        this.data = data;
    }
    
    // text send request (id 2)
    WihEvent(Object source, int id, Integer placeId, String text )
    {
        // A literal null as the fourth argument would be ambiguous between this constructor and
        // the WihInfo one, so callers must pass typed values.
        super(source, id);
        Debug.assert_(id == 2);
        this.placeId = placeId;
        this.text = text;
    }

    // enter place request (id 4)
    WihEvent(Object source, int id, Integer placeId, WihInfo info)
    {
        super(source, id);
        Debug.assert_(id == 4);
        this.placeId = placeId;
        this.placeInfo = info;
    }

    // leave place request (id 3)
    WihEvent(Object source, int id, Integer placeId, int reason) {
        super(source, id );
        Debug.assert_(id == 3);
        this.placeId = placeId;
        this.reason = reason;
    }
}
