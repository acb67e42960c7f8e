/*
 * Creates objects from class names and maps objects back to class names. When a subclass's lookup
 * returns null, it falls back to the shared, lazily created instance.
 */
package com.pelrara.sametime.stream;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

public class ObjectFactory
{
  private static Diagnostic  log      = null;
  private static ObjectFactory instance = null;

  protected Class findClass(String name) throws ClassNotFoundException
  {
    return ResourceResolver.findClass(name);
  }
  
  protected String getClassName(Class objectClass)
  {
    return objectClass.getName();
  }
  
  /**
   * The class needs a no-argument constructor. Any failure, including a class that is still not
   * found, is logged, and null is returned.
   */
  public Object createObject(String typeName)
  {
    Object result = null;
  
    try
    {
      Class targetClass = findClass(typeName);

      if(null == targetClass && getInstance() != this)
        targetClass = getInstance().findClass(typeName);
  
      result = targetClass.newInstance();
    }
    catch(Exception ex)
    {
      log.error("createMessage:\tUnknown object type: " + typeName, ex);
    }
  
    return result;
  }
  
  public String getTypeName(Object objectInstance)
  {
    String result = getClassName( objectInstance.getClass() );

    if(null == result && getInstance() != this)
      result = getInstance().getClassName( objectInstance.getClass() );
    
    return result;
  }

  /**
   * Synchronized so that concurrent first callers share one instance.
   */
  public static synchronized ObjectFactory getInstance()
  {
    if(null == instance)
      instance = new ObjectFactory();

    return instance;
  }

  static
  {
    log = Diagnostic.getDiagnostic("ObjectFactory");
  }
}
