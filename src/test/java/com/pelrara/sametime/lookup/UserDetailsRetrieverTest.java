package com.pelrara.sametime.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A user details request over its channel answers with the user's display name. */
public class UserDetailsRetrieverTest {
    private static final String LOOKUP = "com.pelrara.sametime.lookup.LookupComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Every retriever event, of any kind, in arrival order; the test casts or checks each one it
     * takes.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @Test
    public void detailsOfKnownUserCarryDisplayName() throws Exception {
        STSession session = community.login("alice", "alice-pw", LOOKUP);
        UserDetailsRetriever retriever = ((LookupService) session.getCompApi(LOOKUP)).createUserDetailsRetriever();
        retriever.addListener(new UserDetailsListener() {
            public void userDetailsChannelOpened(UserDetailsEvent.ChannelOpened event) {
                events.add(event);
            }

            public void userDetailsChannelOpenFailed(UserDetailsEvent.ChannelOpenFailed event) {
                events.add(event);
            }

            public void userDetailsChannelClosed(UserDetailsEvent.ChannelClosed event) {
                events.add(event);
            }

            public void userDetailsResponse(UserDetailsEvent.Response event) {
                events.add(event);
            }
        });
        // Details are asked for only once the channel is reported open. A ChannelOpenFailed here
        // fails the instanceof check.
        retriever.openChannel(null);
        assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof UserDetailsEvent.ChannelOpened);

        // The 7 is the request id; the response must echo it back.
        retriever.getUserDetails(7, new STId("bob", ""),
                new String[] { UserDetailsRetriever.DISPLAY_NAME, UserDetailsRetriever.EMAIL_ADDRESS });
        // Anything other than a response here makes the cast throw.
        UserDetailsEvent.Response response = (UserDetailsEvent.Response) events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no response", response);
        // A reason of 0 is expected for a known user.
        assertEquals(0, response.getReason());
        assertEquals(7, response.getRequestId());
        assertEquals("bob", response.getUserId().getId());
        assertEquals("Bob Baker", response.getAttributes().get(UserDetailsRetriever.DISPLAY_NAME));
        // Two attributes are asked for, but only the display name comes back for bob.
        assertEquals(1, response.getAttributes().size());
    }
}
