package com.pelrara.sametime.questions;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.questionevents.QuestionEvent;
import com.pelrara.sametime.questionevents.QuestionManagerListener;
import com.pelrara.sametime.logging.Logger;
import com.pelrara.sametime.sharedobjects.SharedObject;
import com.pelrara.sametime.sharedobjects.SharedObjectMessage;
import com.pelrara.sametime.sharedobjects.SharedObjectService;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.PlaceSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages active Questions, QuestionSets, and UserResponses.
 * <p>
 * The QuestionManager class handles the asynchronous distribution of Sametime
 * Questions, QuestionSets and User Responses. It does so by listening to and
 * publishing events using the Sametime Shared Objects Service. When a shared
 * event occurs, the QuestionSharedListener calls the QuestionManager
 * with a SharedObjectMessage, which takes the appropriate actions. When the QuestionManager
 * decides to publish an object, it does so through the Shared Objects Service by 
 * creating a SharedObjectMessage, which is given to the Shared Objects Service
 * and published to the other participants of the place.
 */

public class QuestionManager {
	private static Logger log = null;
	private MyselfInPlace     myself = null;

	/**
	 * Stays false until processUpdate2 has applied the initial update. QuestionSharedListener
	 * sends messages to applyRemoteUpdate while it is false and to applyRemoteAdd afterwards.
	 */
	private boolean updated = false;
	/**
	 * Each expected count stays NONE until the listener reads it from an own-suffix message.
	 * checkUpdateComplete2 cannot finish while any of them is NONE.
	 */
	private int expectedResponses = NONE;
	private int expectedSets = NONE;
	private int expectedQuestions = NONE;
	/**
	 * Buffers for the initial update. Questions are keyed by id, so a repeated id replaces the
	 * earlier entry. Sets and responses are appended, so repeats count toward the expected sizes.
	 */
	private Vector userResponses = new Vector();
	private Vector setList = new Vector();
	private Hashtable updatedQuestions = new Hashtable();

	/**
	 * Also passed as the id to createQuestion2 and createSet2 to keep the id carried by the
	 * message.
	 */
	private static final int NONE = -1;

	/**
	 * Id counters start at 1. The default set uses id -1, so generated set ids never collide with
	 * it.
	 */
	private int responseCounter = 1;
	private int setCounter = 1;
	private int questionCounter = 1;

	private QuestionSet currentSet;
	private Question currentQuestion;


	private   SharedObject      sharedObject;
	private   Hashtable		    questionTable    = new Hashtable();
	private   Hashtable		    setTable         = new Hashtable();
	private   Hashtable		    userResponseTable= new Hashtable();
	private   Vector	        listeners       = new Vector();
	private PlaceSession placeSession = null;
	private static final String indexKey = SharedObjectMessage.INDEX_KEY;
	private static final String ownSuffix = SharedObjectMessage.OWN_SUFFIX;

	static {
		log = Logger.getLogger("QuestionManager");
		log.setEnabled(true);
	}

	// Accessors used by QuestionSharedListener.

	static void addUserResponse(QuestionManager manager, UserResponse userResponse) {
		manager.addUserResponse2(userResponse);
	}

	static void addQuestion(QuestionManager manager, Question question) {
		manager.addQuestion2(question);
	}

	/**
	 * Returns the live Vector, and the listener appends collected responses to it directly.
	 */
	static Vector getUserResponses(QuestionManager manager) {
		return manager.userResponses;
	}

	static int setExpectedResponses(QuestionManager manager, int expectedResponses) {
		manager.expectedResponses = expectedResponses;
		return expectedResponses;
	}

	static int getExpectedResponses(QuestionManager manager) {
		return manager.expectedResponses;
	}

	static Vector getSetList(QuestionManager manager) {
		return manager.setList;
	}

	static int setExpectedSets(QuestionManager manager, int expectedSets) {
		manager.expectedSets = expectedSets;
		return expectedSets;
	}

	static int getExpectedSets(QuestionManager manager) {
		return manager.expectedSets;
	}

	static void checkUpdateComplete(QuestionManager manager) {
		manager.checkUpdateComplete2();
	}

	static Hashtable getUpdatedQuestions(QuestionManager manager) {
		return manager.updatedQuestions;
	}

	static String getIndexKey() {
		return indexKey;
	}

	static int setExpectedQuestions(QuestionManager manager, int expectedQuestions) {
		manager.expectedQuestions = expectedQuestions;
		return expectedQuestions;
	}

	static int getExpectedQuestions(QuestionManager manager) {
		return manager.expectedQuestions;
	}

	static String getOwnSuffix() {
		return ownSuffix;
	}

	static SharedObject getSharedObject(QuestionManager manager) {
		return manager.sharedObject;
	}

	static void createDefaultSet(QuestionManager manager) {
		manager.createDefaultSet2();
	}

	static boolean isUpdated(QuestionManager manager) {
		return manager.updated;
	}

	/**
	 * Applies the collected update: attaches my own responses to their questions,
	 * then adds the sets, questions and user responses.
	 */
	private void processUpdate2() {
		QuestionSet set=null;    
		Question question = null;
		UserResponse userResponse = null;
		// myself must be an STObjectImpl, or this cast throws ClassCastException.
		String myname = ((STObjectImpl) myself).getName();

		log.debug("processUpdate()");

		Enumeration e = userResponses.elements();  
		while (e.hasMoreElements()) {
			userResponse = (UserResponse) e.nextElement();
			log.debug("USER RESPONSE: "+userResponse.toString());
			// Moves the counter forward by one per collected response. nextResponseId still skips
			// any key already in userResponseTable.
			responseCounter++;
			if (userResponse.getUserName().equals(myname)) {
				Integer key = new Integer(userResponse.getQuestionId());
				question = (Question)updatedQuestions.get(key );
				if (null != question) {
					question.setUserResponse(userResponse);
					if (userResponse.getStatus() != 1) {
						question.setAnswered(true);
					}
				}
			}
		}

		// Order matters: sets, then questions, then responses. tallyAddedResponse2 looks the
		// question up in questionTable, so a response added before its question is logged as
		// unmatched and never counted.
		Enumeration ee = setList.elements();
		while (ee.hasMoreElements()) {
			set = (QuestionSet) ee.nextElement();
			addSet2(set);
		}

		Enumeration eee = updatedQuestions.elements();
		while (eee.hasMoreElements()) {
			question = (Question) eee.nextElement();
			log.debug("QUESTION: "+question.toString());
			addQuestion2(question);
		}

		Enumeration eeee = userResponses.elements();  
		while (eeee.hasMoreElements()) {
			userResponse = (UserResponse) eeee.nextElement();
			addUserResponse2(userResponse);
		}
		// Set last, so later messages are treated as new objects only after everything collected
		// has been added.
		updated = true;
	}

	/**
	 * Compare sizes to compute if we are finished.
	 */
	private void checkUpdateComplete2() {
		boolean complete = false;

		// All three counts must be known, and each buffer must have reached its count; >= lets
		// extra messages through. For example, with 2 sets, 5 questions and 0 responses expected,
		// the update completes on the message that brings the fifth question, provided both sets
		// are already in.
		if (     NONE != expectedQuestions
			     && updatedQuestions.size() >= expectedQuestions
			     && NONE != expectedSets
			     && setList.size() >= expectedSets
			     && NONE != expectedResponses
			     && userResponses.size() >= expectedResponses)  {
			complete = true;
			log.info("checkUpdateComplete(): UPDATE COMPLETE");
		}
		if (true == complete) {
			processUpdate2();
		}
	}

	/**
	 * Notifies QuestionManager listeners when something has changed.
	 * 
	 * @param	pe the event to dispatch
	 */
	protected void notifyListeners(QuestionEvent pe) {
		// Dispatches to a copy, so a listener can add or remove listeners during dispatch without
		// disturbing the enumeration.
		Vector list = (Vector) listeners.clone();
		Enumeration e = list.elements();
		while (e.hasMoreElements()) {
			pe.dispatch((QuestionManagerListener) e.nextElement());
		}
	}

	/**
	 * Handles a removed shared object message.
	 * 
	 * @param	message the removed message
	 */
	protected void handleSharedObjectChange(SharedObjectMessage message) {
		// Called when a shared object is removed. Only listeners are notified; the entry stays in
		// its table.
		if (message.getType().equals(Question.TYPE)) {
			Question question = (Question)questionTable.get(new Integer(message.getInt(Question.ID_KEY, -1)));
			if ( question != null ) {
				notifyListeners(new QuestionEvent(2, question, this));
			}
		} else if (message.getType().equals(QuestionSet.TYPE)) {
			QuestionSet set = (QuestionSet)setTable.get(new Integer(message.getInt(QuestionSet.ID_KEY, -1)));
			if ( set != null ) {
				notifyListeners(new QuestionEvent(4, set, this));
			}
		} else if (message.getType().equals(UserResponse.TYPE)) {
			// A removed response with status 0 is tallied here if it was not tallied on add.
			// tallyChangedResponse2 ignores responses that are already tallied.
			UserResponse ur = (UserResponse)userResponseTable.get(message.getKey());
			if (null != ur && ur.getStatus() == 0) {
				tallyChangedResponse2(ur);
			}
		} 
	}

	/**
	 * Removes a QuestionManager listener associated with this QuestionManager object. 
	 * @param listener
	 */
	public synchronized void removeListener(QuestionManagerListener listener){
		this.listeners.removeElement( listener );
	}

	/**
	 * Adds a QuestionManager listener associated with this QuestionManager object. 
	 * @param listener
	 */
	public synchronized void addListener(QuestionManagerListener listener){
		// Synchronized like the add methods, so no object is added while the existing state is
		// replayed to the new listener.
		this.listeners.addElement(listener);
		log.debug("addQuestionManagerListener()");
		Enumeration iter = null;

		// when a new listener gets added, notify it of all the current sets, questions and responses
		QuestionSet set = null;
		Question question = null;
		UserResponse userResponse = null;
		// Replays only to the new listener, in the same order as processUpdate2: sets, questions,
		// then responses.
		iter = this.setTable.elements();
		while (iter.hasMoreElements()) {
			set = ((QuestionSet) iter.nextElement());
			new QuestionEvent(3, set, this).dispatch(listener);
		}

		iter = this.questionTable.elements();
		while (iter.hasMoreElements()) {
			question = ((Question) iter.nextElement());
			new QuestionEvent(1, question, this).dispatch(listener);
		}

		iter = this.userResponseTable.elements();
		while (iter.hasMoreElements()) {
			userResponse = ((UserResponse) iter.nextElement());
			new QuestionEvent(5, userResponse, this).dispatch(listener);
		}
	}

	/**
	 * Generate a unique id for a new UserResponse
	 * @return String UserResponse id
	 */
	private String nextResponseId() {
		boolean free = false;
		String next = null;
		while (false == free) {
			// Key format is KEY_PREFIX:myName:counter. The counter advances on every try, so taken
			// keys are skipped. With the counter at 3 and key ...:3 taken, the next try uses 4 and
			// returns it, leaving the counter at 5.
			next = new String("" + UserResponse.KEY_PREFIX + ":"+ ((STObjectImpl) myself).getName()+ ":" + responseCounter++);
			if (false == userResponseTable.containsKey(next)) {
				free = true;
			}
		}
		return next;
	}

	/**
	 * Generate a unique id for a new QuestionSet
	 * @return int QuestionSet id
	 */
	private int nextSetId() {
		boolean free = false;
		while (false == free) {
			// Returns the lowest free id at or above setCounter without advancing past it. The id
			// is only taken once the set is added to setTable, so a second call before that
			// returns the same id.
			Integer questionSetId = new Integer(setCounter);
			if (false == setTable.containsKey(questionSetId)) {
				free = true;
			}
			else {
				setCounter++;
			}
		}
		return setCounter;
	}

	/**
	 * Generate a unique id for a new Question
	 * @return int Question id
	 */
	private int nextQuestionId() {
		boolean free = false;
		while (false == free) {
			// Same rule as nextSetId, checked against questionTable.
			Integer questionId = new Integer(questionCounter);
			if (false == questionTable.containsKey(questionId)) {
				free = true;
			}
			else {
				questionCounter++;
			}
		}
		return questionCounter;
	}

	/**
	 * Adds the choices of a response to the vote counts of its question,
	 * once per response.
	 */
	protected synchronized void tallyChangedResponse2(UserResponse ur) {
		log.debug("tallyChangedResponse(): " + ur.toString());
		// Both tallyAddedResponse2 and handleSharedObjectChange call this, and isTallied keeps one
		// response from being counted twice.
		if (!ur.isTallied()) {
			Integer key = new Integer(ur.getQuestionId());
			Question question = (Question)questionTable.get(key);
			if (null != question) {
				Vector answers = question.getAnswerOptions();
				AnswerOption ao = null;
				// tally the vote based on the response choices
				int[] choices = ur.getChoices();
				// Choices are indexes into getAnswerOptions. Out-of-range choices are logged and
				// skipped, and a choice repeated within one response counts once. For example,
				// three options and choices {1, 1, 5} add one vote to option 1, log 5, and raise
				// the tally count by 1.
				boolean[] counted = new boolean[answers.size()];
				for (int i=0; i<choices.length; i++) {
					int choice = choices[i];
					if (choice < 0 || choice >= counted.length) {
						log.error("tallyChangedResponse(): INVALID CHOICE " + choice + " FOR QUESTION: " + ur.getQuestionId());
						continue;
					}
					if (counted[choice]) {
						continue;
					}
					counted[choice] = true;
					ao = (AnswerOption) answers.elementAt(choice);
					ao.setVoteCount(ao.getVoteCount() + 1);
				}
				// Counts the response once even if none of its choices were valid.
				question.setTallyCount(question.getTallyCount() + 1);
			} else {
				log.error("tallyChangedResponse(): UNABLE TO FIND QUESTION: "+ ur.getQuestionId());
			}
			// Marked tallied even when the question is missing, so the response is not tallied if
			// the question arrives later.
			ur.setTallied(true);
		}
	}

	/**
	 * Counts a newly added response on its question and tallies it if it is complete.
	 * @param ur
	 */
	protected void tallyAddedResponse2(UserResponse ur) {
		log.debug("tallyAddedResponse(): " + ur.toString());
		Integer key = new Integer(ur.getQuestionId());
		Question question = (Question)questionTable.get(key);
		if (null != question) {
			// Every added response counts toward responseCount whatever its status. Only status 0
			// reaches the vote tally.
			question.setResponseCount(question.getResponseCount() + 1);
			if (ur.getStatus() == 0) {
				tallyChangedResponse2(ur);
			}
		} else {
			log.error("tallyAddedResponse(): UNABLE TO FIND QUESTION: "+ ur.getQuestionId());
		}
	}

	/**
	 * Returns a clone of all question sets.
	 */
	public Hashtable getSets() {
		// Hashtable.clone is shallow: the returned table can be changed freely, but it holds the
		// same QuestionSet objects.
		return (Hashtable) setTable.clone();
	}

	/**
	 * Returns a clone of all questions
	 */
	public Hashtable getQuestions() {
		// Shallow copy, as in getSets.
		return (Hashtable) questionTable.clone();
	}

	/**
	 * Returns the total number of questions
	 * @return int question count
	 */
	public synchronized int getQuestionCount() {
		return questionTable.size();
	}

	/**
	 * Send out a user response to the Question
	 * @param question
	 * @param status
	 */
	protected synchronized void respondToQuestion2(Question question, int status) {
		log.debug("respondToQuestion(): " + question.toString());
		UserResponse userResponse = null;
		// Reuses my existing response, so a repeat answer keeps the same key.
		userResponse = question.getUserResponse();
		if (null == userResponse) {
			userResponse = createMyUserResponse();
			userResponse.setQuestionId(question.getId());
			question.setUserResponse(userResponse);
		}

		// Type 0 sends the answer text. Any other type sends the positions of the selected
		// options, which tallyChangedResponse2 reads back against the same list.
		if (question.getQuestionType() != 0) {
			Vector answers = question.getAnswerOptions();
			AnswerOption option;
			for (int i = 0; i < answers.size(); i++) {
				option = (AnswerOption) answers.elementAt(i);
				if (option.isSelected()) {
					userResponse.addChoice(i);
				}
			}
		}
		else {
			userResponse.setAnswerText(question.getAnswerText());
		}

		switch (status) {
		case 0:
		case 2:
			question.setAnswered(true);
			break;
		}
		userResponse.setStatus(status);
		// A response whose key is already in userResponseTable is still published, but
		// addUserResponse2 ignores it locally, so local counts do not change.
		publishUserResponse(userResponse);
	}

	/**
	 * Set the current QuestionSet
	 * @param questionSet
	 */
	private void setCurrentSet(QuestionSet questionSet) {
		currentSet = questionSet;
	}

	private QuestionSet getCurrentSet() {
		return currentSet;
	}

	/**
	 * Set the current Question
	 * @param question
	 */
	private void setCurrentQuestion(Question question) {
		currentQuestion = question;
	}

	private Question getCurrentQuestion() {
		return currentQuestion;
	}

	/**
	 * Opens a question set.
	 * This causes the question set to become the current set.
	 * If there is another opened question set, it gets closed.
	 * 
	 * @param	questionSet
	 */
	public synchronized void openQuestionSet2(QuestionSet questionSet) {
		QuestionSet oldSet = null;
		// close the old set if there is one currently active
		oldSet = getCurrentSet();
		// The previous set is closed and published before the new one is opened, so others see the
		// close first. Reopening the current set publishes it closed and then open.
		if (null != oldSet) {
			oldSet.setStatus(2);
			publishSet(oldSet);
		}
		questionSet.setStatus(1);
		setCurrentSet(questionSet);
		publishSet(questionSet);
		log.debug("openQuestionSet(): " + questionSet.toString());
	}

	/**
	 * Opens a question.
	 * This causes the question to become the current question.
	 * If there is another opened question , it gets closed.
	 * 
	 * @param	question
	 */
	public synchronized void openQuestion2(Question question) {
		Question oldQuestion = null;
		// close the old question
		oldQuestion = getCurrentQuestion();
		if (null != oldQuestion) {
			oldQuestion.setStatus(2);
			publishQuestion(oldQuestion);
		}
		// Opening resets the response count to 0.
		question.setStatus(1);
		question.setResponseCount(0);
		setCurrentQuestion(question);
		publishQuestion(question);
		log.debug("openQuestion(): " + question.toString());
	}

	/**
	 * Publishes a UserResponse to the other users in this Place
	 * @param userResponse
	 */
	protected void publishUserResponse(UserResponse userResponse) {
		if (null != userResponse) {
			// Added locally before publishing, so local listeners are notified and the key is
			// taken before the message goes out. publishSet and publishQuestion follow the same
			// order.
			addUserResponse2(userResponse);
			userResponse.publish();
		}
	}

	/**
	 * Publishes a QuestionSet to the other users in this Place
	 * @param questionSet
	 */
	protected void publishSet(QuestionSet questionSet) {
		if (null != questionSet) {
			addSet2(questionSet);
			questionSet.publish();
		}
	}

	/**
	 * Publishes a Question to the other users in this Place
	 * @param question
	 */
	protected void publishQuestion(Question question) {
		if (null != question) {
			addQuestion2(question);
			question.publish();
		}
	}

	/**
	 * Local update for a user response
	 * @param userResponse
	 */
	private synchronized void addUserResponse2(UserResponse userResponse) {
		log.debug("addUserResponse(): " + userResponse.toString());
		// Keyed by the response key. The first copy wins, and later ones are ignored without
		// tallying.
		if (false == userResponseTable.containsKey(userResponse.getKey())) {
			userResponseTable.put(userResponse.getKey(), userResponse);
			tallyAddedResponse2(userResponse);
			notifyListeners(new QuestionEvent(5, userResponse, this));
		}
		else {
			log.debug("addUserResponse(): IGNORING DUPLICATE USER RESPONSE: " + userResponse.getKey());
		}
	}

	/**
	 * Local update for a question
	 * @param question
	 */
	private synchronized void addQuestion2(Question question) {
		log.debug("addQuestion(): " + question.toString());
		if (false == questionTable.containsKey(new Integer(question.getId()))) {
			question.setQuestionManager(this);
			// A question arriving with status 1 becomes current, so the next openQuestion2 closes
			// it.
			if (question.getStatus() == 1) {
				setCurrentQuestion(question);
			}
			questionTable.put(new Integer(question.getId()), question);
			notifyListeners(new QuestionEvent(1, question, this));
		}
		else {
			log.info("addQuestion(): IGNORING DUPLICATE QUESTION: " + question.getId());
		}
	}

	/**
	 * Local update for a set
	 * @param questionSet
	 */
	public synchronized void addSet2(QuestionSet questionSet) {
		log.debug("addSet(): " + questionSet.toString());
		if (false == setTable.containsKey(new Integer(questionSet.getId()))) {
			questionSet.setQuestionManager(this);
			// A set arriving with status 1 becomes current, so the next openQuestionSet2 closes
			// it.
			if (questionSet.getStatus() == 1) {
				setCurrentSet(questionSet);
			}
			setTable.put(new Integer(questionSet.getId()), questionSet);
			notifyListeners(new QuestionEvent(3, questionSet, this));
		}
		else {
			log.info("addSet(): IGNORING DUPLICATE SET: " + questionSet.getId());
		}
	}

	/**
	 * create a user response based on a SharedObjectMessage
	 * @param	message
	 * @return	UserResponse
	 */
	public UserResponse createUserResponse2(SharedObjectMessage message) {
		UserResponse response = null;
		response = new UserResponse(message);
		log.debug("createUserResponse(): " + response.toString());
		return response;
	}

	/**
	 * Create a new, empty UserResponse
	 * @return	UserResponse
	 */
	public UserResponse createMyUserResponse() {
		SharedObjectMessage message = null;
		UserResponse response = null;
		String nextId = nextResponseId();
		message = new SharedObjectMessage(this.sharedObject, UserResponse.TYPE, nextId);
		response = createUserResponse2(message);
		// myself must be both an STObjectImpl and an STUser, or these casts throw
		// ClassCastException.
		response.setUserName(((STObjectImpl) myself).getName());
		response.setDisplayName(((STUser) myself).getDisplayName());
		return response;
	}

	/**
	 * create a question based on a SharedObjectMessage
	 * @param	message
	 * @param	id the question id, or -1 to keep the message's id
	 * @return	Question
	 */
	public Question createQuestion2(SharedObjectMessage message, int id) {
		Question question = null;
		question = new Question(message);
		question.setQuestionManager(this);
		// NONE keeps the id carried by the message; remote objects are created this way.
		if (id != NONE) {
			question.setId(id);
		}
		log.debug("createQuestion(): " + question.toString());
		return question;
	}

	/**
	 * Create a new, empty Question
	 * @return	Question
	 */
	public Question newQuestion() {
		Question question = null;
		SharedObjectMessage message = null;
		int nextId = nextQuestionId();
		// The key is KEY_PREFIX:id, so the key and the id agree.
		String key = new String("" + Question.KEY_PREFIX + ":" + nextId);
		message = new SharedObjectMessage(this.sharedObject, Question.TYPE, key);
		question = this.createQuestion2(message, nextId);
		return question;
	}

	/**
	 * create a QuestionSet based on a SharedObjectMessage
	 * @param	message
	 * @param	id the set id, or -1 to keep the message's id
	 * @return	QuestionSet
	 */
	public QuestionSet createSet2(SharedObjectMessage message, int id) {
		QuestionSet questionSet = null;
		questionSet = new QuestionSet(message);
		questionSet.setQuestionManager(this);
		if (id != NONE) {
			questionSet.setId(id);
		}
		log.debug("createSet(): " + questionSet.toString());
		return questionSet;
	}

	/**
	 * Create a new, empty QuestionSet
	 * @return	QuestionSet
	 */
	public QuestionSet newSet() {
		QuestionSet questionSet = null;
		SharedObjectMessage message = null;

		int nextId = nextSetId();
		String key = new String("" + QuestionSet.KEY_PREFIX + ":" + nextId);
		message = new SharedObjectMessage(this.sharedObject, QuestionSet.TYPE, key);
		questionSet = this.createSet2(message, nextId);
		return questionSet;
	}

	/**
	 * Check to see if connected
	 * @return	boolean
	 */
	public boolean isConnected() {
		return this.placeSession.isConnected();
	}

	/**
	 * Create two test sets with questions and publish them.
	 */
	private void createTestData2() {
		QuestionSet questionSet;
		Question question;

		log.debug("createTestData()");

		// publish a test set and its questions
		questionSet = newSet();
		questionSet.setUrl("http://set-one.example");
		questionSet.setName(new String("Test Set One"));
		this.publishSet(questionSet);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question One");
		question.setOrder(1);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Two");
		question.setOrder(2);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Three");
		question.setOrder(3);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Four");
		question.setOrder(4);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Five");
		question.setOrder(5);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Six");
		question.setOrder(6);
		this.publishQuestion(question);


		// publish a second test set and its questions
		questionSet = newSet();
		questionSet.setUrl("http://set-two.example");
		questionSet.setName(new String("Test Set TWO"));
		this.publishSet(questionSet);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question One-2");
		question.setOrder(1);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Two-2");
		question.setOrder(2);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Three-2");
		question.setOrder(3);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Four-2");
		question.setOrder(4);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Five-2");
		question.setOrder(5);
		this.publishQuestion(question);
		question = newQuestion();
		question.setQuestionType(1);
		question.setSetId(questionSet.getId());
		question.setText("Test Question Six-2");
		question.setOrder(6);
		this.publishQuestion(question);
	}

	/**
	 * Create and publish a default set so that if users don't use the wrapping set, we have a place for it
	 * to live.
	 */
	private void createDefaultSet2() {
		SharedObjectMessage message = null;
		QuestionSet questionSet = null;
		// publish a default set so that if no set is specified new questions go into that set.
		log.debug("createDefaultSet()");
		// Uses the fixed DEFAULT_SET_KEY and id -1, which is below every id nextSetId can return.
		message = new SharedObjectMessage(this.sharedObject, QuestionSet.TYPE, QuestionSet.DEFAULT_SET_KEY);
		questionSet = new QuestionSet(message);
		questionSet.setName(new String("Default Set"));
		questionSet.setQuestionManager(this);
		questionSet.setId(-1);
		this.publishSet(questionSet);
	}

	protected void onReady() {}
	protected void onReset() {}

	/**
	 * Creates a new QuestionManager.
	 * @param	place
	 * @param	session
	 */
	protected QuestionManager(Place place, STSession session) {
		this.myself = place.getMyselfInPlace();
		try {
			SharedObjectService sharedObjectService = null;
			// If the service is missing or throws, sharedObject stays null and the error is only
			// logged. placeSession is still created below.
			sharedObjectService = (SharedObjectService) session.getCompApi("Sametime Shared Objects Service");
			if (null == sharedObjectService) {
				log.error("Unable to retrieve SharedObjectService");
			}
			else {
				this.sharedObject = sharedObjectService.getSharedObject(place);
				this.sharedObject.addListener(new QuestionSharedListener(this));
			}
		}
		catch (Exception e) {
			log.logException(e.getMessage(), e);
		}
		this.placeSession = new PlaceSession(place);
	}

}
