package com.pelrara.sametime.announcementui;

import com.pelrara.sametime.announcement.AnnouncementService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.STTextArea;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.guiutils.tree.TreeModel;
import com.pelrara.sametime.guiutils.tree.TreeView;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements a dialog for sending an announcement.  It displays the 
 * recipients of the announcement, a field to enter the announcement text, a checkbox
 * indicating whether responses are allowed, and Send and Cancel buttons.
 */
public class SendAnnouncementDialog extends Dialog
{
  /** Padding between elements and border. */
  private static final short PADDING = 5;
  
  /** The prefered width of the dialog. */
  private static final int DEFAULT_WIDTH = 350;
  
  /** The prefered height of the dialog. */
  private static final int DEFAULT_HEIGHT = 300;
  
  /** The maximum length that the message can be. */
  private static final int MAX_TEXT_SIZE = 512;
  
  /**
   * Points to the parent Frame for this dialog.
   */
  private Frame m_parent;
  
  /** The path of the resource file. */
  private static String BUNDLE_FILE_NAME = "properties/announcementui";
  
  /**
   * Points to the resource loader service for this dialog.
   */
  private ResourceLoaderService m_loader;
  
  /**
   * Points to the resource file for the announcement component.
   */
  private STBundle m_resourceFile;
  
  /**
   * Points to the current session.
   */
  private STSession m_session;
  
  /**
   * Points to the announcement service.
   */
  private AnnouncementService m_announcementSvc;
  
  /**
   * The STObjects that are the recipients of this announcement.
   */
  private STObject[] m_recipients;
  
  /**
   * This is the text input area for the announcement.
   */
  private STTextArea m_messageArea; 
  
  /**
   * This component lets the user determine if responses are allowed.
   */
  private Checkbox m_allowCheckbox;
  
  // Buttons
  
  /** 
   * This is the send button. It is enabled as long as the there is a message to send.
   */
  private Button m_sendButton;
  
  
  /**
   * This is just a container for the recipients tree.
   */
  private Panel m_listPanel;
  
  private TreeView m_treeView;
  
  /**
   * Alternates on each Tab typed in the message area. The first Tab moves focus onward, and the
   * next Tab typed there is consumed.
   */
  private boolean  m_isTabFromTA = true;
  private boolean  m_shiftPressed = false;
  
  /**
   * Constructor that creates the dialog.
   * @param parent            Reference to the parent Frame for this dialog.
   * @param session           Reference to the current session.
   * @param recipients        The recipients of the announcement.
   */
  public SendAnnouncementDialog(Frame parent, STSession session, STObject[] recipients)
  {
    super(parent);
    m_parent = parent;
    m_session = session;
    m_recipients = recipients;
    addWindowListener(new WindowEventHandler());
    m_loader = (ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    m_resourceFile = m_loader.getBundle(BUNDLE_FILE_NAME);
   
    m_announcementSvc = (AnnouncementService)m_session.getCompApi("com.pelrara.sametime.announcement.AnnouncementComp");
    
    showDialog();
  }
  
  /**
   * Displays the dialog box and registers for events.
   * The text input area is placed in the north of the dialog, the recipients
   * in the center, and the send and cancel buttons with the status bar in the south.
   */
  private void showDialog()
  {
    //Set the title of the dialog.
    setTitle(m_resourceFile.getString("SEND_DLG_TITLE"));
   
    setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
    
    // This initial size is what getSize returns at centering time, before pack. For example, on a
    // 1024x768 screen the origin is ((1024-350)/2, (768-300)/2) = (337, 234).
    setSize(DEFAULT_WIDTH,DEFAULT_HEIGHT);
    //Small vertical padding.
    setLayout(new BorderLayout(0,PADDING+1));

    //Create the button event listener
    ButtonEventHandler bListener = new ButtonEventHandler();

    //Create a panel for the instructions, the tip and the text input area.
    Panel textPanel = new Panel(new BorderLayout());
    
    Label instructionsLabel = new Label(m_resourceFile.getString("SEND_DLG_INSTRUCTIONS"));
   
    Label tipLabel = new Label(m_resourceFile.getString("SEND_DLG_TIP"));
    
    m_messageArea = new STTextArea("",3,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
    m_messageArea.setEditable(true);
    m_messageArea.addKeyListener(new KeyAdapter()
        {
      public void keyTyped(KeyEvent e)
      {
        // A typed Tab is not kept as message text. Trimming removes it along with any other
        // leading or trailing whitespace.
        if(e.getKeyChar() == KeyEvent.VK_TAB)
        {
          String  s = m_messageArea.getText();
                  m_messageArea.setText(s.trim()); 
                  m_messageArea.setCaretPosition(s.length()); 
          if(m_isTabFromTA)
          {
           m_messageArea.nextFocus();
           m_isTabFromTA = false; 
          }
          else
          {
            e.consume();
            m_isTabFromTA = true;
          }
        }
      }
          public void keyPressed(KeyEvent e)
          {
            // Plain Enter sends and Ctrl+Enter appends a newline with the caret moved to the end.
            // Shift+Enter is left to the text area's own handling.
            if(e.getKeyCode() == KeyEvent.VK_ENTER)
            {
              if ((e.getModifiers() & Event.SHIFT_MASK) == 0)
              {
                if ((e.getModifiers() & Event.CTRL_MASK) != 0)
                {
                  String  s = m_messageArea.getText();
                          s = s + "\n"; 
                  m_messageArea.setText(s); 
                  m_messageArea.setCaretPosition(m_messageArea.getText().length());
                }
                else
                {
                  if (m_sendButton.isEnabled())
                    sendPressed();
                }
              }
            }
          }
        });
    
    m_messageArea.addTextListener(new TextListener()
    {
      public void textValueChanged(TextEvent e)
      {
        // Runs on every change, including pastes. Text longer than 512 characters is cut back to
        // its first 512 with a beep.
        if (m_messageArea.getText().length() > MAX_TEXT_SIZE)
        {
          Toolkit.getDefaultToolkit().beep();
          m_messageArea.setText(m_messageArea.getText().substring(0,MAX_TEXT_SIZE));
          m_messageArea.setCaretPosition(MAX_TEXT_SIZE+1);
        }
        
        // Send is enabled only for non-empty text; whitespace-only text counts as non-empty.
        if (m_messageArea.getText().length() == 0)
          m_sendButton.setEnabled(false);
        else
          m_sendButton.setEnabled(true);
      }
    });
    
    textPanel.add(instructionsLabel,BorderLayout.NORTH);
    textPanel.add(tipLabel,BorderLayout.CENTER);
    textPanel.add(m_messageArea,BorderLayout.SOUTH);

    //Create the recipients section in its own panel so that it uses the remainder of the
    //space on the panel not used by the text area and the buttons.
    Panel recipients = new Panel(new BorderLayout(0,PADDING+1));
    
    //Create the title for the recipients list.
    Label rListLabel = new Label(m_resourceFile.getString("SEND_DLG_RECIPIENTS"));
    
    m_listPanel = createListPanel();
    
    // An AWT component has only one parent, so adding m_listPanel to the recipients panel below
    // moves it there.
    add(m_listPanel, BorderLayout.CENTER);

    m_allowCheckbox = new Checkbox(m_resourceFile.getString("SEND_DLG_ALLOW_RESPOND"),false);

    recipients.add(rListLabel,BorderLayout.NORTH);
    recipients.add(m_listPanel,BorderLayout.CENTER);
    recipients.add(m_allowCheckbox,BorderLayout.SOUTH);
    
    //Create the Send and Cancel Buttons.
    Panel buttons = new Panel(new BorderLayout());
    String[] buttonLabels = new String[2];
    buttonLabels[0] = m_resourceFile.getString("SEND_DLG_BTN_SEND");
    buttonLabels[1] = m_resourceFile.getString("SEND_DLG_BTN_CANCEL");
    ButtonsPanel fixedButtons =
                   new ButtonsPanel(buttonLabels,bListener,(short) 2);
    // The text listener enables and disables this button, so it must be assigned before any text
    // event arrives.
    m_sendButton = fixedButtons.getButton(buttonLabels[0]);


    Statusbar statusbar = new Statusbar(m_resourceFile.getString("SEND_DLG_NOT_SECURED"),
                                        m_resourceFile.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE"),
                                        m_resourceFile.getInt("STATUSBAR_HEIGHT"),
                                        m_loader.getImage("images/no_encrypt_key.gif"));

    buttons.add(fixedButtons, "North");
    buttons.add(statusbar, "South");

    //Add the three panels so that the text input area is at the top,
    //the recipients in the middle and the buttons at the bottom.
    add(textPanel, "North");
    add(recipients, "Center");
    add(buttons, "South");                       
    
    Dimension dialogSize = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int dialogX = (screenSize.width - dialogSize.width)/2;
    int dialogY = (screenSize.height - dialogSize.height)/2;
    setLocation(dialogX,dialogY);
    
    AccessibilityHelpers.addKeyListenerToSubComponents (this, createKeyHandler());
    // Starts disabled because the message area starts empty.
    m_sendButton.setEnabled(false);
    pack();
    setResizable(false);
    setVisible(true);
 }

  /**
   * Builds the sorted recipients tree. Groups appear by name with the shortcut image and type 1,
   * users by display name with the user image and type 0.
   */
  private Panel createListPanel()
  {
    TreeModel tm = new TreeModel();
    tm.sortOnOff(true);
    m_treeView = new TreeView(tm, (short) 1, true);
    tm.addTreeModelListener(m_treeView);
           
    Image    noStatus    = m_loader.getImage("images/shortcut.gif");  
    
    Image    anonStatus   = m_loader.getImage("images/user.gif");
    
    Vector        stmallNodes = new Vector();
    for (int i = 0; i < m_recipients.length; i++)
    {
      if (m_recipients[i] instanceof  STGroup)
      {
        stmallNodes.addElement(new AnnouncementNode((STGroup)m_recipients[i], m_recipients[i].getName(),
                                                    noStatus, (short) 1));
      }
      else
      {
        stmallNodes.addElement(new AnnouncementNode((STUser)m_recipients[i],
                                                    ((STUser)m_recipients[i]).getDisplayName(),
                                                     anonStatus,
                                                      (short) 0));
      }
    }
    tm.insertNodes(stmallNodes);
    Panel lp = new Panel(new BorderLayout(){
      public void requestFocus()
      {
        m_treeView.requestFocus();
      }
    });
    lp.add(m_treeView, BorderLayout.CENTER);
    return lp;
  }
    
  /**
   * Adds the padding to the insets.
   * @return  Insets.
   */
  public Insets getInsets()
  {
    Insets i = super.getInsets();
    Insets newInsets = new Insets(i.top+PADDING, i.left+PADDING,
                                  i.bottom+PADDING, i.right+PADDING);
    return newInsets;
  }

    private void sendPressed()
    {
        // Lines are rejoined with CRLF endings. StringTokenizer skips empty tokens, so blank lines
        // are dropped and the last line also gets an ending: "a\n\nb" becomes "a\r\nb\r\n".
        StringTokenizer tokens = new StringTokenizer(m_messageArea.getText(), "\n");
        String text = "";
        while(tokens.hasMoreElements())
      {
          text = text + tokens.nextElement() + "\r\n";
        }
    // Whether responses are allowed comes from the checkbox at send time. The dialog closes right
    // after sending.
    m_announcementSvc.sendAnnouncement(m_recipients,
                                         m_allowCheckbox.getState(),
                                         text);
    dispose();
  }
    
  /**
   * The ButtonEventHandler is reponsible for capturing button events.
   * The buttons are:
   *  Send - sends the announcement to recipients and closes the dialog.
   *  Cancel - closes the dialog.
   */
  private class ButtonEventHandler implements ActionListener
  {
    /**
     * The actionPerformed method is called when a button is pressed.
     * @param e              The action event.
     */
    public void actionPerformed(ActionEvent e)
    {
      // Buttons are matched by label text taken from the same bundle keys used to build
      // ButtonsPanel.
      String label = ((Button)e.getSource()).getLabel();

      if (label == m_resourceFile.getString("SEND_DLG_BTN_SEND"))
        sendPressed();
  


      if (label == m_resourceFile.getString("SEND_DLG_BTN_CANCEL"))
        dispose();
    }
  }

  /**
   * An WindowAdapter for receiving window closing notifications.
   */
  private class WindowEventHandler extends WindowAdapter
  {
    /**
     * The windowClosing method closes the dialog box.
     * @param e              The window event.
     */
    public void windowClosing(WindowEvent e)
    {
      dispose();
    }
  }
  
  /**
   * Keyboard shortcuts: Escape closes, and the Send mnemonic calls sendPressed directly rather
   * than going through the button. The other two mnemonics move focus to the recipients list and
   * to the allow-responses checkbox.
   */
  private KeyHandler createKeyHandler()
  {
    Vector keyActions = new Vector();
    keyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
    {
      public void executeKeyMethod()
      {
        dispose();
      }
    });
    keyActions.addElement(new KeyAction(
        KeyAction.getKeyCodeByString(
                  m_resourceFile.getString("MN_BTN_SEND")))
    {
      public void executeKeyMethod()
      {
        sendPressed();
      }
    });
    keyActions.addElement(new KeyAction(
                KeyAction.getKeyCodeByString(
                  m_resourceFile.getString("MN_LIST_RECIPIENTS")))
    {
      public void executeKeyMethod() {
    	  m_listPanel.requestFocus();
      }
    });
    keyActions.addElement(new KeyAction(
                KeyAction.getKeyCodeByString(
                  m_resourceFile.getString("MN_CHCKBOX_ALLOW_RESPOND")))
    {
      public void executeKeyMethod() { 
    	  m_allowCheckbox.requestFocus(); 
      }
    });
    return new KeyHandler(keyActions);
  }


    
}
