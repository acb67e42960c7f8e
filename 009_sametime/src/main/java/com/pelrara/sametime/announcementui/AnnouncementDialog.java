package com.pelrara.sametime.announcementui;

import com.pelrara.sametime.announcement.AnnouncementEvent;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The AnnouncementDialog class implements the dialog box that is displayed to show a received announcement.
 * The dialog displays the sender's name, the time the announcement was received, and the
 * message string.  If the sender allows responses, a 
 * Respond button is available to create a chat session with the sender.
 */
public class AnnouncementDialog extends Frame
{
  private static final long serialVersionUID = 1L;

  /** Padding between elements and border. */
  private static final short PADDING = 5; 
  
  /**
   * Points to the resource loader service for this dialog.
   */
  private ResourceLoaderService m_loader;
  
  /**
   * Points to the resource file for the announcement component.
   */
  private STBundle m_resourceFile;
  
  /** The path of the resource file. */
  private static String BUNDLE_FILE_NAME = "properties/announcementui";
  
  /**
   * Points to the current session.
   */
  private STSession m_session;
  
  /**
   * Contains information about the announcement.
   */
  private AnnouncementEvent m_event;
  
  /**
   * Points to the chat UI service.
   */
  private ChatUI m_chatui;
  
  /**
   * Constructor that creates the dialog.
   * @param session         Reference to the current session.
   * @param event           The announcement information.
   */
  public AnnouncementDialog(STSession session, AnnouncementEvent event)
  {
    m_session = session;
    m_event = event;
    addWindowListener(new WindowEventHandler());
    
    // The resource loader and the chat UI are both looked up by component name from the session.
    // The bundle must be loaded before showDialog, which takes the title and every label from it.
    m_loader = (ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    m_resourceFile = m_loader.getBundle(BUNDLE_FILE_NAME);

    m_chatui = (ChatUI)m_session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
    
    // The window is built and shown inside the constructor, so creating an instance is enough to
    // display it. The beep sounds only after it is visible.
    showDialog();
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Display the dialog box and register for events.
   */
  private void showDialog()
  {
    //Set the title of the dialog from the sender's name.
    String[] formatArgs = new String[1];
    // The title uses the sender's name, while the details line below uses the display name.
    formatArgs[0] = m_event.getSender().getName();
    setTitle(m_resourceFile.formatString("ANN_DLG_TITLE",formatArgs));

    //Use the system control color.
    setBackground(SystemColor.control);
    setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
    //Set the overall layout of the panel.  Use a simple border layout with padding.
    setLayout(new BorderLayout(0,PADDING*4));

    ButtonEventHandler bListener = new ButtonEventHandler();

    Panel center_panel = new Panel(new BorderLayout(0,PADDING*4));

    Object[] args = new Object[2];
    args[0] = m_event.getSender().getDisplayName();
    // The time shown is when this dialog is built on the client, in the default locale's short
    // time style, not a time carried by the event.
    args[1] = DateFormat.getTimeInstance(DateFormat.SHORT).format
        (new Date(System.currentTimeMillis()));
    Label details = new Label(m_resourceFile.formatString("ANN_DLG_DETAILS",args));

    TextArea announcements = new TextArea(m_event.getMsgText(),3,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
    announcements.setEditable(false);

    ButtonsPanel buttons;
    // The Respond button exists only when the sender allows responses; otherwise Close is the only
    // button.
    if (m_event.isResponseAllowed())
    {
      String[] buttonLabels = new String[2];
      buttonLabels[0] = m_resourceFile.getString("ANN_DLG_BTN_RESPOND");
      buttonLabels[1] = m_resourceFile.getString("ANN_DLG_BTN_CLOSE");
      buttons = new ButtonsPanel(buttonLabels,bListener,(short) 2);
    }
    else
    {
      String[] buttonLabels = new String[1];
      buttonLabels[0] = m_resourceFile.getString("ANN_DLG_BTN_CLOSE");
      buttons = new ButtonsPanel(buttonLabels,bListener,(short) 2);
    }

    center_panel.add(details,BorderLayout.NORTH);
    center_panel.add(announcements,BorderLayout.CENTER);
    center_panel.add(buttons,BorderLayout.SOUTH);
    
    Statusbar statusbar = new Statusbar("",
                                        m_resourceFile.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE"),
                                        m_resourceFile.getInt("STATUSBAR_HEIGHT"),
                                        m_loader.getImage("images/no_encrypt_key.gif"));

    add(center_panel,BorderLayout.CENTER);
    add(statusbar,BorderLayout.SOUTH);

    Dimension dialogSize = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int dialogX = (screenSize.width - dialogSize.width)/2;
    int dalogY = (screenSize.height - dialogSize.height)/2;
    setLocation(dialogX, dalogY);
    // All child components have been added by this point, so the key handler is attached to the
    // finished layout.
    AccessibilityHelpers.addKeyListenerToSubComponents (this, createKeyHandler());
    pack();
    
    // Fixed after pack, so the window keeps its packed size.
    setResizable(false);
    setVisible(true);
    show();
  }
  
  /**
   * Keyboard shortcuts: Enter, Escape and the Close mnemonic all dispose the window. The Respond
   * mnemonic opens a chat with the sender.
   */
  private KeyHandler createKeyHandler()
  {
    Vector keyActions = new Vector();
    keyActions.addElement(new KeyAction(KeyEvent.VK_ENTER)
    {
      public void executeKeyMethod()
      {
        dispose();
      }
    });
    keyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
    {
      public void executeKeyMethod()
      {
        dispose();
      }
    });
    keyActions.addElement(new KeyAction(
        KeyAction.getKeyCodeByString(
                  m_resourceFile.getString("MN_BTN_CLOSE")))
    {
      public void executeKeyMethod()
      {
        dispose();
      }
    });
    keyActions.addElement(new KeyAction(
        KeyAction.getKeyCodeByString(
                  m_resourceFile.getString("MN_BTN_RESPOND")))
    {
      public void executeKeyMethod()
      {
        // Checked again here because this key action is registered whether or not a Respond button
        // was created.
        if (m_event.isResponseAllowed())
        {
          m_chatui.create1On1ChatById(m_event.getSender());
        }
      }
    });
    return new KeyHandler(keyActions);
  }

  /**
   * Adds the padding to the insets.
   * @return  Insets.
   */
  public Insets getInsets()
  {
    // The top gets double padding and the other sides single, so with PADDING 5 the top gains 10
    // and the rest gain 5 each.
    Insets i = super.getInsets();
    Insets newInsets = new Insets(i.top+PADDING+PADDING, i.left+PADDING,
                                  i.bottom+PADDING, i.right+PADDING);
    return newInsets;
  }


  /**
   * An ActionListener for receiving button pressed notifications.
   */
  private class ButtonEventHandler implements ActionListener
  {
    /**
     * The actionPerformed method is called when a button is pressed.
     * @param e              The action event.
     */
    public void actionPerformed(ActionEvent e)
    {
      // Buttons are identified by their label text. The labels given to ButtonsPanel and the
      // strings compared here must come from the same bundle keys.
      String label = ((Button)e.getSource()).getLabel();

      //Handle respond button
      if (label == m_resourceFile.getString("ANN_DLG_BTN_RESPOND"))
      {
        //Respond to the sender.
        m_chatui.create1On1ChatById(m_event.getSender());
      }

      //Handle close button
      else if (label == m_resourceFile.getString("ANN_DLG_BTN_CLOSE"))
      {
        dispose();
      }
    }
  }

  /**
   * An WindowAdapter for receiving window closing notifications.
   */
  private class WindowEventHandler extends WindowAdapter
  {
    /**
     * The windowClosing method is called when the dialog box is closed.
     * @param e              The window event.
     */
    public void windowClosing(WindowEvent e)
    {
      dispose();
    }
  }
}
