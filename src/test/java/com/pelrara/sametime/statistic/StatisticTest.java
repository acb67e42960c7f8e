package com.pelrara.sametime.statistic;

import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** The statistic component collects the server's count of users, which follows logins and logouts. */
public class StatisticTest {
    private static final String EVENTS_COMP = "com.pelrara.sametime.communityevents.CommunityEventsComp";
    private static final String STATISTIC_COMP = "com.pelrara.sametime.statistic.StatisticComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /**
     * Filled on the listener's thread and drained by awaitUsers; the counts in it are compared as
     * strings.
     */
    private final BlockingQueue<Map> received = new LinkedBlockingQueue<Map>();

    @Test
    public void usersCountFollowsLogins() throws Exception {
        STSession session = community.login("alice", "alice-pw", EVENTS_COMP, STATISTIC_COMP);
        StatisticComp statistics = (StatisticComp) session.getCompApi(STATISTIC_COMP);
        statistics.addStatisticListener(new StatisticListener() {
            public void statisticDataReceived(StatisticEvent event) {
                received.add(event.getStatistics());
            }
        });
        statistics.startCollectStatistics(1, 0);
        // Collection is stopped in finally so it does not outlive a failed assertion.
        try {
            // Alice's session is the only one, so the count starts at 1.
            awaitUsers("1");
            STSession bob = community.login("bob", "bob-pw");
            awaitUsers("2");
            ((CommunityService) bob.getCompApi("com.pelrara.sametime.community.STBase")).logout();
            awaitUsers("1");
        } finally {
            statistics.stopCollectStatistics();
        }
    }

    /** Waits up to 10 seconds for statistics that count the users given. */
    private void awaitUsers(String users) throws InterruptedException {
        // Statistics with other counts are skipped until one matches or 10 seconds are up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Map values = received.poll(1, TimeUnit.SECONDS);
            if (values != null && users.equals(values.get("users"))) {
                return;
            }
            // Checked after each poll of at most 1 second, so the wait can run up to about a
            // second past the deadline; an empty poll only rechecks it.
            assertTrue("no statistics with " + users + " users", System.currentTimeMillis() < end);
        }
    }
}
