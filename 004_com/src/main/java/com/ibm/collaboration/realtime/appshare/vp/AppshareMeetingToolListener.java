package com.ibm.collaboration.realtime.appshare.vp;

/**
 * Implement this interface in order to listen to and handle the events
 * delivered by the {@link AppshareMeetingTool}
 */
public interface AppshareMeetingToolListener
{
  /**
   * Sent when the appshare tool is performing its initialization.
   */
  public void progressUpdate();

  /**
   * The appshare session available for sharing.
   */
  public void available();

  /**
   * Indicates that the appshare session is no longer available to be shared.
   * 
   * @param reason
   *          int containing a reason code.
   */
  public void notAvailable(int reason);

  /**
   * Indicates that a text message has arrived which presumably contains remote
   * keyboard event for the host.
   * 
   * @param type
   *          int containing the type of event ie, SWT.KeyDown or SWT.KeyUp.
   * @param keyChar
   *          char containing the character that got pressed on the viewer.
   * @param keyCode
   *          int containing the keyboard value.
   */
  public void keyEventReceived(int type, char keyChar, int keyCode);

  /**
   * notification that the viewer is now in control of the host.
   * 
   * @param isRemoteDriving
   *          <code>boolean</code>.
   */
  public void remoteViewerDriving(boolean isRemoteDriving);

  /**
   * Sent when the leave command has occured on the place.
   * 
   * @param id
   *          <code>int</code> containing the leave event type.
   */
  public void left(int id);
}
