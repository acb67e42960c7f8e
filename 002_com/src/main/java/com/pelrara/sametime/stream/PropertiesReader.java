/*
 * Reads objects in the layout ObjectWriter produces: a type name, then data that the created
 * instance reads itself.
 */
package com.pelrara.sametime.stream;

import java.io.IOException;
import java.io.InputStream;

public class PropertiesReader extends ChunkedDataInput
{

  private ObjectFactory factory = null;

  public Object readObject2() throws IOException
  {
    Object result = null;
    String typeName = readUTF();

    if(isPersistableType(typeName))
      result = factory.createObject(typeName);

    if(null != result && result instanceof Persistable)
      ((Persistable)result).readObject(this);

    return result;
  }

  /**
   * Returns true when the class is Persistable, cannot be resolved, or its lookup throws. Only a
   * resolved class that is not Persistable is refused, and readObject2 then returns null.
   */
  private boolean isPersistableType(String typeName)
  {
    try
    {
      Class targetClass = factory.findClass(typeName);

      if(null == targetClass && ObjectFactory.getInstance() != factory)
        targetClass = ObjectFactory.getInstance().findClass(typeName);

      return null == targetClass || Persistable.class.isAssignableFrom(targetClass);
    }
    catch(Exception ex)
    {
      // Let the factory report the unknown type
      return true;
    }
  }

  public PropertiesReader(InputStream wrapped, ObjectFactory factoryIn)
  {
    super(wrapped);

    // A null factory selects the shared ObjectFactory instance.
    if(null == factoryIn)
      factory = ObjectFactory.getInstance();
    else
      factory = factoryIn;
  }

  public PropertiesReader(InputStream wrapped)
  {
    this(wrapped, null);
  }

}
