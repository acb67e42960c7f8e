package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Question class represents a question in the Question and Answer Service.
 * Its properties are kept in a shared object, and changes to them are passed
 * on to registered property change listeners.
 * 
 * @see QuestionSet
 * @see SharedObjectProperties
 */
public class Question implements PropertyChangeListener {

	/** Class name used as the type when creating the share object. */
	public static final String QUALIFIED_CLASS_NAME_KEY = "com.pelrara.sametime.questionanswer.Question";
	public static final String CLASS_NAME_KEY = "Question";

	public static final String SET_ID_KEY = "SetId";
	public static final String QUESTION_TYPE_KEY = "QuestionType";
	public static final String QUESTION_TEXT_KEY = "QuestionText";
	public static final String QUESTION_ID_KEY = "QuestionId";
	public static final String QUESTION_STATE_KEY = "QuestionState";
	public static final String SUMMARY_POSTED_KEY = "SummaryPosted";
	public static final String RESPONSES_ANONYMOUS_KEY = "ResponsesAnonymous";
	public static final String REQUIRED_RESPONSES_KEY = "RequiredResponses";
	public static final String RESPONSES_KEY = "Responses";
	public static final String RESPONSE_COUNT_KEY = "ResponseCount";
	public static final String RESPONSE_KEY_PREFIX = "Response";
	public static final String RESPONSE_CORRECT_KEY = "ResponseCorrect";
	public static final String ANSWER_COUNT_KEY = "AnswerCount";
	public static final String USER_COUNT_KEY = "UserCount";
	public static final String ORDER_KEY = "Order";

	/** Specifies that this question is not assigned to any set. */
	public static final int NONE = -1;

	/** Question state is pending. */
	public static final int STATE_PENDING = 0;

	/** Question state is open. */
	public static final int STATE_OPEN = 1;

	/** Question state is closed. */
	public static final int STATE_CLOSED = 2;

	/** Question type is free text. */
	public static final int TYPE_FREE_TEXT = 0;

	/** Question type is single choice multiple choice. */
	public static final int TYPE_SINGLE_CHOICE = 1;

	/** Question type is multiple choice. */
	public static final int TYPE_MULTIPLE_CHOICE = 2;

	/** Question type is rating. */
	public static final int TYPE_RATING = 3;

	/** Question type is numeric. */
	public static final int TYPE_NUMERIC = 4;

	/** This user's response to the question. */
	private UserResponse questionSet;

	/** Whether the response set is open. */
	private boolean active;

	/** Question's name. */
	private String name;

	/** User count. */
	private int userCount;

	/** Answer count. */
	private int answerCount;

	/** Collection of question responses. */
	private Vector responses;

	/** Collection of property change listeners. */
	private Vector listeners;

	/** The shared object that backs this question. */
	private SharedObjectProperties dataObject;

	private QuestionManager manager = null;

	private static Diagnostic log = Diagnostic.getDiagnostic("Question");

	/** Notifies a snapshot of the registered listeners. */
	private void notifyListeners(PropertyChangeEvent event) {
		Vector listenersCopy = (Vector) listeners.clone();

		for (Enumeration e = listenersCopy.elements(); e.hasMoreElements();)
			((PropertyChangeListener) e.nextElement()).propertyChange(event);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String property = null;
		PropertyChangeEvent event = null;

		property = evt.getPropertyName();

		event = new PropertyChangeEvent(this, property, evt.getOldValue(), evt
				.getNewValue());

		notifyListeners(event);
	}

	/**
	 * Obtains a string representation of the question including its ID, name,
	 * and responses.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Question Id: " + getQuestionId() + "\n" + "\t\tText: "
				+ getText() + "\n" + "\t\tType: " + getQuestionType() + "\n"
				+ "\t\tSet Id: " + getSetId() + "\n" + "\t\tAnswer Count: "
				+ getAnswerCount() + "\n" + "\t\tUser Count: " + getUserCount()
				+ "\n" + "\t\tState: " + getQuestionState() + "\n"
				+ "\t\tSummary Posted: " + isSummaryPosted() + "\n"
				+ "\t\tResponses Anonymous: " + isResponsesAnonymous() + "\n"
				+ "\t\tObjectType: " + dataObject.getType() + "\n"
				+ "\t\tObjectName: " + dataObject.getName());

		Vector list = getResponses();
		for (int l = 0; l < list.size(); l++) {
			Response response = (Response) list.elementAt(l);
			buffer.append("\n\t\tRESPONSES [" + l + "] = "
					+ response.toString());
		}

		return buffer.toString();
	}

	/**
	 * Adds a property change listener.
	 * 
	 * @see PropertyChangeListener
	 */
	public void addPropertyListener(PropertyChangeListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Adds an event listener. If a question's property is changed, then these
	 * listeners will be notified. The listener being added must implement
	 * PropertyChangeListener and provide code for propertyChange().
	 * 
	 * @see PropertyChangeListener
	 */
	public void addListener(PropertyChangeListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Returns the quiz question's responses.
	 * 
	 * @return Returns a vector of Response objects.
	 */
	public Vector getResponses() {
		return (Vector) responses.clone();
	}

	/**
	 * Adds a response to a quiz question.
	 * 
	 * @param response
	 *            The response to be added to the question.
	 */
	public void addResponse(Response response) {
		responses.addElement(response);

		int responseCount = dataObject
				.getIntProperty(RESPONSE_COUNT_KEY, 0);
		dataObject.setProperty(new String(RESPONSE_KEY_PREFIX
				+ responseCount), response.getText());
		dataObject
				.setBooleanProperty(new String(RESPONSE_CORRECT_KEY
						+ responseCount), response.isCorrect());
		responseCount++;
		dataObject.setIntProperty(RESPONSE_COUNT_KEY, responseCount);
	}

	/**
	 * Returns the position of the first selected response, or NONE.
	 */
	public int getSelectedIndex() {
		for (int i = 0; i < responses.size(); i++)
			if (((Response) responses.elementAt(i)).isSelected())
				return i;
		return NONE;
	}

	/**
	 * Sets the order of this question in the set.
	 * 
	 * @param order
	 *            The order of the question in the set.
	 */
	public void setOrder(int order) {
		dataObject.setIntProperty(ORDER_KEY, order);
	}

	/**
	 * Returns the order of this question in the set.
	 */
	public int getOrder() {
		return ((dataObject.getIntProperty(ORDER_KEY, 0)));
	}

	/**
	 * Returns the number of responses a user is required to give.
	 */
	public int getRequiredResponses() {
		return ((dataObject.getIntProperty(REQUIRED_RESPONSES_KEY, 0)));
	}

	/**
	 * Sets the number of responses a user is required to give.
	 */
	public void setRequiredResponses(int responses) {
		dataObject.setIntProperty(REQUIRED_RESPONSES_KEY, responses);
	}

	/**
	 * Returns the name of the question.
	 * 
	 * @return The question's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the question.
	 * 
	 * @param iname
	 *            The question's name.
	 */
	public void setName(String iname) {
		name = iname;
	}

	/**
	 * Returns this user's response to the question.
	 */
	protected UserResponse getUserResponse() {
		return questionSet;
	}

	/**
	 * Sets this user's response to the question.
	 */
	protected void setUserResponse(UserResponse setContainer) {
		questionSet = setContainer;
	}

	/**
	 * Indicates whether a response set is open or closed.
	 * 
	 * @return True if the response set is open.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets whether this user has answered the question. Calling this method
	 * does not change the stored question state. Use the setQuestionState
	 * method to control quiz question state.
	 * 
	 * @param iactive
	 *            Set to true once the question is answered.
	 */
	protected void setAnswered(boolean iactive) {
		active = iactive;
	}

	/**
	 * Specifies whether responses from all members are anonymous.
	 * 
	 * @return Returns true if responses from all members are anonymous.
	 */
	public boolean isResponsesAnonymous() {
		return dataObject.getBooleanProperty(RESPONSES_ANONYMOUS_KEY, false);
	}

	/**
	 * Sets whether the quiz question is anonymous.
	 * 
	 * @param anonymous
	 *            Set to true if the quiz question is anonymous.
	 */
	public void setResponsesAnonymous(boolean anonymous) {
		dataObject.setBooleanProperty(RESPONSES_ANONYMOUS_KEY, anonymous);
	}

	/**
	 * Specifies whether the moderator has posted the summary.
	 * 
	 * @return Returns true if a summary has been posted.
	 */
	public boolean isSummaryPosted() {
		return dataObject.getBooleanProperty(SUMMARY_POSTED_KEY, false);
	}

	/**
	 * Specifies that the summary of results has been posted for the question.
	 */
	protected void setSummaryPosted(boolean posted) {
		dataObject.setBooleanProperty(SUMMARY_POSTED_KEY, posted);
	}

	/**
	 * Returns the quiz question's state, which can be pending, open, or closed.
	 * 
	 * @return One of STATE_PENDING, STATE_OPEN or STATE_CLOSED.
	 */
	public int getQuestionState() {
		return (dataObject.getIntProperty(QUESTION_STATE_KEY, 0));
	}

	/**
	 * Used to save the state of a quiz question.
	 * 
	 * @param state
	 *            One of STATE_PENDING, STATE_OPEN or STATE_CLOSED.
	 */
	protected void setQuestionState(int state) {
		dataObject.setIntProperty(QUESTION_STATE_KEY, state);
	}

	/**
	 * Saves a quiz question's response through the question manager.
	 * 
	 * @param id
	 *            The value passed to the manager with this question.
	 * @see UserResponse
	 */
	public void respond(int id) throws Exception {

		log.trace("respond");

		manager.respondToQuestion2(this, id);
	}

	/**
	 * Marks the summary as posted and persists the question. Only the
	 * moderator may do this.
	 */
	public void postSummary() throws Exception {

		if (manager.isModerator() != true)
			throw new Exception("Not the meeting moderator");

		setSummaryPosted(true);
		manager.persistQuestion(this);
	}

	/**
	 * Marks a quiz question as closed and persists it. Only the moderator may
	 * do this.
	 */
	public void close() throws Exception {

		if (manager.isModerator() != true)
			throw new Exception("Not the meeting moderator");

		setQuestionState(Question.STATE_CLOSED);
		manager.persistQuestion(this);
	}

	/**
	 * Removes a quiz question.
	 */
	public void remove() throws Exception {

		if (manager.isModerator() != true)
			throw new Exception("Not the meeting moderator");

		dataObject.getSession().deleteObject(dataObject.getName());
	}

	/**
	 * Flags a quiz question for persistence in the meeting.
	 */
	public void save() throws Exception {

		if (manager.isModerator() != true)
			throw new Exception("Not the meeting moderator");

		manager.persistQuestion(this);
	}

	/**
	 * Sets the number of members who have responded to a quiz question.
	 * 
	 * @param count
	 *            The number of members.
	 */
	public void setUserCount(int count) {
		int oldValue = userCount;
		userCount = count;

		notifyListeners(new PropertyChangeEvent(this, USER_COUNT_KEY, new Integer(oldValue).toString(),
				new Integer(userCount).toString()));
	}

	/**
	 * Returns the number of members who have responded to a quiz question.
	 */
	public int getUserCount() {
		return (userCount);
	}

	/**
	 * Sets the number of responses to a quiz question.
	 * 
	 * @param count
	 *            The number of responses.
	 */
	public void setAnswerCount(int count) {
		int oldValue = answerCount;
		answerCount = count;


		notifyListeners(new PropertyChangeEvent(this, ANSWER_COUNT_KEY, new Integer(oldValue).toString(),
				new Integer(answerCount).toString()));
	}

	/**
	 * Returns the number of responses to a quiz question.
	 */
	public int getAnswerCount() {
		return (answerCount);
	}

	/**
	 * Sets the question text for a quiz question.
	 * 
	 * @param text
	 *            The question text.
	 */
	public void setText(String text) {
		dataObject.setProperty(QUESTION_TEXT_KEY, text);
	}

	/**
	 * Gets the question text for a quiz question.
	 * @return The question text.
	 */
	public String getText() {
		return (dataObject.getProperty(QUESTION_TEXT_KEY));
	}

	/**
	 * Sets the question ID for a quiz question.
	 * 
	 * @param id
	 *            The question's ID.
	 */
	public void setQuestionId(int id) {
		dataObject.setIntProperty(QUESTION_ID_KEY, id);
	}

	/**
	 * Returns the ID for a quiz question.
	 * @return The question ID.
	 */
	public int getQuestionId() {
		return (dataObject.getIntProperty(QUESTION_ID_KEY, NONE));
	}

	/**
	 * Sets the set ID to which a quiz question belongs.
	 * 
	 * @param id
	 *            The quiz question set ID.
	 */
	public void setSetId(int id) {
		dataObject.setIntProperty(SET_ID_KEY, id);
	}

	/**
	 * Returns the set ID to which a quiz question belongs.
	 * 
	 * @return The set ID, or NONE if the question is not assigned to a set.
	 */
	public int getSetId() {
		return (dataObject.getIntProperty(SET_ID_KEY, NONE));
	}

	/**
	 * Sets the question type for a quiz question. You can use this method to
	 * set the type of question type to one of five enumerated values
	 * representing free text, single choice, multiple choice, rating, and
	 * numeric.
	 * 
	 * @param type
	 *            The question type value.
	 */
	public void setQuestionType(int type) {
		dataObject.setIntProperty(QUESTION_TYPE_KEY, type);
	}

	/**
	 * Returns the type of this question. You use this method to determine the
	 * question type for a quiz question - free text, single choice, multiple
	 * choice, rating, and numeric.
	 * 
	 * @return The enumerated value of the question type.
	 */
	public int getQuestionType() {
		return (dataObject.getIntProperty(QUESTION_TYPE_KEY,
				TYPE_RATING));
	}

	/**
	 * Sets the QuestionManager within which the question will operate.
	 * 
	 * @param manager
	 *            Specifies the question manager.
	 */
	protected void setManager(QuestionManager manager) {
		this.manager = manager;
	}

	// ///////////////////////////
	// internal methods
	private void loadResponses() {

		Response response = null;

		int count = dataObject.getIntProperty(RESPONSE_COUNT_KEY, 0);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				response = new Response();
				response.setText(dataObject.getProperty(new String(
						RESPONSE_KEY_PREFIX + i)));
				response.setCorrect(dataObject.getBooleanProperty(new String(
						RESPONSE_CORRECT_KEY + i), false));
				responses.addElement(response);
			}
		}
	}

	// ///////////////////////////
	// public methods
	/** Flushes the cache contents to the server. */
	public void flush() {
		dataObject.commit();
	}

	/**
	 * The constructor for a quiz question. The question is backed by the given
	 * shared object; this question listens to its property changes and loads
	 * the stored responses from it.
	 */
	public Question(SharedObjectProperties objectIn) {
		dataObject = null;
		listeners = new Vector();
		responses = new Vector();

		questionSet = null;
		name = null;
		active = false;
		answerCount = 0;
		userCount = 0;
		dataObject = objectIn;
		dataObject.addPropertyChangeListener(this);

		loadResponses();
	}
} // Question
