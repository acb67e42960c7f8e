package com.pelrara.sametime.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.TokenHandler;

/** The token service of the stand-in server hands a logged-in user a token. */
public class TokenTest {
    private static final String TOKEN_COMP = "com.pelrara.sametime.token.TokenComp";
    private StandInCommunity community;

    @Before
    public void setUp() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(TokenHandler.SERVICE_TYPE, new TokenHandler());
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        community.close();
    }

    @Test
    public void tokenIsGenerated() throws Exception {
        STSession alice = community.login("alice", "alice-pw", TOKEN_COMP);
        TokenService tokens = (TokenService) alice.getCompApi(TOKEN_COMP);
        final BlockingQueue<TokenEvent> events = new LinkedBlockingQueue<TokenEvent>();
        tokens.addTokenServiceListener(new TokenServiceAdapter() {
            public void tokenGenerated(TokenEvent event) {
                events.add(event);
            }

            public void generateTokenFailed(TokenEvent event) {
                events.add(event);
            }
        });
        tokens.generateToken();
        TokenEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", event);
        assertEquals(TokenEvent.TOKEN_GENERATED, event.getId());
        assertEquals("alice", event.getToken().getLoginName());
        assertTrue(event.getToken().getTokenString().length() > 0);
    }
}
