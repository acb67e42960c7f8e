/*
 * A pair of offsets with ordering tests that compare start first and use end only to break ties.
 * For example, (3,5) isBefore (3,7), and min returns the argument when the two ranges are equal.
 * The constructor stores its first argument as start.
 */
package com.pelrara.sametime.guiutils.chat;

public class ChatSelection {

    protected int start;
    protected int end;

    protected boolean sameRange(ChatSelection cs) {
        return start == cs.start && end == cs.end;
    }


    protected int getEnd() {
        return end;
    }

    protected void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    protected void copyFrom(ChatSelection cs) {
        start = cs.start;
        end = cs.end;
    }

    protected int getStart() {
        return start;
    }

    protected ChatSelection min(ChatSelection cs2) {
        if (isBefore(cs2))
            return this;
        else
            return cs2;
    }

    protected boolean isBefore(ChatSelection cs2) {
        return start < cs2.start || start == cs2.start && end < cs2.end;
    }

    protected boolean isAfter(ChatSelection cs2) {
        return start > cs2.start || start == cs2.start && end > cs2.end;
    }

    protected ChatSelection(int type, int end) {
        this.start = type;
        this.end = end;
    }
}
