/*
 * Writes a Persistable as its type name in modified UTF-8, followed by whatever the object writes
 * of itself, the layout PropertiesReader.readObject2 reads.
 */
package com.pelrara.sametime.stream;

import java.io.IOException;

public class ObjectWriter extends ChunkedDataOutput
{
  
  private ObjectFactory factory = null;
  
  public void writeObject(Persistable value) throws IOException
  {
    writeUTF( factory.getTypeName(value) );
  
    value.writeObject(this);
  }

  public ObjectWriter(ObjectFactory factoryIn)
  { 
    if(null == factoryIn)
      factory = ObjectFactory.getInstance();
    else
      factory = factoryIn;
  }
  
}
