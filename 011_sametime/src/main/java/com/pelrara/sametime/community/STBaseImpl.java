/*
 * Bridges STBase and the community kernel that this class extends, using the session's event
 * dispatcher in both directions. The constructor registers the instance as a dispatcher listener.
 * processSTEvent turns request events with small positive ids, which STBase sends, into calls on
 * the kernel's login, channel, OTM, service, status, name and privacy methods. Kernel callbacks
 * (the on... overrides) first run the kernel's own handling, then post notification events with
 * large negative ids through dispatchEvent, and STBase.processSTEvent switches on those ids.
 * Beyond the session, the only state kept here is the loginPending and started flags.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.CommunityKernel;
import com.pelrara.sametime.core.comparch.AppSwitchListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompEvent;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSharedSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;

/**
 * Connects the community kernel to the session's event dispatcher: requests from
 * STBase are executed on the kernel, and kernel callbacks are sent out as events.
 */
public class STBaseImpl extends CommunityKernel implements AppSwitchListener, STEventListener {

        /**
         * Source of the dispatcher used both to receive requests and to post notifications.
         */
        private STSession session;
        /**
         * Set at the start of each login call and cleared by onLoggedIn, onLoggedOut or onStop.
         * onStop reads it so that a login still in progress is also disconnected.
         */
        private boolean loginPending;
        /**
         * True only between a handled start event and the next stop event.
         */
        private boolean started;

        public boolean isStarted() {
                return started;
        }

        /**
         * Only id 1, which STBase.fireMyStatus sends, changes the status. The -2147483647
         * notification that onMyStatusChanged posts matches no case, so it is left unconsumed for
         * STBase.
         */
        protected void handleMyStatus(MyStatusEvent evt) {
                switch(evt.getId()) {
                case 1:
                        setMyStatus(evt.getStatus());
                        evt.setConsumed(true);
                        break;
                }
        }

        protected void handleService(ServiceEvent evt) {
                switch(evt.getId()) {
                case 1:
                        senseService(evt.getServiceType());
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * Every notification leaves through here, so STBase sees kernel callbacks only as
         * dispatcher events.
         */
        protected void dispatchEvent(STEvent event) {
                session.getDispatcher().sendEvent(event);
        }

        /**
         * Every event on the dispatcher arrives here, including the notifications this class posts
         * itself. Each handler switches only on request ids, so those notifications pass through
         * unconsumed.
         */
        public void processSTEvent(STEvent evt) {
                if(evt instanceof ChannelEvent) {
                        handleChannel((ChannelEvent)evt);
                } else
                if(evt instanceof LoginEvent) {
                        handleLogin((LoginEvent)evt);
                } else
                if(evt instanceof OTMEvent) {
                        handleOTM((OTMEvent)evt);
                } else
                if(evt instanceof ServiceEvent) {
                        handleService((ServiceEvent)evt);
                } else
                if(evt instanceof MyPrivacyEvent) {
                        handleMyPrivacy((MyPrivacyEvent)evt);
                } else
                if(evt instanceof MyStatusEvent) {
                        handleMyStatus((MyStatusEvent)evt);
                } else
                if(evt instanceof MyNameEvent) {
                        handleMyName((MyNameEvent)evt);
                } else
                if(evt instanceof STCompEvent) {
                        // Id 0 is start and id 1 is stop. started is set after onStart returns and
                        // cleared before onStop runs, so isStarted reports false while either of
                        // them is still running.
                        switch(evt.getId()) {
                        case 0:
                                onStart();
                                started = true;
                                evt.setConsumed(true);
                                break;
                        case 1:
                                started = false;
                                onStop();
                                evt.setConsumed(true);
                                break;
                        default:
                                break;
                        }
                }
        }

        protected void handleMyName(MyNameEvent evt) {
                switch(evt.getId()) {
                case 1:
                        setMyName(evt.getName());
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * Id 1 comes from STBase.sendOTM and id 2 from STBase.denyOTM. Both unbox the request id
         * that STBase wrapped in an Integer.
         */
        protected void handleOTM(OTMEvent evt) {
                switch(evt.getId()) {
                case 1:
                        sendOTM(evt.getReqId().intValue(), evt.getPartyId(), evt.getServiceType(), evt.getPrType(), evt.getPrVersion(), evt.getMsgType(), evt.getData());
                        evt.setConsumed(true);
                        break;
                case 2:
                        denyOTM(evt.getReqId().intValue(), evt.getPartyId(), evt.getReason());
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * The ids mirror the STBase callers: 0 is loginByPassword, 1 is loginByToken, 2 is
         * loginAsAnon and 3 is logout. The password and token cases both read the secret from
         * getCredentials.
         */
        protected void handleLogin(LoginEvent evt) {
                switch(evt.getId()) {
                case 1:
                        loginByToken(evt.getCommunity(), evt.getInitialName(), evt.getCredentials());
                        evt.setConsumed(true);
                        break;
                case 0:
                        loginByPassword(evt.getCommunity(), evt.getInitialName(), evt.getCredentials());
                        evt.setConsumed(true);
                        break;
                case 2:
                        loginAsAnon(evt.getCommunity(), evt.getInitialName());
                        evt.setConsumed(true);
                        break;
                case 3:
                        logout();
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * The uniquifier is the key STBase uses in its channels table. Id 1 comes from
         * notifyChannelCreated, 2 from notifyChannelRejected, 3 from sendChannelMessage and 4 from
         * notifyChannelAccepted.
         */
        protected void handleChannel(ChannelEvent evt) {
                switch(evt.getId()) {
                case 1:
                        openChannel(evt.getUniquifier().intValue(), evt.getPartyId(), evt.getServiceType(), evt.getPrType(), evt.getPrVersion(), evt.getEncLevel(), evt.getData(), evt.getRequestId());
                        evt.setConsumed(true);
                        break;
                case 2:
                        closeChannel(evt.getUniquifier().intValue(), evt.getReason(), evt.getData());
                        evt.setConsumed(true);
                        break;
                case 3:
                        sendChannelMessage(evt.getUniquifier().intValue(), evt.getMessageType(), evt.getData(), evt.isEncrypted());
                        evt.setConsumed(true);
                        break;
                case 4:
                        acceptChannel(evt.getUniquifier().intValue(), evt.getServiceType(), evt.getPrType(), evt.getPrVersion(), evt.getEncLevel(), evt.getData(), evt.getUserInstance());
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * Posts the request-id form of MyPrivacyEvent (-2147483646), which is kept apart from the
         * list-change form (-2147483647) that onPrivacyListChanged posts.
         */
        protected void onPrivacyChanged(int reqId) {
                super.onPrivacyChanged(reqId);
                dispatchEvent(new MyPrivacyEvent(this, -2147483646, new Integer(reqId)));
        }

        protected void handleMyPrivacy(MyPrivacyEvent evt) {
                switch(evt.getId()) {
                case 1:
                        setPrivacyList(evt.getPrivacyList());
                        evt.setConsumed(true);
                        break;
                }
        }

        /**
         * These app-switch callbacks only reach the kernel. The constructor registers for them
         * only when the session is an STSharedSession.
         */
        public void newMasterApplet() {
                onNewMasterApplet();
        }

        protected void onOTMDenied(int uniquifier, STId party, int reason) {
                super.onOTMDenied(uniquifier, party, reason);
                dispatchEvent(new OTMEvent(this, -2147483646, new Integer(uniquifier), party, reason));
        }

        /**
         * On this notification STBase.handleLoggedOut tells its login listeners and closes every
         * channel it tracks. loginPending is cleared only after the event has been posted.
         */
        protected void onLoggedOut(int reason) {
                super.onLoggedOut(reason);
                dispatchEvent(new LoginEvent(this, -2147483646, reason, getCommunity()));
                loginPending = false;
        }

        public void masterAppletGoingDown() {
                onMasterAppletGoingDown();
        }

        public STSession getSession() {
                return session;
        }

        protected void onMyStatusChanged(STUserStatus prevStatus) {
                super.onMyStatusChanged(prevStatus);
                dispatchEvent(new MyStatusEvent(this, -2147483647, prevStatus));
        }

        protected void onMyNameChanged(String prevMyName) {
                super.onMyNameChanged(prevMyName);
                dispatchEvent(new MyNameEvent(this, -2147483647, prevMyName));
        }

        protected void onAdminMsg(String msg) {
                super.onAdminMsg(msg);
                dispatchEvent(new AdminMsgEvent(this, -2147483647, msg));
        }

        /**
         * STBase.routeChannelEvent looks up the channel by uniquifier and hands it the message.
         */
        protected void onChannelMessage(int uniquifier, short msgType, byte data[], boolean encrypted) {
                super.onChannelMessage(uniquifier, msgType, data, encrypted);
                dispatchEvent(new ChannelEvent(this, -2147483644, new Integer(uniquifier), msgType, data, encrypted));
        }

        /**
         * The event carries the controller data, not openData. STBase.dispatchChannelEvent then
         * builds a Channel for it and closes it if no listener handles it. The value returned to
         * the kernel is 1 in every case.
         */
        protected int onChannelOpenRequest(int uniquifier, int svcType, int prType, int prVersion, EncLevel encLevel, byte controllerData[], byte openData[], STUserInstance opener) {
                super.onChannelOpenRequest(uniquifier, svcType, prType, prVersion, encLevel, controllerData, openData, opener);
                dispatchEvent(new ChannelEvent(this, -2147483646, new Integer(uniquifier), svcType, prType, prVersion, encLevel, controllerData, opener));
                return 1;
        }

        /**
         * STBase.deliverChannelEvent passes this event to the matching channel's handleOpened.
         */
        protected void onChannelCreated(int uniquifier, int svcType, int prType, int prVersion, EncLevel encLevel, byte openData[], STUserInstance acceptor) {
                super.onChannelCreated(uniquifier, svcType, prType, prVersion, encLevel, openData, acceptor);
                dispatchEvent(new ChannelEvent(this, -2147483647, new Integer(uniquifier), svcType, prType, prVersion, encLevel, openData, acceptor));
        }

        /**
         * STBase.removeChannel drops and notifies the channel, but it ignores uniquifier 0.
         */
        protected void onChannelClosed(int uniquifier, int reason, byte data[]) {
                super.onChannelClosed(uniquifier, reason, data);
                dispatchEvent(new ChannelEvent(this, -2147483645, new Integer(uniquifier), reason, data));
        }

        /**
         * The flag is cleared before posting, and STBase creates its Login object when it receives
         * this event.
         */
        protected void onLoggedIn() {
                super.onLoggedIn();
                loginPending = false;
                dispatchEvent(new LoginEvent(this, -2147483647, getCommunity()));
        }

        protected void onOTM(int reqId, STId fromID, int svcType, int prType, int prVersion, short msgType, byte data[]) {
                super.onOTM(reqId, fromID, svcType, prType, prVersion, msgType, data);
                dispatchEvent(new OTMEvent(this, -2147483647, new Integer(reqId), fromID, svcType, prType, prVersion, msgType, data));
        }

        protected void onServiceSensed(int serviceType) {
                super.onServiceSensed(serviceType);
                dispatchEvent(new ServiceEvent(this, -2147483647, serviceType));
        }

        /**
         * The event carries the object returned by clone() instead of the list handed to the
         * kernel callback.
         */
        protected void onPrivacyListChanged(STPrivacyList privList) {
                super.onPrivacyListChanged(privList);
                Object result = null;
                privList = (STPrivacyList)privList.clone();
                dispatchEvent(new MyPrivacyEvent(this, -2147483647, privList));
        }

        public String getComponentName() {
                return "STBase";
        }

        public void onStart() {
                Debug.println(this + ": Start Called.");
        }

        /**
         * Each login variant raises loginPending before calling the kernel and holds the lock for
         * the whole call. The flag is not reset here when the kernel returns false.
         */
        public synchronized boolean loginAsAnon(String community, String initialName) {
                loginPending = true;
                return super.loginAsAnon(community, initialName);
        }

        public synchronized boolean loginByPassword(String community, String initialName, String passwdText) {
                loginPending = true;
                return super.loginByPassword(community, initialName, passwdText);
        }

        public synchronized boolean loginByToken(String community, String initialName, String tokenValue) {
                loginPending = true;
                return super.loginByToken(community, initialName, tokenValue);
        }

        /**
         * Disconnects only if a session is live or a login is pending, then clears the pending
         * flag.
         */
        public void onStop() {
                Debug.println(this + ": Stop Called.");
                if(isLoggedIn() || loginPending) {
                        disconnect(0);
                        loginPending = false;
                }
        }

        public void componentLoaded(STCompApi api) {
        }

        protected void onNameEvent(int reqId) {
                super.onNameEvent(reqId);
                dispatchEvent(new MyNameEvent(this, -2147483646, new Integer(reqId)));
        }

        /**
         * STBase builds this object in its own constructor. Registering with the dispatcher last
         * means events are only received after the fields are set.
         */
        public STBaseImpl(STSession session) throws DuplicateObjectException {
                this.session = null;
                started = false;
                loginPending = false;
                this.session = session;
                if(this.session instanceof STSharedSession) {
                        ((STSharedSession)this.session).addAppSwitchListener(this);
                }
                this.session.getDispatcher().addSTEventListener(this);
        }

        /**
         * Appears in the Debug lines that onStart and onStop print.
         */
        public String toString() {
                return "{" + getComponentName() + "(impl), STSession = " + session + "}";
        }
}
