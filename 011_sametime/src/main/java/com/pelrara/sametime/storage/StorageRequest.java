package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A storage request sent over the storage channel, together with the
 * response read back from the network.
 */

public class StorageRequest {

  /*
   * Request id
   */
  public Integer requestId;

  /*
   * Which type of request we're sending.
   */
  public short type;

  /*
   * Time at which the request was created.
   */
  public long timestamp;

  /*
   * A Sametime defined return code field.
   */
  public int resultCode = StorageRequest.defaultResultCode;

  /*
   * defaultResultCode
   */
  protected static int defaultResultCode = -1;

  /*
   * A vector of Integers for get or STAttributes for set
   */
  public Vector keys;

  /*
   * A vector of STAttributes
   */
  public Vector attributes;

  /*
  * Constructor, all attributes are required
  */
  public StorageRequest(Integer requestId, short type, Vector keys)
  {
    this.requestId = requestId;
    this.type = type;
    this.keys = keys;
    // Starts the expiry clock. StorageImpl restarts it for pending requests when the service
    // becomes available.
    timestamp = System.currentTimeMillis();
  }

  /**
   * Reads the list of STAttributes from the stream.
   *
   * @param in STream containing message.
   * @exception IOException Problem decoding message.
   */
  private void readAttributes(NdrInputStream in) throws IOException {

    int i;
    // A count of zero or less leaves attributes as it was, which is null for a fresh request.
    int numEntries = in.readInt();

    // if there are some entries then read them
    if (numEntries > 0) {

      // read the attributes
      Vector vector = new Vector();
      for (i = 0; i < numEntries; i++) {
        STAttribute newAttribute = new STAttribute(in);
        vector.addElement(newAttribute);
      }

      attributes = vector;
    }

  }

  /**
  * Reading of an incoming NDR message into appropriate components.
  *
  * @param in STream containing message.
  * @exception IOException Problem decoding message.
  */
  public void readFrom (NdrInputStream in) throws java.io.IOException
  {
    // get the result code
    resultCode = in.readInt();
    
    // type must already be set. The result code is read for every type, but only queries carry an
    // attribute list after it.
    switch (type)
    {
      case StorageImpl.QUERY_TYPE:
        
        // read the actual attributes
        readAttributes(in);
        break;

      case StorageImpl.STORE_TYPE:
        break;

      default:
        System.err.println(this + "Unknown type." +
                                   "can not read data from input stream");
    }
  }

  /**
  * Writes out the wrapper (in network byte format).
  *
  * @param out Output stream.
  * @exception IOException Problem encoding message.
  */
  public void writeTo (NdrOutputStream out) throws java.io.IOException
  {
    // write out the requestid 
    out.writeInt(requestId);

    // write out the key list length
    out.writeInt(keys.size());
    // Wire order is request id, count, then the items. An empty list makes firstElement throw
    // NoSuchElementException. Every element must have the first element's type, or a
    // ClassCastException follows.
    Enumeration e = keys.elements();

    // either integer keys or attributes
    if (keys.firstElement() instanceof Integer)
    {
      while (e.hasMoreElements())
        out.writeInt(((Integer)e.nextElement()).intValue());
    }
    else
    {
      while (e.hasMoreElements())
      {
        STAttribute key=(STAttribute)e.nextElement();
        key.dump(out, true);
      }
    }
  }
}
