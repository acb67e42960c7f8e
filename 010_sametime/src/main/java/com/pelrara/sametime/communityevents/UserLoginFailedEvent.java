package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUserInstance;

import java.net.InetAddress;

/**
 * A login to the community failed.
 */
public class UserLoginFailedEvent extends STEvent
{
    private String userName;
    private short exceptionVersion;
    private InetAddress address;
    private int exceptionId;
    private String failureReason;
    private STUserInstance remoteInfo;

    /**
     * Every value is stored without validation, so a null userName, address or reason is kept as
     * it is.
     */
    UserLoginFailedEvent(Object source, int id, String userName, short exceptionVersion, InetAddress address, int exceptionId, String failureReason, STUserInstance remoteInfo)
    {
        super(source, id);
        this.userName = userName;
        this.exceptionVersion = exceptionVersion;
        this.address = address;
        this.exceptionId = exceptionId;
        this.failureReason = failureReason;
        this.remoteInfo = remoteInfo;
    }
}
