package com.pelrara.sametime.questionanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInMeeting;
import com.pelrara.sametime.conference.SharedObjectComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.event.EventVisitorAdapter;
import com.pelrara.sametime.event.StatusEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.questionanswer.event.QuestionManagerEvent;
import com.pelrara.sametime.questionanswer.event.QuestionManagerListener;
import com.pelrara.sametime.util.ModeratorCheck;
import com.pelrara.sametime.whiteboard.WhiteboardComp;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Two participants of one place, each with a question manager on the shared-object service of
 * the stand-in meeting server: the question one asks reaches the other, whose answer is tallied
 * at the asker.
 */
public class QuestionAnswerTest {
    @Rule
    public final StandInMeeting community = new StandInMeeting();

    /** A participant in the place, with what its question manager tells it. */
    private class Participant implements QuestionManagerListener {
        final Place place;
        final QuestionManager manager;
        /**
         * Filled on the manager's callback thread and polled by the test; questions holds only
         * added events that carry a question.
         */
        final BlockingQueue<QuestionManagerEvent> questions = new LinkedBlockingQueue<QuestionManagerEvent>();
        final BlockingQueue<QuestionManagerEvent> responses = new LinkedBlockingQueue<QuestionManagerEvent>();

        Participant(String user) throws Exception {
            this(user, false);
        }

        /** With the whiteboard: questions and answers open once the user's whiteboard is in the place's meeting. */
        Participant(String user, boolean whiteboard) throws Exception {
            STSession session = community.login(user, user + "-pw", StandInMeeting.PLACES_COMP);
            // Created on the session before the QuestionManager is built below; the reference is
            // not kept.
            new SharedObjectComp(session);
            place = StandInMeeting.enter(session, "qa-room", null);
            if (whiteboard) {
                // Raw queue of capacity 4; offer drops events beyond that, and only the first is
                // needed.
                final BlockingQueue activated = new ArrayBlockingQueue(4);
                new WhiteboardComp(session).getWhiteboardForPlace(place).addDocumentManagerListener(
                        new WhiteboardDocumentManagerAdapter() {
                            public void whiteboardPageActivated(WhiteboardDocumentManagerEvent e) {
                                activated.offer(e);
                            }
                        });
                // The activity type 37121 is added only in this branch, and the constructor waits
                // for a page activation before it builds the manager.
                place.addActivity(37121, new byte[0]);
                assertNotNull(user + "'s whiteboard did not join", activated.poll(10, TimeUnit.SECONDS));
            }
            manager = new QuestionManager(place, session);
            manager.addListener(this);
            // Checks up to 100 times, 100 ms apart, about ten seconds in all, then asserts that
            // the manager loaded.
            for (int i = 0; i < 100 && !QuestionManager.isInitialized(manager); i++) {
                Thread.sleep(100);
            }
            assertTrue(user + "'s question manager did not load the stored objects",
                    QuestionManager.isInitialized(manager));
        }

        public void added(QuestionManagerEvent event) {
            // Added events without a question are ignored.
            if (event.getPoll() != null) {
                questions.add(event);
            }
        }

        public void closed(QuestionManagerEvent event) {
            // Every closed event is kept, including ones for other users' answers, so callers loop
            // to find the one they want.
            responses.add(event);
        }

        public void reset(QuestionManagerEvent event) {
        }

        public void removed(QuestionManagerEvent event) {
        }

        public void updated(QuestionManagerEvent event) {
        }
    }

    /** Alice asks a question with two choices, bob sees it and picks the second; returns it as asked. */
    private Question askAndAnswer(Participant alice, Participant bob) throws Exception {
        Question asked = alice.manager.newQuestion();
        asked.setText("Which colour?");
        asked.setQuestionType(Question.TYPE_SINGLE_CHOICE);
        asked.addResponse(new Response("Red"));
        asked.addResponse(new Response("Blue"));
        // Bob's queue is polled only after the question is opened.
        alice.manager.openQuestion2(asked);

        QuestionManagerEvent seen = bob.questions.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob did not see the question", seen);
        Question question = seen.getPoll();
        assertEquals("Which colour?", question.getText());
        assertEquals(Question.STATE_OPEN, question.getQuestionState());
        assertEquals(2, question.getResponses().size());
        // Index 1 is the second choice added, "Blue".
        assertEquals("Blue", ((Response) question.getResponses().elementAt(1)).getText());

        ((Response) question.getResponses().elementAt(1)).setSelected(true);
        // The selection is set on bob's copy of the question first; respond then submits it with
        // the argument 0.
        question.respond(0);
        return asked;
    }

    @Test(timeout = 60000)
    public void aQuestionAskedIsSeenAndAnswered() throws Exception {
        Participant alice = new Participant("alice");
        Participant bob = new Participant("bob");
        Question asked = askAndAnswer(alice, bob);

        QuestionManagerEvent answer;
        // Alice may get closed events for answers other than bob's, so events are skipped until
        // one names bob.
        do {
            answer = alice.responses.poll(10, TimeUnit.SECONDS);
            assertNotNull("alice got no answer", answer);
        } while (!bob.place.getMyselfInPlace().getName().equals(answer.getUserResponse().getUserName()));
        assertEquals(asked.getQuestionId(), answer.getUserResponse().getQuestionId());
        // One user answered, with one vote on Blue and none on Red.
        assertEquals(1, asked.getUserCount());
        assertEquals(1, asked.getAnswerCount());
        assertEquals(0, ((Response) asked.getResponses().elementAt(0)).getVoteCount());
        assertEquals(1, ((Response) asked.getResponses().elementAt(1)).getVoteCount());
    }

    @Test(timeout = 60000)
    public void aQuestionAskedAfterTheWhiteboardJoinedIsSeen() throws Exception {
        // The same exchange, but both participants first bring the whiteboard into the place.
        askAndAnswer(new Participant("alice", true), new Participant("bob", true));
    }

    /**
     * A manager that starts after the question was asked and answered loads both from the server:
     * the answer is tallied, and the question its own user answered is marked answered.
     */
    @Test(timeout = 60000)
    public void aLaterManagerLoadsTheQuestionWithItsUsersAnswer() throws Exception {
        Participant alice = new Participant("alice");
        Participant bob = new Participant("bob");
        Question asked = askAndAnswer(alice, bob);
        // Alice's answer is awaited first, so the later manager starts only after she got it.
        assertNotNull("alice got no answer", alice.responses.poll(10, TimeUnit.SECONDS));

        // A second session for bob, whose new manager must load the stored question along with his
        // answer.
        Participant later = new Participant("bob");
        // Questions are keyed by their Integer id.
        Question loaded = (Question) later.manager.getQuestions().get(new Integer(asked.getQuestionId()));
        assertNotNull("the question was not loaded", loaded);
        assertEquals("Which colour?", loaded.getText());
        assertNotNull(loaded.getUserResponse());
        assertTrue(loaded.isActive());
        assertEquals(1, loaded.getAnswerCount());
        assertEquals(1, ((Response) loaded.getResponses().elementAt(1)).getVoteCount());
    }

    /** The moderator removes a question: it is deleted from the meeting, so a later manager does not load it. */
    @Test(timeout = 60000)
    public void aRemovedQuestionIsDeleted() throws Exception {
        Participant alice = new Participant("alice");
        // Alice marks herself moderator through an attribute, then polls for up to about ten
        // seconds until her manager reports it.
        alice.place.getMyselfInPlace().changeAttribute(new STExtendedAttribute(ModeratorCheck.ATTR_MODERATE, true));
        for (int i = 0; i < 100 && !alice.manager.isModerator(); i++) {
            Thread.sleep(100);
        }
        Question asked = alice.manager.newQuestion();
        asked.setText("Which colour?");
        alice.manager.openQuestion2(asked);
        // The moderator's own question also arrives as an added event.
        assertNotNull("alice did not see her question", alice.questions.poll(10, TimeUnit.SECONDS));

        final BlockingQueue<StatusEvent> removed = new LinkedBlockingQueue<StatusEvent>();
        // The observer is put on the manager's object loader before remove, so the removed status
        // cannot be missed.
        QuestionManager.getObjectLoader(alice.manager).addObserver(new EventVisitorAdapter() {
            public void visitRemoved(StatusEvent event) {
                removed.add(event);
            }
        });
        asked.remove();
        assertNotNull("the question was not removed", removed.poll(10, TimeUnit.SECONDS));

        // A later participant's manager must not find the question under its id.
        Participant later = new Participant("bob");
        assertNull(later.manager.getQuestions().get(new Integer(asked.getQuestionId())));
    }
}
