/*
 * Shows the progress of one file transfer in an AWT dialog and lets the user cancel it, close it,
 * or open the received file. The constructor registers an inner FileTransferEventHandler on the
 * FileTransfer. showDialog must then build the labels, progress bar, checkbox and buttons, because
 * the handler's callbacks update those components. Transfer events update the percent label, title
 * and button caption, and report completion or failure to FileTransferUIComp with sender and
 * receiver derived from m_isSender. closeDialog is the shared exit for the close box, the buttons
 * and the Enter/Escape keys.
 */
package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferEvent;
import com.pelrara.sametime.filetransfer.FileTransferListener;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ProgressBarPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

//class that displays the status of the file that is transferred + bytes transferred
public class FileTransferStatusDialog extends Dialog {                                        

    /**
     * Added to every side of the insets returned by getInsets, giving the content a uniform
     * margin.
     */
    private final static short PADDING = 5;

    /**
     * Bundle name passed to the resource loader; every caption, message and mnemonic in the dialog
     * is looked up in this bundle.
     */
    private static String BUNDLE_FILE_NAME = "properties/filetransferui";
    private Frame m_parent;
    private STSession m_session;
    private FileTransfer m_fileTransfer;
    private STBundle m_resourceFile;
    /**
     * Decides which labels are shown, whether the Open button exists, and which party getSender
     * and getReceiver return as the local user.
     */
    private boolean m_isSender;
    /**
     * Shown in the download-to label and passed to the operating system by openPressed; it is null
     * when the four-argument constructor is used.
     */
    private String m_fullFileNameToSave;

    private Button m_openBtn;
    /**
     * Set in showDialog; m_openBtn is created only when this is true, so code that touches
     * m_openBtn checks this flag first.
     */
    private boolean m_showOpenButton;
    private Button m_cancelBtn;
    private Label m_transferringLbl;
    private Label m_percentLbl;
    private Checkbox m_closeWhenCompleted;
    private ProgressBarPanel m_progressBar;
    /**
     * The single listener instance is kept so closeDialog can unregister exactly the object that
     * was added.
     */
    private FileTransferEventHandler m_FTEventHandler;
    private FileTransferUIComp m_FTUIService;
    private java.util.logging.Logger m_logger = Logger.getLogger("com.pelrara.sametime.filetransferui");

    /**
     * Constructor
     * 
     * @param parent The parent frame
     * @param session STSession
     * @param fT - FileTransfer object
     * @param isSender boolean - is the creation of the status dialog called from the sender side
     */
    public FileTransferStatusDialog(Frame parent, STSession session, FileTransfer fT, boolean isSender) {
        // Delegates with no target path, which suits the sender side, where neither the
        // download-to label nor the Open button is created.
        this(parent, session, fT, isSender, null);
    }

    /**
     * Constructor
     * 
     * @param parent The parent frame
     * @param session STSession
     * @param fT - FileTransfer object
     * @param isSender boolean - is the creation of the status dialog called from the sender side
     * @param fullFileNameToSave - the full path we will download the file to
     */
    public FileTransferStatusDialog(Frame parent, STSession session, FileTransfer fT, boolean isSender, String fullFileNameToSave) {
        super(parent);

        m_parent = parent;
        m_session = session;
        m_fileTransfer = fT;
        m_isSender = isSender;
        m_fullFileNameToSave = fullFileNameToSave;

        // Handlers
        addWindowListener(new WindowEventHandler());

        // Comp, services & listeners
        m_FTUIService = (FileTransferUIComp) m_session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
        // Resources are loaded through the session's component registry, so the session must
        // already provide the resource loader component.
        ResourceLoaderService resourceService = (ResourceLoaderService) m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        m_resourceFile = resourceService.getBundle(BUNDLE_FILE_NAME);
        // Registered before showDialog runs, so showDialog has to be called before the transfer
        // produces events, because the callbacks use components it creates.
        m_FTEventHandler = new FileTransferEventHandler();
        m_fileTransfer.addFileTransferListener(m_FTEventHandler);
    }

    /**
     * Builds and shows the window: transfer label and progress bar on top, percent, target path
     * and checkbox in the middle, buttons at the bottom; call once per dialog.
     */
    public void showDialog() {
        //*** Initialize window data ***//
        setTitle(m_resourceFile.getString("FT_STATUS_TITLE"));

        //*** Set the font ***//
        Font font = Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]);
        // Uses the first font name in the toolkit's font list for the whole dialog.
        setFont(font);

        //*** Top Panel ***//

        Panel tpanel = new Panel(new BorderLayout());

        //*** Create Information labels ***//
        if (m_isSender)
            m_transferringLbl = new Label(m_resourceFile.formatString("FT_STATUS_WAITING", m_fileTransfer.getPartner().getName()));
        else {
            // The receiver sees the file name and partner at once, while the sender starts with a
            // waiting message that fileTransferStarted later replaces.
            String msg[] = { m_fileTransfer.getFileName(), m_fileTransfer.getPartner().getName() };
            m_transferringLbl = new Label(m_resourceFile.formatString("FT_STATUS_TRANSFERRING_FROM", msg));
        }

        m_progressBar = new ProgressBarPanel();

        tpanel.add(m_transferringLbl, BorderLayout.NORTH);
        tpanel.add(m_progressBar, BorderLayout.SOUTH);

        //*** Center Panel ***//
        //contains labels with information on current file transfer

        Panel cpanel = new Panel(new BorderLayout());

        m_percentLbl = new Label();
        // Starts the percent label and title at 0% with zero bytes against the full file size.
        updatePercentLabel(0, 0, m_fileTransfer.getFileSize());

        // Only the receiver side shows where the file is being saved.
        if (!m_isSender)
            cpanel.add(new Label(m_resourceFile.formatString("FT_STATUS_DOWNLOAD_TO", m_fullFileNameToSave)), BorderLayout.CENTER);
        //this checkbox closes the dialog after the transfer is completed
        m_closeWhenCompleted = new Checkbox(m_resourceFile.getString("FT_STATUS_CLOSE_WHEN_COMPLETED"), false);

        cpanel.add(m_percentLbl, BorderLayout.NORTH);
        cpanel.add(m_closeWhenCompleted, BorderLayout.SOUTH);

        //*** Bottom Panel ***//

        m_showOpenButton = true;
        // The Open button is left out on the sender side and when StaticProps.m_bNSVendor is set.
        if (m_isSender == true || StaticProps.m_bNSVendor)
            m_showOpenButton = false;
        String buttonNames[];
        if (m_showOpenButton == false) {
            buttonNames = new String[1];
            buttonNames[0] = m_resourceFile.getString("FT_STATUS_BTN_CANCEL");
        } else {
            buttonNames = new String[2];
            buttonNames[0] = m_resourceFile.getString("FT_STATUS_BTN_CANCEL");
            buttonNames[1] = m_resourceFile.getString("FT_STATUS_BTN_OPEN");
        }
        // Buttons are fetched back by caption, so the lookup strings must match the captions given
        // to ButtonsPanel.
        ButtonsPanel buttonPanel = new ButtonsPanel(buttonNames, new ButtonEventHandler(), (short) 2);
        m_cancelBtn = buttonPanel.getButton(m_resourceFile.getString("FT_STATUS_BTN_CANCEL"));
        if (m_showOpenButton) {
            m_openBtn = buttonPanel.getButton(m_resourceFile.getString("FT_STATUS_BTN_OPEN"));
            // Open stays disabled until fileTransferCompleted enables it for a non-HTML file.
            m_openBtn.setEnabled(false);
        }

        //*** add sub panels to main panel ***//
        add(tpanel, BorderLayout.NORTH);
        add(cpanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        //*** Center the dialog ***//
        Dimension dim = getSize();
        // Centres the dialog from its current size, e.g. screen 1280x1024 and dialog 400x200 give
        // a top-left corner of (440, 412).
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        setLocation((screenWidth - dim.width) / 2, (screenHeight - dim.height) / 2);

        //***** MNEMONIC *****//
        KeyHandler keyHandler = createKeyHandler();
        // Attached after all sub panels are added so every child component receives the Enter,
        // Escape and mnemonic keys.
        AccessibilityHelpers.addKeyListenerToSubComponents(this, keyHandler);

        //*** Pack the window components ***//
        pack();
        // The layout is fixed once pack has sized it.
        setResizable(false);
        setVisible(true);
    }

    /**
     * Converts byte counts to thousands by integer division before formatting, e.g. 2,500,000
     * bytes is passed on as 2500, and fills the percent message with two strings for the
     * transferred amount and two for the total.
     */
    private void updatePercentLabel(int percent, long numOfBytesTransferred, long fileSize) {
        String savedSize[] = FileTransferUIComp.fileSizeToString(((int) numOfBytesTransferred) / 1000, m_resourceFile);
        String totalSize[] = FileTransferUIComp.fileSizeToString(((int) fileSize) / 1000, m_resourceFile);
        String msg[] = { new Integer(percent).toString(), savedSize[0], savedSize[1], totalSize[0], totalSize[1] };
        m_percentLbl.setText(m_resourceFile.formatString("FT_STATUS_PERCENT", msg));
        String msg1[] = { new Integer(percent).toString(), m_fileTransfer.getFileName() };
        // The title is rewritten on every update with the percent and file name, replacing the
        // plain title set at the start of showDialog.
        setTitle(m_resourceFile.formatString("FT_STATUS_TITLE", msg1));
    }

    /**
     * Adds PADDING to each side of the frame insets, e.g. a top inset of 20 becomes 25.
     */
    public Insets getInsets() {
        Insets in = super.getInsets();
        return new Insets(in.top + PADDING, in.left + PADDING, in.bottom + PADDING, in.right + PADDING);
    }

    /**
    * ************************************************************************
    * **************  E V E N T   H A N D L E R S  *****************************
    * ************************************************************************
    */

    private class WindowEventHandler extends WindowAdapter {
        /**
         * The window close box follows the same path as the buttons, so an unfinished transfer is
         * stopped before the dialog disposes.
         */
        public void windowClosing(WindowEvent evt) {
            closeDialog();
        }
    }

    class FileTransferEventHandler implements FileTransferListener {
        /**
         * This event is delivered when a file was 'accepted' and the transfer is about to begin.
         */
        public void fileTransferStarted(FileTransferEvent ftEvent) {
            if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
                m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "fileTransferStarted", "fileTransferStarted " + ftEvent.toString()); //$NON-NLS-1$
            }
            // Only the sender still shows the waiting text, so only the sender's label needs
            // replacing when the partner accepts.
            if (m_isSender) {
                String msg[] = { m_fileTransfer.getFileName(), m_fileTransfer.getPartner().getName() };
                m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_TRANSFERRING_TO", msg));
            }
        }

        /**
         * This event is delivered when a file is successfully transfered
         */
        public void fileTransferCompleted(FileTransferEvent ftEvent) {
            if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
                m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "fileTransferCompleted", //$NON-NLS-1$
                        "fileTransferCompleted " + ftEvent.toString()); //$NON-NLS-1$
            }
            //indicate that the transfer completed
            m_FTUIService.transferCompleted(m_fileTransfer, getSender(), getReceiver());
            // Forces the bar and label to 100% whatever the last progress update reported.
            m_progressBar.setPercentage(100);
            updatePercentLabel(100, m_fileTransfer.getFileSize(), m_fileTransfer.getFileSize());

            String fileName = m_fileTransfer.getFileName();
            m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_COMPLETED", fileName));
            // Changing the caption to Close also tells closeDialog that the transfer has ended, so
            // closing afterwards no longer calls stop.
            m_cancelBtn.setLabel(m_resourceFile.getString("FT_STATUS_BTN_CLOSE"));
            if (m_showOpenButton) {
                //check for file extension; html files are not opened
                boolean disableOpen = false;
                // The extension is everything after the last dot; with no dot, lastIndexOf returns
                // -1 and the whole name is used. For example, "report.HTM" gives "HTM", which
                // matches ignoring case, so Open stays disabled.
                int ind = fileName.lastIndexOf(".");
                String ext = fileName.substring(ind + 1);
                if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm"))
                    disableOpen = true;
                if (disableOpen == false)
                    m_openBtn.setEnabled(true);
            }
            // When the user ticked the checkbox, the dialog closes immediately; the caption
            // already reads Close, so the finished transfer is not stopped.
            if (m_closeWhenCompleted.getState())
                closeDialog();
        }

        /**
         * This event is delivered when a file transfer is declined*
         */
        public void fileTransferDeclined(FileTransferEvent ftEvent) {
            if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
                m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "fileTransferDeclined", "fileTransferDeclined " + ftEvent.toString()); //$NON-NLS-1$
            }
            m_cancelBtn.setLabel(m_resourceFile.getString("FT_STATUS_BTN_CLOSE"));
            // Each recognised reason selects a title, a label text and a reasonCode for
            // transferFailed; any other value takes the last branch with code 4.
            int declineReason = ftEvent.getReason();
            int reasonCode;
            if (declineReason == 134219270) {
                setTitle(m_resourceFile.getString("FT_STATUS_TITLE_DECLINED"));
                String msg[] = { m_fileTransfer.getPartner().getDisplayName() };
                m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_DECLINED", msg));
                reasonCode = 1;
            } else if (declineReason == -2147483642) {
                setTitle(m_resourceFile.getString("FT_STATUS_TITLE_CANCELED"));
                String msg[] = { m_fileTransfer.getPartner().getDisplayName() };
                m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_CANCELED", msg));
                reasonCode = 3;
            } else if (declineReason == -2147483510) {
                setTitle(m_resourceFile.getString("FT_STATUS_TITLE_CANCELED"));
                String msg[] = { m_fileTransfer.getPartner().getDisplayName() };
                m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_CANCELED", msg));
                reasonCode = 5;
                // This branch additionally shows an error dialog built from the
                // FILE_TRANSFER_NOT_ALLOWED resource keys.
                m_FTUIService.showErrorMessage("FILE_TRANSFER_NOT_ALLOWED_TITLE", "FILE_TRANSFER_NOT_ALLOWED_TEXT", "FILE_TRANSFER_NOT_ALLOWED_BTN_OK", true, false);
            } else //unknown reason
            {
                setTitle(m_resourceFile.getString("FT_STATUS_TITLE_CANCELED"));
                String msg[] = { m_fileTransfer.getPartner().getDisplayName() };
                m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_CANCELED", msg));
                reasonCode = 4;
            }
            // Every decline outcome is reported once, with sender and receiver resolved from this
            // side's role.
            m_FTUIService.transferFailed(m_fileTransfer, getSender(), getReceiver(), reasonCode);
        }

        /**
         * This event is delivered when a file transfer is stopped
         */
        public void fileTransferStopped(FileTransferEvent ftEvent) {
            if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
                m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "fileTransferStopped", "fileTransferStopped " + ftEvent.toString()); //$NON-NLS-1$
            }
            m_cancelBtn.setLabel(m_resourceFile.getString("FT_STATUS_BTN_CLOSE"));
            setTitle(m_resourceFile.getString("FT_STATUS_TITLE_CANCELED"));
            String msg[] = { m_fileTransfer.getPartner().getDisplayName() };
            m_transferringLbl.setText(m_resourceFile.formatString("FT_STATUS_CANCELED", msg));
            // A stopped transfer is reported with reasonCode 2 and shows the same canceled title
            // and text as the unrecognised decline case.
            m_FTUIService.transferFailed(m_fileTransfer, getSender(), getReceiver(), 2);
        }

        /**
         * This event is delivered when the number of transferred bytes is updated
         */
        public void bytesTransferredUpdate(FileTransferEvent ftEvent) {
            if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
                m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "bytesTransferredUpdate", "bytesTransferredUpdate " + ftEvent.toString()); //$NON-NLS-1$
            }
            // The byte count is widened to long before multiplying by 100, e.g. 750 of 3000 bytes
            // gives 75000 / 3000 = 25 percent.
            int percent = (int) (((long) m_fileTransfer.getNumOfByteTransferred()) * 100 / m_fileTransfer.getFileSize());
            m_progressBar.setPercentage(percent);
            updatePercentLabel(percent, m_fileTransfer.getNumOfByteTransferred(), m_fileTransfer.getFileSize());
        }
    }

    class ButtonEventHandler implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            // Cancel and Close both lead to closeDialog, which decides from the current caption
            // whether the transfer still needs stopping.
            if (evt.getActionCommand() == m_resourceFile.getString("FT_STATUS_BTN_CANCEL")
                    || evt.getActionCommand() == m_resourceFile.getString("FT_STATUS_BTN_CLOSE")) {
                closeDialog();
            } else if (evt.getActionCommand() == m_resourceFile.getString("FT_STATUS_BTN_OPEN")) {
                openPressed();
            }
        }
    }

    /**
     * Shared exit for the window close box, the buttons and the Enter/Escape keys; it stops the
     * transfer only while the cancel button still shows the Cancel caption, which is before any
     * completed, declined or stopped event renames it.
     */
    private void closeDialog() {
        //abort FT if needed
        if (m_cancelBtn.getLabel() == m_resourceFile.getString("FT_STATUS_BTN_CANCEL")) {
            m_fileTransfer.stop();
        }
        //remove listener
        m_fileTransfer.removeFileTransferListener(m_FTEventHandler);
        //close window
        dispose();
    }

    /**
     * Enter and Escape both close the dialog, and two more keys are read from the bundle's
     * MN_BTN_OPEN and MN_CHCKBOX_CLOSE_COMPLETE entries.
     */
    private KeyHandler createKeyHandler() {
        Vector keyActionVector = new Vector();
        //enter
        keyActionVector.addElement(new KeyAction(KeyEvent.VK_ENTER) {
            public void executeKeyMethod() {
                closeDialog();
            }
        });
        //escape
        keyActionVector.addElement(new KeyAction(KeyEvent.VK_ESCAPE) {
            public void executeKeyMethod() {
                closeDialog();
            }
        });

        //open
        keyActionVector.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_OPEN"))) {
            public void executeKeyMethod() {
                openPressed();
            }
        });

        //'close when complete' checkbox
        keyActionVector.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_CHCKBOX_CLOSE_COMPLETE"))) {
            public void executeKeyMethod() {
                // The mnemonic only moves focus to the checkbox; the user still toggles it
                // separately.
                m_closeWhenCompleted.requestFocus();
            }
        });

        return new KeyHandler(keyActionVector);
    }

    /**
     * On Windows the saved path is handed to rundll32 with url.dll,FileProtocolHandler so the file
     * opens in its associated program; elsewhere the path itself is executed as the command. An
     * IOException prints a stack trace and shows the CAN_NOT_OPEN_FILE message.
     */
    private void openPressed() {
        try {
            if (StaticProps.m_bWindowsOS) {
                String msg[] = { "rundll32", "url.dll,FileProtocolHandler", m_fullFileNameToSave };
                Runtime.getRuntime().exec(msg);
            } else {
                String wrappedFileName[] = { m_fullFileNameToSave };
                Runtime.getRuntime().exec(wrappedFileName);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            m_FTUIService.showErrorMessage("CAN_NOT_OPEN_FILE_TITLE", "CAN_NOT_OPEN_FILE_TEXT", "CAN_NOT_OPEN_FILE_BTN_OK", true, false);
        }
    }

    /**
     * On the sender side the local user is the sender and the partner is the receiver; getReceiver
     * returns the opposite pairing.
     */
    private STUser getSender() {
        return m_isSender ? getMySTUser() : m_fileTransfer.getPartner();
    }

    private STUser getReceiver() {
        return m_isSender ? m_fileTransfer.getPartner() : getMySTUser();
    }

    private STUser getMySTUser() {
        // The local user comes from the community component's current login, looked up through the
        // session each time it is needed.
        CommunityService communityService = (CommunityService) this.m_session.getCompApi("com.pelrara.sametime.community.STBase");
        return communityService.getLogin().getMyUserInstance();
    }
}
