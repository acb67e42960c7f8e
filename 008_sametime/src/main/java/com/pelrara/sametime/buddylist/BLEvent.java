package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * Buddy list event. Ids 10 and 11 ask BLServiceImpl to get and to set the list; the answers it
 * sends carry the list read back (103, 105) or the storage result code (104).
 */
public class BLEvent extends STEvent
{
  /**
   * Null unless made with the BL constructor; m_reason is 0 unless made with the reason
   * constructor.
   */
  private BL m_bl;
  private int m_reason;

  public BLEvent(Object source, int id)
  {
    super(source, id);
  }

  public BLEvent(Object source, int id, BL bl)
  {
    super(source, id);
    m_bl = bl;
  }

  public BLEvent(Object source, int id, int reason)
  {
    super(source, id);
    m_reason = reason;
  }

  public BL getBL()
  {
    return m_bl;
  }

  public int getReason()
  {
    return m_reason;
  }
}
