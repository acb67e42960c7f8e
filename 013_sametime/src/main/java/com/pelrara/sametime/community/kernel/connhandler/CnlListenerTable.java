package com.pelrara.sametime.community.kernel.connhandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The listeners of the channels of one connection, by channel id.
 */
class CnlListenerTable {
   private Hashtable m_listeners = new Hashtable();

   synchronized void setListenerForCnl(int cnlId, CnlMsgListener listener) {
      // One listener per channel; setting another replaces the first.
      m_listeners.put(new Integer(cnlId), listener);
   }

   synchronized void removeListenerForCnl(int cnlId) {
      m_listeners.remove(new Integer(cnlId));
   }

   synchronized CnlMsgListener getListenerForChannel(int cnlId) {
      return (CnlMsgListener)m_listeners.get(new Integer(cnlId));
   }

   /**
    * Removes every channel of the listener.
    */
   synchronized void removeListener(CnlMsgListener listener) {
      // Ids are gathered first and removed afterwards, so the table is not changed while its keys
      // are being enumerated.
      Vector ids = new Vector();
      for (Enumeration e = m_listeners.keys(); e.hasMoreElements();) {
         Object id = e.nextElement();
         // Matches by identity, not by equals.
         if (m_listeners.get(id) == listener)
            ids.addElement(id);
      }
      for (int i = 0; i < ids.size(); i++)
         m_listeners.remove(ids.elementAt(i));
   }

   /**
    * Groups channel ids by their listener; ids without a listener are left out.
    * @return listener -> Vector of channel ids (Integer)
    */
   synchronized Hashtable splitChListByListener(int[] channels) {
      // With channels {5, 7, 9}, where 5 and 9 belong to A and 7 has no listener, the result is {A
      // -> [5, 9]}, in input order.
      Hashtable result = new Hashtable();
      for (int i = 0; i < channels.length; i++) {
         Integer id = new Integer(channels[i]);
         Object listener = m_listeners.get(id);
         if (listener == null)
            continue;
         Vector ids = (Vector)result.get(listener);
         if (ids == null) {
            ids = new Vector();
            result.put(listener, ids);
         }
         ids.addElement(id);
      }
      return result;
   }
}
