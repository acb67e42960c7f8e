package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Class CCLogonDialog
 */
public class CCLogonDialog extends Dialog implements ActionListener
{
  public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
  private static final int MAX_FIELD_LENGTH = 30;

  private STResourceBundle resource = null;

  private Button btnLogon = null;
  private Button btnCancel = null;
  private TextField txUserName = null;
  private TextField txPassword = null;
  private AgentManager agentManager = null;

  public CCLogonDialog(Frame owner, boolean modal, AgentManager agent)
  {
    // The title comes from the agent's bundle before any fields are set, because the super call
    // must come first; a missing key shows "VALUE NOT FOUND".
    super(owner,agent.getResourceBundle().getProperty("LogonDiaglogTitle","VALUE NOT FOUND"),modal);

    resource = agent.getResourceBundle();
    agentManager = agent;

    // Set the font
    setFont(agent.getFont());

    // Set up the dialog
    layoutUI();

    setResizable(false);

    // Add the window close listener
    addWindowListener(new WindowAdapter()
    {
      public final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });

    // Center the dialog on the owner frame.
    int x = owner.getLocationOnScreen().x + (owner.getSize().width - this.getSize().width) / 2;
    int y = owner.getLocationOnScreen().y + (owner.getSize().height - this.getSize().height) / 2;
    this.setLocation(x,y);

    // When the dialog is modal, setVisible blocks until the dialog is disposed, so the constructor
    // returns only after Logon, Cancel or window close.
    this.setVisible(true);

    return;
  }
  
  public void actionPerformed(ActionEvent e) 
  {
    // Process the action
    Object source = e.getSource();
    if (source == btnLogon)
    {
      // The user name field is read-only, so this trims and stores back the value that layoutUI
      // loaded from the agent manager.
      agentManager.setUserName(txUserName.getText().trim());
      agentManager.setUserPassword(txPassword.getText().trim());
      agentManager.login();
    }
    // Cancel only closes the dialog; no login is attempted.
    dispose();
  }

  /**
   * Builds three rows (user name, password, buttons) in a 3x1 grid and packs them; the constructor
   * relies on the packed size when centering.
   */
  protected void layoutUI()
  {
    // Create the panels
    Panel p1 = new Panel(new FlowLayout(FlowLayout.RIGHT));
    Panel p2 = new Panel(new FlowLayout(FlowLayout.RIGHT));
    Panel p3 = new Panel(new FlowLayout(FlowLayout.CENTER));

    // Create the labels
    Label lbUserName = new Label(resource.getProperty("LogonDiaglogLabelUserName","VALUE NOT FOUND"));
    Label lbPassword = new Label(resource.getProperty("LogonDiaglogLabelPassword","VALUE NOT FOUND"));

    // Create the buttons
    btnLogon = new Button(resource.getProperty("LogonDiaglogButtonLogon","VALUE NOT FOUND"));
    btnLogon.addActionListener(this);
    btnCancel = new Button(resource.getProperty("LogonDiaglogButtonCancel","VALUE NOT FOUND"));
    btnCancel.addActionListener(this);

    // Create the text fields 
    txUserName = new TextField(agentManager.getUserName(),MAX_FIELD_LENGTH);
    txUserName.setEditable(false);
    txPassword = new TextField(agentManager.getUserPassword(),MAX_FIELD_LENGTH);
    txPassword.setEchoChar('*');

    // Set the layout to the dialog
    setLayout(new GridLayout(3,1));

    // Add the labels and text fields to the panels
    p1.add(lbUserName);
    p1.add(txUserName);
    p2.add(lbPassword);
    p2.add(txPassword);
    p3.add(btnLogon);
    p3.add(btnCancel);

    // Add the panels to the dialog
    add(p1);
    add(p2);
    add(p3);

    // Pack the elements into the dialog
    pack();

    return;
  }
}
