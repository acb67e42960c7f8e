/*
 * Keeps one place's question sets, questions and user responses, mirrored through a shared-object
 * session. Other classes in the package fill the pending collections and the three expected totals
 * through the static helpers, and once checkUpdateComplete sees every total reached, processUpdate
 * moves everything into the id-keyed maps. Objects made locally go through a new method and then a
 * persist method, which adds them to their map, notifies listeners and commits them to the shared
 * object. Remote changes arrive in handleObjectChanged, which re-notifies listeners or tallies
 * votes. openQuestion2 and openQuestionSet2 close the previously open question or set before
 * opening the new one.
 */
package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.questionanswer.event.QuestionManagerEvent;
import com.pelrara.sametime.questionanswer.event.QuestionManagerListener;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;
import com.pelrara.sametime.sharedobject.SharedObject;
import com.pelrara.sametime.sharedobject.SharedObjectService;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.util.ModeratorCheck;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QuestionManager {

    private static Diagnostic log = Diagnostic.getDiagnostic("QuestionManager");

    static {
        log.setEnabledIfUnfiltered(true);
    }

    /**
     * Set once processUpdate has moved the pending data into the maps, and read through
     * isInitialized.
     */
    private boolean updateComplete;
    private MyselfInPlace myself = null;
    /**
     * Marks an id or a total that has not been given; it is also the id the default set is stored
     * under.
     */
    private static final int UNSET = -1;
    /**
     * The type name and key that other classes in the package read through getCounterSuffix and
     * getCounterKey.
     */
    private static final String sharedTypeName = SharedObjectProperties.COUNTER_SUFFIX;
    private static final String sharedKeyName = SharedObjectProperties.COUNT_KEY;
    /**
     * Questions keyed by Integer question id; this is the live map that listeners and tallies use.
     */
    private Hashtable questionsById;
    /**
     * Sets keyed by Integer set id; the default set sits under the key UNSET.
     */
    private Hashtable setsById;
    /**
     * User responses keyed by their string key; a key already present means the response was added
     * and tallied.
     */
    private Hashtable responsesById;
    private Vector listeners;
    private ModeratorCheck moderatorCheck;
    private SharedObject sharedObject;
    /**
     * The question and set last opened, or last added in the open state; the next open call closes
     * them first.
     */
    private Question openQuestion;
    private QuestionSet openSet;
    /**
     * Lower bounds for the id scans in allocateQuestionId and allocateSetId; both start at 1, so
     * allocated ids never reach UNSET.
     */
    private int nextQuestionId;
    private int nextSetId;
    /**
     * Numeric suffix for response keys; it starts at 1 and is also bumped once for each loaded
     * response in processUpdate.
     */
    private int userResponseCount;
    /**
     * Loaded data waiting for processUpdate; pendingQuestions is keyed by Integer question id,
     * because processUpdate looks questions up that way.
     */
    private Hashtable pendingQuestions;
    private Vector pendingSets;
    private Vector userResponses;
    /**
     * Expected counts of loaded questions, sets and responses; each stays UNSET until set through
     * the static setters.
     */
    private int questionTotal;
    private int setTotal;
    private int responseTotal;

    static String getCounterSuffix() {
        return sharedTypeName;
    }

    static String getCounterKey() {
        return sharedKeyName;
    }

    /**
     * These static helpers give other classes in the package access to private state and methods;
     * the getters hand out the live pending collections, not copies.
     */
    static void addQuestion(QuestionManager manager, Question question) {
        manager.addQuestion(question);
    }

    static void addUserResponse(QuestionManager manager, UserResponse response) {
        manager.addUserResponse(response);
    }

    static Hashtable getQuestions(QuestionManager manager) {
        return manager.pendingQuestions;
    }

    static Vector getSets(QuestionManager manager) {
        return manager.pendingSets;
    }

    static Vector getUserResponses(QuestionManager manager) {
        return manager.userResponses;
    }

    static int getQuestionCounter(QuestionManager manager) {
        return manager.questionTotal;
    }

    static void setQuestionCounter(QuestionManager manager, int total) {
        manager.questionTotal = total;
    }

    static int getSetCounter(QuestionManager manager) {
        return manager.setTotal;
    }

    static void setSetCounter(QuestionManager manager, int total) {
        manager.setTotal = total;
    }

    static int getResponseCounter(QuestionManager manager) {
        return manager.responseTotal;
    }

    static void setResponseCounter(QuestionManager manager, int total) {
        manager.responseTotal = total;
    }

    /**
     * Runs processUpdate only when all three totals are reached.
     */
    static void checkInitialized(QuestionManager manager) {
        manager.checkUpdateComplete();
    }

    static boolean isInitialized(QuestionManager manager) {
        return manager.updateComplete;
    }

    static void finishInitialization(QuestionManager manager) {
        manager.createDefaultSet();
    }

    static SharedObject getObjectLoader(QuestionManager manager) {
        return manager.sharedObject;
    }

    /**
     * Moves loaded data into the live maps in a fixed order: this user's responses onto pending
     * questions, then sets, then questions, then every response. Responses go last because
     * tallyAddedResponse2 looks up their question in questionsById; added any earlier, each would
     * log UNABLE TO FIND QUESTION and miss its tally.
     */
    private void processUpdate() {
        Question question = null;
        Enumeration frequestions = null;
        Enumeration enumresponses = null;
        Enumeration enumsets = null;
        String myName = null;
        myName = myself.getName();
        log.trace("processUpdate()");
        //first add user reponses to pending questions so they're there if we the question was responded to
        for (enumresponses = userResponses.elements(); true == enumresponses.hasMoreElements();) {
            UserResponse response = (UserResponse) enumresponses.nextElement();
            log.trace("USER RESPONSE: " + response.toString());
            // Counted for every response, not only this user's, so later response keys start at a
            // higher suffix; allocateResponseId still checks for clashes.
            userResponseCount++;
            // Only this user's responses attach to their question, and a status other than 1 also
            // marks it answered, so the question is already flagged when addQuestion notifies
            // listeners.
            if (response.getUserName().equals(myName)) {
                question = (Question) (pendingQuestions.get(new Integer(response.getQuestionId())));
                if (null != question) {
                    question.setUserResponse(response);
                    if (response.getStatus() != 1) {
                        question.setAnswered(true);
                    }
                }
            }
        }

        //add all pending question sets
        for (enumsets = pendingSets.elements(); true == enumsets.hasMoreElements();) {
            addSet2((QuestionSet) enumsets.nextElement());
        }

        //add all pending questions
        for (frequestions = pendingQuestions.elements(); true == frequestions.hasMoreElements();) {
            question = (Question) (frequestions.nextElement());
            log.trace("QUESTION: " + question.toString());
            addQuestion(question);
        }
        //add pending user responses
        for (enumresponses = userResponses.elements(); true == enumresponses.hasMoreElements();) {
            addUserResponse((UserResponse) enumresponses.nextElement());
        }
        // Set after all four loops; the add methods skip keys already in their maps, so a second
        // run adds nothing twice.
        updateComplete = true;
    }

    /**
     * All three totals must be set, and each pending collection must hold at least that many
     * items. For example, totals 3, 1 and 0 with 3 questions, 1 set and no responses pass, while
     * only 2 questions would wait.
     */
    private void checkUpdateComplete() {
        boolean questionset_complete = false;
        if (questionTotal != UNSET && pendingQuestions.size() >= questionTotal &&
                setTotal != UNSET && pendingSets.size() >= setTotal &&
                responseTotal != UNSET && userResponses.size() >= responseTotal) {
            log.detail("checkUpdateComplete(): UPDATE COMPLETE");
            questionset_complete = true;
        }
        if (true == questionset_complete) {
            processUpdate();
        }
    }

    protected void notifyListeners(QuestionManagerEvent event) {
        // Dispatches to a copy of the listener vector, so a listener that adds or removes
        // listeners during dispatch does not disturb the loop.
        for (Enumeration clones = ((Vector) listeners.clone()).elements(); clones.hasMoreElements();) {
            event.dispatch((QuestionManagerListener) clones.nextElement());
        }
    }

    protected void handleObjectChanged(SharedObjectProperties changed_props) {
        Question question = null;
        QuestionSet set = null;
        UserResponse response = null;
        // Picks the kind of changed object by its type string. Questions and sets are found by
        // their id property, and responses by object name, which must match the key they were
        // stored under; anything not yet in the maps is ignored.
        if (changed_props.getType().equals(Question.QUALIFIED_CLASS_NAME_KEY)) {
            question = (Question) (questionsById.get(
                    new Integer(changed_props.getIntProperty(Question.QUESTION_ID_KEY, UNSET))));
            if (null != question) {
                notifyListeners(new QuestionManagerEvent(
                        2, question, this));
            }
        } else if (changed_props.getType().equals(QuestionSet.CLASS_NAME)) {
            // A set with no id property reads as UNSET, which is the key of the default set.
            set = (QuestionSet) (setsById.get(
                    new Integer(changed_props.getIntProperty(QuestionSet.ID_KEY, UNSET))));
            if (null != set) {
                notifyListeners(new QuestionManagerEvent(
                        4,
                        set, this));
            }
        } else if (changed_props.getType().equals(UserResponse.qualifiedClassNameKey)) {
            response = (UserResponse) (responsesById.get(changed_props.getName()));
            // Only status 0 responses are tallied here; tallyChangedResponse2 skips responses
            // already tallied, so repeated change events count once.
            if (null != response && 0 == response.getStatus()) {
                tallyChangedResponse2(response);
            }
        }
    }

    protected void onSessionStop() {
    }

    protected void onSessionStart() {
    }

    public synchronized void removeListener(QuestionManagerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Registers the listener, then replays the current sets, questions and responses to this
     * listener alone, using the event codes the add methods use. The add methods share this lock,
     * so nothing is added between registration and replay.
     */
    public synchronized void addListener(QuestionManagerListener listener) {
        QuestionSet set = null;
        Question question = null;
        UserResponse response = null;
        listeners.addElement(listener);
        log.trace("addQuestionManagerListener()");

        for (java.util.Enumeration e = setsById.elements(); e.hasMoreElements();) {
            set = (QuestionSet) e.nextElement();
            QuestionManagerEvent event = new QuestionManagerEvent(
                    3,
                    set, this);
            event.dispatch(listener);
        }
        for (java.util.Enumeration e = questionsById.elements(); e.hasMoreElements();) {
            question = (Question) e.nextElement();
            QuestionManagerEvent event = new QuestionManagerEvent(
                    1,
                    question, this);
            event.dispatch(listener);
        }
        for (java.util.Enumeration e = responsesById.elements(); e.hasMoreElements();) {
            response = (UserResponse) e.nextElement();
            QuestionManagerEvent event = new QuestionManagerEvent(
                    5,
                    response, this);
            event.dispatch(listener);
        }
    }

    // generate per user response id
    private String allocateResponseId() {
        boolean unique;
        String response_id = null;
        unique = false;
        // Builds keys of the form UserResponse.classNameKey:userName:counter and moves the counter
        // on until the key is absent. For example, with suffixes 1 and 2 taken and the counter at
        // 1, it returns suffix 3 and leaves the counter at 4.
        while (false == unique) {
            response_id = new String((new StringBuffer().append("").append(UserResponse.classNameKey).append(":").append(myself.getName()).append(":").append(userResponseCount++)).toString());
            if (!responsesById.containsKey(response_id)) {
                unique = true;
            }
        }
        return response_id;
    }

    // generate set id from what's in the hashtable
    private int allocateSetId() {
        // Scans up from nextSetId past ids already in setsById; for example, with 1 and 2 taken it
        // returns 3. The id is not reserved until a set is added under it, so two calls with
        // nothing added in between return the same number.
        boolean unique = false;
        while (false == unique) {
            if (setsById.containsKey(new Integer(nextSetId))) {
                nextSetId++;
            } else {
                unique = true;
            }
        }
        return (nextSetId);
    }

    // generate question id from what's in the hashtable
    private int allocateQuestionId() {
        // Same scan over questionsById; an id counts as taken only once a question is stored under
        // it.
        boolean unique = false;
        while (false == unique) {
            if (questionsById.containsKey(new Integer(nextQuestionId))) {
                nextQuestionId++;
            } else {
                unique = true;
            }
        }
        return (nextQuestionId);
    }

    /**
     * Counts a response once: one vote for each selected Response whose index is in range, plus
     * one answer for the question however many indexes were chosen. For example, selections {0, 2,
     * 5} on a three-option question add votes to options 0 and 2, skip 5, and raise the answer
     * count by 1.
     */
    protected synchronized void tallyChangedResponse2(UserResponse response) {
        Question question = null;
        log.trace("tallyChangedResponse(): " + response.toString());
        if (false == response.isTallied()) {
            question = (Question) (questionsById.get(new Integer(response.getQuestionId())));
            if (null != question) {
                Vector responses = question.getResponses();
                Response non_user_response = null;
                //count a vote for each selected response of the question
                int[] selected = response.getSelections();
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i] < 0 || selected[i] >= responses.size()) {
                        log.info("tallyChangedResponse(): IGNORING INVALID SELECTION: " + selected[i]);
                        continue;
                    }
                    non_user_response = (Response) (responses.elementAt(selected[i]));
                    non_user_response.setVoteCount(non_user_response.getVoteCount() + 1);
                }
                question.setAnswerCount(question.getAnswerCount() + 1);
            } else {
                log.info("tallyChangedResponse(): UNABLE TO FIND QUESTION: " + response.getQuestionId());
            }
            // Marked tallied even when the question is missing, so a later change event will not
            // count it.
            response.setTallied(true);
        }
    }

    //tally response for processing to question
    protected void tallyAddedResponse2(UserResponse response) {
        Question question = null;
        log.trace("tallyAddedResponse(): " + response.toString());
        question = (Question) (questionsById.get(new Integer(response.getQuestionId())));
        if (null != question) {
            // Every newly added response counts as a user of its question; only status 0 responses
            // also cast votes at this point.
            question.setUserCount(question.getUserCount() + 1);
            if (0 == response.getStatus()) {
                tallyChangedResponse2(response);
            }
        } else {
            log.info("tallyAddedResponse(): UNABLE TO FIND QUESTION: " + response.getQuestionId());
        }
    }

    public Hashtable getSets() {
        // Both getters return shallow copies: changing the copy's entries leaves the live map
        // alone, but the contained objects are shared.
        return ((Hashtable) setsById.clone());
    }

    public Hashtable getQuestions() {
        return ((Hashtable) questionsById.clone());
    }

    public synchronized int getQuestionCount() {
        return (questionsById.size());
    }

    protected synchronized void respondToQuestion2(Question question, int response_status) {
        UserResponse response = null;
        int i;

        Vector responses;
        log.trace("respondToQuestion(): " + question.toString());
        response = null;
        // Reuses the response already on the question, or else creates one for this user tied to
        // the question's id.
        response = question.getUserResponse();
        if (null == response) {
            response = newUserResponse();
            response.setQuestionId(question.getQuestionId());
            question.setUserResponse(response);
        }
        // For a question type other than 0, every Response marked selected adds its index; for
        // type 0, only the question's selected index is added.
        if (question.getQuestionType() != 0) {
            responses = question.getResponses();
            for (i = 0; i < responses.size(); i++) {
                if (((Response) (responses.elementAt(i))).isSelected()) {
                    response.addSelection(i);
                }
            }
        } else {
            response.addSelection(question.getSelectedIndex());
        }

        // mark user has answered
        switch (response_status) {
            case 0:
            case 2:
                question.setAnswered(true);
                break;
            default:
                break;
        }

        // The status is set before persisting, so the saved record carries it. persistUserResponse
        // puts the response in the map only the first time, so a repeat answer is saved but not
        // tallied again there.
        response.setStatus(response_status);
        //send changed response
        persistUserResponse(response);

    }

    private void setOpenSet(QuestionSet set) {
        openSet = set;
    }

    private QuestionSet getOpenSet() {
        return openSet;
    }

    private void setOpenQuestion(Question question) {
        openQuestion = question;
    }

    private Question getOpenQuestion() {
        return openQuestion;
    }
    /** 
     * set new current assesment
     */
    public synchronized void openQuestionSet2(QuestionSet set) {
        QuestionSet old_set = null;

        //close old one
        old_set = getOpenSet();
        if (null != old_set) {
            old_set.setState(QuestionSet.STATE_CLOSED);
            persistSet(old_set);
        }
        //set new
        set.setState(QuestionSet.STATE_OPEN);
        setOpenSet(set);
        persistSet(set);
        log.trace("openQuestionSet(): " + set.toString());
    }
    /** 
     * set new current question
     */
    public synchronized void openQuestion2(Question question) {

        Question old_question = null;

        //close old one
        old_question = getOpenQuestion();
        if (null != old_question) {
            old_question.setQuestionState(2);
            persistQuestion(old_question);
        }
        // State 1 is what addQuestion treats as the open question; the new question's user count
        // restarts at 0.
        question.setQuestionState(1);
        question.setUserCount(0);
        //set new question
        setOpenQuestion(question);

        persistQuestion(question);
        log.trace("openQuestion(): " + question.toString());
    }

    protected void persistUserResponse(UserResponse response) {
        // Each persist method adds the object to its map, which does nothing if the key is already
        // there, and then commits it through the shared object.
        if (null != response) {
            addUserResponse(response);
            response.save();
        }
    }

    protected void persistSet(QuestionSet set) {
        if (null != set) {
            addSet2(set);
            set.save();
        }
    }

    protected void persistQuestion(Question question) {
        if (null != question) {
            addQuestion(question);
            // Questions commit through flush rather than save.
            question.flush();
        }
    }

    private synchronized void addUserResponse(UserResponse response) {

        log.trace("addUserResponse(): " + response.toString());
        // do not add twice
        if (!responsesById.containsKey(response.getKey())) {
            responsesById.put(response.getKey(), response);
            tallyAddedResponse2(response);
            notifyListeners(new QuestionManagerEvent(
                    5,
                    response, this));
        } else {
            log.trace("addUserResponse(): IGNORING DUPLICATE USER RESPONSE: " + response.getKey());
        }

    }

    private synchronized void addQuestion(Question question) {
        log.trace("addQuestion(): " + question.toString());
        // Keyed by question id: a second question with the same id is dropped, and the first
        // object stays in the map.
        if (!questionsById.containsKey(new Integer(question.getQuestionId()))) {
            question.setManager(this);
            // State 1 makes this the open question.
            if (question.getQuestionState() == 1) {
                setOpenQuestion(question);
            }
            questionsById.put(new Integer(question.getQuestionId()), question);
            notifyListeners(new QuestionManagerEvent(
                    1,
                    question, this));
        } else {
            log.detail("addQuestion(): IGNORING DUPLICATE QUESTION: " + question.getQuestionId());
        }
    }

    public synchronized void addSet2(QuestionSet set) {
        log.trace("addSet(): " + set.toString());
        //only change if not already there
        if (!setsById.containsKey(new Integer(set.getId()))) {
            set.setManager(this);
            if (set.getState() == QuestionSet.STATE_OPEN) {
                setOpenSet(set);
            }
            setsById.put(new Integer(set.getId()), set);
            notifyListeners(new QuestionManagerEvent(
                    3,
                    set, this));
        } else {
            log.detail("addSet(): IGNORING DUPLICATE SET: " + set.getId());
        }
    }

    public UserResponse createUserResponse2(SharedObjectProperties props) {
        UserResponse response = null;
        response = new UserResponse(props);
        log.trace("createUserResponse(): " + response.toString());
        return response;
    }

    /** 
     * allocate id and create
     */
    public UserResponse newUserResponse() {
        String response_id = null;
        UserResponse props = null;
        response_id = allocateResponseId();
        // The key is unique in responsesById at this moment. The response carries this user's
        // names but is not added or committed until persistUserResponse.
        props = createUserResponse2(new SharedObjectProperties(sharedObject, UserResponse.qualifiedClassNameKey, response_id));
        props.setUserName(myself.getName());
        props.setDisplayName(myself.getDisplayName());
        return props;
    }

    public Question createQuestion2(SharedObjectProperties props, int id) {

        Question question = null;
        question = new Question(props);
        question.setManager(this);
        // UNSET leaves whatever id the properties already hold; any other id is written into them.
        if (UNSET != id) {
            question.setQuestionId(id);
        }
        log.trace("createQuestion(): " + question.toString());
        return question;
    }

    /** 
     * allocate id and create
     */
    public Question newQuestion() {

        Question question = null;
        String question_key = null;
        int id = UNSET;
        id = allocateQuestionId();
        // The object name is Question.CLASS_NAME_KEY, a colon and the id; for example, id 4 gives
        // CLASS_NAME_KEY:4.
        question_key = new String((new StringBuffer().append("").append(Question.CLASS_NAME_KEY).append(":").append(id)).toString());
        question = createQuestion2(new SharedObjectProperties(sharedObject, Question.QUALIFIED_CLASS_NAME_KEY, question_key), id);
        return question;


    }

    public QuestionSet createSet2(SharedObjectProperties props, int id) {
        QuestionSet set = null;
        set = new QuestionSet(props);
        set.setManager(this);
        if (UNSET != id) {
            set.setId(id);
        }
        log.trace("createSet(): " + set.toString());
        return set;
    }

    /** 
     * allocate id and create
     */
    public QuestionSet newSet() {
        QuestionSet set = null;
        String set_key = null;
        int id = UNSET;

        id = allocateSetId();
        // The object name is QuestionSet.SET_TYPE, a colon and the id; it matches the id only
        // while both come from allocateSetId.
        set_key = new String((new StringBuffer().append("").append(QuestionSet.SET_TYPE).append(":").append(id)).toString());
        set = createSet2(new SharedObjectProperties(sharedObject, QuestionSet.CLASS_NAME, set_key), id);
        //do not persist right away
        return set;
    }

    public boolean isModerator() {
        // Asks ModeratorCheck for the moderate attribute; QuestionSet.openSet refuses to open a
        // set when this is false.
        return moderatorCheck.getPermission(ModeratorCheck.ATTR_MODERATE);
    }

    private void createTestData() {
        // Builds two sets, each with six type-1 questions ordered 1 to 6 and linked to their set
        // by id. Each object is persisted right after it is filled in, which puts it in its map so
        // the next newSet or newQuestion gets a fresh id.
        log.trace("createTestData()");
        QuestionSet set = newSet();
        set.setUrl("http://www.testset-one.example");
        set.setDescription(new String("Test Set One"));
        persistSet(set);
        Question question1 = newQuestion();
        question1.setQuestionType(1);
        question1.setSetId(set.getId());
        question1.setText("Test Question One");
        question1.setOrder(1);
        persistQuestion(question1);
        Question question2 = newQuestion();
        question2.setQuestionType(1);
        question2.setSetId(set.getId());
        question2.setText("Test Question Two");
        question2.setOrder(2);
        persistQuestion(question2);
        Question question3 = newQuestion();
        question3.setQuestionType(1);
        question3.setSetId(set.getId());
        question3.setText("Test Question Three");
        question3.setOrder(3);
        persistQuestion(question3);
        Question question4 = newQuestion();
        question4.setQuestionType(1);
        question4.setSetId(set.getId());
        question4.setText("Test Question Four");
        question4.setOrder(4);
        persistQuestion(question4);
        Question question5 = newQuestion();
        question5.setQuestionType(1);
        question5.setSetId(set.getId());
        question5.setText("Test Question Five");
        question5.setOrder(5);
        persistQuestion(question5);
        Question question6 = newQuestion();
        question6.setQuestionType(1);
        question6.setSetId(set.getId());
        question6.setText("Test Question Six");
        question6.setOrder(6);
        persistQuestion(question6);
        QuestionSet set2 = newSet();
        set2.setUrl("http://www.testset-two.example");
        set2.setDescription(new String("Test Set TWO"));
        persistSet(set2);
        Question question7 = newQuestion();
        question7.setQuestionType(1);
        question7.setSetId(set2.getId());
        question7.setText("Test Question One-2");
        question7.setOrder(1);
        persistQuestion(question7);
        Question question8 = newQuestion();
        question8.setQuestionType(1);
        question8.setSetId(set2.getId());
        question8.setText("Test Question Two-2");
        question8.setOrder(2);
        persistQuestion(question8);
        Question question9 = newQuestion();
        question9.setQuestionType(1);
        question9.setSetId(set2.getId());
        question9.setText("Test Question Three-2");
        question9.setOrder(3);
        persistQuestion(question9);
        Question question10 = newQuestion();
        question10.setQuestionType(1);
        question10.setSetId(set2.getId());
        question10.setText("Test Question Four-2");
        question10.setOrder(4);
        persistQuestion(question10);
        Question question11 = newQuestion();
        question11.setQuestionType(1);
        question11.setSetId(set2.getId());
        question11.setText("Test Question Five-2");
        question11.setOrder(5);
        persistQuestion(question11);
        Question question12 = newQuestion();
        question12.setQuestionType(1);
        question12.setSetId(set2.getId());
        question12.setText("Test Question Six-2");
        question12.setOrder(6);
        persistQuestion(question12);
    }

    private void createDefaultSet() {
        SharedObjectProperties props = null;
        QuestionSet set = null;
        log.trace("createDefaultSet()");
        // Uses the fixed name DEFAULT_SET_TYPE instead of an allocated key, and the id UNSET,
        // which allocated ids never take because they start at 1; persistSet then stores it under
        // -1.
        props = new SharedObjectProperties(sharedObject, QuestionSet.CLASS_NAME, QuestionSet.DEFAULT_SET_TYPE);
        set = new QuestionSet(props);
        set.setDescription(new String("Default Set"));
        set.setManager(this);
        set.setId(UNSET);
        persistSet(set);
    }

    /**
     * All three totals start as UNSET, so checkUpdateComplete stays idle until each total is set.
     * If the shared-object service is missing or throws, sharedObject stays null and the manager
     * still builds.
     */
    protected QuestionManager(com.pelrara.sametime.places.Place place, com.pelrara.sametime.core.comparch.STSession session) {
        questionsById = new Hashtable();
        setsById = new Hashtable();
        responsesById = new Hashtable();
        listeners = new Vector();
        sharedObject = null;
        openQuestion = null;
        openSet = null;
        nextQuestionId = 1;
        nextSetId = 1;
        userResponseCount = 1;
        pendingQuestions = new Hashtable();
        pendingSets = new Vector();
        userResponses = new Vector();
        questionTotal = UNSET;
        setTotal = UNSET;
        responseTotal = UNSET;
        updateComplete = false;

        moderatorCheck = null;
        SharedObjectService sharedSvc = null;

        // Response keys and the names on new responses come from this object.
        myself = place.getMyselfInPlace();


        try {
            sharedSvc = (SharedObjectService) session.getCompApi("Sametime Shared Objects Service");
            if (null == sharedSvc) {
                log.info("Unable to retrieve SharedObjectService");
            } else {

                sharedObject = sharedSvc.openSession(place);
                // The observer is registered only after openSession returns; with no service, none
                // is added.
                sharedObject.addObserver(new SharedObjectListener(this));

            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // moderatorCheck is set whether or not the service lookup succeeded.
        moderatorCheck = new ModeratorCheck(place);

    }
}
