/*
 * Non-modal dialog where the user picks extra tools to add to the chat. The constructor builds
 * checkboxes from the chat model and ChatUI feature flags, and then centres the window. Send,
 * Enter and the send mnemonic all collect the checked tools as integer codes, pass them to
 * ChatFrame.upgrade and dispose the dialog. Close, Escape and the cancel mnemonic only dispose it.
 * The item listener resolves conflicts between the audio-bridge checkbox and the audio or video
 * checkboxes through a modal confirmation.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.GroupPanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class UpgradeDialog extends Dialog
                           implements ActionListener, ItemListener
{
    private ChatFrame  m_chatFrame;

    private Checkbox           m_cbAudioBridge;
    private Button             m_btnSend;
    private Checkbox           m_cbChat;
    private Checkbox           m_cbVideo;
    private Checkbox           m_cbAudio;
    private Checkbox           m_cbBoard;
    private Checkbox           m_cbShare;

    /**
     * Button captions from the bundle, which also serve as the action commands that
     * actionPerformed matches.
     */
    private String m_lblSend;
    private String m_lblClose;
    private STBundle      m_res;

    /**
     * Lower bounds on the dialog size, applied in getPreferredSize.
     */
    private static int PREF_WIDTH = 280;
    private static int PREF_HEIGHT = 160;

    private ChatUI m_chatUI = null;

    public UpgradeDialog(ChatFrame c, STSession s, String msgBar) {
        super(c, msgBar, false);

        m_chatFrame = c;

        ResourceLoaderService rlService = (ResourceLoaderService)
           s.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        // m_res and m_chatUI must be set before createToolsPanel, which reads labels from the
        // bundle and feature flags from ChatUI.
        m_res = rlService.getBundle("properties/chatui");

        m_chatUI = (ChatUI) s.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        Panel toolsPanel = createToolsPanel(m_chatFrame.getChatModel());
        // Chat is always part of the upgrade: its checkbox is forced on and locked, so its code is
        // always selected.
        m_cbChat.setState(true);
        m_cbChat.setEnabled(false);
        m_lblSend = m_res.getString("BTN_LBL_SEND");
        m_lblClose = m_res.getString("BTN_LBL_CLOSE");
        String[]    caps = { m_lblSend, m_lblClose };
        ButtonsPanel btnPanel =
                      new ButtonsPanel(caps, this, (short) 2);
        // The Send button is kept so the conflict handler can disable it while a warning is open.
        m_btnSend = btnPanel.getButton(m_res.getString("BTN_LBL_SEND"));
        add("Center", toolsPanel);
        add("South", btnPanel);

        AccessibilityHelpers.addKeyListenerToSubComponents(this,
                            createKeyHandler());
        addWindowListener(new WindowAdapter()
                          {
                              public void windowClosing(WindowEvent we)
                              {
                                  dispose();
                              }
                          }
        );

        // Centres on screen after packing; e.g. a 280x160 dialog on a 1280x1024 screen is placed
        // at (500, 432).
        pack();
        Dimension size      = getPreferredSize();
        Dimension screen    = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - size.width)/2,
                    (screen.height - size.height)/2);
    }

    /**
     * Builds three grid columns of two cells: chat and audio bridge, then share and whiteboard,
     * then audio and video. Every checkbox is created even if it is not shown, so
     * getSelectedActivities can read all of them and unshown ones stay unchecked.
     */
    protected Panel createToolsPanel(ChatModel model) {
        /* Tools checkboxes */
        Panel panelTools = new Panel();
        panelTools.setLayout(new GridLayout(1, 3));
        Panel panel1 = new Panel(new GridLayout(2,1));
        m_cbChat  = new Checkbox(m_res.getString("LBL_CHAT"));
        m_cbAudioBridge = new Checkbox(m_res.getString("LBL_AUDIOBRIDGE"));

        m_cbShare = new Checkbox(m_res.getString("LBL_SCREEN_SHARE"));
        m_cbBoard = new Checkbox(m_res.getString("LBL_WHITE_BOARD"));
        m_cbAudio = new Checkbox(m_res.getString("LBL_AUDIO"));
        m_cbVideo = new Checkbox(m_res.getString("LBL_VIDEO"));

        // On Unix, audio and video are shown but cannot be checked.
        if ( StaticProps.m_bUnixOS ) {
            m_cbAudio.setEnabled(false);
            m_cbVideo.setEnabled(false);
        }

        panel1.add(m_cbChat);
        // Empty panels fill unused cells so the rows stay aligned across the columns.
        if (model.isMeetingEnabled() && m_chatUI.isAudioBridgeEnabled())
            panel1.add(m_cbAudioBridge);
        else
            panel1.add(new Panel());

        panelTools.add(panel1);
        // The conflict checks in itemStateChanged are wired up only when the audio bridge is
        // offered.
        if (model.isMeetingEnabled() && m_chatUI.isAudioBridgeEnabled()) {
            m_cbAudioBridge.addItemListener(this);
            m_cbAudio.addItemListener(this);
            m_cbVideo.addItemListener(this);
        }

        Panel panel2 = new Panel(new GridLayout(2,1));

        if ( model.isMeetingEnabled() ) {
            if (m_chatUI.isAppShareEnabled())
                panel2.add(m_cbShare);
            if (m_chatUI.isWhiteBoardEnabled())
                panel2.add(m_cbBoard);
        }
        panelTools.add(panel2);

        Panel panel3 = new Panel(new GridLayout(2,1));
        if (model.isMeetingEnabled() && model.isAudioEnabled())
            panel3.add(m_cbAudio);
        else
            panel3.add(new Panel());

        if ( model.isMeetingEnabled() && model.isVideoEnabled() )
            panel3.add(m_cbVideo);
        else
             panel3.add(new Panel());
        panelTools.add(panel3);

        Label once         = new Label(m_res.getString("UPGRADE_ONCE"));
        Panel insidePanel  = new Panel(new BorderLayout());
        insidePanel.add("Center", panelTools);
        insidePanel.add("South", once);

        GroupPanel tools = new GroupPanel(m_res.getString("TOOLS_HEADER"));
        tools.setLayout(new BorderLayout(0,0));
        tools.add(insidePanel, "Center");

        return tools;
    }

    /**
     * Enforces the minimum size per axis; e.g. a computed 250x200 becomes 280x200.
     */
    public Dimension getPreferredSize() {
        Dimension newDim = super.getPreferredSize();
        newDim.width = Math.max(newDim.width, PREF_WIDTH);
        newDim.height = Math.max(newDim.height, PREF_HEIGHT);

        return newDim;
    }

    public Insets getInsets()
    {
        // Works on a copy so that adding the 5-pixel margin on each side leaves the Insets
        // returned by the superclass unchanged.
        Insets ins = (Insets) super.getInsets().clone();
        final int EXTRA = 5;

        ins.top    += EXTRA;
        ins.bottom += EXTRA;
        ins.left   += EXTRA;
        ins.right  += EXTRA;

        return ins;
    }

    /**
     *  Implements the ActionListener interface.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Send collects the checked tools, passes them to the chat frame and closes the dialog;
        // Close just disposes it.
        if ( e.getActionCommand() == m_lblSend )
        {
            Vector toolActivities = getSelectedActivities();
            m_chatFrame.upgrade(toolActivities);
        this.dispose();

        }
        else if ( e.getActionCommand() == m_lblClose ) {
            this.dispose();
        }

    }

    /**
     * Turns the checkbox states into a Vector of Integer codes in a fixed order; e.g. chat plus
     * share plus whiteboard gives [37126, 37122, 37121, 37130, 37129].
     */
    private Vector getSelectedActivities()
    {
        Vector vect = new Vector();
        boolean isAnyWB = false;

        if (m_cbAudioBridge.getState())
            vect.addElement(new Integer(38101));
        if (m_cbChat.getState())
            vect.addElement(new Integer(37126));
        if (m_cbAudio.getState())
            vect.addElement(new Integer(37123));
        if (m_cbVideo.getState())
            vect.addElement(new Integer(37124));
        if (m_cbShare.getState()) {
            isAnyWB = true;
            vect.addElement(new Integer(37122));
        }
        if (m_cbBoard.getState()) {
            isAnyWB = true;
            vect.addElement(
                new Integer(37121));
        }

        // Share and whiteboard both add the same two extra codes, but only once even when both are
        // checked.
        if ( isAnyWB )
        {
            vect.addElement(
                new Integer(37130));
            vect.addElement(
                new Integer(37129));
        }

        return vect;
    }

    /**
     * Keyboard bindings for the dialog: Enter and the send mnemonic do the same as the Send
     * button, while Escape and the cancel mnemonic only dispose. The mnemonic key codes come from
     * the resource bundle.
     */
    private KeyHandler createKeyHandler()
    {
        Vector v = new Vector();

        v.addElement(new KeyAction(KeyEvent.VK_ENTER)//Enter
                     {
                         public void executeKeyMethod()
                         {
                             Vector toolActivities =
                                    getSelectedActivities();

                             m_chatFrame.upgrade(toolActivities);
                             UpgradeDialog.this.dispose();
                         }
                     }
            );

        v.addElement(new KeyAction(KeyEvent.VK_ESCAPE)//Escape
                     {
                         public void executeKeyMethod()
                         {
                            UpgradeDialog.this.dispose();
                         }
                     }
            );

        v.addElement(
            new KeyAction(KeyAction.getKeyCodeByString(
                m_res.getString("MN_BTN_SEND")))
                     {
                         public void executeKeyMethod()
                         {
                             Vector tools = getSelectedActivities();

                             m_chatFrame.upgrade(tools);
                             UpgradeDialog.this.dispose();
                         }
                     }
            );

        v.addElement(
            new KeyAction(KeyAction.getKeyCodeByString(
                m_res.getString("MN_BTN_CANCEL")))
                     {
                         public void executeKeyMethod()
                         {
                             UpgradeDialog.this.dispose();
                         }
                     }
            );

        return new KeyHandler(v);
    }

    /**
     * Two conflicts are handled here: checking the audio bridge while audio or video is on, and
     * checking audio or video while the bridge is on. Either case disables Send and asks for
     * confirmation through a modal dialog.
     */
    public void itemStateChanged(ItemEvent e) {
    if (e.getSource().equals(m_cbAudioBridge) && m_cbAudioBridge.getState()) {
        // Audio-video conflict
        if (m_cbAudio.getState() || m_cbVideo.getState()) {
        m_btnSend.setEnabled(false);

        UbqDialog modalDialog = new UbqDialog(m_chatFrame);
        modalDialog.resetDialog(m_res.getString("ALERT_TITLE"),
                    new String[] { m_res.getString("AUDIOBRIDGE_NOAV_WARNING") },
                    new String[] { m_res.getString("BTN_LBL_OK"),
                       m_res.getString("BTN_LBL_CANCEL")},
                    false,
                    "");

        // OK keeps the bridge and clears audio and video, Cancel unchecks the bridge, and any
        // other close clears all three. Every path re-enables Send. In AWT, these setState calls
        // do not fire itemStateChanged again.
        modalDialog.addListener(new UbqDialogListener() {
            public void ubqDialogClosed( UbqDialog dlg, int index, boolean disconnected) {
                switch (index) {
                case 0:  // OK
                    m_cbAudio.setState(false);
                    m_cbVideo.setState(false);
                    m_cbAudioBridge.setState(true);
                    m_btnSend.setEnabled(true);
                    break;
                case 1:  // Cancel
                     m_cbAudioBridge.setState(false);
                     m_btnSend.setEnabled(true);
                    break;
                default: // close
                     m_cbAudioBridge.setState(false);
                     m_cbAudio.setState(false);
                     m_cbVideo.setState(false);
                     m_btnSend.setEnabled(true);
                     break;
                }
            }
        });

        modalDialog.setModal(true);
        modalDialog.toFront();
        modalDialog.setVisible(true);
        }
    }
    else if ((e.getSource().equals(m_cbAudio) || e.getSource().equals(m_cbVideo)) && m_cbAudioBridge.getState() && (m_cbAudio.getState() || m_cbVideo.getState())) {
        // This is the mirror case, where audio or video was turned on while the bridge is checked.
        m_btnSend.setEnabled(false);

        UbqDialog modalDialog = new UbqDialog(m_chatFrame);
        modalDialog.resetDialog( m_res.getString("ALERT_TITLE"),
                    new String[] { m_res.getString("AV_NOAUDIOBRIDGE_WARNING") },
                    new String[] { m_res.getString("BTN_LBL_OK"),
                       m_res.getString("BTN_LBL_CANCEL")},
                    false,
                    "");

        // OK drops the bridge, Cancel drops audio and video, and any other close clears all three.
        // Send is re-enabled in each case.
        modalDialog.addListener(new UbqDialogListener() {
            public void ubqDialogClosed( UbqDialog dlg, int index, boolean disconnected) {
                switch (index) {
                case 0: // OK
                    m_cbAudioBridge.setState(false);
                    m_btnSend.setEnabled(true);
                     break;
                case 1: // Cancel
                     m_cbAudio.setState(false);
                     m_cbVideo.setState(false);
                     m_btnSend.setEnabled(true);
                     break;
                default: // close
                     m_cbAudioBridge.setState(false);
                     m_cbAudio.setState(false);
                     m_cbVideo.setState(false);
                     m_btnSend.setEnabled(true);
                     break;
                }
            }
        });

        modalDialog.setModal(true);
        modalDialog.toFront();
        modalDialog.setVisible(true);
    }
    }
}
