/*
 * Interface that registers a session and then polls it by window and session id for window update
 * bytes, mouse update bytes, and control-allowed and window-closed flags.
 */
package com.pelrara.sametime.appshare.host;

public interface WindowHostApi
{


  public int registerSession(int Owner_Process, int Restarted_Session_Id);
  public byte[] getWindowUpdate(int Window_Id, int Session_Id, int Last_Update_Id, boolean Skip_Only);
  public byte[] getMouseUpdate(int Window_Id, int Session_Id, int Mouse_Update_Id, boolean Skip_Only, int mouseUpdateSkipCnt, int Mouse_Param_1, int Mouse_Param_2);
  public boolean isControlAllowed(int Window_Id, int Session_Id);
  public boolean isWindowClosed(int Window_Id, int Session_Id);  
}
