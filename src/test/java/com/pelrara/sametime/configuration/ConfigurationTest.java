package com.pelrara.sametime.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A subscription to the servers directory of the configuration brings the stand-in server's address. */
public class ConfigurationTest {
    private static final String CONFIG_COMP = "com.pelrara.sametime.configuration.ConfigComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void subscribedDirectoryIsRead() throws Exception {
        STSession alice = community.login("alice", "alice-pw", CONFIG_COMP);
        final ConfigService config = (ConfigService) alice.getCompApi(CONFIG_COMP);
        final BlockingQueue<ConfigChangeEvent> changes = new LinkedBlockingQueue<ConfigChangeEvent>();
        // The subscription is only made once the service reports itself available.
        config.addConfigServiceListener(new ConfigServiceListener() {
            public void onServiceAvailable(ConfigServiceEvent event) {
                config.subscribe(ConfigAttribute.ST_DDA_CONFIG_SAMETIME_SERVERS_PATH);
            }

            public void onServiceUnavailable(ConfigServiceEvent event) {
            }

            public void onConfigChanged(ConfigChangeEvent event) {
                changes.add(event);
            }
        });
        // Only the first change event is checked. After 10 seconds poll gives null, which the next
        // assert reports.
        ConfigChangeEvent change = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no configuration", change);
        Vector added = change.getAddedChanges();
        // The servers directory is expected to hold exactly one attribute, NetAddress.
        assertEquals(1, added.size());
        ConfigAttribute server = (ConfigAttribute) added.get(0);
        assertEquals("NetAddress", server.getName());
        // the address the session reached the server at
        assertEquals(InetAddress.getByName("localhost").getHostAddress(), server.getValue());
    }
}
