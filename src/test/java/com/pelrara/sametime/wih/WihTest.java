package com.pelrara.sametime.wih;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Two users in one who-is-here place: each sees the other come and go, and bob's text reaches alice. */
public class WihTest {
    @Rule
    public final StandInCommunity community = new StandInCommunity();

    /** The user's who-is-here service; its events go to the queue as "method user [text]". */
    private WihService enter(STSession session, final BlockingQueue<String> events) {
        WihService wih = (WihService) session.getCompApi(WihService.COMP_NAME);
        // The proxy routes every listener method here, so each event is recorded under its method
        // name, and the handler always returns null.
        wih.addWihServiceListener((WihServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { WihServiceListener.class }, (proxy, method, args) -> {
                    WihEvent e = (WihEvent) args[0];
                    // A null user or text adds nothing, so an event with neither is just the
                    // method name, as "placeEntered" is.
                    return events.add(method.getName() + (e.getUser() != null ? " " + e.getUser().getId().getId() : "")
                            + (e.getText() != null ? " " + e.getText() : "")) ? null : null;
                }));
        return wih;
    }

    @Test
    public void membersSeeEachOther() throws Exception {
        BlockingQueue<String> alice = new LinkedBlockingQueue<String>();
        BlockingQueue<String> bob = new LinkedBlockingQueue<String>();
        WihService aliceWih = enter(community.login("alice", "alice-pw", "com.pelrara.sametime.wih.WihComp"), alice);
        WihService bobWih = enter(community.login("bob", "bob-pw", "com.pelrara.sametime.wih.WihComp"), bob);

        aliceWih.enterPlace(new WihInfo("lobby", "The lobby"));
        // poll gives null after 10 seconds, so a missing event fails the assertion instead of
        // hanging the test.
        assertEquals("placeEntered", alice.poll(10, TimeUnit.SECONDS));
        // Bob enters after alice so that she is told of him; the place id he gets is used to send
        // and to leave.
        Integer place = bobWih.enterPlace(new WihInfo("lobby", "The lobby"));
        assertEquals("placeEntered", bob.poll(10, TimeUnit.SECONDS));
        assertEquals("userEnteredPlace bob", alice.poll(10, TimeUnit.SECONDS));

        bobWih.sendText(place, "hello");
        assertEquals("textReceived bob hello", alice.poll(10, TimeUnit.SECONDS));
        bobWih.leavePlace(place);
        assertEquals("userLeftPlace bob", alice.poll(10, TimeUnit.SECONDS));
    }
}
