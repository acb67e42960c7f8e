package com.pelrara.sametime.questionanswer.event;

/**
 * Class to listen for updates from QuestionManager.
 */

public interface QuestionManagerListener 
{
  /**
   * One method per event type; QuestionManagerEvent.dispatch chooses which is called.
   */
  void closed(QuestionManagerEvent event);
  void reset(QuestionManagerEvent event);
  void removed(QuestionManagerEvent event);
  void updated(QuestionManagerEvent event);
  void added(QuestionManagerEvent event);
}
