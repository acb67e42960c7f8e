/*
 * Question subclass built from shared object properties. It makes the question state setter public
 * and offers a single call that flags the summary as posted.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.questionanswer.Question;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

class QuestionAdapter extends Question {
	
	public void setQuestionState(int state) {
	    super.setQuestionState(state);
        return;
	}
	
	public void markSummaryPosted() {
	    setSummaryPosted(true);
        return;
	}
	
    public QuestionAdapter(SharedObjectProperties sharedobjectproperties){
        super(sharedobjectproperties);
        return;
    }	
	
}
