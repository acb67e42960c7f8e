package com.pelrara.sametime.questions;

import com.pelrara.sametime.sharedobjects.SharedObjectMessage;
import com.pelrara.sametime.sharedobjectevents.SharedObjectEvent;
import com.pelrara.sametime.sharedobjectevents.SharedObjectListener;

/**
 * Listener for the Shared Objects Service associated with QuestionManager.
 * This is used for Question distribution to the server.
 */
class QuestionSharedListener extends SharedObjectListener {
	private final QuestionManager owner;


	protected void applyRemoteAdd( SharedObjectMessage addMsg ) {
		if (addMsg.getType().equals(Question.TYPE)) {
			// Keys ending in the own suffix are read as expected counts during the initial update.
			// Here they are skipped, not created as objects.
			if (false == addMsg.getKey().endsWith(QuestionManager.getOwnSuffix())) {
				Question question = owner.createQuestion2(addMsg, -1);
				QuestionManager.addQuestion(owner, question);
			}
		}
		else if (addMsg.getType().equals(QuestionSet.TYPE)) {
			if (false == addMsg.getKey().endsWith(QuestionManager.getOwnSuffix())) {
				QuestionSet set = owner.createSet2(addMsg, -1);
				owner.addSet2(set);
			}
		}
		else if (addMsg.getType().equals(UserResponse.TYPE)) {
			if (false == addMsg.getKey().endsWith(QuestionManager.getOwnSuffix())) {
				UserResponse response = owner.createUserResponse2(addMsg);
				QuestionManager.addUserResponse(owner, response);
			}
		}
	}


	protected void applyRemoteUpdate(SharedObjectMessage updmsg) {
		QuestionSet set=null;    
		Question question=null;
		UserResponse userResponse = null;
		if (updmsg.getType().equals(Question.TYPE)) {
			// The first own-suffix message of each type sets the expected count; after that, such
			// messages are collected as objects. A missing index gives -1, which leaves that
			// count at NONE.
			if (updmsg.getKey().endsWith(QuestionManager.getOwnSuffix()) && QuestionManager.getExpectedQuestions(owner) == -1) {
				QuestionManager.setExpectedQuestions(owner, updmsg.getInt(QuestionManager.getIndexKey(), -1));
			} else {
				question = owner.createQuestion2(updmsg, -1);
				QuestionManager.getUpdatedQuestions(owner).put(new Integer(question.getId()), question);
			}
			// Checked after every message, so the update completes on whichever message arrives
			// last.
			QuestionManager.checkUpdateComplete(owner);
		}
		else if (updmsg.getType().equals(QuestionSet.TYPE)) {
			if (updmsg.getKey().endsWith(QuestionManager.getOwnSuffix()) && QuestionManager.getExpectedSets(owner) == -1) {
				QuestionManager.setExpectedSets(owner, updmsg.getInt(QuestionManager.getIndexKey(), -1));
			} else {
				set = owner.createSet2(updmsg, -1);
				QuestionManager.getSetList(owner).addElement(set);
			}
			QuestionManager.checkUpdateComplete(owner);
		}
		else if (updmsg.getType().equals(UserResponse.TYPE)) {
			if (updmsg.getKey().endsWith(QuestionManager.getOwnSuffix()) && QuestionManager.getExpectedResponses(owner) == -1) {
				QuestionManager.setExpectedResponses(owner, updmsg.getInt(QuestionManager.getIndexKey(), -1));
			} else {
				userResponse = owner.createUserResponse2(updmsg);
				QuestionManager.getUserResponses(owner).addElement(userResponse);
			}
			QuestionManager.checkUpdateComplete(owner);
		}
	}


	public void onAcquired(SharedObjectEvent object) {
		// The default set is added before subscribing, so a remote set with the same id is ignored
		// as a duplicate.
		QuestionManager.createDefaultSet(owner);
		QuestionManager.getSharedObject(owner).subscribe(Question.TYPE);
		QuestionManager.getSharedObject(owner).subscribe(UserResponse.TYPE);
		QuestionManager.getSharedObject(owner).subscribe(QuestionSet.TYPE);
	}


	/**
	 * Applies an incoming message as a new object, or collects it while the initial update is still running.
	 */    public void onMessage(SharedObjectEvent object) {
	    SharedObjectMessage message = object.getMessage();
	    if (true == QuestionManager.isUpdated(owner)) {
		    applyRemoteAdd(message);
	    } else {
		    // we are still waiting for all the updates
		    applyRemoteUpdate(message);
	    }
    }


	/**
	 * A shared object is being removed
	 */    public void onRemoved(SharedObjectEvent object) {
	    owner.handleSharedObjectChange(object.getMessage());
    }


	public void onUpdated(SharedObjectEvent object) {
	}

	QuestionSharedListener(QuestionManager owner) { 
		this.owner = owner;
	}
}
