package com.pelrara.sametime.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** The token service of the stand-in server hands each logged-in user a token of its own. */
public class TokenTest {
    private static final String TOKEN_COMP = "com.pelrara.sametime.token.TokenComp";

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void eachLoginGetsItsOwnToken() throws Exception {
        Token alice = token(community.login("alice", "alice-pw", TOKEN_COMP));
        Token bob = token(community.login("bob", "bob-pw", TOKEN_COMP));
        assertEquals("alice", alice.getLoginName());
        assertEquals("bob", bob.getLoginName());
    }

    /**
     * Generates a token for the session and returns it. Fails if no answer comes within ten
     * seconds or if the answer is not TOKEN_GENERATED. Both callbacks feed the queue, so a failure
     * shows up as a wrong id rather than a timeout.
     */
    private static Token token(STSession session) throws Exception {
        TokenService tokens = (TokenService) session.getCompApi(TOKEN_COMP);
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
        return event.getToken();
    }
}
