/*
 * Routes shared-object status events into a QuestionManager, turning each object of the question,
 * question set or user response type into the matching model object. The manager's initialized
 * flag, read in visitCreated, decides whether an arriving object takes the loaded path or the
 * stored path. Objects whose names end with the manager's counter suffix hold a type's id counter
 * rather than a model object: they are skipped once initialized, and read into the counter during
 * initialization. A closed status finishes initialization and then asks the loader for all three
 * types.
 */
package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.event.EventVisitorAdapter;
import com.pelrara.sametime.event.StatusEvent;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

class SharedObjectListener extends EventVisitorAdapter
{
  
  private final QuestionManager manager;

  /**
   * Handles objects created after initialization. Counter objects are ignored here, and each other
   * object is handed to the manager's add methods rather than written into its collections
   * directly.
   */
  protected void onObjectLoaded(SharedObjectProperties object)
  {
    if(object.getType().equals( Question.QUALIFIED_CLASS_NAME_KEY ))
    {
      if(false == object.getName().endsWith(QuestionManager.getCounterSuffix()))
      {
        Question created = manager.createQuestion2(object, -1); 
        QuestionManager.addQuestion(manager, created);
      }
    }
    else if(object.getType().equals( QuestionSet.CLASS_NAME ))
    {
      if(false == object.getName().endsWith(QuestionManager.getCounterSuffix()))
      {
        QuestionSet set = manager.createSet2(object, -1);
        manager.addSet2(set);
      }
    }
    else if(object.getType().equals( UserResponse.qualifiedClassNameKey ))
    {
      if(false == object.getName().endsWith(QuestionManager.getCounterSuffix()))
      {
        UserResponse response = manager.createUserResponse2(object);
        QuestionManager.addUserResponse(manager, response);
      }
    }
  }

  /**
   * During initialization a counter object sets its type's counter only while that counter is
   * still -1, reading the counter key with -1 as the default. Otherwise the object is built and
   * added to the manager's collection, and each branch then has the manager check whether
   * initialization is complete.
   */
  protected void onObjectStored(SharedObjectProperties object)
  {
    // Objects whose name carries the counter suffix hold the id counter of their type
    if(object.getType().equals(Question.QUALIFIED_CLASS_NAME_KEY))
    {
      if(object.getName().endsWith(QuestionManager.getCounterSuffix()) && -1 == QuestionManager.getQuestionCounter(manager))
      {
        QuestionManager.setQuestionCounter(manager, object.getIntProperty(QuestionManager.getCounterKey(), -1));
      }
      else
      {
        Question question = manager.createQuestion2(object, -1); 

        // Questions are keyed by their stored id, so a second object with the same id replaces the
        // first.
        QuestionManager.getQuestions(manager).put(new Integer(question.getQuestionId()),question);
      }
      QuestionManager.checkInitialized(manager);
    }
    else if(object.getType().equals(QuestionSet.CLASS_NAME))
    {
      if(object.getName().endsWith(QuestionManager.getCounterSuffix()) && -1 == QuestionManager.getSetCounter(manager))
      {
        QuestionManager.setSetCounter(manager, object.getIntProperty(QuestionManager.getCounterKey(), -1));
      }
      else
      {
        QuestionSet set = manager.createSet2(object, -1);
        QuestionManager.getSets(manager).addElement(set);
      }
      QuestionManager.checkInitialized(manager);
    }
    else if(object.getType().equals(UserResponse.qualifiedClassNameKey))
    {
      if(object.getName().endsWith(QuestionManager.getCounterSuffix()) && -1 == QuestionManager.getResponseCounter(manager))
      {
        QuestionManager.setResponseCounter(manager, object.getIntProperty(QuestionManager.getCounterKey(), -1));
      }
      else
      {
        UserResponse response = manager.createUserResponse2(object);
        QuestionManager.getUserResponses(manager).addElement(response);
      }
      QuestionManager.checkInitialized(manager);
    }
  }

  public void visitChanged(StatusEvent event) {}

  public void visitClosed(StatusEvent event)
  {
    // Finish initialization and request the objects of each type
    QuestionManager.finishInitialization(manager);
    QuestionManager.getObjectLoader(manager).loadObjects(Question.QUALIFIED_CLASS_NAME_KEY);
    QuestionManager.getObjectLoader(manager).loadObjects(UserResponse.qualifiedClassNameKey);
    QuestionManager.getObjectLoader(manager).loadObjects(QuestionSet.CLASS_NAME);
  }

  public void visitCreated(StatusEvent event)
  {
    SharedObjectProperties object = event.getPayload();
    
    if(true == QuestionManager.isInitialized(manager))
    {
      onObjectLoaded(object);
    }
    else 
    {
      onObjectStored(object);
    }
  }

  /**
   * Removed objects are forwarded to the manager's change handler, while visitChanged ignores its
   * events.
   */
  public void visitRemoved(StatusEvent event)
  {
    manager.handleObjectChanged(event.getPayload());
  }

  SharedObjectListener(QuestionManager owner)
  {
    manager = owner;
  }

}
