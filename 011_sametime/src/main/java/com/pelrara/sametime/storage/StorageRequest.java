package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUser;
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
  public Integer m_requestId;

  /*
   * Which type of request we're sending.
   */
  public short m_type;

  /*
   * Time at which the request was created.
   */
  public long m_issueTime;

  /*
   * A Sametime defined return code field.
   */
  public int m_rc = StorageRequest.defaultResultCode;

  /*
   * defaultResultCode
   */
  protected static int defaultResultCode = -1;

  /*
   * A vector of Integers for get or STAttributes for set
   */
  public Vector m_data;

  /*
   * A vector of STAttributes
   */
  public Vector m_response;

  /*
   * Integer keys of the queried attributes whose checksum showed them unchanged
   */
  public Vector m_unchangedAttributeKeys;

  /*
   * The user whose attributes are asked for, or null for the logged-in user
   */
  public STUser m_stUser;

  /*
  * Constructor, all attributes are required
  */
  public StorageRequest(Integer requestId, short type, Vector keys, STUser stUser)
  {
    this.m_requestId = requestId;
    this.m_type = type;
    this.m_data = keys;
    this.m_stUser = stUser;
    // Starts the expiry clock. StorageImpl restarts it for pending requests when the service
    // becomes available.
    m_issueTime = System.currentTimeMillis();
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

      m_response = vector;
    }

  }

  /**
  * Reading of an incoming NDR message into appropriate components.
  *
  * @param in STream containing message.
  * @exception IOException Problem decoding message.
  */
  public void readResponse (NdrInputStream in) throws java.io.IOException
  {
    // get the result code
    m_rc = in.readInt();
    
    // type must already be set. The result code is read for every type, but only queries carry an
    // attribute list after it.
    switch (m_type)
    {
      case StorageImpl.VPCONFIG_STORAGE_GET:
        
        // read the actual attributes
        readAttributes(in);
        // then the keys that a checksum showed unchanged, if the reply has them
        if (in.available() > 0) {
          m_unchangedAttributeKeys = new Vector();
          for (int n = in.readInt(); n > 0; n--)
            m_unchangedAttributeKeys.addElement(new Integer(in.readInt()));
        }
        break;

      case StorageImpl.VPCONFIG_STORAGE_SET:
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
  public void writeToStream (NdrOutputStream out) throws java.io.IOException
  {
    // write out the requestid 
    out.writeInt(m_requestId);

    // write out the key list length
    out.writeInt(m_data.size());
    // Wire order is request id, count, then the items. An empty list makes firstElement throw
    // NoSuchElementException. Every element must have the first element's type, or a
    // ClassCastException follows.
    Enumeration e = m_data.elements();

    // either integer keys or attributes
    if (m_data.firstElement() instanceof Integer)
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
