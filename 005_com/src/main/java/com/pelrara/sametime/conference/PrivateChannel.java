/*
 * Private conference channel run by a small state machine. It starts idle with channel id 0;
 * convene moves it to convening and blocks the caller until onConveneConfirm records the server's
 * id and sets convened or failed. admitUsers and expelUsers act only while convened, and disband
 * moves a convened channel to disbanding. onConveneConfirm is called from the session's
 * convene-confirm callback on another thread and wakes the waiter through this object's monitor.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.mcs.UserAttachment;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.logging.Logger;

public class PrivateChannel extends ConferenceChannel
{

    /**
     * One of the STATE constants below; convene, disband and onConveneConfirm change it while
     * holding the monitor.
     */
    private int state;
    public static final int STATE_FAILED = 4;
    public static final int STATE_DISBANDING = 3;
    public static final int STATE_CONVENED = 2;
    public static final int STATE_CONVENING = 1;
    public static final int STATE_IDLE = 0;
    private static Logger log = null;

    protected void setState(int i)
    {
        state = i;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Loops instead of waiting once, so an early or spurious wake-up keeps blocking until the
     * state leaves convening; an exception during wait is logged and the loop goes on.
     */
    protected synchronized void waitForConvene()
    {
        if(getState() == 1)
            do
                try
                {
                    wait();
                }
                catch(Exception exception)
                {
                    log.exception("waitForChannelConveneConfirm:", exception);
                }
            while(getState() == 1);
    }

    /**
     * Records the server's channel id, sets convened on success or failed otherwise, sends event
     * 304 or 305 to any listeners and wakes the thread waiting in convene. The status is set valid
     * in both cases.
     */
    protected synchronized void onConveneConfirm(boolean flag, int i)
    {
        log.debug("channelConveneConfirm: " + i + " " + flag);
        setChannelId(i);
        Object unusedEvent = null;
        if(flag)
            setState(2);
        else
            setState(4);
        if(getListenerCount() > 0)
        {
            ChannelEvent channelevent;
            if(flag)
                channelevent = new ChannelEvent(304, this, getContext());
            else
                channelevent = new ChannelEvent(305, this, getContext());
            fireChannelEvent(channelevent);
        }
        setStatus(ConferenceObject.STATUS_VALID);
        notifyAll();
    }

    public void expelUsers(int userIds[])
        throws Exception, ChannelException
    {
        if(getStatus() != ConferenceObject.STATUS_VALID)
            throw new ChannelException("Channel is invalid.");
        if(getState() != 2)
        {
            throw new ChannelException("Channel is not convened.");
        } else
        {
            getAttachment().channelExpel(getChannelId(), userIds);
            return;
        }
    }

    public void admitUsers(int userIds[])
        throws Exception, ChannelException
    {
        if(getStatus() != ConferenceObject.STATUS_VALID)
            throw new ChannelException("Channel is invalid.");
        if(getState() != 2)
            throw new ChannelException("Channel is not convened.");
        getAttachment().channelAdmit(getChannelId(), userIds);
    }

    /**
     * Does nothing unless convened; the state moves to disbanding before the request is sent, and
     * a send failure is rethrown as ChannelException with the state left at disbanding.
     */
    public synchronized void disband()
        throws ChannelException
    {
        if(getStatus() != ConferenceObject.STATUS_VALID)
            throw new ChannelException("Channel is invalid.");
        if(getState() == 2)
        {
            setState(3);
            try
            {
                getAttachment().channelDisband(getChannelId());
            }
            catch(Exception exception)
            {
                throw new ChannelException(exception.getMessage());
            }
        }
    }

    /**
     * Only acts from idle. A failed send goes back to idle so convene can be retried, while a
     * failure confirmed by the server leaves the state at failed, so later calls do nothing.
     * waitForConvene's wait releases this monitor, which lets onConveneConfirm get in.
     */
    public synchronized void convene()
        throws ChannelConveneException
    {
        if(0 == getState())
        {
            setState(1);
            try
            {
                getAttachment().channelConvene();
            }
            catch(Exception exception)
            {
                setState(0);
                throw new ChannelConveneException(exception.getMessage());
            }
            waitForConvene();
            if(getState() == 4)
                throw new ChannelConveneException("Channel convene failed");
        }
    }

    protected PrivateChannel(UserAttachment userattachment, EventQueue eventqueue)
    {
        super(0, userattachment, eventqueue);
        state = 0;
    }

    static 
    {
        log = Logger.getLogger("PrivateChannel");
    }
}
