/*
 * Connects a session's event dispatcher to the community kernel it extends. Incoming events arrive
 * in processSTEvent and are routed by type to a handle method. A recognised request id there
 * becomes a kernel call, and the event is then marked consumed. Kernel callbacks go the other way:
 * most call super first, then dispatch a notification event through the same session dispatcher. A
 * small retry state machine made of loggingIn, attempts, maxAttempts and a Timer blocks
 * overlapping logins and reconnects after selected logout reasons.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompEvent;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;

import java.net.InetAddress;

/**
 * As a TimerListener, timerTick drives reconnects; as an STEventListener, processSTEvent receives
 * requests. The send, login and callback methods it calls or overrides come from the kernel base.
 */
public class CommunityImpl extends VpKernel implements TimerListener, STEventListener {
    /**
     * Created only by startRetry and null until then, which is why onStart, stop and
     * resetLoginState check for null.
     */
    private Timer timer;
    /**
     * Automatic retries counted since the last reset; a nonzero value means a retry cycle is in
     * progress, which onStart uses to decide whether to resume the timer.
     */
    private int attempts;
    /**
     * Upper bound on attempts. It starts at 0, which sends every logout to the final, non-retrying
     * branch of onLogout until startRetry sets it.
     */
    private int maxAttempts;
    /**
     * True from the start of a login or reconnect until onLogin or onLogout clears it; blocks a
     * second login or a timer reconnect in between.
     */
    private boolean loggingIn = false;
    /**
     * Follows the component start and stop events handled in processSTEvent.
     */
    private boolean started = false;
    private STSession session = null;

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Like the other handle methods, this acts only on the listed request ids; any other id is
     * left untouched and unconsumed.
     */
    protected void handleAdminMsg(AdminMsgEvent event) {
        switch (event.getId()) {
            case 1:
                sendString(event.getMsgText());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    protected void handleMyStatus(MyStatusEvent event) {
        switch (event.getId()) {
            case 1:
                sendStatus(event.getStatus());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    protected void handleService(ServiceEvent event) {
        switch (event.getId()) {
            case 1:
                sendIdRequest(event.getServiceType());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    /**
     * Kernel callbacks like this one let the base class react first through super, then publish
     * the result as an event on the session dispatcher.
     */
    protected void onAckVisibilityRequested(STUser[] users) {
        super.onAckVisibilityRequested(users);
        dispatchEvent(new AwarenessPermissionEvent(this, -2147483647, users));
    }

    /**
     * Every outgoing notification goes through here; session is assigned in the constructor, so
     * this relies on construction having completed.
     */
    protected void dispatchEvent(STEvent event) {
        this.session.getDispatcher().sendEvent(event);
    }

    /**
     * Routes on the runtime class of the event, and the first matching instanceof test wins.
     * STCompEvent is tested last, so an event matching an earlier type never reaches the start and
     * stop handling.
     */
    public void processSTEvent(STEvent event) {
        if (event instanceof ChannelEvent) {
            handleChannel((ChannelEvent) event);
        } else if (event instanceof LoginEvent) {
            handleLogin((LoginEvent) event);
        } else if (event instanceof OTMEvent) {
            handleOTM((OTMEvent) event);
        } else if (event instanceof ServiceEvent) {
            handleService((ServiceEvent) event);
        } else if (event instanceof MyPrivacyEvent) {
            handlePrivacy((MyPrivacyEvent) event);
        } else if (event instanceof MyStatusEvent) {
            handleMyStatus((MyStatusEvent) event);
        } else if (event instanceof MyNameEvent) {
            handleMyName((MyNameEvent) event);
        } else if (event instanceof AdminMsgEvent) {
            handleAdminMsg((AdminMsgEvent) event);
        } else if (event instanceof MultiCastEvent) {
            handleMultiCast((MultiCastEvent) event);
        } else if (event instanceof STCompEvent) {
            switch (event.getId()) {
                case 0:
                    // On start, onStart runs before started is set; on stop, started is cleared
                    // before stop runs.
                    onStart();
                    this.started = true;
                    event.setConsumed(true);
                    break;
                case 1:
                    this.started = false;
                    stop();
                    event.setConsumed(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every login entry point follows this pattern: synchronized, returns false while logged in or
     * while a login is pending, and otherwise resets the retry state and sets loggingIn before the
     * kernel call.
     */
    public synchronized boolean loginWithHandler(String loginName, String password, String host, ConnectionHandler ch, InetAddress ip, String location) {
        boolean flag = false;
        if (!isLoggedIn() && !this.loggingIn) {
            // Stops any running retry timer and zeroes attempts, so a manual login does not
            // overlap a scheduled reconnect.
            resetLoginState();
            // Set before the kernel call so a concurrent timerTick or second login sees a login in
            // progress; onLogin or onLogout clears it.
            this.loggingIn = true;
            // Connection handler, address and location are set on the kernel before the credential
            // login starts.
            setConnectionHandler(ch);
            setAddress(ip);
            setLocation(location);
            flag = super.loginWithPasskey(loginName, password, host);
        }
        return flag;
    }

    public synchronized boolean loginWithSecret(String loginName, String password, String userTag, String host, ConnectionHandler ch, InetAddress ip, String location) {
        boolean flag = false;
        if (!isLoggedIn() && !this.loggingIn) {
            resetLoginState();
            this.loggingIn = true;
            setConnectionHandler(ch);
            setAddress(ip);
            setLocation(location);
            flag = super.loginWithPassword(loginName, password, userTag, host);
        }
        return flag;
    }

    /**
     * Unlike the credential logins, this sets no connection handler, address or location before
     * calling the kernel.
     */
    public synchronized boolean loginToServer(String host, short loginType, String access,
                                              int[] serviceList) {
        boolean flag = false;
        if (!isLoggedIn() && !this.loggingIn) {
            resetLoginState();
            this.loggingIn = true;
            flag = super.loginToServer(host, loginType, access, serviceList);
        }
        return flag;
    }

    /**
     * Each channel callback (multi-send, send, accept, create, destroy) dispatches its
     * ChannelEvent with its own id constant.
     */
    protected void onMultiSendOnChannel(int[] ids, short msgType, byte[] data) {
        super.onMultiSendOnChannel(ids, msgType, data);
        dispatchEvent(new ChannelEvent(this, -2147483643, ids, msgType, data, false));
    }

    protected void onSendOnChannel(int channelId, short msgType, byte[] data, boolean encrypted) {
        super.onSendOnChannel(channelId, msgType, data, encrypted);
        dispatchEvent(new ChannelEvent(this, -2147483644, new Integer(channelId), msgType, data, encrypted));
    }

    protected int onAcceptChannel(int channelId, int type, int x, int accessKey,
                                  EncLevel localLevel, byte[] data, byte[] remoteLevel,
                                  STUserInstance userInstances, byte mediaType) {
        super.onAcceptChannel(channelId, type, x, accessKey, localLevel, data, remoteLevel,
                userInstances, mediaType);
        dispatchEvent(new ChannelEvent(this, -2147483646, new Integer(channelId), type, x,
                accessKey, localLevel, data, userInstances, mediaType));
        // The kernel receives 1 from this override whatever the super call did.
        return 1;
    }

    protected void onChannelCreated(int channelId, int type, int x, int accessKey,
                                    EncLevel localLevel, EncLevel remoteLevel, byte[] data,
                                    STUserInstance userInstances, byte mediaType) {
        super.onChannelCreated(channelId, type, x, accessKey, localLevel, remoteLevel, data,
                userInstances, mediaType);
        dispatchEvent(new ChannelEvent(this, -2147483647, new Integer(channelId), type, x,
                accessKey, localLevel, remoteLevel, data, userInstances, mediaType));
    }

    /**
     * Called by the timer on each interval. It reconnects only when no login is pending and the
     * user is logged out, and the loggingIn flag it sets stops the next tick from starting an
     * overlapping reconnect.
     */
    public synchronized boolean timerTick() {
        if (!this.loggingIn && !isLoggedIn()) {
            this.loggingIn = true;
            reconnect();
        }
        return true;
    }

    protected void handleMultiCast(MultiCastEvent event) {
        switch (event.getId()) {
            case 1:
                // Goes through the local onMultiCast callback, so the kernel handler runs and a
                // multicast event is also dispatched.
                onMultiCast(event.getUser(), event.getType(),
                        event.getData());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    protected void handleMyName(MyNameEvent event) {
        switch (event.getId()) {
            case 1:
                sendCommunityName(event.getName());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    protected void handleOTM(OTMEvent event) {
        switch (event.getId()) {
            case 1:
                // getReqId yields a boxed id that is unboxed here, so the event must carry one.
                sendMessageTo(event.getReqId().intValue(), event.getPartyId(), event.getServiceType(), event.getPrType(), event.getPrVersion(), event.getMsgType(), event.getData());
                event.setConsumed(true);
                break;
            case 2:
                sendTo(event.getReqId().intValue(), event.getPartyId(), event.getReason());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    /**
     * Ids 0 to 3 start one of the four login paths and 4 logs out. Ids 5 and 6 change registered
     * service types, 7 disables automatic retry and 8 configures it. Other ids are ignored.
     */
    protected void handleLogin(LoginEvent event) {
        switch (event.getId()) {
            case 0:
                loginWithSecret(event.getHost(), event.getLoginName(), event.getPassword(), event.getCommunity(), event.getConnectionHandler(), event.getIp(), event.getLocation());
                event.setConsumed(true);
                break;
            case 1:
                loginAlt(event.getHost(), event.getLoginName(), event.getPassword(), event.getCommunity(), event.getConnectionHandler(), event.getIp(), event.getLocation());
                event.setConsumed(true);
                break;
            case 2:
                loginWithHandler(event.getHost(), event.getLoginName(), event.getCommunity(), event.getConnectionHandler(), event.getIp(), event.getLocation());
                event.setConsumed(true);
                break;
            case 3:
                loginToServer(event.getHost(), event.getLoginType(), event.getLoginName(), event.getServiceTypes());
                event.setConsumed(true);
                break;
            case 4:
                logout();
                event.setConsumed(true);
                break;
            case 5:
                unregisterServiceTypes(event.getServiceTypes());
                event.setConsumed(true);
                break;
            case 6:
                registerServiceTypes(event.getServiceTypes());
                event.setConsumed(true);
                break;
            case 7:
                // Clears the retry count and sets the limit to 0, so later logouts dispatch a
                // plain logout event and never start the timer.
                resetRetryLimit();
                event.setConsumed(true);
                break;
            case 8:
                // Replaces any earlier timer with one using the event's interval and sets the
                // attempt limit from the event.
                startRetry(event.getRetryCount(), event.getRetryInterval());
                break;
        }
    }

    protected void onVisibilityCancelled(STUser[] users) {
        dispatchEvent(new AwarenessPermissionEvent(this, -2147483645, users));
    }

    protected void onSetPrivacyDenied(int reason) {
        super.onSetPrivacyDenied(reason);
        dispatchEvent(new MyPrivacyEvent(this, -2147483646, new Integer(reason)));
    }

    /**
     * Registering with the session dispatcher is what routes events to processSTEvent; the session
     * is stored first because dispatchEvent needs it.
     */
    public CommunityImpl(STSession session) throws DuplicateObjectException {
        this.session = session;
        session.getDispatcher().addSTEventListener(this);
    }

    public String toString() {
        return "{" + getBaseName() + "(impl), STSession = " + this.session + "}";
    }

    /**
     * A completed login ends the pending state and clears the retry cycle before announcing the
     * host in a login event.
     */
    protected void onLogin() {
        super.onLogin();
        this.loggingIn = false;
        resetLoginState();
        dispatchEvent(new LoginEvent(this, -2147483647, getHost()));
    }

    protected void onSetStatus(STUserStatus status) {
        super.onSetStatus(status);
        dispatchEvent(new MyStatusEvent(this, -2147483647, status));
    }

    /**
     * Retry state is cleared first, so a timer started by an earlier failure is stopped before the
     * kernel logout.
     */
    public boolean logout() {
        resetLoginState();
        return super.logout();
    }

    protected void onAdminMessage(String msg) {
        super.onAdminMessage(msg);
        dispatchEvent(new AdminMsgEvent(this, -2147483647, msg));
    }

    protected void onSentTo(int reqId, STId partyId, int serviceType, int prType, int prVersion,
                            short msgType, byte[] data) {
        super.onSentTo(reqId, partyId, serviceType, prType, prVersion, msgType, data);
        dispatchEvent(new OTMEvent(this, -2147483647, new Integer(reqId), partyId,
                serviceType, prType, prVersion, msgType, data));
    }

    /**
     * The dispatched event carries the clone() result rather than the list passed to super.
     */
    protected void onSetPrivacyList(STPrivacyList privacy) {
        super.onSetPrivacyList(privacy);
        Object event = null;
        privacy = (STPrivacyList) privacy.clone();
        dispatchEvent(new MyPrivacyEvent(this, -2147483647, privacy));
    }

    public String getBaseName() {
        return "com.pelrara.sametime.community.STBase";
    }

    /**
     * Resumes a retry cycle that stop interrupted. The timer restarts only if startRetry created
     * one, at least one attempt is recorded and the user is still logged out.
     */
    public void onStart() {
        Debug.println(this + ": Start Called.");
        if (this.timer != null && this.attempts > 0 && !isLoggedIn()) {
            this.timer.start();
        }
    }

    protected void onSetUserNameDenied(int reason) {
        super.onSetUserNameDenied(reason);
        dispatchEvent(new MyNameEvent(this, -2147483646, new Integer(reason)));
    }

    protected void onAckVisibilityAccepted(STUser[] users) {
        dispatchEvent(new AwarenessPermissionEvent(this, -2147483646, users));
    }

    /**
     * Drives automatic reconnect, and a retry is possible only while attempts is below
     * maxAttempts. Example after startRetry(3, ticks): a first logout with a listed reason moves
     * attempts from 0 to 1, starts the timer and dispatches a login event with retry true. Logouts
     * at attempts 1 and 2 only increment the count and dispatch nothing. At attempts 3 the count
     * and timer are reset, and a final event without the retry flag is dispatched.
     */
    protected void onLogout(int reason) {
        super.onLogout(reason);
        LoginEvent event = null;
        if (this.attempts < this.maxAttempts) {
            // Only the first logout of a cycle decides whether to retry and notifies listeners;
            // later ones within the limit are counted silently.
            if (this.attempts == 0) {
                boolean retry = false;
                // Reasons for which an automatic re-login is scheduled
                if ((reason == -2147483131) || (reason == -2147483125)
                        || (reason == -2147483124) || (reason == -2147483116)
                        || (reason == -2147483105) || (reason == -2147483106)
                        || (reason == -2147483103) || (reason == -2147483101)
                        || (reason == -2147483100) || (reason == -2147483099)
                        || (reason == -2147483098) || (reason == -2147483623)
                        || (reason == -2147483089)) {
                    // timer is non-null here, because maxAttempts can only exceed 0 after
                    // startRetry, which creates the timer.
                    retry = true;
                    this.attempts += 1;
                    this.timer.start();
                }
                // An unlisted reason still produces an event, with retry false and attempts left
                // at 0, so the next logout is judged the same way.
                event = new LoginEvent(this, -2147483646, reason, getHost(), retry);
            } else {
                this.attempts += 1;
            }
        } else {
            // Limit reached: resetting stops the timer and zeroes attempts, so with the limit
            // unchanged the next logout starts a fresh cycle.
            resetLoginState();
            event = new LoginEvent(this, -2147483646, reason, getHost());
        }
        if (event != null) {
            dispatchEvent(event);
        }
        // Cleared on every path so that timerTick or a manual login can start the next attempt.
        this.loggingIn = false;
    }

    /**
     * Shared by the login paths, onLogin, logout and the retry setters; it leaves maxAttempts and
     * the timer object in place so a later cycle can reuse them.
     */
    private void resetLoginState() {
        if (this.timer != null) {
            this.timer.stop();
        }
        this.attempts = 0;
    }

    private void resetRetryLimit() {
        resetLoginState();
        this.maxAttempts = 0;
    }

    /**
     * Stops the old timer before replacing it with one using the given interval; this method never
     * calls start, which onLogout or onStart does later.
     */
    private void startRetry(int maxAttempts, long ticks) {
        resetLoginState();
        this.maxAttempts = maxAttempts;
        this.attempts = 0;
        this.timer = new Timer(ticks, this);
    }

    protected void onMultiCast(STUser users, short type, byte[] data) {
        super.onMultiCast(users, type, data);
        dispatchEvent(new MultiCastEvent(this, -2147483647, users, type, data));
    }

    public STSession getSession() {
        return this.session;
    }

    protected void onSetUserName(String name) {
        super.onSetUserName(name);
        dispatchEvent(new MyNameEvent(this, -2147483647, name));
    }

    protected void onServiceSensed(int serviceType) {
        super.onServiceSensed(serviceType);
        dispatchEvent(new ServiceEvent(this, -2147483647, serviceType));
    }

    public synchronized boolean loginAlt(String loginName, String password, String userTag,
                                         String host, ConnectionHandler ch, InetAddress ip, String location) {
        boolean flag = false;
        if (!isLoggedIn() && !this.loggingIn) {
            resetLoginState();
            this.loggingIn = true;
            setConnectionHandler(ch);
            setAddress(ip);
            setLocation(location);
            flag = super.loginWithToken(loginName, password, userTag, host);
        }
        return flag;
    }

    protected void onChannelDestroyed(int channelId, int reason, byte[] destroyData) {
        super.onChannelDestroyed(channelId, reason, destroyData);
        dispatchEvent(new ChannelEvent(this, -2147483645, new Integer(channelId), reason, destroyData));
    }

    protected void handlePrivacy(MyPrivacyEvent event) {
        switch (event.getId()) {
            case 1:
                sendPrivacyList(event.getPrivacyList());
                event.setConsumed(true);
                break;
            default:
                break;
        }
    }

    protected void onSendToDenied(int reqId, STId partyId, int reason) {
        super.onSendToDenied(reqId, partyId, reason);
        dispatchEvent(new OTMEvent(this, -2147483646, new Integer(reqId), partyId, reason));
    }

    /**
     * Case 1 runs this class's own onAcceptChannel, so the kernel handler runs and a channel
     * notification is dispatched; case 4 calls the kernel's acceptChannel directly. Ids outside 1
     * to 5 are ignored.
     */
    protected void handleChannel(ChannelEvent event) {
        switch (event.getId()) {
            case 1:
                onAcceptChannel(event.getChannelId().intValue(), event.getChannelType(), event.getProtocolType(), event.getProtocolVersion(), event.getEncLevel(), event.getEncryptionInfo(), event.getData(), event.getUserInstance(), event.getPriority());
                event.setConsumed(true);
                break;
            case 2:
                closeChannel(event.getChannelId().intValue(), event.getReason(), event.getData());
                event.setConsumed(true);
                break;
            case 3:
                sendOnChannel(event.getChannelId().intValue(), event.getMessageType(), event.getData(), event.isEncrypted());
                event.setConsumed(true);
                break;
            case 4:
                acceptChannel(event.getChannelId().intValue(), event.getProtocolType(), event.getProtocolVersion(), event.getEncLevel(), event.getEncryptionInfo(), event.getData(), event.getRemoteInstance(), event.getPriority());
                event.setConsumed(true);
                break;
            case 5:
                sendMultiOnChannel(event.getChannelIds(), event.getMessageType(), event.getData(), event.isEncrypted());
                event.setConsumed(true);
                break;
        }
    }

    /**
     * Logs out with reason 0 only when logged in or mid-login, then stops the timer. attempts is
     * not reset here, which lets onStart resume a retry cycle.
     */
    public void stop() {
        Debug.println(this + ": Stop Called.");
        if (isLoggedIn() || this.loggingIn) {
            logoutWithReason(0);
            this.loggingIn = false;
        }
        if (this.timer != null) {
            this.timer.stop();
        }
    }
}
