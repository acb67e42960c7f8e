/*
 * Holds an identifier as an id string plus a community name, compared and hashed either exactly or
 * ignoring case depending on the global StaticProps.m_bCaseSensitive flag. Both strings are
 * interned when built and when loaded, so two ids made from equal strings hold the same references
 * and equals can return on reference identity alone. dump and load write and read the two strings
 * in the same order.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.StaticProps;

public class STId implements java.io.Serializable
{
    private String m_id;
    private String m_communityName;

    /**
     * Null strings are kept as null, since intern cannot be called on them.
     */
    public STId(String id, String communityName)
    {
	if (id != null)
	    m_id = id.intern();
	else
	    m_id = null;

	if (communityName != null)
	    m_communityName = communityName.intern();
	else
	    m_communityName = null;
    }

    public STId(NdrInputStream inStream) throws java.io.IOException
    {
	load(inStream);
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof STId))
	    return false;

	STId id = (STId)obj;
	// Identity shortcut
     	if (m_id == id.m_id && m_communityName == id.m_communityName)
	    return true;
	else if (StaticProps.m_bCaseSensitive) {
	    return m_id.equals(id.m_id) && 
		m_communityName.equals(id.m_communityName);
	} else {
	    return m_id.equalsIgnoreCase(id.m_id) &&
		m_communityName.equalsIgnoreCase(id.m_communityName);
	}
    }

    /**
     * In the case-insensitive mode both parts are lowercased first, so ids that equalsIgnoreCase
     * treats as equal get the same hash. The flag must not change while ids sit in hashed
     * collections.
     */
    public int hashCode()
    {
	if (StaticProps.m_bCaseSensitive) {
	    return m_id.hashCode() | m_communityName.hashCode();
	} else {
	    return m_id.toLowerCase().hashCode() 
		| m_communityName.toLowerCase().hashCode();
	}
    }

    public String getId() { return m_id; }

    public String getCommunityName() { return m_communityName; }

    public void dump(com.pelrara.sametime.core.util.NdrOutputStream outStream) 
      throws java.io.IOException {
	outStream.writeUTF(m_id);
	outStream.writeUTF(m_communityName);
    }

    /**
     * Reads id then community, the order dump writes them, and interns each one like the
     * constructor does.
     */
    protected void load(com.pelrara.sametime.core.util.NdrInputStream inStream)
      throws java.io.IOException {
	m_id = inStream.readUTF();
	if (m_id != null) 
	    m_id = m_id.intern();
	m_communityName = inStream.readUTF();
	if (m_communityName != null) 
	    m_communityName = m_communityName.intern();
    }

    public String toString()
    {
	return "{" + m_id + "," + m_communityName + "}";
    }
}
