/*
 * Shows a top-level window that asks the user to accept or decline an incoming file offer, with
 * the partner's name in the title, the sender's description, the file name and size, and an
 * editable save path. The constructor attaches a listener to the transfer, looks up the
 * file-transfer UI, chat and resource services from the session, then builds and shows the window.
 * Buttons, Enter, Escape, the bundle mnemonics and closing the window all route to the same
 * browse, accept and decline methods. Accepting opens the target file, moves status tracking to a
 * FileTransferStatusDialog and hands the stream to the transfer; accepting and declining both
 * detach the listener and dispose the window.
 */
package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferEvent;
import com.pelrara.sametime.filetransfer.FileTransferListener;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FileDialog;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReceiveFileDialog extends Frame
{
	/**
	 * Bundle path from which every title, label, button text and mnemonic in this window is
	 * loaded.
	 */
	private static String BUNDLE_FILE_NAME = "properties/filetransferui";

	// Constants used for border layout and dimensions
	private final static short PADDING = 5;

	private STSession m_session;
	private FileTransfer m_fileTransfer;
	private FileTransferUIComp m_FTUIService;
	private ChatUI m_chatui;
	private Frame m_parent;
	private STBundle m_resourceFile;
	private STTextField m_fullPathFileNameTxt;
	private FileTransferEventHandler m_fTEventHandler;

	private Button m_browseBtn;
	private Button m_acceptBtn;
	private Button m_declineBtn;
	private STTextField m_fileNameFld;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.filetransferui");

	/**
	 * m_resourceFile must be loaded before showDialog runs, because every visible string comes
	 * from it; the beep sounds only after the window has been built and shown.
	 */
	public ReceiveFileDialog(Frame parent, STSession session, FileTransfer ft)
	{
		m_parent = parent;
		m_session = session;
		m_fileTransfer = ft;

		addWindowListener(new WindowEventHandler());

		m_fTEventHandler = new FileTransferEventHandler();
		// The listener stays attached until acceptPressed or declinePressed removes it.
		m_fileTransfer.addFileTransferListener(m_fTEventHandler);

		// Retrieve the FileTransferUIComp service instance
		m_FTUIService = (FileTransferUIComp)
			m_session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
		
		   // Retrieve the ChatUI service if present
        m_chatui =(ChatUI)
             m_session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");

		// Retrieve the ResourceLoader Service instance
		ResourceLoaderService resourceLoaderService = (ResourceLoaderService)
			m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");

		// Obtain FileTransferUI resource bundle locale file
		m_resourceFile = resourceLoaderService.getBundle(BUNDLE_FILE_NAME);

		showDialog();

		Toolkit.getDefaultToolkit().beep();
	}
	private void showDialog()
	{
		String[] args = new String[1];

		// The partner's display name is the only argument to the localized title format.
		args[0] = m_fileTransfer.getPartner().getDisplayName();
		setTitle(m_resourceFile.formatString("RECEIVE_DLG_TITLE", args));

		// Uses the first font name from the toolkit's font list as the window font.
		setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
		setBackground(SystemColor.control);
		setLayout(new BorderLayout(0, 6));

		ButtonEventHandler handler = new ButtonEventHandler();

		Panel topPanel = new Panel(new BorderLayout());

		Panel descPanel = new Panel(new BorderLayout());
		Label descLbl = new Label(m_resourceFile.getString("RECEIVE_DLG_LBL_DESCR"));
		TextArea descTxtBox = new TextArea(m_fileTransfer.getFileDesc(), 3, 30);

		// to enable both selection and scrolling via keyboard
		descTxtBox.setEditable(false);
		descTxtBox.setEnabled(true);
		// Moves focus from the read-only description straight to the file name field when Tab is
		// pressed.
		descTxtBox.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_TAB)
				{
					m_fileNameFld.requestFocus();
				}
			}
		});

		descPanel.add(descLbl, BorderLayout.NORTH);
		descPanel.add(descTxtBox, BorderLayout.CENTER);

		topPanel.add(descPanel, BorderLayout.NORTH);

		Panel filePanel = new Panel(new BorderLayout());
		Label fileLbl = new Label(m_resourceFile.getString("RECEIVE_DLG_LBL_FILE"));

		// The byte count is divided by 1000 before formatting; entry 0 and entry 1 of the result
		// are joined with a space and shown in parentheses after the file name.
		String[] size = FileTransferUIComp.fileSizeToString(
			(m_fileTransfer.getFileSize()) / 1000, m_resourceFile);

		String fileTxt = m_fileTransfer.getFileName() + " (" + size[0] + " "
			+ size[1] + ")";

		m_fileNameFld = new STTextField(fileTxt);
		m_fileNameFld.setEditable(false);

		filePanel.add(fileLbl, BorderLayout.NORTH);
		filePanel.add(m_fileNameFld, BorderLayout.CENTER);

		topPanel.add(filePanel, BorderLayout.CENTER);

		Panel middlePanel = new Panel(new BorderLayout(0, 6));
		Label saveAsLbl = new Label(m_resourceFile.getString("RECEIVE_DLG_LBL_SAVE_AS"));

		middlePanel.add(saveAsLbl, BorderLayout.NORTH);

		Panel browsePanel = new Panel(new BorderLayout(5, 6));

		// The default save path is the session's defaultSaveDir, the platform separator and the
		// offered name with any directory part removed.
		m_fullPathFileNameTxt = new STTextField(30);
			m_fullPathFileNameTxt.setText(
				(String) m_session.getSessionProperty("defaultSaveDir") +
					System.getProperty("file.separator") +  getBaseFileName());

		m_browseBtn = new Button(m_resourceFile.getString("RECEIVE_DLG_BTN_BROWSE"));
		m_browseBtn.addActionListener(handler);

		browsePanel.add(m_fullPathFileNameTxt, BorderLayout.CENTER);
		browsePanel.add(m_browseBtn, BorderLayout.EAST);

		middlePanel.add(saveAsLbl, BorderLayout.CENTER);
		middlePanel.add(browsePanel, BorderLayout.SOUTH);

		String buttonLabels[] = new String[] {m_resourceFile.getString("RECEIVE_DLG_BTN_ACCEPT"), m_resourceFile.getString("RECEIVE_DLG_BTN_DECLINE")};
		ButtonsPanel buttonsPanel = new ButtonsPanel(
			buttonLabels,
			handler,
			(short) 2);

		// Buttons are looked up by the same bundle strings used to create them, so the labels and
		// the lookup keys must match.
		m_acceptBtn = buttonsPanel.getButton(m_resourceFile.getString("RECEIVE_DLG_BTN_ACCEPT"));
		m_declineBtn = buttonsPanel.getButton(m_resourceFile.getString("RECEIVE_DLG_BTN_DECLINE"));

		add(topPanel, BorderLayout.NORTH);
		add(middlePanel, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);

		// Center the dialog on the screen
		Dimension frameSize = getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		// Add accessibility listener to sub components
		AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());

		pack();

		setResizable(false);
		
		setVisible( true );

		super.toFront();
		
		requestFocus();
		show();
		descTxtBox.requestFocus();		
	}

	private class ButtonEventHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			String actionCmd = ((Button) ae.getSource()).getLabel();

			// Dispatches on the clicked button's label, compared by reference (==) with the bundle
			// strings; a label that matches none of them does nothing.
			if (actionCmd == m_resourceFile.getString("RECEIVE_DLG_BTN_BROWSE"))
			{
				browsePressed();
			}
			else if (actionCmd == m_resourceFile.getString("RECEIVE_DLG_BTN_ACCEPT"))
			{
				acceptPressed();
			}
			else if (actionCmd == m_resourceFile.getString("RECEIVE_DLG_BTN_DECLINE"))
			{
				declinePressed();
			}
		}
	}

	private void browsePressed()
	{
		String dirName = (String) m_session.getSessionProperty("defaultSaveDir");
		// The save dialog opens in the remembered save directory with the offered base name filled
		// in; if it is cancelled, getFile returns null and the path field is left unchanged.
		FileDialog fd = new FileDialog(m_parent, m_resourceFile.getString("SAVE_FILE_AS"), FileDialog.SAVE);
		fd.setDirectory(dirName);

		fd.setFile(getBaseFileName());

		fd.show();

		if (fd.getFile() != null)
		{
			m_fullPathFileNameTxt.setText(fd.getDirectory() + fd.getFile());
		}
	}

	/**
	 * Keeps only the part after the last forward or back slash, so "a/b\\c.txt" gives "c.txt" and
	 * a name with no slash (lastIndexOf is -1) is kept whole. "." and ".." become empty, and null
	 * is returned unchanged.
	 */
	private String getBaseFileName()
	{
		String name = m_fileTransfer.getFileName();
		if (name == null)
		{
			return name;
		}
		int slashPos = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
		name = name.substring(slashPos + 1);
		if (name.equals(".") || name.equals(".."))
		{
			return "";
		}
		return name;
	}

	private void acceptPressed()
	{
		// Enter and the accept mnemonic call this method directly, so this check stops them from
		// accepting after disableDialog has greyed out the button.
		if (!m_acceptBtn.isEnabled())
		{
			return;
		}
		// Verify that a path and file name has been entered
		if (m_fullPathFileNameTxt.getText().equals(""))
		{
			m_FTUIService.showErrorMessage("PLEASE_ENTER_FILE_TITLE",
				"PLEASE_ENTER_FILE_TEXT",
				"PLEASE_ENTER_FILE_BTN_OK", true, false);
			return;
		}

		File fileObj= new File(m_fullPathFileNameTxt.getText());
		// Verify that a full path has been entered
		if (!fileObj.isAbsolute())
		{
			m_FTUIService.showErrorMessage("PLEASE_ENTER_FULL_PATH_TITLE",
				"PLEASE_ENTER_FULL_PATH_TEXT",
				"PLEASE_ENTER_FULL_PATH_BTN_OK", true, false);
			return;
		}

		try
		{
			String fullFileName = m_fullPathFileNameTxt.getText();

			// Splits the path at the last slash of either kind; for "C:\\Downloads\\x.zip"
			// slashPos is 12, giving the directory "C:\\Downloads" and the name "x.zip".
			int slashPos = Math.max(fullFileName.lastIndexOf("\\"), fullFileName.lastIndexOf("/"));
			String fileName = fullFileName.substring(slashPos + 1, fullFileName.length());
			String tempDirName = fullFileName.substring(0, slashPos);

			// Remembers the chosen directory as the starting point for later dialogs and for
			// Browse.
			m_session.setSessionProperty("defaultSaveDir", tempDirName);

			// Create the path if it doesn't exist
			File dirName = new File(tempDirName);
			if (!dirName.exists())
			{
				// The result of mkdirs is not checked; if the directory still cannot be used,
				// opening the stream below throws and the catch block reports it.
				dirName.mkdirs();
			}

			// Creates or truncates the target file before the transfer is accepted; if that
			// throws, the offer stays pending, the listener stays attached and this window stays
			// open.
			FileOutputStream fileOut = new FileOutputStream(fullFileName);

			// remove FileTransferListener from this FileTransferEvent
			// because the statuses for this event are handled from the FileTransferStatusDialog component
			m_fileTransfer.removeFileTransferListener(m_fTEventHandler);
			FileTransferStatusDialog statusDlg = new FileTransferStatusDialog(m_parent, m_session, m_fileTransfer, false, fullFileName);
			statusDlg.setModal(false);
			statusDlg.showDialog();

			// The open stream is handed to the transfer, which writes the received bytes into it.
			m_fileTransfer.accept(fileOut);

			dispose();
		}
		catch (IOException ioEx) // can not write to file
		{
			// Shows a non-modal error naming the chosen path and keeps this window open so the
			// user can choose another location.
			ioEx.printStackTrace();

			String [] args = new String[1];
			args[0] = m_fullPathFileNameTxt.getText();
			UbqDialog errorDialog = new UbqDialog(
				m_parent,
				m_resourceFile.getString("CAN_NOT_WRITE_TO_FILE_TITLE"),
				m_resourceFile.formatStringArray("CAN_NOT_WRITE_TO_FILE_TEXT", args),
				m_resourceFile.formatStringArray("CAN_NOT_WRITE_TO_FILE_BTN_OK"));

			errorDialog.setModal(false);
			errorDialog.setVisible(true);
		}
	}

	private void declinePressed()
	{
		// Also reached through Escape, the decline mnemonic and the window close button; the
		// decline is sent first, then the listener is detached and the window closed.
		m_fileTransfer.decline();

		m_fileTransfer.removeFileTransferListener(m_fTEventHandler);
		dispose();
	}

	/**
	 * Greys out all controls and changes the title to the canceled text; the window stays open
	 * until the user closes it.
	 */
	private void disableDialog()
	{
		m_browseBtn.setEnabled(false);
		m_acceptBtn.setEnabled(false);
		m_declineBtn.setEnabled(false);
		m_fullPathFileNameTxt.setEnabled(false);
		setTitle(m_resourceFile.getString("FT_STATUS_TITLE_CANCELED"));
	}

	/**
	 * Adds PADDING to each side of the frame's insets, so insets of 30,4,4,4 become 35,9,9,9.
	 */
	public Insets getInsets()
	{
		Insets old = super.getInsets();

		return new Insets(old.top + PADDING, old.left + PADDING,
			old.bottom + PADDING, old.right + PADDING);
	}

	/**
	 * Creates the customized KeyHandler object of the ReceiveFileDialog
	 *
	 * @return KeyHandler a customized KeyHandler
	 */
	private KeyHandler createKeyHandler()
	{
		// Create list of all active KeyActions of the ReceiveFileDialog and insert them into a vector
		Vector keyActions = new Vector();

		// Enter accepts, which means it has the same empty-path, absolute-path and enabled checks
		// as the Accept button.
		keyActions.addElement(new KeyAction(KeyEvent.VK_ENTER)
		{
			public void executeKeyMethod()
			{
				acceptPressed();
			}
		});

		keyActions.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
		{
			public void executeKeyMethod()
			{
				declinePressed();
			}
		});

		// Add to the key handler mnemonic for Browse button
		keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_BROWSE")))
		{
			public void executeKeyMethod()
			{
				browsePressed();
			}
		});

		// Add to the key handler mnemonic for Accept button
		keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_ACCEPT")))
		{
			public void executeKeyMethod()
			{
				acceptPressed();
			}
		});

		// Add to the key handler mnemonic for Decline button
		keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_DECLINE")))
		{
			public void executeKeyMethod()
			{
				declinePressed();
			}
		});

		// Add to the key handler mnemonic for "Save As" text field
		keyActions.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_TEXT_SAVE_AS")))
		{
			public void executeKeyMethod()
			{
				m_fullPathFileNameTxt.requestFocus();
			}
		});

		return new KeyHandler(keyActions);
	}
	/**
	 * Reacts to transfer events only while this window owns the offer: stopped and declined
	 * disable the controls, and the other events are only logged at FINER.
	 */
	class FileTransferEventHandler implements FileTransferListener
	{
		// Called when a file transfer was stopped, disables the dialog
		public void fileTransferStopped(FileTransferEvent ev)
		{
			if ( m_logger.isLoggable( Level.FINER) )
				m_logger.logp(Level.FINER,getClass().getName(), "fileTransferStopped","fileTransferStopped " + ev.toString());

			disableDialog();
		}

		//	Called when a file transfer has started
		public void fileTransferStarted(FileTransferEvent ev)
		{
			if ( m_logger.isLoggable( Level.FINER) )
				m_logger.logp(Level.FINER,getClass().getName(), "fileTransferStarted","fileTransferStarted " + ev.toString());
			
		}

		//	called when a file transfer has completed
		public void fileTransferCompleted(FileTransferEvent ev)
		{
			if ( m_logger.isLoggable( Level.FINER) )
				m_logger.logp(Level.FINER,getClass().getName(), "fileTransferCompleted","fileTransferCompleted " + ev.toString());
				
		}

		// a file transfer request has been declined
		public void fileTransferDeclined(FileTransferEvent ev)
		{
			if ( m_logger.isLoggable( Level.FINER) )
				m_logger.logp(Level.FINER,getClass().getName(), "fileTransferDeclined","fileTransferDeclined " + ev.toString());
				
			disableDialog();
		}


		// called when the number of transferred bytes changes
		public void bytesTransferredUpdate(FileTransferEvent ev)
		{
			if ( m_logger.isLoggable( Level.FINER) )
				m_logger.logp(Level.FINER,getClass().getName(), "bytesTransferredUpdate","bytesTransferredUpdate " + ev.toString());
				
		}

	}
	/**
	 * Makes the window visible again if it is hidden before raising it and requesting focus.
	 */
	public void toFront()
	{
		if (!isVisible())
		setVisible(true);
		super.toFront();
		requestFocus();
	}
	
	/**
	 * Closing the window counts as declining the offer.
	 */
	private class WindowEventHandler extends WindowAdapter
	{
		 public void windowClosing(WindowEvent e)
		 {
			declinePressed();
		 }		 
	}
}
