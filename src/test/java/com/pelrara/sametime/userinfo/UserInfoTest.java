package com.pelrara.sametime.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import com.pelrara.stubs.userinfo.UserInfoProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A logged-in session asks for a user's details; the community has no such service, so they come over HTTP. */
public class UserInfoTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    private UserInfoProvider provider;

    @Before
    public void setUp() throws Exception {
        provider = new UserInfoProvider(0);
        provider.put("bob", "Name", "Bob Baker");
        provider.put("bob", "Phone", "555-0102");
        provider.start();
    }

    @After
    public void tearDown() throws Exception {
        provider.stop();
    }

    @Test
    public void queriedFieldsComeFromTheProvider() throws Exception {
        STSession session = community.login("alice", "alice-pw", "com.pelrara.sametime.userinfo.UserInfoComp");
        UserInfoService userInfo = (UserInfoService) session.getCompApi("com.pelrara.sametime.userinfo.UserInfoComp");
        final BlockingQueue<UserInfoEvent> events = new LinkedBlockingQueue<UserInfoEvent>();
        // Both callbacks feed the queue, so a failed query reaches the id check instead of timing
        // out.
        userInfo.addUserInfoListener(new UserInfoListener() {
            public void userInfoQueried(UserInfoEvent event) {
                events.add(event);
            }

            public void userInfoQueryFailed(UserInfoEvent event) {
                events.add(event);
            }
        });
        // The URI is set after the listener and before the query, so the answer comes over HTTP
        // from this provider.
        userInfo.setUserInfoProviderURI(provider.getURI());

        // Fax is asked for but not stored, and Name is stored but not asked for. So exactly one
        // field, Phone, must come back.
        userInfo.queryUser(new STUser(new STId("bob", ""), "bob", ""), new String[] { "Phone", "Fax" });

        UserInfoEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(1, event.getId());
        assertEquals(userInfo, event.getSource());
        UserInfoField[] fields = event.getUserInfoFields();
        assertEquals(1, fields.length);
        assertEquals("Phone", fields[0].getName());
        assertEquals("555-0102", fields[0].getValue());
    }
}
