package com.pelrara.sametime.buddylist.xml.internal;

import java.util.ArrayList;

/**
 * The status messages of one status, most recent first.
 */
public class XmlStatusMessageContainer
{
  /**
   * Holds only Strings; an entry may repeat when added by addLast with unique false.
   */
  private ArrayList messages = new ArrayList();

  /** The first message, or null when there is none. */
  public String getFirstMessage()
  {
    return messages.isEmpty() ? null : (String) messages.get(0);
  }

  public String[] getAllMessages()
  {
    // A new array each call; an empty container gives an empty array.
    return (String[]) messages.toArray(new String[messages.size()]);
  }

  /** Moves the message, or adds it, to the front. */
  public void promoteMessage(String message)
  {
    // remove drops only the first equal entry, so a duplicate further back stays behind.
    messages.remove(message);
    messages.add(0, message);
  }

  /** Appends the message; with unique set, a message already held is not added again. */
  public void addLast(String message, boolean unique)
  {
    if (!unique || !messages.contains(message))
      messages.add(message);
  }

  public boolean containsMessage(String message)
  {
    return messages.contains(message);
  }

  public void reset()
  {
    messages.clear();
  }
}
