/*
 * Objects that write themselves to an ObjectWriter and read themselves back from a
 * PropertiesReader.
 */
package com.pelrara.sametime.stream;

import java.io.IOException;

public interface Persistable
{
  
  public void writeObject(ObjectWriter target) throws IOException;
  
  public void readObject(PropertiesReader source) throws IOException;
  
}
