package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

/**
 * A multicast message: a request to send one (id 1), or one received (0x80000001).
 */
public class MultiCastEvent extends CommunityEvent
{
    private STUser m_sender;
    private STObject[] m_recipients;
    private short m_type;
    private byte[] m_data;

    /** A received message. */
    MultiCastEvent(Object source, int id, STUser sender, short type, byte[] data)
    {
        // A received message has no recipients, so getRecipients returns null.
        super(source, id);
        m_sender = sender;
        m_type = type;
        m_data = data;
    }

    /** A message to send. */
    MultiCastEvent(Object source, int id, STObject[] recipients, short type, byte[] data)
    {
        // A message to send has no sender, so getSender returns null.
        super(source, id);
        m_recipients = recipients;
        m_type = type;
        m_data = data;
    }

    public STUser getSender() { return m_sender; }

    public STObject[] getRecipients() { return m_recipients; }

    public short getType() { return m_type; }

    /**
     * The array held, not a copy.
     */
    public byte[] getData() { return m_data; }
}
