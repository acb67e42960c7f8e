package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A message of the login attribute channel. A publish request holds the request id, the
 * attribute id and the value; a remove request the request id and the attribute id; a response
 * the request id and the status.
 */
class LoginAttributeMessage
{
   private short m_msgType;
   private int m_requestId;
   private int m_attributeId;
   private byte[] m_value;
   private int m_status;

   /**
    * Builds a request. The value is written only for a publish and may be null.
    */
   LoginAttributeMessage(short msgType, int requestId, int attributeId, byte[] value)
   {
      m_msgType = msgType;
      m_requestId = requestId;
      m_attributeId = attributeId;
      m_value = value;
   }

   /** Reads a response; a response that cannot be read has status -1. */
   LoginAttributeMessage(short msgType, NdrInputStream in)
   {
      m_msgType = msgType;
      try {
         m_requestId = in.readInt();
         // The status follows the request id; if the stream ends between them, the id already read
         // is kept with status -1.
         m_status = in.readInt();
      }
      catch (IOException e) {
         m_status = -1;
      }
   }

   /**
    * Writes a request; the status is never written.
    */
   void dump(NdrOutputStream out) throws IOException
   {
      out.writeInt(m_requestId);
      out.writeInt(m_attributeId);
      // A remove ends after the attribute id. A null value goes out as an empty byte array.
      if (m_msgType == LoginAttributeImpl.CHAN_PUBLISH_SEND) {
         out.writeBytes(m_value != null ? m_value : new byte[0]);
      }
   }

   short getMsgType()
   {
      return m_msgType;
   }

   int getRequestId()
   {
      return m_requestId;
   }

   int getAttributeId()
   {
      return m_attributeId;
   }

   byte[] getValue()
   {
      return m_value;
   }

   int getStatus()
   {
      return m_status;
   }
}
