package com.pelrara.sametime.questions;

import com.pelrara.sametime.logging.Logger;

/**
 * This class represents an answer option of a Question and is used internally by the Sametime Questions APIs.
 */

public class AnswerOption {

    private boolean correct;

    /**
     * Starts at 0 and changes only through setVoteCount. QuestionManager adds one for each tallied
     * response that selects this option.
     */
    private int voteCount = 0;

    /**
     * respondToQuestion2 turns selected options into choice indexes by their position in the
     * question's option list.
     */
    private boolean selected;

    private static Logger log = Logger.getLogger("Response");

    /**
     * Starts empty rather than null, so getText and toString work on an option built with the
     * default constructor.
     */
    private String text = "";

    /**
     * Returns a String that contains relevant information about this AnswerOption object in a human- readable format
     * @return String
     */
    public String toString() {
        return new String("Response:          Text: " + this.getText() + "\n" + "         Vote Count: " + this.getVoteCount() + "\n" + "         Is Correct: " + this.isCorrect() + "\n" + "         Is Selected: "
                + this.isSelected());
    }

    /**
     * Returns the text label for this Response.
     * @return java.lang.String
     */

    public String getText() {
        return text;
    }

    /**
     * Sets the text associated with this AnswerOption.
     * @param text
     */

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the total vote count for this AnswerOption.
     */

    public int getVoteCount() {
        return voteCount;
    }

    /**
     * Sets the vote count for this AnswerOption.
     */

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    /**
     * Returns true if this AnswerOption was selected by the user.
     */

    public boolean isSelected() {
        return selected;
    }

    /**
     * Set the correctness of the AnswerOption.
     * @param correct
     */

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    /**
     * Returns the correctness of this Response.
     * @return boolean true if Response is correct
     */

    public boolean isCorrect() {
        return correct;
    }

    /**
     * Sets this AnswerOption so that it appears as though it was selected by the user.
     * @param selected
     */

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Constructor for an AnswerOption with a text
     * @param text
     */

    public AnswerOption(String text) {
        this.setText(text);
    }

    /**
     * Default constructor
     */

    public AnswerOption() {
    }
}
