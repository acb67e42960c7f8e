/*
 * Value holder for a named action. The constructor stores a name, a display title, a key sequence
 * and an STAppShareController, and only the name and title have getters.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.viewer.STAppShareController;

public class AppShareIMEAction {

  private String Name = null;

  private String Action_Title = null;

  private String Key_Sequence = null;

  private STAppShareController Controller = null;

  public AppShareIMEAction(String name, String actionTitle,
      String keySequence, STAppShareController controller) {
    Name = name;
    Action_Title = actionTitle;
    Key_Sequence = keySequence;
    Controller = controller;
  }


  public String getName() {
    return Name;
  }


  public String getActionTitle() {
    return Action_Title;
  }

  public void performAction() {};

}
