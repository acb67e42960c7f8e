package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One storage get or set, holding the keys or attributes sent, the reply code, and for gets the
 * attributes returned.
 */
public class StorageRequest
{
    //==========================================================
    //
    // StorageRequest fields
    //
    //==========================================================

    public Integer                   m_requestId;
    public short                     m_type;
    public int                       m_rc;
    public Vector                    m_data;
    public Vector                    m_response;
    public long                      m_issueTime;
    protected static int             NOT_HANDLED   = -1;
    STUser  					     m_stUser;
    
    // -----------------------------------------------------------
    // Other instance fields
    // -----------------------------------------------------------

    private Logger m_logger =  Logger.getLogger("com.pelrara.sametime.storagesa");
    

    //==========================================================
    //
    // StorageRequest methods
    //
    //==========================================================

    /**
     * Create a particular storage request.
     * 
     * @param requestId The id of the request.
     * @param type The type of storage request coded as a VPConfig message id.
     * @param data The attribute keys or attributes of the request.
     * @param stUser The user the request is made for.
     */
    public StorageRequest(Integer requestId, short type, Vector data, STUser stUser)
    {
        m_requestId       = requestId;
        // Stays NOT_HANDLED (-1) until a reply is read or channelDestroyed sets an error code.
        m_rc              = NOT_HANDLED;
        m_type            = type;
        m_data            = data;
        m_issueTime       = System.currentTimeMillis();
        m_stUser          = stUser;
    }

    /**
     * Write the contents of the storageRequest to an ndr stream.
     * 
     * @param ndrStream The ndr stream to which we write data.
     */
    public void writeToStream(NdrOutputStream ndrStream) throws IOException
    {
        // Write order is request id, then the user id if a user is set, then count, then entries.
        // Writing the user id only when present changes the message layout, so the server must be
        // able to tell the two forms apart.
        ndrStream.writeInt(m_requestId);
        if(null !=m_stUser)
    	{
    		 m_stUser.getId().dump(ndrStream);
    	}
        ndrStream.writeInt(m_data.size());
        Enumeration enumeration = m_data.elements();
        // The first element decides how every entry is encoded, so the list must be all Integer
        // keys or all STAttribute objects. An empty list makes firstElement throw.
        if(m_data.firstElement() instanceof Integer)
        {
            while (enumeration.hasMoreElements())
            {
                ndrStream.writeInt(((Integer)enumeration.nextElement()).intValue());
            }
        }
        else
        {
            while (enumeration.hasMoreElements())
            {
               STAttribute attrib = (STAttribute)enumeration.nextElement();
               attrib.dump(ndrStream,true);
            }
        }
    }

    
    /**
     * Read the contents of a storageRequest response from an ndr stream.
     * 
     * @param ndrStream The ndr stream from which we read data.
     */
    public void readResponse(NdrInputStream ndrStream) throws IOException
    {
        // Every reply starts with the request id, which the executer has already read, followed by
        // the result code read here.
        m_rc = ndrStream.readInt();
        switch (m_type)
        {
            case StorageExecuter.VPCONFIG_STORAGE_GET:
               readGetResponse(ndrStream);
               break;
            case StorageExecuter.VPCONFIG_STORAGE_SET:
               // A set reply carries nothing after the code.
               break;
        	default:
            	if(m_logger.isLoggable(Level.WARNING))
            	{
        			m_logger.warning(this + "Unknown type. can not read data from input stream");
        		}
        }
    }

    private void readGetResponse(NdrInputStream ndrStream) throws IOException
    {
    	int size = ndrStream.readInt();
        // A count of zero or less leaves m_response null, not an empty Vector. generateDiffList
        // handles that null.
        if (size > 0)
        {
        	Vector attributeList = new Vector();
        	for (int i = 0; i < size; i++) 
        	{
                attributeList.addElement(new STAttribute(ndrStream));
        	}
            m_response = attributeList;
        }
    }
    
   /*
    * Reads a list of attribute keys into the response.
    */
    private void readResponseList(NdrInputStream ndrStream) throws IOException
    {
    	int size = ndrStream.readInt();
        if (size > 0)
        {
        	Vector deferredAttributeList = new Vector();
        	for (int i = 0; i < size; i++) 
        	{
        		int key = ndrStream.readInt();
        		deferredAttributeList.addElement(new Integer(key));
        	}
            m_response = deferredAttributeList;
        }
    }
}
