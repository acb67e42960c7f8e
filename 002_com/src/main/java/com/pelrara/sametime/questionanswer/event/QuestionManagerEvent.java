/*
 * Carries a type code, held by TypedValue, plus exactly one payload: a user response, a question
 * set or a question. Each constructor sets only its own payload and leaves the other two null.
 * dispatch calls the listener method that matches the type code.
 */
package com.pelrara.sametime.questionanswer.event;

import com.pelrara.sametime.questionanswer.Question;
import com.pelrara.sametime.questionanswer.QuestionSet;
import com.pelrara.sametime.questionanswer.UserResponse;
import com.pelrara.sametime.util.TypedValue;

public class QuestionManagerEvent extends TypedValue
{
  private UserResponse userResponse = null;
  private QuestionSet question = null;
  private Question poll = null;
  
  public static final int CLOSED = 5;
  public static final int RESET = 4;
  public static final int REMOVED = 3;
  public static final int UPDATED = 2;
  public static final int ADDED = 1;
  
  /**
   * A type outside 1 to 5 calls no listener method.
   */
  public void dispatch(QuestionManagerListener listener)
  {
    switch(getType())
    {
      case ADDED:   { listener.added(this); break; }
      case UPDATED: { listener.updated(this); break; }
      case REMOVED: { listener.removed(this); break; }
      case RESET:   { listener.reset(this); break; }
      case CLOSED:  { listener.closed(this); break; }
      default: break;
    }
  }
  
  public UserResponse getUserResponse()
  {
    return userResponse;
  }
  
  public QuestionSet getQuestion()
  {
    return question;
  }
  
  public Question getPoll()
  {
    return poll;
  }
  
  /**
   * Only the matching getter returns a value; getQuestion and getPoll stay null for an event built
   * this way.
   */
  public QuestionManagerEvent(int type, UserResponse response, Object src)
  {
    super(type, src);
    this.userResponse = response;
  }

  public QuestionManagerEvent(int type, QuestionSet q, Object src)
  {
    super(type, src);
    this.question = q;
  }

  public QuestionManagerEvent(int type, Question p, Object src)
  {
    super(type, src);
    this.poll = p;
  }
}
