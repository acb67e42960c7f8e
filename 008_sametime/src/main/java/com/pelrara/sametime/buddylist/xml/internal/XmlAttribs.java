package com.pelrara.sametime.buddylist.xml.internal;

import java.util.LinkedHashMap;

/**
 * The attributes of one element written by XmlGenerator, in the order they were put.
 */
public class XmlAttribs extends LinkedHashMap
{
  /**
   * Attributes keep insertion order. Putting a name again keeps its place but takes the new value.
   */
  public void put(String name, String value)
  {
    super.put(name, value);
  }
}
