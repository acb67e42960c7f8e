/*
 * Passes question-stream events to registered PlayerCallback listeners. Each Question given to
 * notifyQuestion goes to onStreamData, and a data-loss notice becomes onStreamEnd, with the lost
 * count only logged.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.questionanswer.Question;
import com.pelrara.sametime.gdk.RenderingComponent;

import java.util.Vector;

public class StreamQuestionComponent extends RenderingComponent {

    Vector listeners = new Vector();
    
    private static Diagnostic log = Diagnostic.getDiagnostic(StreamQuestionComponent.class.getName());

    
	/**
	 * Listeners run while this component's lock is held, before the loss is logged.
	 */
	public synchronized void notifyDataLoss(int i) {
		int j;
        for(j = 0; j < listeners.size(); j++)
        {
            ((PlayerCallback)listeners.elementAt(j)).onStreamEnd();
        }
        log.detail((new StringBuffer()).append("(SQC) - dataLossIndication #:").append(i).toString());
        return;
    }	
	
	public synchronized void notifyQuestion(Question question){
		int i = 0;
		log.detail((new StringBuffer()).append("(SUC) addQuestion entry... ").append(question.toString()).toString());
		for (i = 0; i < listeners.size(); i++) {
            ((PlayerCallback)listeners.elementAt(i)).onStreamData(question);
        }
        return;
    }
	
	public void removeListener(PlayerCallback playercallback) {
        listeners.removeElement(playercallback);
    }

    /**
     * Null callbacks are ignored; a callback added twice is called once per entry.
     */
    public void addListener(PlayerCallback playercallback){
        if(null != playercallback)
        {
            listeners.addElement(playercallback);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Only logs; unlike the chat component, listeners stay registered.
     */
    public synchronized void shutdown(){
        log.detail("(SQC) shutdown...");
        return;
    }
}
