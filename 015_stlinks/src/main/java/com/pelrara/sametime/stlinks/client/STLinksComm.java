package com.pelrara.sametime.stlinks.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is singleton that contains the actual communication
 * connection with the server.
 *
 */
public class STLinksComm implements STCommBaseListener, Runnable
{
	/************************************************************************/
	// Variables:
	//

	private static STLinksComm c_STLinksComm = new STLinksComm();	// singleton

	// System:
	private Vector				m_applets;							// STLinksApplets that are registered
	private STLinksApplet		m_activeApplet;						// points to the applet that has the active comm connection
	private STLinksApplet		m_mtgUpgradeOriginator;
	private long				m_lastKeepAlive;					// Netscape only - time of last keepAlive() msg
	private boolean				m_receivedKeepAlive	= false; // true when keep alive thread has been activated

	private Thread m_keepAliveThread; // Netscape only - keepalive thread

	/************************************************************************/
	// Methods:
	//

	/**
	 * singleton, must get an instance via getSTLinksComm method.
	 */
	protected STLinksComm(){
		m_applets 				  = new Vector();
		m_activeApplet 		      = null;
		m_mtgUpgradeOriginator	  = null;
		
		// The watchdog thread runs only on a Netscape VM. Elsewhere run() never executes, and
		// keepAlive() just records the time.
		if (System.getProperty("java.vendor").indexOf("Netscape") != -1)
	      {
	         // Netscape only - start the keep alive watchdog thread in the lowest priority
	         m_keepAliveThread = new Thread(this);
	         m_keepAliveThread.setPriority(Thread.MIN_PRIORITY);
	         m_keepAliveThread.start();
	      }
		
	}

	/**
	 * returns the applet singleton
	 */
	public static STLinksComm getSTLinksComm(){
		return c_STLinksComm;
	}

	/**
	 * registers an STLinksApplet, the first registered applet
	 * is the only comm connection, all other applets piggy back on this
	 * connection (need to call connect() for all later applets
	 */
	public synchronized void registerApplet(STLinksApplet applet){
		// Only the first registered applet's comm base gets this listener, so each server message
		// arrives here once, whatever the number of applets.
		if(m_applets.isEmpty()){
			m_activeApplet = applet;
			m_activeApplet.getCommBase().addSTCommBaseListener(this);
		}
		m_applets.addElement(applet);
	}

	/**
	 * unregisters an STLinksApplet, and possibly does cleanup work
	 */
	public synchronized void unregisterApplet(STLinksApplet applet){
		// The applet is removed before the hand-over below, so firstElement() can never return the
		// departing applet.
		m_applets.removeElement(applet);
		if(applet == m_activeApplet){
			// The departing applet's connection is stopped and unhooked first. The next applet in
			// registration order then takes over and reconnects.
			applet.getCommBase().stop();
			applet.getCommBase().removeSTCommBaseListener(this);
			if(!m_applets.isEmpty()){
				m_activeApplet = (STLinksApplet)m_applets.firstElement();
				m_activeApplet.getCommBase().addSTCommBaseListener(this);
				m_activeApplet.connect();
			}
			else
				m_activeApplet = null;
		}
		if(applet == m_mtgUpgradeOriginator)
			m_mtgUpgradeOriginator = null;
	}

	/**
	 * gets the applet that has the comm connection.
	 */
	public synchronized STLinksApplet getActiveApplet(){
		return m_activeApplet;
	}

	/**
	 * gets the applet that is used for the chat service
	 */
	public synchronized STLinksApplet getChatApplet(){
		Enumeration e = m_applets.elements();
		while(e.hasMoreElements()){
			STLinksApplet a = (STLinksApplet)e.nextElement();
			if(a.isChatApplet())
				return a;
		}
		return null;
	}

	/**
	 * sets the org session window in case of an incomming meeting upgrade
	 */
	public void setMtgUpgradeOriginator(STLinksApplet origSession){
		m_mtgUpgradeOriginator = origSession;
	}

	/**
	 * gets the origin session in case of an incomming meeting upgrade
	 */
	public STLinksApplet getMtgUpgradeOriginator(){
		// When no originator is set, the active applet handles the upgrade. Unlike the other
		// accessors, this one is not synchronized.
		if(m_mtgUpgradeOriginator == null)
			return m_activeApplet;
		else
			return m_mtgUpgradeOriginator;
	}

	/**
	 * msgReceived
	 */
	public synchronized void msgReceived(short msgType, byte[] data){
	   Debug.println("====> " + msgType);

	   Vector v = new Vector();
	   try{
		   DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		   // The payload is a run of readUTF strings, each a 2-byte length plus modified UTF-8. If
		   // it is truncated, the IOException ends the loop, and the strings read so far are still
		   // dispatched.
		   while(dis.available() > 0){
			   v.addElement(dis.readUTF());
		   }
	   }
	   catch(IOException e){
		   e.printStackTrace();
	   }

	   String[] mparams = new String[v.size()];
	   v.copyInto(mparams);

	   // Dispatch order is every registered applet, then SessionCreator, then Place, all while
	   // holding this object's lock.
	   Enumeration e = m_applets.elements();
	   while(e.hasMoreElements())
		   ((STLinksApplet)e.nextElement()).msgReceived(msgType, mparams);
	   SessionCreator.getSessionCreator().msgReceived(msgType, mparams);
	   Place.placeMsgReceived(msgType, mparams);
	}

	/**
	 * The keepAlive() method sets the time of last keep alive and
	 * a boolean flag that keep alive was received.
	 */
	public void keepAlive(){
      // Netscape only - record time of keep alive message dispatched to STLinksApplet
      m_lastKeepAlive = System.currentTimeMillis();
      m_receivedKeepAlive = true;
	}

	/**
	 * The thread checks the message pump activity in a predetermined inteval.
	 * If no keep alive was received for the interval duration while the message
	 * pump is running, 100% CPU is assumed and a restart of the message pump is initiated.
	 */
	public void run(){
		// 500 ms is both the sleep period and the longest allowed gap between keep alives while
		// the comm base is running.
		long KEEP_ALIVE_INTERVAL = 500;
		// This sets m_receivedKeepAlive, so checking starts right away.
		keepAlive();
		while (true){
			try{
				Thread.currentThread();
				Thread.sleep(KEEP_ALIVE_INTERVAL);
			}
			catch (InterruptedException e){
				e.printStackTrace();
			}

			// After a restart the flag is cleared, and the check is skipped until the restarted
			// pump sends its first keep alive.
			if (!m_receivedKeepAlive)
				continue; // Keep Alive has no received a msg

			// When no comm base is running, the timestamp is refreshed every cycle. Resuming a
			// connection therefore cannot trigger an immediate restart.
			if(m_activeApplet != null && m_activeApplet.getCommBase().isRunning()){
				if (System.currentTimeMillis() - m_lastKeepAlive > KEEP_ALIVE_INTERVAL){
					Debug.println("100% cpu");
					m_activeApplet.getCommBase().stop();
					// Restart waits until the comm base reports it has stopped, polling every 200
					// ms.
					while (m_activeApplet.getCommBase().isRunning()){
						try{
							Thread.currentThread();
							Thread.sleep(200);
						}
						catch (InterruptedException e){
							e.printStackTrace();
						}
					}
					// The timestamp is reset before restarting, so the next check measures from
					// the restart.
					keepAlive();
					m_receivedKeepAlive = false;
					m_activeApplet.getCommBase().start();
				}
			}
			else
				keepAlive();
		}
	}


}
