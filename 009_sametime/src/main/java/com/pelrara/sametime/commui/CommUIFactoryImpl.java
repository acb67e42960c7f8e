package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.util.StringTokenizer;

public class CommUIFactoryImpl implements CommUIFactory {

  /**
   * Opens a dialog to choose among the candidates for an ambiguous name
   * @param candidateList the list of candidates
   * @param resolveName the ambiguous name
   */
  public void openResolveDialog(STSession session, ResolveViewListener listener,
                                 STUser candidateList[], String resolveName) {
    // Each ambiguous name opens its own ResolveFrame; the choice comes back through the listener.
    new ResolveFrame(listener, session, candidateList, resolveName).show();
  }
  
  /**
   * Show an error message to the user
   *
   * @param errCode the error code
   * @param message the lines of the error message
   */
  public void showErrorMessage(STSession session, int errCode, String[] message) {
    // load resource bundle
    ResourceLoaderService resourcesService = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    STBundle resources = resourcesService.getBundle("properties/commui");
    // implementation is an example how application can choose different Look and Feel
    // whether user asked for more details or not
    boolean m_showDetails = false;
    UbqDialog dlgMessage = new UbqDialog(getMainFrame(session));
    dlgMessage.resetDialog(resources.getString("ERROR_POPUP_TITLE"),
        message,
        resources.formatStringArray("BTN_LBL_OK"),
        m_showDetails,
        "");
    // Error dialogs carry an alert image; admin messages do not.
    dlgMessage.setImage(resourcesService.getImage("images/alert.gif"));
    dlgMessage.setVisible(true);
  }

  /**
   * Show an admin broadcast message to the user
   *
   * @param message the message coming from server
   */
  public void showAdminMessage(STSession session, String message) {
    // Null or blank broadcasts are dropped, so no empty dialog appears.
    if( null == message || message.trim().length()==0 )
      return;
    // load resource bundle
    ResourceLoaderService resourcesService = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    STBundle resources = resourcesService.getBundle("properties/commui");
    // Both CR and LF are delimiters, so CRLF pairs and blank lines give no empty entries.
    StringTokenizer st = new StringTokenizer(message, "\r\n");
    // The extra slot holds the intro line, so the message lines start at index 1; "a\r\nb" gives
    // three entries.
    String[] multiLineMsg = new String[st.countTokens()+1];
    multiLineMsg[0] = resources.getString("ADMIN_MSG_INTRO");
    int pos = 1;
    while(st.hasMoreTokens())
      multiLineMsg[pos++] = st.nextToken();
    // implementation is an example how application can choose different Look and Feel
    // whether user asked for more details or not
    boolean m_showDetails = false;
    UbqDialog dlgMessage = new UbqDialog(getMainFrame(session));
    dlgMessage.resetDialog(resources.getString("ADMIN_POPUP_TITLE"),
                           multiLineMsg,
                           resources.formatStringArray("BTN_LBL_OK"),
                           m_showDetails,
                           "");
    dlgMessage.setVisible(true);
  }

  /**
   * Falls back to a new, never-shown Frame as the dialog owner when the client set no "mainFrame"
   * session property.
   */
  Frame getMainFrame(STSession session) {
    Frame mainFrame = (Frame)session.getSessionProperty("mainFrame");
    if (mainFrame == null) {
      // Not set by the client
      mainFrame = new Frame();
    }
    return mainFrame;
  }

  

  
}
