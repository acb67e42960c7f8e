/*
 * Acts as a session component that turns community and lookup events into UI actions and into
 * CommUIListener notifications. The constructor loads a default factory by reflection, registers
 * itself, and builds adapter listeners. It attaches those adapters to the community service if
 * that service is already loaded; otherwise componentLoaded attaches them later. start loads the
 * resource bundle that getErrorMessage needs, so logout popups rely on start having run. A resolve
 * call creates a Resolver. A single match goes straight to listeners, a conflict opens a choice
 * dialog, and both paths end in notifyResolved or notifyResolveFailed.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.AdminMsgEvent;
import com.pelrara.sametime.community.AdminMsgListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommUIComp extends STComp implements CommUI {

  public CommUIComp(STSession session) throws DuplicateObjectException {
    super("com.pelrara.sametime.commui.CommUIComp", session);
    // load the default factory implementation
    try {
    	// If loading fails, the failure is logged only at FINER and m_factory stays null until
    	// setFactory is called.
    	m_factory = (CommUIFactory)Class.forName("com.pelrara.sametime.commui.CommUIFactoryImpl").newInstance();
    } catch (ClassNotFoundException e) {
      	if (m_logger.isLoggable(Level.FINER)) {
	    	m_logger.logp(Level.FINER, getClass().getName(),
	    	 	"<init>", "Failed to load class for default commui factory");
			}
    } catch (InstantiationException e) {
      	if (m_logger.isLoggable(Level.FINER)) {
	    	m_logger.logp(Level.FINER, getClass().getName(),
	    	 	"<init>", "Failed instantiate default commui factory");
		}
    } catch (IllegalAccessException e) {
      	if (m_logger.isLoggable(Level.FINER)) {
	    	m_logger.logp(Level.FINER, getClass().getName(),
	    	 	"<init>", "Failed instantiate default commui factory");
		}
    }
    session.registerComponent(getName(), this);
    // This must run before the listener registration below, or null listeners would be added to
    // the community service.
    createListeners();

    m_commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
    // The community service may not be loaded yet, in which case componentLoaded completes this
    // step.
    if (m_commService != null) {
	    m_commService.addLoginListener(m_loginListener);
	    m_commService.addAdminMsgListener(m_adminMsgListener);
    }
    m_lookupService = (LookupService)session.getCompApi("com.pelrara.sametime.lookup.LookupComp"); 
  }
    
  protected void start() {
    if (m_logger.isLoggable(Level.FINER)) {
		m_logger.logp(Level.FINER, getClass().getName(),
			"start", this + " Started");
	}
    // Ensure that community service has already been loaded
	Debug.stAssert(m_commService != null);
    // load resource bundle
    ResourceLoaderService resource;
    resource = (ResourceLoaderService)getSession().getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    
    Debug.stAssert(resource != null);
    
    // This is the only place m_resourceFile is assigned, and getErrorMessage formats its text from
    // this bundle.
    m_resourceFile = resource.getBundle("properties/commui");
  }

  protected void stop() {
    if (m_logger.isLoggable(Level.FINER)) {
		m_logger.logp(Level.FINER, getClass().getName(),
	  		"stop", this + " Stopped");
	}
    m_commService.removeLoginListener(m_loginListener);
    m_commService.removeAdminMsgListener(m_adminMsgListener);
  }

  /**
   * Called by the Session when new components are loaded
   *
   * @param api the newly available STCompApi
   */
  protected void componentLoaded(STCompApi api) {
	// The null check stops a second registration when the constructor already attached the
	// listeners.
	if (m_commService == null && api instanceof CommunityService) {
		m_commService = (CommunityService) api;
	    m_commService.addLoginListener(m_loginListener);
	    m_commService.addAdminMsgListener(m_adminMsgListener);
	}
	if (m_lookupService == null && api instanceof LookupService) {
		m_lookupService = (LookupService) api;
	}
  }

  /** 
   * Adds an event listener.
   * @param listener the object that will handle events from this component
   */
  public void addCommUIListener(CommUIListener listener) {
    // Vector allows duplicates, so a listener added twice is notified twice, and removeElement
    // drops only the first copy.
    m_listeners.addElement(listener);
  }

  /** 
   * Removes an event listener.
   * @param listener the object that will handle events from this component
   */
  public void removeCommUIListener(CommUIListener listener) {
    m_listeners.removeElement(listener);
  }

  /** 
   * Use the specified factory to create user interface elements.
   * @param factory the factory responsible for creating the user interface
   * elements of this component. The factory should be assigned before any
   * event listeners receive events.
   */
  public void setFactory(CommUIFactory factory) {
    // The factory is used for conflict dialogs, logout errors and admin messages.
    m_factory = factory;
  }

  public void resolve(String name) {
    // By default a zero-match result is not accepted and a failure popup is shown.
    resolve(name, false, true);  
  }
  public void resolve(String name, boolean allowZeroMatch, boolean showFailurePopup) {
    Debug.stAssert(m_lookupService != null);
    Resolver resolver = m_lookupService.createResolver(allowZeroMatch, showFailurePopup, true, false);
    // Each call gets a new Resolver that shares one listener, so results are told apart only by
    // the name carried in the event.
    resolver.addResolveListener(m_resolveListener);
    resolver.resolve(name);
  }
  
  
  protected void resolved(ResolveEvent event) {
    // The resolved object is cast to STUser for listeners.
    notifyResolved(event.getName(), (STUser)event.getResolved());
  }
  
  protected void resolveConflict(ResolveEvent event) {
    STObject list[] = event.getResolvedList();
    STUser userList[] = new STUser[list.length];
    for (int i = 0; i < list.length; i++) {
      userList[i] = (STUser) list[i];
    }
    // The dialog reports through m_resolveViewListener, so the user's choice returns via the
    // ResolveViewEvent overloads below.
    m_factory.openResolveDialog(getSession(), m_resolveViewListener, userList, event.getName());
  }

  protected void resolveFailed(ResolveEvent event) {
    String resolveList[] = event.getFailedNames();
    // Each resolver is given one name, so exactly one failed name is expected.
    Debug.stAssert(resolveList.length == 1);
    notifyResolveFailed(resolveList[0], event.getReason());
  }
  
  // LoginListener event handler
  protected void loggedOut(LoginEvent event) {
  	if (m_enableLoginPopups) {
		int reason = event.getReason();
		// A reason of 0 never produces a popup.
		if (reason != 0) {
			String[] errorMessage = getErrorMessage(reason, event.getCommunity());
			// getErrorMessage returns null for one specific code, which suppresses the dialog.
			if (errorMessage == null) {
				// no message, don't pop up a dialog
				return;
			}
			m_factory.showErrorMessage(getSession(), reason, errorMessage);
		}
  	}
  }
  
  /**
   * Turns event popups on or off.  By default they are on.
   * @param enableLoginPopups true to enable popups, false to disable popups
   * @see com.pelrara.sametime.commui.CommUI#enableLoginPopups(boolean)
   */
  public void enableLoginPopups(boolean enableLoginPopups) {
    m_enableLoginPopups = enableLoginPopups;
  }

  protected void loggedIn(LoginEvent event) {
  }

  // non-interface event handlers
  protected void adminMsgReceived(AdminMsgEvent event) {
    m_factory.showAdminMessage(getSession(), event.getMsgText());    
  }
  
  protected void resolved(ResolveViewEvent event) {
    notifyResolved(event.getResolvedName(), event.getUser());
  }
  
  protected void resolveFailed(ResolveViewEvent event) {
    notifyResolveFailed(event.getResolvedName(), event.getReason());
  }

  private void notifyResolved(String resolveName, STUser userId) {
    // notify objects waiting for the return value
    Enumeration e = m_listeners.elements();
    // One event object is built and handed to every listener in turn.
    CommUIEvent commUIEvent = new CommUIEvent(this, CommUIEvent.RESOLVE_SUCCESS, resolveName, userId);
    while (e.hasMoreElements()) {
      ((CommUIListener)e.nextElement()).resolved(commUIEvent);
    }          
  }
  
  private void notifyResolveFailed(String resolveName, int reason) {
    // notify listeners of the failure event
    Enumeration e = m_listeners.elements();
    CommUIEvent commUIEvent = new CommUIEvent(this, CommUIEvent.RESOLVE_FAILURE, resolveName, reason);
    while (e.hasMoreElements()) {
      ((CommUIListener)e.nextElement()).resolveFailed(commUIEvent);
    }          
  }
    protected String[] getErrorMessage(int errorCode, String serverName) {
        String messageKey = null;
        
        // Maps connection error codes to bundle keys; codes not listed fall to CONNECT_DEFAULT,
        // and several codes share one key.
        switch (errorCode) {
            case -2147483136:
                messageKey = "CONNECT_VERSION_MISMATCH";
                break;
            case -2147483131:
                messageKey = "CONNECT_NET_DOWN";
                break;
            case -2147483130:
            case -2147483129:
                messageKey = "CONNECT_HOST_ERROR";
                break;
            case -2147483128:
            case -2147483127:
            case -2147483123:
            case -2147483121:
            case -2147483072:
            case -2147483071:
            case -2147483070:
            case -2147483069:
                messageKey = "CONNECT_ERROR";
                break;
            case -2147483126:
                messageKey = "CONNECT_PROXY_ERROR;";
                break;
            case -2147483125:
                messageKey = "CONNECT_SERVER_IS_FULL";
                break;
            case -2147483124:
                messageKey = "CONNECT_SERVER_NOT_RESPONDING";
                break;
            case -2147483119:
                messageKey = "CONNECT_BAD_LOGIN";
                break;
            case -2147483116:
                messageKey = "CONNECT_CANNOT_VERIFY";
                break;
            case -2147483104:
                messageKey = "CONNECT_SERVER_NAME_NOT_FOUND";
                break;
            case -2147483103:
                messageKey = "CONNECT_BROKEN";
                break;
            case -2147483100:
                messageKey = "CONNECT_RESET";
                break;
            case -2147483099:
                messageKey = "CONNECT_TIMEOUT";
                break;
            case -2147483097:
            case -2147483096:
                messageKey = "FORCE_LOGOUT_MULTI_SERVERS";
                break;
            case -2147483095:
                messageKey = "FORCE_LOGOUT_NEWER_IP_WINNER";
                break;
            case -2147483094:
                messageKey = "FORCE_LOGOUT_OLDER_IP_WINNER";
                break;
            case -2147483093:
                messageKey = "NO_HOME_SERVER";
                break;
            case -2147483092:
                messageKey = "CONNECT_HOME_SERVER_TOO_OLD";
                break;
            case -2147483091:
                // Returning null here means loggedOut shows no dialog for this code.
                return null;
            default:
                messageKey = "CONNECT_DEFAULT";
                break;
	      }	
        
        // The mask clears the sign bit so a positive number is shown. For example, -2147483136 &
        // 0x7FFFFFFF is 512. The server name is passed as the second format argument.
        Object[] formatArgs = {new Integer(errorCode & 0x7FFFFFFF), serverName};
        return m_resourceFile.formatStringArray(messageKey, formatArgs);
	
    }


  /**
   * Each anonymous adapter forwards to a protected method of this class, so a subclass override
   * receives the events.
   */
  protected void createListeners() {
    m_resolveViewListener = new ResolveViewListener() {
      public void resolveFailed(ResolveViewEvent event) {
        CommUIComp.this.resolveFailed(event);
      }
      public void resolved(ResolveViewEvent event) {
        CommUIComp.this.resolved(event);
      }
    };
    
    m_resolveListener = new ResolveListener() {
      public void resolveConflict(ResolveEvent event) {
        CommUIComp.this.resolveConflict(event);
      }
      
      public void resolved(ResolveEvent event) {
        CommUIComp.this.resolved(event);
      }
      
      public void resolveFailed(ResolveEvent event) {
        CommUIComp.this.resolveFailed(event);
      }
    };
    
    m_loginListener = new LoginListener() {
      public void loggedIn(LoginEvent event) {
        CommUIComp.this.loggedIn(event);
      }
      public void loggedOut(LoginEvent event) {
        CommUIComp.this.loggedOut(event);
      }
    };
    
    m_adminMsgListener = new AdminMsgListener( ) {
      public void adminMsgReceived(AdminMsgEvent event) {
        CommUIComp.this.adminMsgReceived(event);
      }
    };
  }





  /**
   * Holds the CommUIListeners notified by notifyResolved and notifyResolveFailed.
   */
  private Vector m_listeners = new Vector();
  private LookupService m_lookupService;
  private CommUIFactory m_factory;
  private STBundle m_resourceFile;
  private CommunityService m_commService;
  
  private ResolveViewListener m_resolveViewListener;
  private ResolveListener m_resolveListener;
  private LoginListener m_loginListener;
  private AdminMsgListener m_adminMsgListener;
  /**
   * When false, loggedOut shows no error dialog.
   */
  private boolean m_enableLoginPopups = true;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.commui");

}
