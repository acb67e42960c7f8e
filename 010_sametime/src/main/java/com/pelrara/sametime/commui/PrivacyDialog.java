/*
 * Wraps a PrivacyPanel in an AWT dialog with OK and Cancel buttons, mirrored by Enter, Escape and
 * mnemonic keys read from the commui bundle. OK, by button or key, asks the panel to submit and
 * hides the dialog only when submit returns true; Cancel, Escape and the window close box just
 * hide it. The overridden setVisible passes each show or hide on to the panel, and the panel's own
 * key actions are appended to the dialog's key handler. The dialog opens beside its parent window,
 * or centered when that spot would not fit on the screen.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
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
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PrivacyDialog is a dialog used to configure a user's privacy list.
 */

public class PrivacyDialog extends Dialog
{

  // PRIVATE MEMBER VARIABLES

    private PrivacyPanel m_privacy;
    private STSession m_session;
    private STBundle m_resourceFile;

    private Button m_btnOK, m_btnCancel;


  /**
   * Constructs a new PrivacyDialog with the given parent.
   *
   * @param parent the parent frame of this dialog
   * @param session specifies the current STSession object to use to interact with various interfaces
   *
   */
  public PrivacyDialog(Frame parent, STSession session)
  {
    super(parent);

    m_resourceFile = ((ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/commui");
    setTitle(m_resourceFile.getString("PRIVACY_FRAME_TITLE"));

    m_session = session;

    m_btnOK=new Button(m_resourceFile.getString("BTN_LBL_OK"));
    m_btnCancel=new Button(m_resourceFile.getString("BTN_LBL_CANCEL"));

    // The class does not implement ActionListener itself, so this adapter is what lets the buttons
    // reach the protected actionPerformed below.
    ActionListener listener =
      new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          PrivacyDialog.this.actionPerformed(evt);
        }
      };

    m_btnOK.addActionListener(listener);
    m_btnCancel.addActionListener(listener);

    m_privacy=new PrivacyPanel(m_session);

    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc=new GridBagConstraints();
    Panel p2=new Panel(gb);

    // The empty glue panel and the button panel share spare width in a 0.6 to 1 ratio, which
    // pushes the buttons toward the right edge.
    Panel glueButtons=new Panel();
    p2.add(glueButtons);
    gbc.weightx=0.6d;
    gb.setConstraints(glueButtons,gbc);

    Panel pButtons=new Panel(new GridLayout(1,2,10,0));
    pButtons.add(m_btnOK);
    pButtons.add(m_btnCancel);
    p2.add(pButtons);
    // A new constraints object resets every field to its default, so the glue's weightx of 0.6
    // does not carry over to the buttons.
    gbc=new GridBagConstraints();
    gbc.weightx = 1d;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.BOTH;
    // With fill BOTH, the button panel grows into its share, and the grid layout widens OK and
    // Cancel equally with a 10-pixel gap.
    gb.setConstraints(pButtons,gbc);



    this.setLayout(new BorderLayout(5,5));
    this.setBackground(SystemColor.control);

    // Resizing is allowed only when the static Mac OS X flag is set.
    if (StaticProps.m_bMacOSX)
    {
        setResizable(true);
    }
    else
    {
        setResizable(false);
    }

    setSize(275, 400);

    add("Center", m_privacy);
    add("South", p2);

    addWindowListener
    (
      new WindowAdapter ()
      {
        public void windowClosing(WindowEvent e)
        {
          setVisible(false);
        }
      }
    );

    AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());
    pack();

    // rDlg holds the parent's bounds, not the dialog's, and dSize is the packed preferred size.
    Rectangle rDlg = getParent().getBounds(); //Place the dialog to the right of the parent window
    Dimension dSize   = getPreferredSize();
    Dimension dFrame  = Toolkit.getDefaultToolkit().getScreenSize();

    // For example, with a 1024-pixel-wide screen, a parent at x=100 with width 300 and a dialog
    // 275 wide, the sum is 675, so the dialog goes at x=400. With the parent at x=800 the sum is
    // 1375, so the dialog is centered at x=(1024-275)/2=374.
    if( ((rDlg.x+rDlg.width+dSize.width) >= dFrame.width) || ((rDlg.y) >= dFrame.height))
    {
      //Something is off the screen so center it instead
      setBounds( (dFrame.width-dSize.width)/2, (dFrame.height-dSize.height)/2, dSize.width, dSize.height);
    }
    else
    {
      setBounds( rDlg.x + rDlg.width, rDlg.y, dSize.width, dSize.height);
    }   

  }

  /**
   * Adds 10 pixels at the top, 15 on each side and 6 at the bottom to the frame's own insets.
   */
  public Insets getInsets()
  {
    Insets in=super.getInsets();
    return new Insets(in.top+10,in.left+15,in.bottom+6,in.right+15);
  }

  /**
   * Draws a two-pixel black frame around the privacy panel. drawRect covers width+1 pixels, so the
   * outer rectangle starts one pixel outside the panel and ends on its far edge, and the inner one
   * lies on the panel's bounds.
   */
  public void paint(Graphics g)
  {
    Rectangle r=m_privacy.getBounds();
    g.setColor(Color.black);
    g.drawRect(r.x-1,r.y-1,r.width+1,r.height+1);
    g.drawRect(r.x,r.y,r.width,r.height);
  }


  // Creates a key handler for this control.
  private KeyHandler createKeyHandler()
  {
    // Whatever keyActions we support in this object
    Vector keyActions = new Vector();
    keyActions.addElement(new KeyAction(KeyEvent.VK_ENTER)
                          {
                              public void executeKeyMethod() {
                                  if (m_privacy.submit())
                                  {
                                      setVisible(false);
                                  }
                              }
                          });
    keyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
                          {
                              public void executeKeyMethod() {
                                  setVisible(false);
                              }
                          });
    // Mnemonic letters come from the bundle and are turned into key codes, so they follow the
    // localized resources.
    keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_CANCEL")))
                          {
                              public void executeKeyMethod() {setVisible(false);}
                          });
    keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_OK")))
                          {
                              public void executeKeyMethod() {
                                  if (m_privacy.submit())
                                  {
                                      setVisible(false);
                                  }
                              }
                          });


    // Add the key actions of contained components
    Enumeration contained = m_privacy.getActionKeys();
    // Key actions from the privacy panel are added after the dialog's own actions, so one handler
    // serves both.
    while(contained.hasMoreElements()) {
      KeyAction containedKA = (KeyAction)contained.nextElement();
      keyActions.addElement(containedKA);
    }

    // Create a key handler for this class...
    return(new KeyHandler(keyActions));
  }

  /**
   * Reached only through the adapter. Events from any other source are ignored.
   */
  protected void actionPerformed(ActionEvent ev)
  {
    if (ev.getSource() == m_btnOK)
    {
        if (m_privacy.submit())
        {
            this.setVisible(false);
        }
    }
    else if (ev.getSource() == m_btnCancel)
    {
      this.setVisible(false);
    }
  }

  /**
   * Every hide path in this class goes through here, so the panel is hidden along with the dialog.
   */
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    m_privacy.setVisible(visible);
  }
}
