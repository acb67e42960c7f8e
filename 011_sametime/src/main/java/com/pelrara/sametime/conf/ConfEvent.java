package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

/**
 * A class used to communicate events between
 * Conference service functions to users objects.
 */
public class ConfEvent extends STEvent
{
    // Instance Variables ----------------------------------------------------
    //
    private int           reason;
    private short         intrudeCode;
    private byte[]        data;
    private int           dataSubType;
    private int           dataType;
    private String        text;
    private boolean       encrypted;
    private boolean       auto;
    private String        invitation;
    private String        userName;
    private STLoginId     loginId;
    private STId          userId;
    private STUserInstance[] participants;
    private STUserInstance userInfo;
    private EncLevel      encLevel;
    private ConfInfo      confInfo;
    private Integer       confId;

    // Incoming Event Id Constants -------------------------------------------
    //
    public static final int SERVICE_UNAVAILABLE   = -2147483636;
    public static final int SERVICE_AVAILABLE     = -2147483637;
    public static final int DATA_RECEIVED         = -2147483638;
    public static final int CONFERENCE_CREATED    = -2147483639;
    public static final int INVITATION_DECLINED   = -2147483640;
    public static final int CONFERENCE_DENIED     = -2147483642;
    public static final int INVITED_TO_CONFERENCE = -2147483641;
    public static final int CONFERENCE_DESTROYED  = -2147483643;
    public static final int CONFERENCE_INTRUDED   = -2147483644;
    public static final int TEXT_RECEIVED         = -2147483645;
    public static final int USER_LEFT             = -2147483646;
    public static final int USER_ENTERED          = -2147483647;

    // Public Event Id Constants ---------------------------------------------
    //
    public static final int SEND_DATA             = 7;
    public static final int DECLINE_INVITATION    = 6;
    public static final int CREATE_CONFERENCE     = 5;
    public static final int JOIN_TO_CONFERENCE    = 4;
    public static final int DESTROY_CONFERENCE    = 3;
    public static final int SEND_TEXT             = 2;
    public static final int INVITE_TO_CONFERENCE  = 1;

    /**
     * Every field is set only by the constructor matching the event id; getters for fields that
     * constructor does not set return the Java default, such as null, 0 or false.
     */
    public int getDataType()         { return dataType; }
    public String getText()          { return text; }
    public boolean getEncrypted()    { return encrypted; }

    public Integer getConfId()            { return confId; }
    public String getInvitation()         { return invitation; }
    public STUserInstance[] getParticipants() { return participants; }
    public STUserInstance getUserInfo()       { return userInfo; }
    public short getIntrudeCode()         { return intrudeCode; }
    public int getReason()           { return reason; }
    public STLoginId getLoginId()         { return loginId; }
    public STId getUserId()               { return userId; }
    public byte[] getData()          { return data; }
    public int getDataSubType()      { return dataSubType; }
    public ConfInfo getConfInfo()         { return confInfo; }

    /**
     * Constructor for events with id SERVICE_AVAILABLE, or SERVICE_UNAVAILABLE
     * @param source  The object that originated the event
     * @param evtId
     */
    public ConfEvent(Object source, int evtId)
    {
        // Each constructor asserts its id so that a mismatched id and argument list is caught when
        // assertions are on; the overloads differ only by parameter types, so the id is the only
        // check on intent.
        super(source, evtId);

        Debug.assert_(evtId == ConfEvent.SERVICE_AVAILABLE ||
                      evtId == ConfEvent.SERVICE_UNAVAILABLE);
    }

    /**
     * Constructor for events with id INVITATION_DECLINED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param usrInfo
     * @param reason
     */
    public ConfEvent(Object source, int evtId, Integer confId,
              STUserInstance usrInfo, int reason)
    {
        super(source, evtId);

        // The reason is kept as an int and passed through unchanged to invitationDeclined
        // listeners.
        Debug.assert_(evtId == ConfEvent.INVITATION_DECLINED);

        this.confId = confId;
        this.userInfo = usrInfo;
        this.reason = reason;
    }

    /**
     * Constructor for events with id INVITED_TO_CONFERENCE
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param confInfo
     * @param usrInfo
     * @param encLevel
     * @param auto
     * @param invitation
     */
    public ConfEvent(Object source, int evtId, Integer confId,
              ConfInfo confInfo, STUserInstance usrInfo,
              EncLevel encLevel, boolean auto, String invitation)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.INVITED_TO_CONFERENCE);

        this.confId = confId;
        this.confInfo = confInfo;
        this.invitation = invitation;
        this.userInfo = usrInfo;
        this.encLevel = encLevel;
        this.auto = auto;
    }

    /**
     * Constructor for events with id DECLINE_INVITATION, DESTROY_CONFERENCE,
     * CONFERENCE_DENIED, or CONFERENCE_DESTROYED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param reason
     */
    public ConfEvent(Object source, int evtId, Integer confId, int reason)
    {
        super(source, evtId);
        // DESTROY_CONFERENCE and DECLINE_INVITATION are outgoing requests, while CONFERENCE_DENIED
        // and CONFERENCE_DESTROYED are incoming notices; all four carry only an id and a reason.
        Debug.assert_(evtId == ConfEvent.DECLINE_INVITATION ||
                      evtId == ConfEvent.DESTROY_CONFERENCE ||
                      evtId == ConfEvent.CONFERENCE_DENIED  ||
                      evtId == ConfEvent.CONFERENCE_DESTROYED);

        this.confId = confId;
        this.reason = reason;
    }

    /**
     * Constructor for events with id CONFERENCE_INTRUDED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param intrudeCode
     */
    public ConfEvent(Object source, int evtId, Integer confId, short intrudeCode)
    {
        super(source, evtId);
        // userInfo is not set here although dispatch reads it for this event id, so it stays null.
        Debug.assert_(evtId == ConfEvent.CONFERENCE_INTRUDED);

        this.confId = confId;
        this.intrudeCode = intrudeCode;
    }

    /**
     * Constructor for events with id DATA_RECEIVED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param encrypted
     * @param loginId
     * @param dataType
     * @param dataSubType
     * @param data
     */
    public ConfEvent(Object source, int evtId, Integer confId, boolean encrypted,
              STLoginId loginId, int dataType, int dataSubType, byte[] data)
    {
        super(source, evtId);
        // Received data keeps the sender's login id; the send form has no login id and leaves it
        // null.
        Debug.assert_(evtId == ConfEvent.DATA_RECEIVED);

        this.loginId     = loginId;
        this.confId      = confId;
        this.encrypted   = encrypted;
        this.dataType    = dataType;
        this.dataSubType = dataSubType;
        // The byte array reference is stored as given, not copied, so later changes by the caller
        // are visible to whoever reads the event.
        this.data        = data;
    }

    /**
     * Constructor for events with id TEXT_RECEIVED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param encrypted
     * @param loginId
     * @param text
     */
    public ConfEvent(Object source, int evtId, Integer confId,
              boolean encrypted, STLoginId loginId, String text)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.TEXT_RECEIVED);

        this.text     = text;
        this.confId   = confId;
        this.encrypted = encrypted;
        this.loginId  = loginId;
    }

    /**
     * Constructor for events with id USER_LEFT
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param loginId
     */
    public ConfEvent(Object source, int evtId, Integer confId, STLoginId loginId)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.USER_LEFT);

        this.confId = confId;
        this.loginId = loginId;
    }

    /**
     * Constructor for events with id USER_ENTERED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param usrInfo
     */
    public ConfEvent(Object source, int evtId, Integer confId, STUserInstance usrInfo)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.USER_ENTERED);

        this.confId = confId;
        this.userInfo = usrInfo;
    }


    /**
     * Constructor for events with id CONFERENCE_CREATED
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param confInfo
     * @param encLevel
     * @param participants
     */
    public ConfEvent(Object source, int evtId, Integer confId, ConfInfo confInfo,
              EncLevel encLevel, STUserInstance[] participants)
    {
        super(source, evtId);
        // Participants are stored by reference; a null array is accepted.
        Debug.assert_(evtId == ConfEvent.CONFERENCE_CREATED);

        this.confId = confId;
        this.confInfo = confInfo;
        this.encLevel = encLevel;
        this.participants = participants;
    }

    /**
     * Constructor for events with id SEND_DATA
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param encrypted
     * @param dataType
     * @param dataSubType
     * @param data
     */
    public ConfEvent(Object source, int evtId, Integer confId, boolean encrypted,
              int dataType, int dataSubType, byte[] data)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.SEND_DATA);


        this.confId      = confId;
        this.encrypted   = encrypted;
        this.dataType    = dataType;
        this.dataSubType = dataSubType;
        this.data        = data;
    }

    /**
     * Constructor for events with id SEND_TEXT
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param encrypted
     * @param text
     */
    public ConfEvent(Object source, int evtId, Integer confId,
              boolean encrypted, String text)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.SEND_TEXT);

        this.text     = text;
        this.confId   = confId;
        this.encrypted = encrypted;
    }

    /**
     * Constructor for events with id INVITE_TO_CONFERENCE
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param userId
     * @param userName
     * @param loginId
     * @param invitation
     * @param auto
     */
    public ConfEvent(Object source, int evtId, Integer confId, STId userId, String userName,
              STLoginId loginId, String invitation, boolean auto)
    {
        super(source, evtId);
        // userName is only set by this constructor, so getUserName returns null for every other
        // event id.
        Debug.assert_(evtId == ConfEvent.INVITE_TO_CONFERENCE);

        this.confId      = confId;
        this.userId      = userId;
        this.userName    = userName;
        this.loginId     = loginId;
        this.invitation  = invitation;
        this.auto        = auto;
    }

    /**
     * Constructor for events with id JOIN_TO_CONFERENCE
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     */
    public ConfEvent(Object source, int evtId, Integer confId)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.JOIN_TO_CONFERENCE);

        this.confId = confId;
    }


    /**
     * Constructor for events with id CREATE_CONFERENCE
     * @param source  The object that originated the event
     * @param evtId
     * @param confId
     * @param confInfo
     * @param encLevel
     */
    public ConfEvent(Object source, int evtId, Integer confId, ConfInfo confInfo, EncLevel encLevel)
    {
        super(source, evtId);
        Debug.assert_(evtId == ConfEvent.CREATE_CONFERENCE);

        this.confId      = confId;
        this.confInfo    = confInfo;
        this.encLevel    = encLevel;
    }

    /**
     * auto is set only for INVITED_TO_CONFERENCE and INVITE_TO_CONFERENCE; for any other id it is
     * false.
     */
    public boolean getAuto()            {  return auto;      }
    public EncLevel getEncLevel()       {  return encLevel;   }
    public String getUserName()         {  return userName;  }
}
