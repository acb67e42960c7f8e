/*
 * Keeps the chat awareness view's popup menu matched to the server's features and sends the
 * selected contacts into chats, conferences, announcements, file transfers or a phone-call
 * request. A watch list follows the logged-in server's attributes, and attrChanged and attrRemoved
 * turn these into the announcement and file-transfer flags and the phone service user.
 * enablePopupItems reads that shared state each time the menu is rebuilt. Login adds the server to
 * the watch list, and logout resets the list and clears the phone service user. A phone call opens
 * an IM to the phone service user and sends it an XML list of the selected users.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.announcementui.AnnouncementUI;
import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.filetransferui.FileTransferUI;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The controller for the awareness view
 */
public class ChatController extends AwarenessViewController {
  /**
   * Gives the login state and the current server, which is the only item this controller watches.
   */
  private CommunityService m_community;
  /**
   * Created once in the constructor and reused across logins: reset on logout and given the server
   * again on login.
   */
  private WatchList m_watchList;
  private STSession m_session;
  /**
   * Null means no phone service is known. It is set from attribute 9060 and read both to show the
   * call menu item and as the IM target.
   */
  protected STUser m_phoneServiceId = null;
  /**
   * Used only to open the IM that carries a phone-call request.
   */
  private InstantMessagingService m_imSVC;
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awarenessui");

  /**
   * Constructor
   */
  public ChatController(AwarenessModel model) {
    // The superclass is built first, so the inherited model, chat and menu fields are set before
    // this constructor uses them.
    super(model);

    m_session = model.getSession();

    m_community = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");

    // The filter keys added next are the same three that attrChanged and attrRemoved test.
    AwarenessService awareness = (AwarenessService)model.getSession().getCompApi(
        "com.pelrara.sametime.awareness.AwarenessComp");

    // announcement, file transfer and phone call service attributes
    awareness.addToAttrFilter(new int[]{
        9014,
        9009,
        9060,
    });

    m_watchList = awareness.createWatchList();

    // Forwards to the protected handlers, so a subclass that overrides attrChanged or attrRemoved
    // also gets watch-list events.
    m_watchList.addAttrListener(new AttributeAdapter() {
      public void attrRemoved(AttributeEvent e) {
        ChatController.this.attrRemoved(e);
      }

      public void attrChanged(AttributeEvent e) {
        ChatController.this.attrChanged(e);
      }
    });

    m_imSVC = (InstantMessagingService)model.getSession().getCompApi("com.pelrara.sametime.im.ImComp");
    // loggedIn adds the server only on a later login, so a session that is already logged in at
    // construction has its server watched here.
    if (m_community.isLoggedIn())
      m_watchList.addItem(m_community.getLogin().getServer());
  }

  /**
   * Remove nodes from contact list
   *
   * @param nodes
   */
  protected void removeSelectedNodes(Vector nodes) {
    STUser[] users = m_model.getUsersFromNodes(nodes);

    m_model.removeUsers(users);
  }

  /**
   * Create an o-o-o message with the selected nodes
   *
   * @param nodes
   */
  protected void createMessage(Vector nodes) {
    // Elements are AwarenessNode objects whose keys are STUser. A null or empty result shows the
    // "not online" alert.
    Vector users = getOnlineUsers(nodes);

    if (users == null || users.size() == 0) {
      ResourceLoaderService rs = (ResourceLoaderService)m_model.getSession()
          .getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
      STBundle bundle = rs.getBundle("properties/chatui");
      Image icon = ImageResources.getInstance().getImage("images/alert.gif");
      UbqDialog dialog = new UbqDialog(getMainFrame(), bundle.getString("ALERT_TITLE"), bundle
          .formatStringArray("USER_NOT_ONLINE"), bundle.formatStringArray("BTN_LBL_OK"));
      dialog.setImage(icon);
      dialog.setVisible(true);
    } else if (users.size() == 1) {
      // this works for one ext user as well
      AwarenessNode node = (AwarenessNode)users.firstElement();
      STUser user = (STUser)node.getKey();
      m_chat.create1On1ChatById(user);
    } else if (users.size() > 1) {
      // With several online users the filtered list decides the outcome. For example, three online
      // nodes that filter to two give a conference, one gives a one-on-one chat, and none opens
      // nothing. The flag set by the call then raises the warning dialog.
      STBoolean hasNonStUser = new STBoolean(false);
      Vector nonExternals = getOnlineUsers(nodes, true, hasNonStUser);

      if (nonExternals.size() == 1) {
        AwarenessNode node = (AwarenessNode)nonExternals.firstElement();
        STUser user = (STUser)node.getKey();
        m_chat.create1On1ChatById(user);
      } else if (nonExternals.size() > 1) // must be an ST Conf
      {
        openConference(nonExternals);
      }

      if (hasNonStUser.getValue()) {
        Image icon = ImageResources.getInstance().getImage("images/alert.gif");
        UbqDialog dialog = new UbqDialog(getMainFrame(), m_resource.getString("SAMETIME_TITLE"),
            m_resource.formatStringArray("NON_ST_USERS_IN_CHAT"), m_resource
                .formatStringArray("BTN_LBL_OK"));
        dialog.setImage(icon);
        dialog.setVisible(true);
      }
    }
  }

  /**
   * Create an announcement with the selected nodes
   *
   * @param nodes
   */
  protected void createAnnouncement(Vector nodes) {
    // The out-flag is discarded, so no warning is shown for announcements.
    Vector users = getOnlineUsers(nodes, true, new STBoolean(false));

    // Only null stops here. An empty list still reaches sendAnnouncement with a zero-length array.
    if (users == null)
      return;

    Vector announcementUsers = new Vector();

    for (int i = 0; i < users.size(); i++) {
      STUser user = (STUser)((AwarenessNode)users.elementAt(i)).getKey();

      // Skip users in do-not-disturb status.
      AwarenessService awareness = (AwarenessService)m_model.getSession().getCompApi(
          "com.pelrara.sametime.awareness.AwarenessComp");

      // Users whose status matches 128 are dropped. The contains check keeps one entry per user
      // when the same user appears under several nodes.
      if (!awareness.findUserStatus(user).isStatus((short) 128)) {
        // Eliminate duplicate users.
        // Protect against the case where a guy is in the list more than once
        if (!announcementUsers.contains(user))
          announcementUsers.addElement(user);
      }
    }

    STObject[] userList = new STObject[announcementUsers.size()];

    announcementUsers.copyInto(userList);

    AnnouncementUI announcementUI = (AnnouncementUI)m_model.getSession().getCompApi(
        "com.pelrara.sametime.announcementui.AnnouncementUIComp");
    announcementUI.sendAnnouncement(userList);

  }

  /**
   * Create a file transfer with the selected nodes
   *
   * @param nodes
   */
  protected void createFileTransfer(Vector nodes) {
    // Only exactly one filtered user starts a transfer. Zero or several do nothing, with no
    // message.
    Vector users = getOnlineUsers(nodes, true, new STBoolean(false));

    // only a single recipient is supported
    if (users.size() == 1) {
      STUser user = (STUser)((AwarenessNode)users.firstElement()).getKey();
      FileTransferUI fileTransferUI = (FileTransferUI)m_model.getSession().getCompApi(
          "com.pelrara.sametime.filetransferui.FileTransferUIComp");
      fileTransferUI.sendFile(user);
    }
  }

  /**
   * Enable the popup items according to the current nodes
   *
   * @param nodes
   */
  protected void enablePopupItems(Vector nodes) {
    boolean onlineUsersSelected = false;
    boolean treeUsersSelected = false;
    boolean enableFileTransfer = false;

    // The menu is rebuilt on every call in a fixed order: message, call, announcement, then file
    // transfer and remove, each after a separator. This keeps it in step with flags that attribute
    // events may have changed.
    m_popup.removeAll();
    m_popup.add(m_message);
    
    if (m_phoneServiceId != null) {
      m_popup.add(m_startPhoneCall);
      // Any non-empty selection enables calling, online or not, because createPhoneCallXML takes
      // every selected user.
      m_startPhoneCall.setEnabled(nodes.size() > 0);
    }
    
    if (m_announcementEnabled)
      m_popup.add(m_announcement);

    if (m_fileTransferEnabled) {
      m_popup.addSeparator();
      m_popup.add(m_fileTransfer);
    }

    if (m_deleteEnabled) {
      m_popup.add(m_separator);
      m_popup.add(m_remove);
    }

    // look for online users among the selected nodes
    for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
      AwarenessNode node = (AwarenessNode)e.nextElement();

      if (!node.isOnline())
        continue;

      onlineUsersSelected = true;

      if (!((STUser)node.getKey()).isExternalUser()) {
        treeUsersSelected = true;
        break;
      }
    }

    // An item needs both an online user in the selection and its feature flag.
    m_message.setEnabled(onlineUsersSelected && m_messageEnabled);
    m_announcement.setEnabled(onlineUsersSelected && m_announcementEnabled);

    // File transfer is enabled only for a single node that is online and not external. For
    // example, two online internal users leave it disabled.
    if (nodes.size() == 1) {
      AwarenessNode node = (AwarenessNode)nodes.elementAt(0);
      if (node.isOnline()) {
        STUser user = (STUser)node.getKey();
        if (!user.isExternalUser()) {
          enableFileTransfer = true;
        }
      }
    }

    m_fileTransfer.setEnabled(enableFileTransfer);

  }

  /**
   * 
   * Handle expanding a node. For chatView do nothing
   */
  protected void handleNodeExpanded(TreeNode node) {
  }

  /**
   * 
   * Handle collapsing a node. For chatView do nothing
   */
  protected void handleNodeCollapsed(TreeNode node) {
  }

  /**
   * create an adhoc conference with the selected users
   *
   * @param nodes
   */
  protected void openConference(Vector nodes) {
    // Open conference with selected users

    String userName = m_commService.getLogin().getMyUserInstance().getName();

    String conferenceMessage = m_resource.getString("PLEASE_JOIN_THIS_CHAT");
    // The conference title is formatted from the resource pattern with the logged-in user's name.
    String title = m_resource.formatString("'S_CONFERENCE", userName);

    STBoolean hasNonSTUsers = new STBoolean(false);
    // The STBoolean is filled in by the model call and checked below to show the warning after the
    // conference is created.
    STUser[] users = m_model.getUsersFromNodes(nodes, true, hasNonSTUsers);

    m_chat.createConferenceChat(title, conferenceMessage, true, users);

    if (hasNonSTUsers.getValue()) {
      Image icon = ImageResources.getInstance().getImage("images/alert.gif");
      UbqDialog dialog = new UbqDialog(getMainFrame(), m_resource.getString("SAMETIME_TITLE"),
          m_resource.formatStringArray("NON_ST_USERS_IN_CHAT"), m_resource
              .formatStringArray("BTN_LBL_OK"));
      dialog.setImage(icon);
      dialog.setVisible(true);
    }
  }

  /**
   * Every attribute in the event is checked. A 9009 attribute turns file transfer on only if the
   * file transfer UI component exists in the session.
   */
  protected void attrChanged(AttributeEvent e) {
    STExtendedAttribute[] attrList = e.getAttributeList();
    for (int i = 0; i < attrList.length; i++) {
      if (attrList[i].getKey() == 9014) {
        m_announcementEnabled = true;
      } else if (attrList[i].getKey() == 9009) {
        FileTransferUI fileTransUI = (FileTransferUI)m_session.getCompApi(
            "com.pelrara.sametime.filetransferui.FileTransferUIComp");
        if (fileTransUI != null)
          m_fileTransferEnabled = true;
      } else if (attrList[i].getKey() == 9060) {
        // The attribute's string value becomes the id of the phone service user. The id's second
        // part, the user's name and the last argument are left blank.
        m_phoneServiceId = new STUser(new STId(attrList[i].getString(), ""), "", "");
      }
    }
  }

  /**
   * A removal event carries a single key, and each handled key clears just its own feature.
   */
  protected void attrRemoved(AttributeEvent e) {
    if (e.getAttributeKey() == 9014) {
      m_announcementEnabled = false;
    } else if (e.getAttributeKey() == 9009) {
      m_fileTransferEnabled = false;
    } else if (e.getAttributeKey() == 9060) {
      m_phoneServiceId = null;
    }
  }

  protected void loggedIn(LoginEvent e) {
    // Watch the server's attributes
    STServer server = m_community.getLogin().getServer();

    // The server is watched before the superclass handles the login.
    m_watchList.addItem(server);

    super.loggedIn(e);
  }

  protected void loggedOut(LoginEvent e) {
    m_watchList.reset();
    // Cleared here so calls are no longer offered until a 9060 attribute arrives again after the
    // next login.
    m_phoneServiceId = null;
    
    super.loggedOut(e);
  }
  
  /**
   * Runs only when m_phoneServiceId is set, since the menu offers this item only then. The XML is
   * built before the IM opens so the listener can send it as soon as the IM is ready.
   */
  protected void startPhoneCall(Vector nodes) {
    final String phoneCallXML = createPhoneCallXML(nodes);
    // The IM goes to the phone service user with every encryption level allowed, and 9060 is
    // passed as its type.
    final Im im = m_imSVC.createIm(m_phoneServiceId, EncLevel.ENC_LEVEL_ALL, 9060);
    
    ImAdapter imListener = new ImAdapter() {
      public void imOpened(ImEvent e) {
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "imOpened", "Sending Start A phone Call: " + phoneCallXML);
        
        e.getIm().sendText(true, phoneCallXML);
      }
      
      // A failed open is only logged, at FINER, with the reason in hex. The user sees nothing.
      public void openImFailed(ImEvent e) {
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "openImFailed", "Failed to open Im to Start A phone Call service, " +
              "Reason: " + Integer.toHexString(e.getReason()));
      }
    };
    
    // The listener is registered before open so the opened event is not missed.
    im.addImListener(imListener);
    im.open();
  }
  
  /**
   * Builds one user element per user returned by getAllUsers, each tag on its own line. For one
   * internal user "ab" not on mobile, the result is call_request_info containing user_id ab,
   * user_on_mobile_device 0 and external_user 0.
   */
  private String createPhoneCallXML(Vector nodes) {
    StringBuffer sb = new StringBuffer();
    Enumeration users = getAllUsers(nodes).elements();

    sb.append("<call_request_info>\n");
    
    while (users.hasMoreElements()) {
      STUser user = (STUser)users.nextElement();

      sb.append("<user>\n");
      sb.append("<user_id>");
        sb.append(escapeXml(user.getId().getId()));
      sb.append("</user_id>\n");
      
      sb.append("<user_on_mobile_device>");
      if (user instanceof STWatchedUser) {
        // A watched user's status type with bit 0x200 set gives "1". Users that are not
        // STWatchedUser always give "0".
        boolean onMobile = (((STWatchedUser)user).getStatus().getStatusType() & 0x200) > 0;
        sb.append(onMobile ? "1" : "0");
      } else { // we can only tell that a user is on a mobile device if they are in the awareness view
        sb.append("0");
      }
      sb.append("</user_on_mobile_device>\n");
      
      sb.append("<external_user>");
      sb.append(user.isExternalUser() ? "1" : "0");
      sb.append("</external_user>\n");

      sb.append("</user>\n");
    }
    
    sb.append("</call_request_info>\n");
    
    return sb.toString();
  }

  // Escapes XML special characters; null is passed through unchanged
  private static String escapeXml(String text) {
    if (text == null)
      return null;
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }
}
