/*
 * Holds the paging and time-window settings for a chat history query: a direction, a starting
 * offset, a page size, and lower and upper time bounds. The setters return the same instance so
 * calls can be chained. The two factory methods use that chaining to build BACKWARD filters.
 * equals compares all five fields, and toString prints them in one line.
 */
package com.pelrara.sametime.chat.history;

public class ChatHistoryMessageFilter {

    public enum Direction {
        FORWARD,
        BACKWARD
    }

    /**
     * Builds the first page of a backward query. Only size and notBefore come from the caller,
     * while offset and notAfter both take Long.MAX_VALUE. For example,
     * createInitialReverseFilter(20, 0) yields BACKWARD, offset Long.MAX_VALUE, size 20, notBefore
     * 0 and notAfter Long.MAX_VALUE.
     */
    public static ChatHistoryMessageFilter createInitialReverseFilter(int size, long notBefore) {
        return new ChatHistoryMessageFilter().setDirection(Direction.BACKWARD)
                                             .setOffset(Long.MAX_VALUE)
                                             .setSize(size)
                                             .setNotBefore(notBefore)
                                             .setNotAfter(Long.MAX_VALUE);
    }

    /**
     * Differs from createInitialReverseFilter only in taking the offset from the caller. Size,
     * notBefore and the Long.MAX_VALUE notAfter are set the same way.
     */
    public static ChatHistoryMessageFilter createSubsequentReverseFilter(long offset, int size, long notBefore) {
        return new ChatHistoryMessageFilter().setDirection(Direction.BACKWARD)
                                             .setOffset(offset)
                                             .setSize(size)
                                             .setNotBefore(notBefore)
                                             .setNotAfter(Long.MAX_VALUE);
    }

    /**
     * These are the defaults for a filter made with the no-argument constructor: FORWARD, with
     * every numeric field zero. A filter whose setters are never called therefore has size 0 and
     * notAfter 0.
     */
    private Direction m_direction = Direction.FORWARD;
    private long      m_offset    = 0;
    private int       m_size      = 0;
    private long      m_notBefore = 0;
    private long      m_notAfter  = 0;

    /**
     * Each setter stores its value without validation and returns this, which is what lets the
     * factory methods chain. The object is mutable, so any holder of a shared reference sees later
     * changes.
     */
    public ChatHistoryMessageFilter setDirection(Direction direction) {
        m_direction = direction;
        return this;
    }

    public Direction getDirection() {
        return m_direction;
    }

    public ChatHistoryMessageFilter setOffset(long offset) {
        m_offset = offset;
        return this;
    }

    public long getOffset() {
        return m_offset;
    }

    public ChatHistoryMessageFilter setSize(int size) {
        m_size = size;
        return this;
    }

    public int getSize() {
        return m_size;
    }

    public ChatHistoryMessageFilter setNotBefore(long notBefore) {
        m_notBefore = notBefore;
        return this;
    }

    public long getNotBefore() {
        return m_notBefore;
    }

    public ChatHistoryMessageFilter setNotAfter(long notAfter) {
        m_notAfter = notAfter;
        return this;
    }

    public long getNotAfter() {
        return m_notAfter;
    }

    /**
     * Compares all five settings field by field. The instanceof check also admits subclasses.
     * Direction is compared with != because each enum constant is a single instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof ChatHistoryMessageFilter)) {
            return false;
        }
        final ChatHistoryMessageFilter other = (ChatHistoryMessageFilter) obj;
        if (this.m_direction != other.m_direction) {
            return false;
        }
        if (this.m_offset != other.m_offset) {
            return false;
        }
        if (this.m_size != other.m_size) {
            return false;
        }
        if (this.m_notBefore != other.m_notBefore) {
            return false;
        }
        if (this.m_notAfter != other.m_notAfter) {
            return false;
        }
        return true;
    }

    /**
     * For a subsequent reverse filter with offset 100, size 20 and notBefore 0, this gives
     * "ChatHistoryMessageFilter, direction [BACKWARD] offset [100] size [20] notBefore [0]
     * notAfter [9223372036854775807]".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ChatHistoryMessageFilter, ")
          .append("direction [").append(m_direction).append("] ")
          .append("offset [").append(m_offset).append("] ")
          .append("size [").append(m_size).append("] ")
          .append("notBefore [").append(m_notBefore).append("] ")
          .append("notAfter [").append(m_notAfter).append(']');
        return sb.toString();
    }
}
