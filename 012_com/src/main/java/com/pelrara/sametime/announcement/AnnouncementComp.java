package com.pelrara.sametime.announcement;

import com.pelrara.sametime.community.MultiCastEvent;
import com.pelrara.sametime.community.MultiCastListener;
import com.pelrara.sametime.community.MultiCastService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of the Announcement Service that gives an STSession user
 * the ability to send out an announcement, flagged as meant either for
 * <b>online</b> users only or for all users, and to receive announcements
 * over the multicast service.
 */
public class AnnouncementComp extends STComp
  implements AnnouncementService
{

  /**
   * Listeners are replaced copy-on-write under the object lock, so delivery can enumerate the
   * current Vector without locking and a listener may add or remove listeners while being
   * notified.
   */
  private Vector m_listeners = new Vector();
  private MultiCastService m_mcService;
  private MultiCastListener m_mcListener;
  private static final short ANNOUNCEMENT_MSG = 0;
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.announcement");

  /**
   * Creates a new instance of the AnnouncementComp and registers it with the session.
   * @param session the session that loads this component
   */
  public AnnouncementComp(STSession session) throws DuplicateObjectException
  {
    // The name passed here is also the key used to register with the session on the next line, so
    // the two must stay in step.
    super("com.pelrara.sametime.announcement.AnnouncementComp", session);
    session.registerComponent(getName(), this);
    // An anonymous adapter keeps multiCastReceived private while still receiving multicast events.
    m_mcListener = new MultiCastListener() {
      public void multiCastReceived(MultiCastEvent mce) {
        AnnouncementComp.this.multiCastReceived(mce);
      }
    };
   // The multicast service may not be loaded yet, in which case this is null and componentLoaded
   // attaches the listener later.
   m_mcService = (MultiCastService)session.getCompApi("com.pelrara.sametime.community.STBase");
      if (null != m_mcService)
        m_mcService.addMultiCastListener(m_mcListener);
  }

  /**
   * Module Start Method. Called by Starting session to start a module
   */
  protected void start() 
  {
    if (m_logger.isLoggable(Level.FINER)) {
      m_logger.logp(Level.FINER, this.getClass().getName(), "start", this+" Started");
    }
  }
    
  /**
   * Module Stop Method. Called by STSession to stop a module
   */
  protected void stop()
  {
	  // The listener is detached only when the service was found, either here in the constructor
	  // or in componentLoaded.
	  super.stop();
	    
	  if (m_logger.isLoggable(Level.FINER)) {
	      m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this+" Stopped");
	  }
	    
	  if (null != m_mcService){
	        m_mcService.removeMultiCastListener(m_mcListener);
	  }
	    
  }
  
  
    /**
	 * Called by the STSession when another component is loaded.
	 *
	 * @param api - the API interface of the newly loaded component
	 */
	protected void componentLoaded( STCompApi api )
	{
      // Only the first MultiCastService seen is kept, so the listener is never added twice.
      if ( null == m_mcService ){
     	if (api instanceof MultiCastService) {
        m_mcService = (MultiCastService)api;
        m_mcService.addMultiCastListener(m_mcListener);
     	}
      }
	}

  /**
   * Adds a listener to this service. When events occur, the listener
   * is notified through the interface's method calls.
   * @param l the listener to add
   */
  public synchronized void
    addAnnouncementListener(AnnouncementListener l)
  {
    // Cloning before the change means an enumeration already running in multiCastReceived keeps
    // its old snapshot.
    Vector v = (Vector)m_listeners.clone();
    v.addElement(l);
    m_listeners = v;
  }

  /**
   * Removes this listener for this service so it will not receive
   * events.
   * @param l the listener to remove
   */
  public synchronized void
    removeAnnouncementListener(AnnouncementListener l)
  {
    // Removing a listener that is not present leaves an equal copy, which is harmless.
    Vector v = (Vector)m_listeners.clone();
    v.removeElement(l);
    m_listeners = v;
  }

  /**
   * Sends out an announcement to a given list of destinations.
   * @param dests the destinations. Any STUserInstance entries are
   * replaced in place by plain STUser objects.
   * @param bOnlyToOnlineUsers true if this announcement should only go to
   *  online users, false if this announcement should go to all users.
   * @param message the announcement string
   **/
  public void sendAnnouncement(STObject[] dests,
                               boolean bOnlyToOnlineUsers,
                               String message)
  {
    // Fake it by turning any STUserInstances into STUser CITs.
    for (int i = 0;i < dests.length; i++)
      if (dests[i] instanceof STUserInstance)
        dests[i] = new STUser(dests[i].getId(),
                              dests[i].getName(),
                              dests[i].getDesc());
    // This throws NullPointerException if no multicast service has been found yet.
    try
    {
      // The payload layout is a boolean followed by a UTF string, and multiCastReceived reads the
      // fields back in that order.
      NdrOutputStream out = new NdrOutputStream();
      out.writeBoolean(bOnlyToOnlineUsers);
      out.writeUTF(message);
      m_mcService.sendMultiCast(dests,ANNOUNCEMENT_MSG,
                                out.toByteArray());
    }
    catch (IOException ioe)
    {
     // A serialization failure is only printed, so the caller gets no signal that nothing was
     // sent.
     ioe.printStackTrace();
    }
  }

  private void multiCastReceived(MultiCastEvent evt)
  {
    // The payload is not decoded at all when no listener is registered.
    if ((evt.getType() == ANNOUNCEMENT_MSG) &&
        (m_listeners.size() > 0))
    {
      try
      {
        NdrInputStream in = new NdrInputStream(evt.getData());
        boolean bOnlyToOnlineUsers = in.readBoolean();
        String strMessage = in.readUTF();
        // -2147483647 is the announcement-received event id
        AnnouncementEvent ae =
          new AnnouncementEvent((AnnouncementService)this,
                                -2147483647,
                                evt.getSender(),
                                strMessage,
                                bOnlyToOnlineUsers);
        // The enumeration walks the Vector captured at this moment, and listeners added during
        // delivery receive only later announcements.
        Enumeration e = m_listeners.elements();
        while (e.hasMoreElements())
        {
          AnnouncementListener l = (AnnouncementListener)e.nextElement();
          l.announcementReceived(ae);
        }
      }
      catch (IOException ioe)
      {
       ioe.printStackTrace();
      }
    }
  }

} // end of AnnouncementComp class
