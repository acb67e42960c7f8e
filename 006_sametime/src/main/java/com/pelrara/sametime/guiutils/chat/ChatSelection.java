/*
 * Holds a position as a paragraph index and a character offset, ordered by paragraph first and
 * offset second; ChatSelector keeps its selection bounds in it. ChatParagraph also stores line
 * segments in it, as pairs of a kind and a start offset.
 */
package com.pelrara.sametime.guiutils.chat;

public class ChatSelection {
  protected int m_paraIdx;
  
  protected int m_offset;
  
  protected boolean equal(ChatSelection other) {
    return ((other.m_paraIdx == m_paraIdx) && (other.m_offset == m_offset));
  }
  
  protected void setOffset(int end) {
    this.m_offset = end;
  }
  
  protected int getOffset() {
    return m_offset;
  }
  
  protected void setSelection(int start, int end) {
    this.m_paraIdx = start;
    this.m_offset = end;
  }
  
  protected void setSelection(ChatSelection other) {
    m_paraIdx = other.m_paraIdx;
    m_offset = other.m_offset;
  }
  
  protected int getParaIdx() {
    return m_paraIdx;
  }
  
  protected ChatSelection minSelection(ChatSelection other) {
    if (lessThan(other)) return this;
    return other;
  }
  
  /**
   * Example: (2, 10) is less than (3, 0), and (2, 4) is less than (2, 9); equal positions are
   * neither less nor greater.
   */
  protected boolean lessThan(ChatSelection other) {
    return ((m_paraIdx < other.m_paraIdx) || 
      ((m_paraIdx == other.m_paraIdx) && (m_offset < other.m_offset)));
  }
  
  protected boolean greaterThan(ChatSelection other) {
    return ((m_paraIdx > other.m_paraIdx) || 
      ((m_paraIdx == other.m_paraIdx) && (m_offset > other.m_offset)));
  }
  
  protected ChatSelection(int start, int end) {
    this.m_paraIdx = start;
    this.m_offset = end;
  }
}
