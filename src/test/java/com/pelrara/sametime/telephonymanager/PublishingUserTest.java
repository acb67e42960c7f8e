package com.pelrara.sametime.telephonymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationListener;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUserImpl;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.AwarenessHandler;
import stubs.community.UserAttributeHandler;

/**
 * A server application of the telephony adapter logs a telephony user in over its own connection
 * and publishes the user's attribute; a user watching that user sees it.
 */
public class PublishingUserTest {
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        AwarenessHandler awareness = new AwarenessHandler(community.server);
        community.server.registerService(AwarenessHandler.SERVICE_TYPE, awareness);
        community.server.registerService(UserAttributeHandler.SERVICE_TYPE, new UserAttributeHandler(awareness));
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        community.close();
    }

    @Test
    public void watcherSeesTheAttributeAServerApplicationPublishes() throws Exception {
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.awareness.AwarenessComp");
        AwarenessService awareness = (AwarenessService) alice.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        WatchList list = awareness.createWatchList();
        list.addStatusListener(new StatusListener() {
            public void userStatusChanged(StatusEvent event) {
                seen.add(event);
            }

            public void groupCleared(StatusEvent event) {
            }
        });
        list.addAttrListener(new AttributeAdapter() {
            public void attrChanged(AttributeEvent event) {
                seen.add(event);
            }
        });
        list.addItem(new STUser(new STId("carol", ""), "carol", ""));
        assertTrue("no status for carol", seen.poll(10, TimeUnit.SECONDS) instanceof StatusEvent);

        Properties telephony = new Properties();
        telephony.setProperty("connecting.server.dns", "localhost");
        telephony.setProperty("connecting.server.port", String.valueOf(community.server.getPort()));
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.addConfigurationListener(new ConfigurationListener() {
            public void readConfigurationCompleted() {
            }

            public void readInitialConfigurationFailed(String description) {
            }
        });
        config.readConfiguration(telephony, new Properties());
        config.gotNewServer("local", "localhost");
        ClusterManager.getInstance().connectServers();
        ServerManager server = (ServerManager) config.getServers().get(0);
        for (int i = 0; i < 100 && !server.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the server application did not log in", server.isConnected());

        PublishingUserImpl carol = new PublishingUserImpl(new STId("carol", ""), 0x190, "on the phone", null);
        Object event;
        do {
            event = seen.poll(10, TimeUnit.SECONDS);
            assertNotNull("no attribute for carol", event);
        } while (!(event instanceof AttributeEvent));
        STExtendedAttribute attribute = ((AttributeEvent) event).getAttributeList()[0];
        assertEquals("carol", ((AttributeEvent) event).getWatchedObject().getId().getId());
        assertEquals(0x190, attribute.getKey());
        assertEquals("on the phone", attribute.getString());

        carol.cleanup();
        do {
            event = seen.poll(10, TimeUnit.SECONDS);
            assertNotNull("carol did not log out", event);
        } while (!(event instanceof StatusEvent));
        assertEquals(STUserStatus.ST_USER_STATUS_OFFLINE, ((StatusEvent) event).getWatchedUsers()[0].getStatus().getStatusType());
    }
}
