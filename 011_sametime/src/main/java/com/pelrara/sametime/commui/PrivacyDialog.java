package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

// Create a dialog containing a PrivacyPanel.

public class PrivacyDialog extends Dialog
{
  /**
   * Clicks on both buttons are delivered to handleAction() through PrivacyDialogActionListener.
   */
  private Button cancelButton, okButton;
  private STSession session;
  private PrivacyPanel privacyPanel;

  protected void handleAction(ActionEvent evt)
  {
    if (evt.getSource() == okButton)
    {
      // submit() returns false when the selected allow or block list is empty. It has already
      // shown an alert, so the dialog stays open for editing.
      if (privacyPanel.submit()) {
        setVisible(false);
      }
    }
    else if (evt.getSource() == cancelButton)
    {
      setVisible(false);
    } // end if

  } // end handleAction( )

  // Override the setVisible() to set the privacy panel's visibility as well.
  public void setVisible(boolean visible)
  {
    // The panel is told about the change as well: showing it reloads the privacy list when logged
    // in, and hiding it disposes its "Add" dialog.
    super.setVisible(visible);

    // Set the panel so that it will handle a visibility change.
    privacyPanel.setVisible(visible);

  } // end setVisible()

  public void paint(Graphics g)
  {
    // Draw a border around the privacy panel.
    Rectangle rect = privacyPanel.getBounds();
    g.setColor(Color.black);
    // Two nested rectangles, one pixel apart, draw a 2-pixel black frame around the panel's
    // bounds.
    g.drawRect(rect.x - 1, rect.y - 1, rect.width + 1, rect.height + 1);
    g.drawRect(rect.x, rect.y, rect.width, rect.height);

  } // end paint()

  public PrivacyDialog(Frame frame, STSession session)
  {
    super(frame);

    // Bundle resources
    ResourceLoaderService rls = (ResourceLoaderService)session.getCompApi("Resource loader");
    ResourceBundle bundle = rls.getBundle("properties/commui");

    // Set the title.
    setTitle(bundle.getString("PRIVACY_FRAME_TITLE"));
    this.session = session;

    // Create the buttons.
    okButton = new Button(bundle.getString("BTN_LBL_OK"));
    cancelButton = new Button(bundle.getString("BTN_LBL_CANCEL"));

    // Create an action listener for the buttons.
    PrivacyDialogActionListener listener = new PrivacyDialogActionListener(this);

    // Add the listener to the buttons.
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);

    // Create a PrivacyPanel.
    privacyPanel = new PrivacyPanel(this.session);

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    // Create a panel for the two OK and Cancel buttons.
    Container buttonPanel = new Panel(gbl);
    Panel tmp = new Panel();
    buttonPanel.add(tmp);
    gbc.weightx = .6;
    // GridBagLayout keeps per-component constraints, so setting them after add() still takes
    // effect.
    gbl.setConstraints(tmp, gbc);

    // The 1x2 grid gives OK and Cancel equal widths with a 10-pixel gap.
    tmp = new Panel(new GridLayout(1, 2, 10, 0));
    tmp.add(okButton);
    tmp.add(cancelButton);
    buttonPanel.add(tmp);
    gbc = new GridBagConstraints();
    // Spare width is split 0.6 to the empty spacer and 1.0 to the buttons, so the buttons sit
    // toward the right.
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(tmp, gbc);

    // Use a BorderLayout.
    setLayout(new BorderLayout(5, 5));

    // Use the same background as all AWT components.
    setBackground(SystemColor.control);

    // Disable resizing.
    setResizable(false);

    // Set the size to be 275x400.
    this.setSize(275, 400);

    // Add the privacy panel to the center of the dialog.
    add("Center", privacyPanel);

    // Add the button panel to the south.
    add("South", buttonPanel);

    // Create a window listener that handles the dialog's window events.
    addWindowListener(new PrivacyDialogWindowAdapter(this));

    // pack() sizes the dialog from its layout and creates its peer before the position is computed
    // from the parent's bounds.
    pack();

    // Put the dialog in the correct place on the screen.
    // We want to place it next to its parent if possible so that we don't
    // block the parent and it doesn't block the screen
    // otherwise we want to position it in the middle of the screen.
    
    // get the bounds of the parent, so we can position this dialog from it
    Rectangle parentRect = getParent().getBounds();
    
    // get the dialog's preferred size
    Dimension preferredSize = getPreferredSize();
      
    // get the screen size
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    // if we're beyond the width of the screen then we try and position
    // it in the middle of the screen.
    if (((parentRect.x + parentRect.width + preferredSize.width) < screenSize.width) && ((parentRect.y) < screenSize.height))
      setBounds(parentRect.x + parentRect.width, parentRect.y, preferredSize.width, preferredSize.height);
    else
      setBounds((screenSize.width - preferredSize.width) / 2, (screenSize.height - preferredSize.height) / 2, preferredSize.width, preferredSize.height);
        
  } // end PrivacyDialog constructor

  // Override getInsets() to add size to the side and bottom so the dialog will
  // look good.
  public Insets getInsets()
  {
    Insets in = super.getInsets();
    // Adds 10 pixels above, 15 on each side and 6 below the window's own insets.
    return new Insets(in.top + 10, in.left + 15, in.bottom + 6, in.right + 15);

  } // end getInsets()

} // end PrivacyDialog
