package com.pelrara.sametime.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.CommunityEventsHandler;
import stubs.community.StatisticsHandler;

/** The statistic component collects the values a statistics service on the server is given. */
public class StatisticTest {
    private static final String EVENTS_COMP = "com.pelrara.sametime.communityevents.CommunityEventsComp";
    private static final String STATISTIC_COMP = "com.pelrara.sametime.statistic.StatisticComp";
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        Map<String, String> values = new HashMap<String, String>();
        values.put("users", "2");
        values.put("channels", "7");
        community.server.registerService(StatisticsHandler.SERVICE_TYPE, new StatisticsHandler(values));
        community.server.registerService(CommunityEventsHandler.SERVICE_TYPE,
                new CommunityEventsHandler(community.server, new int[] { StatisticsHandler.SERVICE_TYPE }));
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        community.close();
    }

    @Test
    public void collectsTheServersValues() throws Exception {
        STSession session = community.login("alice", "alice-pw", EVENTS_COMP, STATISTIC_COMP);
        StatisticComp statistics = (StatisticComp) session.getCompApi(STATISTIC_COMP);
        final BlockingQueue<Map> received = new LinkedBlockingQueue<Map>();
        statistics.addStatisticListener(new StatisticListener() {
            public void statisticDataReceived(StatisticEvent event) {
                received.add(event.getStatistics());
            }
        });
        statistics.startCollectStatistics(1, 0);
        try {
            Map values = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no statistics received", values);
            assertEquals(2, values.size());
            assertEquals("2", values.get("users"));
            assertEquals("7", values.get("channels"));
        } finally {
            statistics.stopCollectStatistics();
        }
    }
}
