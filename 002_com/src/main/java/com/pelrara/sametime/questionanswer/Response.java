/*
 * Holds one answer option of a question in memory: its text, a vote count that QuestionManager's
 * tally raises, and flags for selected and correct. respondToQuestion2 reads the selected flag to
 * build the user's response.
 */
package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.diagnostics.Diagnostic;

public class Response {

    private String text;
    private int voteCount = 0;
    private boolean selected;
    private boolean correct;
    private static Diagnostic log = Diagnostic.getDiagnostic("Response");

    public String toString() {
        String string = null;
        string = new String(new StringBuffer()
                .append("Response:          Text: ").append(getText()).append("\n")
                .append("         Vote Count: ").append(getVoteCount()).append("\n")
                .append("         Is Correct: ").append(isCorrect()).append("\n")
                .append("         Is Selected: ").append(isSelected()).toString());
        return string;
    }

    /** 
     * Access methods for property values
     */
    public String getText() {
        return (text);
    }

    public void setText(String _text) {
        text = _text;
    }

    public int getVoteCount() {
        return (voteCount);
    }

    public void setVoteCount(int _voteCount) {
        voteCount = _voteCount;
    }

    public boolean isSelected() {
        return (selected);
    }

    public void setCorrect(boolean _value) {
        correct = _value;
    }

    public boolean isCorrect() {
        return (correct);
    }

    public void setSelected(boolean _value) {
        selected = _value;
    }

    public Response(String _text) {
        // Both constructors start with empty text, unselected and not correct; this one then
        // applies the given text, and a null argument leaves the text null.
        text = "";
        selected = false;
        correct = false;
        setText(_text);
    }

    public Response() {
        text = "";
        selected = false;
        correct = false;
    }
}
