package com.pelrara.sametime.guiutils.chat;

/**
 * A position or range held as two ints and ordered by start, then by end. ChatSelector uses start
 * as a paragraph index and end as an offset within that paragraph.
 */
public class ChatSelection {
  protected int start;
  
  protected int end;
  
  protected boolean sameAs(ChatSelection other) {
    return ((other.start == start) && (other.end == end));
  }
  
  protected void setEnd(int end) {
    this.end = end;
  }
  
  protected int getEnd() {
    return end;
  }
  
  protected void setRange(int start, int end) {
    this.start = start;
    this.end = end;
  }
  
  protected void copyFrom(ChatSelection other) {
    start = other.start;
    end = other.end;
  }
  
  protected int getStart() {
    return start;
  }
  
  /**
   * Returns this when it orders before other, and otherwise other, including when the two are
   * equal.
   */
  protected ChatSelection later(ChatSelection other) {
    if (isBefore(other)) return this;
    return other;
  }
  
  protected boolean isBefore(ChatSelection other) {
    return ((start < other.start) || 
      ((start == other.start) && (end < other.end)));
  }
  
  protected boolean isAfter(ChatSelection other) {
    return ((start > other.start) || 
      ((start == other.start) && (end > other.end)));
  }
  
  protected ChatSelection(int start, int end) {
    this.start = start;
    this.end = end;
  }
}
