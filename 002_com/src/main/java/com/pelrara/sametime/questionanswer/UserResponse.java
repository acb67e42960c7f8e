/*
 * Presents one user's answer as typed accessors over a shared-object property set. Text, names,
 * question id and status are read and written under fixed string keys. Chosen answer ids are
 * stored as a single semicolon-separated string. The wrapper registers itself on the shared object
 * and re-fires every property change to its own listeners, with itself as the event source. save
 * commits the shared object, while the tallied flag is kept only in this instance.
 */
package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wraps the shared object containing the data.
 * The property listener listens for property updates
 * and fires changes to listeners.
 */

public class UserResponse implements PropertyChangeListener
{
  private SharedObjectProperties sharedObject = null; 
  public static final String userDisplayNameKey;
  public static final String userNameKey;
  public static final String responsesKey;          // format x;x;x;x
  public static final String questionIdKey;         
  public static final String userResponseIdKey;     // id of this response
  public static final String textKey;               // actual response text
  public static final String responseTypeKey;
  
  public static final String classNameKey;
  public static final String qualifiedClassNameKey;
  public static final String separatorKey;
  
  public static final int UNSET = -1;
  public static final int DEFAULT_TYPE = 2;
  public static final int TYPE_SINGLE = 1;
  public static final int TYPE_NONE = 0;
  
  /**
   * Backs isTallied and setTallied. It is held only in this object and is not written to the
   * shared object.
   */
  private boolean modified = false;
  private Vector listeners = null;
  
  /**
   * Also calls getSelections, so a badly formatted response string gets logged while building this
   * text.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("User Response Id: " + getKey() + '\n');
    buf.append("\t\tText: " + getText() + '\n');
    buf.append("\t\tType: " + getStatus() + '\n');
    buf.append("\t\tQuestion Id: " + getQuestionId() + '\n');
    buf.append("\t\tUser Name: " + getUserName() + '\n');
    buf.append("\t\tUser Display Name: " + getDisplayName() + '\n');
    buf.append("\t\tUser Id: " + getUserId() + '\n');
    buf.append("\t\tObjectType: " + sharedObject.getType() + '\n');
    buf.append("\t\tObjectName: " + sharedObject.getName() + '\n');
    buf.append("\t\tShared Object: " + sharedObject.toString());
    
    int[] resp = getSelections();
    buf.append("\n\t\tRESPONSE COUNT: [" + resp.length +"]" );
    for( int i = 0; i < resp.length; i++ )
    {
      buf.append("\n\t\tRESPONSE [" + i + "] = " + resp[i]);
    }
    return buf.toString();
  }
  
  public String getText()
  {
    return sharedObject.getProperty(textKey);
  }
  
  public void setText(String text)
  {
    if(null != text)
      sharedObject.setProperty(textKey, text);
  }
  
  public void setDisplayName(String text)
  {
    if(null != text)
      sharedObject.setProperty(userDisplayNameKey, text);
  }
  
  public String getDisplayName()
  {
    String display = sharedObject.getProperty(userDisplayNameKey);
    return display;
  }
  
  public void setUserName(String text)
  {
    if(null != text)
      sharedObject.setProperty(userNameKey, text);
  }
  
  public String getUserName()
  {
    String userName = sharedObject.getProperty(userNameKey);
    return userName;
  }
  
  public String getUserId()
  {
    String userId = sharedObject.getCreatorId();
    return userId;
  }

  public void setQuestionId(int value)
  {
    sharedObject.setIntProperty(questionIdKey, value);
  }
  
  public int getQuestionId()
  {
    int value = sharedObject.getIntProperty(questionIdKey, 0);
    return value;
  }
  
  public String getKey()
  {
    return sharedObject.getName();
  }
  
  /**
   * Splits the stored string on the separator; for example, "3;7;12" gives {3, 7, 12}.
   * StringTokenizer skips runs of separators, so "4;;9" gives {4, 9}. If nothing is stored, the
   * result is a zero-length array and never null.
   */
  public int[] getSelections()
  {
    int[] retval = null;
    String stringList = sharedObject.getProperty(responsesKey);
    if( null != stringList )
    {
      StringTokenizer tok = new StringTokenizer(stringList, separatorKey, false);
      retval = new int[tok.countTokens()];
      int i = 0;
      while(tok.hasMoreElements())
      {
        String next = tok.nextToken();
        try
        {
          // The index is incremented before the parse runs, so a bad token is logged and leaves a
          // 0 in its slot: "3;x;5" gives {3, 0, 5}.
          retval[i++] = new Integer(next).intValue();
        }
        catch(NumberFormatException ne)
        {
          UserResponse.logger.error("Incorrectly Formatted response.", ne);
        }
      }
    }
    else
    {
      retval = new int[0];
    }
    return retval;
  }

  /**
   * Appends without checking for duplicates: nothing stored gives "4", adding 7 then gives "4;7",
   * and adding 7 again gives "4;7;7".
   */
  public void addSelection(int id)
  {
    String stringList = sharedObject.getProperty(responsesKey);
    String result = null;
    
    if(stringList == null)
    {
      result = new String("" + id);
    }
    else
    {
      result = (stringList.concat(new String(separatorKey + id)));
    }
    sharedObject.setProperty(responsesKey, result);
  }
  
  /**
   * Walks a copy of the list so that a listener can register more listeners during dispatch
   * without disturbing the loop.
   */
  private void fireChange(PropertyChangeEvent event)
  {
    Vector clone = (Vector)listeners.clone();
    
    Enumeration iter = clone.elements();
    while(iter.hasMoreElements())
    {
      ((PropertyChangeListener)(iter.nextElement())).propertyChange(event);
    }
  }
  
  /**
   * Rebuilds the event with this wrapper as its source, keeping the property name and the old and
   * new values, so listeners see UserResponse rather than the shared object.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    fireChange(new PropertyChangeEvent(this, e.getPropertyName(), e.getOldValue(), e.getNewValue()));
  }
  
  public void addPropertyListener(PropertyChangeListener listener)
  {
    listeners.addElement(listener);
  }
  
  public void addListener(PropertyChangeListener listener)
  {
    listeners.addElement(listener);
  }

  public void setStatus(int type)
  {
    sharedObject.setIntProperty(UserResponse.responseTypeKey, type);
  }

  /**
   * Passes DEFAULT_TYPE (2) as the fallback to getIntProperty when reading the stored type.
   */
  public int getStatus()
  {
    int result = sharedObject.getIntProperty(UserResponse.responseTypeKey, DEFAULT_TYPE);
    return result;
  }
  
  public boolean isTallied()
  {
    return modified;
  }

  public void setTallied(boolean v)
  {
    modified = v;
  }

  public void save()
  {
    sharedObject.commit();
  }

  /**
   * The listener list is created before registering on the shared object, so propertyChange can
   * always reach a list once events start arriving.
   */
  public UserResponse(SharedObjectProperties sharedobj)
  {
    listeners = new Vector();
    sharedObject = sharedobj;
    sharedObject.addPropertyChangeListener(this);
  }

  //Static members
  private static Diagnostic logger = Diagnostic.getDiagnostic("UserResponse");

  /**
   * These strings are the property names inside the shared object; separatorKey is the delimiter
   * used by getSelections and addSelection.
   */
  static
  {
    separatorKey = new String(";");
    qualifiedClassNameKey = new String("com.pelrara.sametime.questionanswer.UserResponse");
    classNameKey = new String("UserResponse");
    responseTypeKey = new String("ResponseType");
    textKey = new String("Text");
    userResponseIdKey = new String("UserResponseId");
    questionIdKey = new String("QuestionId");
    responsesKey = new String("Responses");
    userNameKey = new String("UserName");
    userDisplayNameKey = new String("UserDisplayName");
  }
}
