/*
 * Races two HttpConnection variants to the same server and keeps whichever answers first: one
 * built with the current STURLConnection preference and one with the opposite setting. The
 * preferred one gets a head start of the configured timeout before the other is sent. While
 * racing, this object is the listener for both; the winner is then handed to the caller's
 * listener, and the loser is destroyed. The caller blocks in getFastestConnection on this object's
 * monitor, and the response and failure callbacks set the winner and notify it.
 */
package com.pelrara.sametime.stlinks.client;

import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.stlinks.MessageTypes;

public class ConnectionInitializer implements HttpConnectionListener
  {
    /**
     * Updated to the winning connection's kind, so later getHttpConnection calls and races start
     * with whichever kind worked last.
     */
    private boolean m_prefereSTURLConnection;
    private int m_timeoutBetweenConnections;
    private HttpConnectionListener m_connectionListener;
    private boolean m_connectionFailed = false;
    private HttpConnection m_winningHttpConnection;
    private HttpConnection m_URLConnection;
    private static final String CLIENT_ID = "Client_ID";
    /**
     * Static, so each new instance replaces the id used by all instances.
     */
    private static String m_clientId;
    private float m_clientVersion;

    public ConnectionInitializer(boolean prefereSTURL,
                                 int timeoutBetweenConnections,
                                 float clientVersion)
    {
       m_prefereSTURLConnection = prefereSTURL;
       m_timeoutBetweenConnections = timeoutBetweenConnections;
       m_clientVersion = clientVersion;
       m_clientId = Long.toString(RandomGenerator.getRandomGenerator().nextLong());
       com.pelrara.sametime.core.util.Debug.println(3, "Unique Client Id : " + m_clientId);
    }


    public HttpConnection getHttpConnection(HttpConnectionListener listener, String addr, int n, String url)
    {
         return new HttpConnection(listener, addr, n, url,  m_prefereSTURLConnection);
    }

    // Sends the message on both connection kinds and returns the first one that answers
    public synchronized HttpConnection  getFastestConnection(HttpConnectionListener listener, String addr, int n, String url,
                                               byte[] bs)
    {
        // Per-race state is reset so a previous winner or failure does not end this race early.
        m_connectionListener = listener;
        m_winningHttpConnection = null;
        m_connectionFailed = false;
        com.pelrara.sametime.core.util.Debug.println(3, "ConnectionInitializer.getFastestConnection: Timeout between connections is equivalent " + m_timeoutBetweenConnections);
        HttpConnection netCon = new HttpConnection(this, addr, n, url, m_prefereSTURLConnection);
        HttpConnection ststCon = new HttpConnection(this, addr, n, url, !m_prefereSTURLConnection);
        // m_URLConnection is always the connection built with the STURLConnection flag false, and
        // it is the fallback when both connections fail.
        if (m_prefereSTURLConnection) {
            m_URLConnection =  ststCon;
        } else {
            m_URLConnection = netCon;
        }
        netCon.setRequestProperoty(CLIENT_ID, m_clientId);
        ststCon.setRequestProperoty(CLIENT_ID, m_clientId);
        String sversionstring = Float.toString(m_clientVersion);
        netCon.setRequestProperoty(MessageTypes.CLIENT_VERSION_HEADER, sversionstring);
        ststCon.setRequestProperoty(MessageTypes.CLIENT_VERSION_HEADER, sversionstring);
        netCon.sendMessage(bs);
        com.pelrara.sametime.core.util.Debug.println(4, "Sent message on connection 1");
        try {
           // wait releases the monitor, so responseReceived or connectionFailed can set the winner
           // during the head start.
           wait(m_timeoutBetweenConnections);
        } catch (InterruptedException e) {
        }
        // The second connection is only tried if the preferred one has not answered within the
        // timeout.
        if (null == m_winningHttpConnection) {
          ststCon.sendMessage(bs);
          com.pelrara.sametime.core.util.Debug.println(4, "Sent message on connection 2");
        }
        // Looping guards against timeouts and spurious wakeups; only a winner being set ends the
        // wait.
        while (null == m_winningHttpConnection) {
            try {
               wait(m_timeoutBetweenConnections);
            } catch (InterruptedException e) {
            }
        }
        if (m_winningHttpConnection == netCon) {
          ststCon.destroy();
        } else if (m_winningHttpConnection == ststCon) {
          netCon.destroy();
        }
        com.pelrara.sametime.core.util.Debug.println(3, "Winning Connection using STURLConnection : " +
              m_winningHttpConnection.isUsingSTURLConnection());
        // Client_ID is needed only for the racing request and is removed from the connection
        // returned.
        m_winningHttpConnection.removeRequestProperoty(CLIENT_ID);
        return m_winningHttpConnection;
    }


    public synchronized void responseReceived(byte bytes[], HttpConnection winner)
    {
      // Only the first response wins; a later response from the losing connection is dropped here.
      if( null == m_winningHttpConnection ) {
          m_winningHttpConnection = winner;
          m_prefereSTURLConnection = winner.isUsingSTURLConnection();
          // The listener is switched before forwarding, so later responses go straight to the
          // caller's listener instead of back here.
          m_winningHttpConnection.setHttpConnectionListener(m_connectionListener);
          m_connectionListener.responseReceived(bytes, winner);
          notify();
      }
    }

    public synchronized void connectionFailed(HttpConnection conn)
    {
      // Failures that arrive after a winner has been chosen are ignored.
      if ( null == m_winningHttpConnection) {
          com.pelrara.sametime.core.util.Debug.println(4, "ConectionInitalizer, Connection Failed:" + conn.toString());
          // The first failure is only recorded; a second one means both attempts failed, so the
          // non-STURL connection is picked and the waiting caller is woken.
          if(!m_connectionFailed) {
              m_connectionFailed = true;
          } else {
              // Both connections failed: fall back to the plain URL connection
              m_winningHttpConnection = m_URLConnection;
              m_URLConnection.setHttpConnectionListener(m_connectionListener);
              m_prefereSTURLConnection = false;
              notify();
          }
      }
    }
}
