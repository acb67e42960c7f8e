package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.CCUtil;
import com.ibm.commerce.collaboration.cc.st.common.ECommerceConstants;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageService;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class CCMyQueues
 * Holds the store's queues from the agent's queue configuration (QUEUES/QUEUE elements), this
 * agent's preferred queues (kept in the storage service), the members waiting in each queue and
 * the queue currently selected in the queue table. A configuration with no queues is the single
 * queue case: every queue counts as current and as this agent's.
 */
public class CCMyQueues implements ECommerceConstants
{
  private static final STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("CCMyQueues");

  private AgentManager _agent = null;
  private Vector _vQueues = new Vector();          // CCQueue, in configuration order
  private Hashtable _htQueues = new Hashtable();   // queue id -> CCQueue
  private Hashtable _htCSRNames = new Hashtable(); // CSR id -> CSR name
  private Vector _vPreferred = new Vector();       // preferred queue ids
  private Hashtable _htUsers = new Hashtable();    // queue id -> Vector of member ids
  /**
   * null means no queue is selected. An unknown id stands for the default queue.
   */
  private String _currentQueue = null;
  /**
   * Request ids of the pending query and store. Replies with other ids are ignored.
   */
  private Integer _queryId = null;
  private Integer _storeId = null;

  public CCMyQueues(AgentManager agent)
  {
    _agent = agent;
    initQueueList();
  }

  private void initQueueList()
  {
    // A missing, empty or unparsable configuration leaves no queues, which is the single-queue
    // case.
    String sCfg = _agent.getQueueConfiguration();
    if (sCfg == null || sCfg.equals(""))
      return;

    Document doc = _agent.getCCXMLCenter().getXMLDocumentFromString(sCfg);
    if (doc == null)
      return;

    NodeList nlQueue = doc.getElementsByTagName(CC_XML_QUEUE);
    for (int idx = 0; idx < nlQueue.getLength(); idx++)
    {
      Element elQueue = (Element)nlQueue.item(idx);
      String sId = CCUtil.decode(elQueue.getAttribute(CC_XML_QUEUE_ID));
      // Queue elements without an id are skipped.
      if (sId == null || sId.equals(""))
        continue;
      String sCSRs = null;
      // When the all-CSRs flag is set, the queue gets CC_QUEUE_ALL_CSRS instead of a CSR list.
      if (CC_XML_VALUE_1.equals(elQueue.getAttribute(CC_XML_QUEUE_ALLCSR)))
      {
        sCSRs = CC_QUEUE_ALL_CSRS;
      }
      else
      {
        // The queue's CSRs become a comma separated id list, as CCQueue matches them.
        StringBuffer sbCSRs = new StringBuffer();
        NodeList nlCSR = elQueue.getElementsByTagName(CC_XML_CSR);
        for (int n = 0; n < nlCSR.getLength(); n++)
        {
          Element elCSR = (Element)nlCSR.item(n);
          String sCSRId = CCUtil.decode(elCSR.getAttribute(CC_XML_CSR_ID));
          // CSRs without an id are left out. A CSR without a name is shown by its id.
          if (sCSRId == null || sCSRId.equals(""))
            continue;
          if (sbCSRs.length() > 0)
            sbCSRs.append(CC_STRING_COMMA);
          sbCSRs.append(sCSRId);
          String sCSRName = CCUtil.decode(elCSR.getAttribute(CC_XML_CSR_NAME));
          _htCSRNames.put(sCSRId, (sCSRName == null || sCSRName.equals("")) ? sCSRId : sCSRName);
        }
        sCSRs = sbCSRs.toString();
      }
      CCQueue q = new CCQueue(sId,
                              CCUtil.decode(elQueue.getAttribute(CC_XML_QUEUE_NAME)),
                              CCUtil.decode(elQueue.getAttribute(CC_XML_QUEUE_DESC)),
                              sCSRs);
      DIAGNOSTICS.traceOutput("add queue:" + sId + "||" + q.getName() + "||" + sCSRs);
      // A repeated queue id is listed once, at its first place in the order.
      if (_htQueues.get(sId) == null)
        _vQueues.addElement(q);
      _htQueues.put(sId, q);
    }
  }

  public boolean isSingleQueue()
  {
    return _vQueues.isEmpty();
  }

  public Vector getAllQueues()
  {
    // A copy, so callers cannot change the list this object keeps.
    return (Vector)_vQueues.clone();
  }

  /** The queues this agent (USER_ID) is assigned to. */
  public Vector getAssignedQueues2()
  {
    Vector v = new Vector();
    for (int i = 0; i < _vQueues.size(); i++)
    {
      CCQueue q = (CCQueue)_vQueues.elementAt(i);
      if (q.isAssignedQueue(_agent.getMyUserId()))
        v.addElement(q);
    }
    return v;
  }

  /** The preferred queues that the configuration still holds, in configuration order. */
  public Vector getPreferredQueues2()
  {
    Vector v = new Vector();
    for (int i = 0; i < _vQueues.size(); i++)
    {
      CCQueue q = (CCQueue)_vQueues.elementAt(i);
      // Stored ids that the configuration no longer holds are left out.
      if (_vPreferred.contains(q.getId()))
        v.addElement(q);
    }
    return v;
  }

  public boolean isPreferredQueue(String sQueueId)
  {
    return _vPreferred.contains(sQueueId);
  }

  /**
   * Asks the storage service for the stored preferred queues; attrQueried takes the reply.
   */
  public void refreshPreferredQueues()
  {
    StorageService storage = _agent.getStorageService();
    // Without a storage service, the preferred queues stay as they are.
    if (storage != null)
      _queryId = storage.queryAttr(ATTR_CSR_PREFERRED_QUEUES);
  }

  /**
   * Keeps the queue ids as the preferred queues, and stores them in the storage service.
   */
  public void setPreferredQueues(Vector vQueueIds)
  {
    // Copied, so later changes to the caller's Vector do not reach the preferences. They are kept
    // at once, before the store is confirmed.
    _vPreferred = (Vector)vQueueIds.clone();
    // Ids are joined with CC_STRING_COMMA between them and none after the last, as attrQueried
    // splits them.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < _vPreferred.size(); i++)
    {
      if (i > 0)
        sb.append(CC_STRING_COMMA);
      sb.append((String)_vPreferred.elementAt(i));
    }
    StorageService storage = _agent.getStorageService();
    if (storage != null)
      _storeId = storage.storeAttr(new STAttribute(ATTR_CSR_PREFERRED_QUEUES, sb.toString()));
  }

  public void attrQueried(StorageEvent event)
  {
    // Only the reply to the last query is taken. Clearing the id makes a repeated reply be
    // ignored.
    if (_queryId == null || !_queryId.equals(event.getRequestId()))
      return;
    _queryId = null;
    // A failed query leaves the previous preferences in place.
    if (event.getRequestResult() != 0 || event.getAttrList() == null)
    {
      DIAGNOSTICS.traceOutput("attrQueried(): failed with: " + event.getRequestResult());
      return;
    }
    Vector vPreferred = new Vector();
    for (int i = 0; i < event.getAttrList().size(); i++)
    {
      STAttribute attr = (STAttribute)event.getAttrList().elementAt(i);
      // Other attributes, and an attribute without a value, are skipped.
      if (attr.getKey() != ATTR_CSR_PREFERRED_QUEUES || attr.getValue() == null)
        continue;
      StringTokenizer st = new StringTokenizer(attr.getString(), CC_STRING_COMMA);
      while (st.hasMoreTokens())
        vPreferred.addElement(st.nextToken().trim());
    }
    // Replaced whole. A reply without the attribute empties the preferences.
    _vPreferred = vPreferred;
  }

  public void attrStored(StorageEvent event)
  {
    if (_storeId == null || !_storeId.equals(event.getRequestId()))
      return;
    _storeId = null;
    if (event.getRequestResult() != 0)
      DIAGNOSTICS.traceOutput("attrStored(): failed with: " + event.getRequestResult());
  }

  public String getQueueName(String sQueueId)
  {
    // The id is trimmed before the lookup. A null or unknown id gives "".
    CCQueue q = (sQueueId == null) ? null : (CCQueue)_htQueues.get(sQueueId.trim());
    return (q == null) ? "" : q.getName();
  }

  /** The id of the first queue with the name, or "" when none has it. */
  public String getQueueId(String sQueueName)
  {
    for (int i = 0; i < _vQueues.size(); i++)
    {
      CCQueue q = (CCQueue)_vQueues.elementAt(i);
      if (q.getName().equals(sQueueName))
        return q.getId();
    }
    return "";
  }

  /** The names of the CSRs assigned to the queue, comma separated. */
  public String getAssignedCSRs(String sQueueId)
  {
    CCQueue q = (CCQueue)_htQueues.get(sQueueId);
    if (q == null)
      return "";
    // The all-CSRs case shows one label from the resource bundle instead of names.
    if (q.getCSRs().equals(CC_QUEUE_ALL_CSRS))
      return _agent.getResourceBundle().getProperty("MonitoringQueueTableAllCSRs", "VALUE NOT FOUND");
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(q.getCSRs(), CC_STRING_COMMA);
    while (st.hasMoreTokens())
    {
      String sId = st.nextToken();
      if (sb.length() > 0)
        sb.append(CC_STRING_COMMA).append(CC_STRING_SPACE);
      sb.append((String)_htCSRNames.get(sId));
    }
    return sb.toString();
  }

  /** A queue id that the configuration does not hold, or none; such members count under "0". */
  public boolean isUnknownQueue(String sQueueId)
  {
    // CC_QUEUE_DEFAULT_QUEUEID counts as unknown itself, so it and every other unknown id share
    // one count.
    return sQueueId == null || sQueueId.trim().equals("")
      || sQueueId.equals(CC_QUEUE_DEFAULT_QUEUEID) || _htQueues.get(sQueueId.trim()) == null;
  }

  public void setCurrentQueue(String sQueueId)
  {
    _currentQueue = sQueueId;
  }

  public boolean isCurrentQueue(String sQueueId)
  {
    // With no configured queues, every queue is current.
    if (isSingleQueue())
      return true;
    if (_currentQueue == null)
      return false;
    // When the current queue is unknown, every unknown id matches it, as their members share the
    // default count.
    if (isUnknownQueue(_currentQueue))
      return isUnknownQueue(sQueueId);
    return _currentQueue.equals(sQueueId);
  }

  /** Whether the current queue is one this agent is assigned to, so that it may serve from it. */
  public boolean isInMyQueue()
  {
    if (isSingleQueue())
      return true;
    if (_currentQueue == null)
      return false;
    // An unknown current queue is looked up as the default queue id. If no queue has that id, the
    // agent is not in it.
    CCQueue q = (CCQueue)_htQueues.get(isUnknownQueue(_currentQueue) ? CC_QUEUE_DEFAULT_QUEUEID : _currentQueue);
    return q != null && q.isAssignedQueue(_agent.getMyUserId());
  }

  private String getCountingQueue(String sQueueId)
  {
    // Key of a member list: the trimmed id, or the default id for unknown ones. For example, " 5 "
    // counts under "5" when queue 5 is configured.
    return isUnknownQueue(sQueueId) ? CC_QUEUE_DEFAULT_QUEUEID : sQueueId.trim();
  }

  /**
   * Counts the member as waiting in the queue, and no more in sFromQueue (when not null).
   */
  public void addUserInQueue(Integer nMemberId, String sQueueId, String sFromQueue)
  {
    // A moved member is taken out of its old queue first, so it is counted once across the two.
    if (sFromQueue != null)
      removeUserInQueue(nMemberId, sFromQueue);
    String sKey = getCountingQueue(sQueueId);
    Vector vUsers = (Vector)_htUsers.get(sKey);
    if (vUsers == null)
    {
      vUsers = new Vector();
      _htUsers.put(sKey, vUsers);
    }
    // A member already counted in the queue is not added twice.
    if (!vUsers.contains(nMemberId))
      vUsers.addElement(nMemberId);
  }

  public void removeUserInQueue(Integer nMemberId, String sQueueId)
  {
    Vector vUsers = (Vector)_htUsers.get(getCountingQueue(sQueueId));
    // Removing a member that is not counted there does nothing.
    if (vUsers != null)
      vUsers.removeElement(nMemberId);
  }

  public int getUserCount(String sQueueId)
  {
    Vector vUsers = (Vector)_htUsers.get(getCountingQueue(sQueueId));
    // A queue that has never had a member counts 0.
    return (vUsers == null) ? 0 : vUsers.size();
  }
}
