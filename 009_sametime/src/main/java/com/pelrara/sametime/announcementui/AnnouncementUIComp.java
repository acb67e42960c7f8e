package com.pelrara.sametime.announcementui;

import com.pelrara.sametime.announcement.AnnouncementEvent;
import com.pelrara.sametime.announcement.AnnouncementListener;
import com.pelrara.sametime.announcement.AnnouncementService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;

import java.awt.Frame;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the user interface for the client core announcement protocol.
 */
public class AnnouncementUIComp extends STComp implements AnnouncementUI
{
  /**
   * Points to the current session.
   */
  private STSession m_session;
  
  /**
   * Points to the announcement service.
   */
  private AnnouncementService m_announcementSvc;
  
  /**
   * Points to the community service.
   */
  private CommunityService m_communitySvc;
  
  // Event handler
  
  /** 
   *  Event handler listening for announcements.
   */
  private AnnouncementEventHandler m_announcementEventHandler;
  
  // Logging
  
  /** The logging interface. */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.announcementui");
  
  /**
   * Constructor that registers this component.
   * @param session         Reference to the current session.
   * @exception DuplicateObjectException
   *                        Thrown if an instance of this component is already 
   *                        running in this session.
   */
  public AnnouncementUIComp(STSession session)
    throws DuplicateObjectException
  {
    // The same component name is used for the base class and for session registration. A second
    // instance in one session raises DuplicateObjectException.
    super("com.pelrara.sametime.announcementui.AnnouncementUIComp", session);
    
    // Keep the session
    m_session = session;
    
    // Register this component
    m_session.registerComponent(getName(), this);
    
   // Create the event handler
    m_announcementEventHandler = new AnnouncementEventHandler();
    
    // Initialize
    m_announcementSvc = (AnnouncementService)m_session.getCompApi("com.pelrara.sametime.announcement.AnnouncementComp");
    // The announcement service may not be loaded yet; if it loads later, componentLoaded attaches
    // the listener.
    if (m_announcementSvc != null)
      m_announcementSvc.addAnnouncementListener(m_announcementEventHandler);
    
    // Get the STBase comp apis
    m_communitySvc = (CommunityService) m_session.getCompApi("com.pelrara.sametime.community.STBase");
  }
  
  protected void componentLoaded (STCompApi compApi)
  {
    // Picks up the announcement service if it loads after this component. Only the first one seen
    // is kept.
    if (m_announcementSvc == null && compApi instanceof AnnouncementService)
    {
      m_announcementSvc = (AnnouncementService) compApi;
      m_announcementSvc.addAnnouncementListener(m_announcementEventHandler);
    }
  }
  
  // UI API methods
  
  /**
   * Sends an announcement.  Creates the send dialog box.
   * @param recipients      The recipients of the announcement.
   */
  public void sendAnnouncement(STObject[] recipients)
  {
    // The dialog displays itself from its constructor, so no reference to it is kept.
    new SendAnnouncementDialog(getMainFrame(), m_session, recipients);
  }
  
  /**
   * This is a utility method to return a parent frame for UI elements.
   * @return The main frame window.
   */
  private Frame getMainFrame()
  {
    // The session's "mainFrame" property supplies the dialog owner. A new, never-shown Frame is
    // used when it is absent, so the dialog always has a parent.
    Frame frame = (Frame)m_session.getSessionProperty("mainFrame");
    if (frame == null)
    {
      //Fall back to a new frame.
      frame = new Frame();
    }
    return frame;
  }
  
  // Event handlers

  /** 
   * Handles the announcement call back.
   */
  private class AnnouncementEventHandler implements AnnouncementListener
  {
    /**
     * The announcementReceived method is called when an announcement is received.
     * @param event            Contains information about the announcement.
     */
    public void announcementReceived(AnnouncementEvent event)
    {
      // Show the announcement unless the own status is 128.
      if (!m_communitySvc.getLogin().getMyStatus().isStatus((short) 128))
        new AnnouncementDialog(m_session, event);
    }

  }

  
  /**
   * Removing the listener stops any further announcement dialogs from opening after the component
   * stops.
   */
  protected void stop()
  {
	if (m_logger.isLoggable(Level.FINER))
      m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this + " Stopped");
	m_announcementSvc.removeAnnouncementListener(m_announcementEventHandler);
  }
  
}
