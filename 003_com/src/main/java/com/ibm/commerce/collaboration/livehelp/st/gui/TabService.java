package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.Panel;

/**
 * A panel that can be shown as a tab of a TabsView.
 */
public interface TabService {

  /**
   * Called by TabsView when this tab stops being the current one.
   */
  public void lostFocus();
  public void gainedFocus();
  public Panel getView();

}
