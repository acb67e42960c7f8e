package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.directoryui.DirectoryListViewEvent;
import com.pelrara.sametime.directoryui.DirectoryListViewListener;
import com.pelrara.sametime.directoryui.DirectoryPanel;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Dialog that shows the user the directory, and allows them to add
 * people and groups to the AddDialog list.
 */
public class DirectoryDialog extends     Dialog
                             implements  DirectoryListViewListener, ActionListener
{
  public                  int             m_insets;
  private                 int             m_prefWidth, m_prefHeight;
  private static          String          BUNDLE_FILE_NAME = "properties/commui";

          DirectoryPanel      m_dirPanel;
  private ButtonsPanel        m_btnPanel;
  private AddDialog           m_addDialog;
  private STSession           m_session;
  private Frame               m_parentFrame;
  private Button              m_btnProps;
  private Button              m_btnClose;
  private Button              m_btnAdd;
  private STGroup             m_selectedGroup;
  private Statusbar           m_statusBar;
  private STBundle            m_bundle;

  public DirectoryDialog(Frame parentFrame, STSession session, AddDialog addDialog)
  {
    super(parentFrame);

    m_addDialog   = addDialog;
    m_parentFrame = parentFrame;
    m_session     = session;
    m_bundle      = ((ResourceLoaderService) m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle(BUNDLE_FILE_NAME);

    setTitle(m_bundle.getString("DIRECTORY_DIALOG_TITLE"));
    setResizable(true);

    m_insets       = m_bundle.getInt("DIRECTORY_INSETS_UNIT");
    m_prefHeight   = m_bundle.getInt("DIRECTORY_PREF_HEIGHT");
    m_prefWidth    = m_bundle.getInt("DIRECTORY_PREF_WIDTH");

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent event)
      {
        setVisible(false);
        dispose();
      }
    });

    //Create a buttonspanel:
    String [] btnLabels = new String[] {m_bundle.getString("BTN_LBL_ADD"),
                                        m_bundle.getString("BTN_LBL_PROPS"),
                                        m_bundle.getString("BTN_LBL_CLOSE")};
    m_btnPanel = new ButtonsPanel(btnLabels, this, (short) 2);
    // Buttons are looked up by their label text, so each lookup must use the same bundle key that
    // built that button in btnLabels.
    m_btnAdd = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_ADD"));
    m_btnClose = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_CLOSE"));
    m_btnProps = m_btnPanel.getButton(m_bundle.getString("BTN_LBL_PROPS"));
    // Contents and Add stay disabled until selectionChanged reports a selection that makes them
    // valid.
    m_btnProps.setEnabled(false);
    m_btnAdd.setEnabled(false);

    Font plainFont = m_bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
    int statusBarInset = m_bundle.getInt("STATUS_BAR_HEIGHT");
    m_statusBar = new Statusbar("", plainFont, statusBarInset);

    m_dirPanel = new DirectoryPanel(session);

    // Register before the key handler is built so selection events from the panel reach this
    // dialog from the start.
    m_dirPanel.addDirectoryListViewListener(this);
    initLayout();

    //Center the dialog on the screen, the default is the upper left-hand corner:
    Dimension abtSize = getPreferredSize();
    // Centering uses the preferred size, which is at least the configured width and height. On a
    // 1024x768 screen with a 400x300 dialog the origin is (312, 234).
    Dimension frameSize  = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((frameSize.width-abtSize.width)/2, (frameSize.height-abtSize.height)/2);
    // Key listeners are attached only to the components that exist at this point, so initLayout
    // must run first.
    AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());
  }

  /**
   * Add the component to the dialog.  Should only be called once (typically in a cstr).
   */
  private void initLayout()
  {
    setLayout(new BorderLayout(5, 6));
    Panel tmp = new Panel(new BorderLayout());
    tmp.add(BorderLayout.CENTER, m_dirPanel);
    tmp.add(BorderLayout.SOUTH, m_btnPanel);
    add(BorderLayout.CENTER, tmp);
    add(BorderLayout.SOUTH, m_statusBar);
    pack();
  }


  /**
   * Returns the preferred size of the dialog box
   *
   * @see java.awt.Component#getPreferredSize
   */
  public Dimension getPreferredSize()
  {
    Dimension sz = super.getPreferredSize();
    // The bundle sizes act as minimums: a larger layout still wins, but the dialog never shrinks
    // below them.
    sz.width = Math.max(sz.width, m_prefWidth);
    sz.height = Math.max(sz.height, m_prefHeight);
    return sz;
  }

  /**
   * Pad the insets by the configured inset unit so the layout will look nicer
   */
  public Insets getInsets()
  {
    Insets insets = super.getInsets();
    // Left and right use the inset unit alone and drop the frame's own side insets, while top and
    // bottom add the unit to the frame's insets.
    return new Insets(insets.top + m_insets, m_insets, insets.bottom + m_insets, m_insets);
  }

  /**
   * Create and launch a GroupContentDialog given a group entry.
   */
  private void launchGroupContentDialog()
  {
    // m_selectedGroup holds the last group that was selected alone. It is null if no such group
    // was ever selected, so both the button and the Contents key reach this call only while the
    // button is enabled.
    GroupContentDialog dlg = new GroupContentDialog(m_parentFrame, m_session, m_selectedGroup);
    dlg.setVisible(true);
  }

  /**
   * Add all the Items that are selected in the dir panel to our AddDialog.java
   */
  private void addClicked()
  {
    Vector selections = m_dirPanel.getSelectedEntries();
    Enumeration enumeration = selections.elements();
    while (enumeration.hasMoreElements())
    {
      STObject o = (STObject)enumeration.nextElement();
      // Each entry goes through the same path as a single pick in the AddDialog, with a null
      // source. An empty selection adds nothing, but the status message is still set.
      m_addDialog.stObjectSelected(null, o);
    }
    m_statusBar.setStatus(m_bundle.getString("STATUS_MSG_DIR_ADDED"));
  }

  /**
   * Close this dialog together with the AddDialog.
   */
  private void closeClicked()
  {
    // Closing also disposes the AddDialog that owns this directory view, so both windows go away
    // together.
    m_addDialog.dispose();
    this.dispose();
  }

  /**
   * The buttons on this dlg have the following action:
   * 1.  Add them to our AddDialog.java panel
   * 2.  Close the dialog
   * Also, we can view the props on the entry that is currently selected in the dir panel
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource() == m_btnProps)
      launchGroupContentDialog();
    else if (evt.getSource() == m_btnAdd)
      addClicked();
    else if (evt.getSource() == m_btnClose)
      closeClicked();
  }

  /**
   * Some directory items have been selected.  Enable the 'Contents' button if
   * a group is selected and only a group is selected
   */
  public void selectionChanged(DirectoryListViewEvent evt)
  {
    Vector v = evt.getSelectedNodes();

    //Properties/Contents button:
    boolean validProps = false;
    STGroup group = null;
    Enumeration enumeration = v.elements();
    while (enumeration.hasMoreElements())
    {
      STObject o = (STObject)enumeration.nextElement();
      // Users and other non-group entries are ignored, so "only a group" means exactly one group
      // among any number of users.
      if (!(o instanceof STGroup))
        continue;
      // A second group makes Contents invalid and ends the scan.
      if (validProps)
        {validProps = false; break;}
      validProps = true;
      group = (STGroup)o;
    }
    m_btnProps.setEnabled(validProps);
    // A selection that is not valid leaves the previous group in place rather than clearing it.
    if (validProps)
      m_selectedGroup = group;

    //Add button:
    boolean validAdd = v != null && v.size() != 0;
    m_btnAdd.setEnabled(validAdd);
    if (validAdd)
      m_statusBar.resetStatus();
  }

  /**
   * A directory item was double-clicked.  Add it to the AddDialog.java group.
   */
  public void nodeDoubleClicked(DirectoryListViewEvent evt)
  {
    STObject dblItem = evt.getDoubleClickedNode();
    m_addDialog.stObjectSelected(null, dblItem);
    m_statusBar.setStatus(m_bundle.getString("STATUS_MSG_DIR_ADDED"));
  }

  /**
   * Create a key handler for this control.
   *
   * @see KeyHandler
   */
  private KeyHandler createKeyHandler()
  {
    // Whatever keyActions we support in this object
    Vector keyActions = new Vector();
    keyActions.addElement(new KeyAction(KeyEvent.VK_ENTER)
                          {
                              // Enter adds the current selection without checking whether the Add
                              // button is enabled.
                              public void executeKeyMethod() {addClicked();}
                          });
    keyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
                          {
                              public void executeKeyMethod() {closeClicked();}
                          });
    keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_ADD")))
                          {
                              public void executeKeyMethod() {addClicked();}
                          });
    keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_CONTENTS")))
                          {
                              public void executeKeyMethod() {if (m_btnProps.isEnabled()) launchGroupContentDialog();}
                          });
    keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_CLOSE")))
                          {
                              public void executeKeyMethod() {closeClicked();}
                          });
      
    // Add the key actions of contained components
    Enumeration contained = m_dirPanel.getActionKeys();
    while(contained.hasMoreElements()) {
        KeyAction containedKA = (KeyAction)contained.nextElement();
        keyActions.addElement(containedKA);
    }

    return new KeyHandler(keyActions);
  }

  /** Removes the directory panel's service listeners, then disposes the dialog. */
  public void dispose()
  {
    // The panel's service listeners are removed before the window is released, so the directory
    // services stop calling back into a disposed dialog. The window-closing handler reaches this
    // through dispose().
    m_dirPanel.removeServiceListeners();
    super.dispose();
  }
}
