/*
 * Holds one queue's id, name and description, plus its CSR list: either comma-separated CSR ids or
 * the marker "_ALL_". It answers whether a given CSR belongs to the queue.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

/**
 * CCQueue.java
 * 
 */

public class CCQueue
{

	/**
	 * class-level description and copyright constant
	 */
	public static final String COPYRIGHT =
	  "(c) Copyright International Business Machines Corporation 1996,2006";
	private String _id = "";
	private String _Desc = "";
	private String _CSRs = "";
	private String _Name = "";

	public CCQueue(String sQId, String sQName, String sQDesc, String sCSRs)
	{
		_id = sQId;
		_Desc = sQDesc;
		_Name = sQName;
		// A null CSR list leaves _CSRs as the empty string, so isAssignedQueue is false for every
		// id.
		if (sCSRs != null && sCSRs.equals("_ALL_"))
		{
			_CSRs = "_ALL_";
		}
		else if (sCSRs != null)
		{
			_CSRs = sCSRs;
		}

	}

	public String getCSRs()
	{
		return _CSRs;
	}
	public String getDesc()
	{
		return _Desc;
	}
	public String getId()
	{
		return _id;
	}
	public String getName()
	{
		return _Name;
	}
	/**
	 * Example: with _CSRs "12,34", id "3" becomes ",3,", which is not found in ",12,34,", so the
	 * result is false. Id "34" matches. A null or blank id is true only when the list is "_ALL_".
	 */
	public boolean isAssignedQueue(String sCSRId)
	{
		if (_CSRs != null && _CSRs.equals("_ALL_"))
		{
			return true;
		}
		// the CSR list is comma separated; wrap both sides in commas for an exact match
		if (_CSRs != null
			&& sCSRId != null
			&& !sCSRId.trim().equals("")
			&& (new StringBuffer(",").append(_CSRs).append(",").toString())
				.indexOf(new StringBuffer(",").append(sCSRId).append(",").toString())
				!= -1)
			return true;
		return false;

	}

}
