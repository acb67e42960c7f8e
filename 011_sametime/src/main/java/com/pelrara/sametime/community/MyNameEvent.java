package com.pelrara.sametime.community;

import com.pelrara.sametime.core.util.Debug;

/**
 *  User name event. Indicates that the user's name was set or that
 *  setting it was denied.
 *
 *  @see com.pelrara.sametime.community.MyNameListener
 */
public class MyNameEvent extends CommunityEvent
{
    private String name;
    /**
     * An Integer, so it stays null for events that are not denials.
     */
    private Integer reason;

    /**
     *  Success in setting the new user name.
     *  @see #getName
     */
    public static final int USER_NAME_SET          = 0x80000001;

    /**
     *  A denial for setting the new user name was received.
     *  @see #getReason
     */
    public static final int USER_NAME_DENIED       = 0x80000002;

    /**
     *  Get the set new user name.
     *  @return a new user name
     */
    public String getName()                { return name; }

    /**
     *  Get a reason for failure to change user's name.
     */
    public Integer getReason()             { return reason; }

    /**
     *  Constructs a new MyNameEvent.
     *  @param source May be anything.
     *  @param id Must be 1 or USER_NAME_SET.
     *  @param name New user name.
     *  @see #USER_NAME_SET
     */
    MyNameEvent(Object source, int id, String name)
    {
        super(source, id);
        // Accepts the raw id 1 as well as USER_NAME_SET. reason stays null on this path.
        Debug.assert_(id == 1 || id == USER_NAME_SET);
        this.name = name;
    }

    /**
     *  Constructs a new denial MyNameEvent.
     *  @param source may be anything
     *  @param id must be USER_NAME_DENIED
     *  @param reason the reason for denial
     */
    MyNameEvent(Object source, int id, Integer reason)
    {
        super(source, id);
        // name stays null on a denial.
        Debug.assert_(id == USER_NAME_DENIED);
        this.reason = reason;
    }
}
