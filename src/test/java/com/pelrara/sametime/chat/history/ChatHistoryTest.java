package com.pelrara.sametime.chat.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.chat.ChatService;
import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryMessage;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The two-way chat history between two users comes from the stand-in server's history file and the
 * IMs they sent each other.
 */
public class ChatHistoryTest {
    private static final String CHAT_COMP = "com.pelrara.sametime.chat.ChatComp";
    private static final String IM_COMP = "com.pelrara.sametime.im.ImComp";
    private StandInCommunity community;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("history", ".txt");
        FileWriter w = new FileWriter(file);
        // Only the first line is between alice and bob. The three messages expected below show
        // that the carol line is left out.
        w.write("1000|alice|bob|hi bob\n3000|alice|carol|hi carol\n");
        w.close();
        // The property is set before the community is built and started, so the server sees the
        // history file.
        System.setProperty("communityserver.history", file.getPath());
        community = new StandInCommunity();
        // The community is built here rather than through a rule, so that the property is set
        // first. It is closed in tearDown.
        community.server.start();
    }

    @After
    public void tearDown() throws Exception {
        community.close();
        file.delete();
    }

    @Test
    public void twoWayHistoryHoldsTheImsJustSent() throws Exception {
        STSession alice = community.login("alice", "alice-pw", CHAT_COMP, IM_COMP);
        STSession bob = community.login("bob", "bob-pw", IM_COMP);
        InstantMessagingService bobIm = (InstantMessagingService) bob.getCompApi(IM_COMP);
        // Type 1 matches the type alice's IM is created with. Bob registers it before the IM is
        // opened.
        bobIm.registerImType(1);
        final BlockingQueue<Im> atBob = new LinkedBlockingQueue<Im>();
        final BlockingQueue<String> bobReads = new LinkedBlockingQueue<String>();
        bobIm.addImServiceListener(new ImServiceListener() {
            public void imReceived(ImEvent event) {
                // The text listener is attached before the IM is queued, so no text arrives before
                // it is in place.
                event.getIm().addImListener(new ImAdapter() {
                    public void textReceived(ImEvent e) {
                        bobReads.add(e.getText());
                    }
                });
                atBob.add(event.getIm());
            }
        });
        Im im = ((InstantMessagingService) alice.getCompApi(IM_COMP)).createIm(
                new STUser(new STId("bob", ""), "bob", ""), EncLevel.ENC_LEVEL_NONE, 1);
        final BlockingQueue<String> atAlice = new LinkedBlockingQueue<String>();
        im.addImListener(new ImAdapter() {
            public void imOpened(ImEvent event) {
                atAlice.add("(opened)");
            }

            public void textReceived(ImEvent event) {
                atAlice.add(event.getText());
            }
        });
        im.open();
        // Text is sent only after the IM has opened.
        assertEquals("(opened)", atAlice.poll(10, TimeUnit.SECONDS));
        im.sendText(false, "how are you");
        Im bobsIm = atBob.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no IM", bobsIm);
        assertEquals("how are you", bobReads.poll(10, TimeUnit.SECONDS)); // bob answers once he has read it
        bobsIm.sendText(false, "fine");
        // Once the reply reaches alice, both IMs have passed through the server before the history
        // is queried.
        assertEquals("fine", atAlice.poll(10, TimeUnit.SECONDS));

        ChatHistoryClient history = ((ChatService) alice.getCompApi(CHAT_COMP)).createChatHistoryClient();
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        history.addListener(new ChatHistoryListener() {
            public void serviceAvailable() {
                events.add("available");
            }

            public void serviceUnavailable(int reason) {
            }

            public void twoWayMessagesResponseReceived(ChatHistoryQueryResponse e) {
                events.add(e);
            }

            public void twoWayMessagesResponseFailed(int requestId, int reason) {
                // A failure is queued as text, so the query's answer is not waited for in vain.
                events.add("failed " + Integer.toHexString(reason));
            }

            public void nWayMessagesResponseReceived(ChatHistoryQueryResponse e) {
            }

            public void nWayMessagesResponseFailed(int requestId, int reason) {
            }

            public void twoWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse e) {
            }

            public void twoWayMessagesResponseFailedWithSequenceNumber(int requestId, int reason) {
            }

            public void nWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse e) {
            }

            public void nWayMessagesResponseFailedWithSequenceNumber(int requestId, int reason) {
            }
        });
        // The query is sent only after the service is available.
        assertEquals("available", events.poll(10, TimeUnit.SECONDS));

        history.queryTwoWayMessages(7, new STId("bob", ""), ChatSessionType.INSTANT_MESSAGING,
                ChatHistoryMessageFilter.createInitialReverseFilter(10, 0), false);
        Object answer = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        ChatHistoryQueryResponse response = (ChatHistoryQueryResponse) answer;
        // The request id passed to the query must come back in the response.
        assertEquals(7, response.getRequestId());
        List<ChatHistoryMessage> messages = response.getMessages();
        // Three messages in the order oldest first: the file's line, then the two IMs.
        assertEquals(3, messages.size());
        assertEquals("hi bob", ((ChatHistoryTextMessage) messages.get(0)).getText());
        assertEquals("how are you", ((ChatHistoryTextMessage) messages.get(1)).getText());
        assertEquals("fine", ((ChatHistoryTextMessage) messages.get(2)).getText());
        // The last message is bob's reply, so its sender is bob.
        assertEquals("bob", messages.get(2).getSender().getId());
    }
}
