package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferService;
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
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * This class defines a Sametime "Send File" dialog<br>
 * This dialog allow the user to choose a file to upload to another Sametime User
 **/
public class SendFileDialog extends Dialog
{
	private FileTransferUIComp m_FTUIService; // From upper FileTransferUI
											  // component
	private STBundle m_resourceFile; // From upper ResourceLoader component

	private static final short PADDING = 5; // Padding inside the dialog
	private static final int DEFAULT_WIDTH = 350; // Default width of SendFile
												  // dialog
	private static final int DEFAULT_HEIGHT = 300; // Default height of
												   // SendFile dialog
	private static String BUNDLE_FILE_NAME = "properties/filetransferui";
	private Frame m_parent; // Parent of this dialog
	private STSession m_session; // Reference to STSession

	private STTextField m_fileNameFld; // From browser
	private STUser m_receiver; // To whom we send
	private TextArea m_descrTxt; // File description
	private boolean m_isTabFromTA = false;

	/**
	 * Constructor
	 * 
	 * @param owner -
	 *            reference to the parent frame
	 * @param session -
	 *            reference to comp session
	 * @param receiver -
	 *            to whom we send the file
	 **/
	public SendFileDialog(Frame owner, STSession session, STUser receiver)
	{
		super(owner);
		m_parent = owner;
		m_session = session;
		m_receiver = receiver;

		// Attach a window event handler to handle closing events
		addWindowListener(new WindowEventHandler());

		//----------------------------------------------------------------------
		// Get FileTransferUI component API
		//----------------------------------------------------------------------
		m_FTUIService = (FileTransferUIComp) m_session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");

		//----------------------------------------------------------------------
		// Get ResourceLoader component API and load resources
		//----------------------------------------------------------------------
		ResourceLoaderService resourceService = (ResourceLoaderService) m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		m_resourceFile = resourceService.getBundle(BUNDLE_FILE_NAME);
		//----------------------------------------------------------------------
		// Show dialog
		showDialog();
	}

	/**
	 * Construct UI and set screen position. At the end, show dialog.
	 **/
	private void showDialog()
	{
		//----------------------------------------------------------------------
		// Set title for this dialog
		//----------------------------------------------------------------------
		String[] params =
		{m_receiver.getDisplayName()};
		setTitle(m_resourceFile.formatString("SEND_DLG_TITLE", params));

		//----------------------------------------------------------------------
		// Build dialog's components
		//----------------------------------------------------------------------
		setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		setLayout(new BorderLayout(0, 10));
		// Uses the first font name the toolkit reports; the order of that list is not fixed.
		setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));
		ButtonEventHandler buttonEventHandler = new ButtonEventHandler();

		//----------------------------------------------------------------------
		// NORTH panel.
		// Label, then <Pan2> with "<TextField><Button>", then the size note
		//----------------------------------------------------------------------
		Panel pan1 = new Panel(new BorderLayout());
		Label lbl = new Label(m_resourceFile.getString("SEND_DLG_LBL_FILE_TO_SEND"));
		pan1.add(lbl, BorderLayout.NORTH);

		Panel pan2 = new Panel(new BorderLayout());
		m_fileNameFld = new STTextField(30);
		Button browseBtn = new Button(m_resourceFile.getString("SEND_DLG_BTN_BROWSE"));
		browseBtn.addActionListener(buttonEventHandler);

		pan2.add(m_fileNameFld, BorderLayout.CENTER);
		pan2.add(browseBtn, BorderLayout.EAST);

		pan1.add(pan2, BorderLayout.CENTER);

		// Show max file size in Notes
		Integer fileSize = (Integer) m_session.getSessionProperty("fileTransferMaxFileSize");
		String formatArr[] = null;

		// The unlimited case builds a two-element array so the note format gets the same two
		// arguments that fileSizeToString returns for a number and its unit.
		if (fileSize.intValue() == -1)
		{
			String TextArr[] =
			{m_resourceFile.getString("SEND_DLG_FILE_SIZE_UNLIMITED"), ""};
			formatArr = TextArr;
		}
		else
		{
			formatArr = FileTransferUIComp.fileSizeToString(fileSize, m_resourceFile);
		}
		lbl = new Label(m_resourceFile.formatString("SEND_DLG_LBL_NOTE", formatArr));
		pan1.add(lbl, BorderLayout.SOUTH);

		//----------------------------------------------------------------------
		// CENTER panel.
		// "<TextArea>" "Type Desccription"
		//----------------------------------------------------------------------
		Panel pan3 = new Panel(new BorderLayout());
		lbl = new Label(m_resourceFile.getString("SEND_DLG_LBL_DESCR"));
		m_descrTxt = new TextArea("", 3, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);

		// Add key events hadnling
		m_descrTxt.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				// We encountered a TAB
				if (e.getKeyChar() == (char) 9)
				{
					// Trim the text heading and following white space
					String txt = m_descrTxt.getText();
					m_descrTxt.setText(txt.trim());

					// Move caret back to the end of text area
					int caretIndx = txt.length();
					// The caret index comes from the untrimmed text, so when trimming shortened
					// the text it can lie past the new end; setCaretPosition on TextArea then
					// clamps to the end.
					m_descrTxt.setCaretPosition(caretIndx);

					// If a TAB was already swallowed, shift to the next
					// component
					if (m_isTabFromTA == true)
					{
						m_descrTxt.nextFocus();
						m_isTabFromTA = false;
					}
					// Otherwise swallow this TAB and remember it
					else
					{
						e.consume();
						m_isTabFromTA = true;
					}

				} // if
			}
		});

		// Add mouse click events handling
		m_descrTxt.addMouseListener(new MouseAdapter()
		{
			// A click puts the caret inside the area, so treating it as an already swallowed TAB
			// makes a single TAB leave the field after clicking.
			public void mouseClicked(MouseEvent e)
			{
				// A mouse click counts as a swallowed TAB, so the next TAB
				// moves the focus on
				m_isTabFromTA = true;
			}
		});

		pan3.add(lbl, BorderLayout.NORTH);
		pan3.add(m_descrTxt, BorderLayout.CENTER);

		//----------------------------------------------------------------------
		// SOUTH panel.
		// "ButtonsPanel"
		//----------------------------------------------------------------------
		String buttonLabels[] =
		{m_resourceFile.getString("SEND_DLG_BTN_SEND"), m_resourceFile.getString("SEND_DLG_BTN_CANCEL")};
		int numCols = 2;
		ButtonsPanel buttonPanel = new ButtonsPanel(buttonLabels, buttonEventHandler, (short) numCols);
		// The Send button is looked up by the same localized label it was created with, so it is
		// found only if getString returns the same text both times.
		Button sendButton = buttonPanel.getButton(m_resourceFile.getString("SEND_DLG_BTN_SEND"));

		//----------------------------------------------------------------------
		// Add dialog's components
		//----------------------------------------------------------------------
		setLayout(new BorderLayout());
		add(pan1, BorderLayout.NORTH);
		add(pan3, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		//----------------------------------------------------------------------
		// Set dialog's location
		//----------------------------------------------------------------------
		Dimension dlgSize = getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// Center the dialog in the screen
		setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);

		// Add key listener to the whole UI components of this dialog
		KeyHandler kh = createKeyHandler();
		// Registered on every sub-component so Escape, Enter and mnemonics work whichever control
		// has focus; this must follow adding the panels.
		AccessibilityHelpers.addKeyListenerToSubComponents(this, kh);

		// Request focus on default button
		sendButton.requestFocus();
		m_fileNameFld.getCursor();

		//----------------------------------------------------------------------
		// Last commands after this dialog is prepared
		//----------------------------------------------------------------------
		pack();
		setResizable(false);
		// setVisible is the last step so the dialog is fully built, sized and placed before it
		// appears.
		setVisible(true);
	}

	/**
	 * Get the insets of this dialog This method is overriden just to change the
	 * default insets of this dialog
	 * 
	 * @return the altered insets of this dialog
	 **/
	public Insets getInsets()
	{
		Insets dlgInsets = super.getInsets();
		// PADDING of 5 is added on all four sides beyond the frame's own insets, e.g. a top inset
		// of 20 becomes 25.
		return new Insets(dlgInsets.top + PADDING, dlgInsets.left + PADDING, dlgInsets.bottom + PADDING, dlgInsets.right + PADDING);
	}

	/**
	 * Create a key handler Add all KeyAction objects that you want the key
	 * handler to execute.
	 * 
	 * @return KeyHandler - with all needed KeyAction
	 **/
	private KeyHandler createKeyHandler()
	{
		Vector list = new Vector();

		KeyAction enterKA = new KeyAction(KeyEvent.VK_ENTER)
		{
			public void executeKeyMethod()
			{
				if ((StaticProps.m_JavaPlugIn))
				{
					Component component = SendFileDialog.this.getFocusOwner();

					// Enter fires the focused button through the same label dispatch as a mouse
					// click, but only under the Java plug-in.
					if ((component != null) && (component instanceof Button))
						handleButtonPressed((Button) component);
				}

			}
		};
		list.addElement(enterKA);

		KeyAction escapeKA = new KeyAction(KeyEvent.VK_ESCAPE)
		{
			public void executeKeyMethod()
			{
				SendFileDialog.this.dispose();
			}
		};
		list.addElement(escapeKA);

		// Mnemonic keys come from the resource bundle, so each localization may bind different
		// keys.
		KeyAction browseKA = new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_BROWSE")))
		{
			public void executeKeyMethod()
			{
				browsePressed();
			}
		};
		list.addElement(browseKA);

		KeyAction sendKA = new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_SEND")))
		{
			public void executeKeyMethod()
			{
				sendPressed();
			}
		};
		list.addElement(sendKA);

		KeyAction fileKA = new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_TEXT_FILE_TO_SEND")))
		{
			public void executeKeyMethod()
			{
				m_fileNameFld.requestFocus();
			}
		};
		list.addElement(fileKA);

		KeyAction descKA = new KeyAction(KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_TEXT_TYPE_DESCCRIPTION")))
		{
			public void executeKeyMethod()
			{
				m_descrTxt.requestFocus();
			}
		};
		list.addElement(descKA);

		return new KeyHandler(list);
	}

	// *************************************************************************
	// Button Event Handler

	class ButtonEventHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object instanceof Button)
				handleButtonPressed((Button) object);
		}
	} // ButtonEventHandler

	// *************************************************************************
	// private functions

	/**
	 * Browse button handler
	 **/
	private void browsePressed()
	{
		// Get default directory for save/load file
		String defaultDir = (String) m_session.getSessionProperty("defaultSendDir");
		// Perform file save/load operation
		FileDialog fd = new FileDialog(m_parent, m_resourceFile.getString("FILE_TO_SEND_TITLE"), FileDialog.LOAD);
		// A null directory, when no send has been done yet in this session, leaves the file dialog
		// at its own default location.
		fd.setDirectory(defaultDir);
		fd.show();
		// getFile() is null when the user cancels, leaving the field unchanged.
		if (fd.getFile() != null)
			m_fileNameFld.setText(fd.getDirectory() + fd.getFile());
	}

	/**
	 * Send button handler
	 **/
	private void sendPressed()
	{
		// Check to see that we have a filename
		FileInputStream inFile;
		String filename;
		if (m_fileNameFld.getText().equals(""))
		{
			m_fileNameFld.selectAll();
			m_fileNameFld.requestFocus();
			m_FTUIService.showErrorMessage("PLEASE_ENTER_FILE_TITLE", "PLEASE_ENTER_FILE_TEXT", "PLEASE_ENTER_FILE_BTN_OK", true, false);
		}
		else
		{
			// Check for / and \ to separate path from actual use file
			// name
			int separatorIndx;
			String spec = m_fileNameFld.getText();
			// Both separators are searched so that Windows and Unix style paths typed by hand are
			// split; the later of the two wins.
			int slashIndx = spec.lastIndexOf("\\");
			int frontSlashIndx = spec.lastIndexOf("/");
			if (slashIndx > frontSlashIndx)
				separatorIndx = slashIndx;
			else
				separatorIndx = frontSlashIndx;
			// With no separator, separatorIndx is -1 and this yields the whole text, but that case
			// is rejected just below before the name is used.
			String userFileName = spec.substring(separatorIndx + 1, spec.length());
			// No separator at all means the path is not a full one
			if (separatorIndx == -1)
			{
				m_fileNameFld.requestFocus();
				m_fileNameFld.selectAll();
				m_FTUIService.showErrorMessage("PLEASE_ENTER_FULL_PATH_TITLE", "PLEASE_ENTER_FULL_PATH_TEXT", "PLEASE_ENTER_FULL_PATH_BTN_OK", true, false);
			}
			else
			{

				// The directory is remembered before the file is checked, so a later Browse opens
				// here even when this send fails.
				String defaultDir = spec.substring(0, separatorIndx);
				// Save default directory to send to.
				m_session.setSessionProperty("defaultSendDir", defaultDir);
				try {

					// The existence check runs on the field text, which is the same value as spec;
					// a file deleted between this check and the open below is caught as
					// FileNotFoundException.
					if (new File(m_fileNameFld.getText()).exists() == true)
					{
						// Check if file size is OK
						int maxSize = ((Integer) m_session.getSessionProperty("fileTransferMaxFileSize")).intValue();
						long fileLength = new File(spec).length();
						// Size is compared in units of 1000 bytes, truncated: a 1999-byte file
						// counts as 1, so a file slightly over the limit may still pass. The int
						// cast overflows only above about 2 TB.
						int currSize = (int) (fileLength / 1000);
						// -1 is the session's marker for no size limit; any other value is
						// compared against the truncated size.
						if ((maxSize != -1) && (currSize > maxSize))
						{
							m_fileNameFld.requestFocus();
							m_fileNameFld.selectAll();
							String arr1[] = FileTransferUIComp.fileSizeToString(currSize, m_resourceFile);
							String arr2[] = FileTransferUIComp.fileSizeToString(maxSize, m_resourceFile);
							// Four arguments for the message: current size value and unit, then
							// limit value and unit.
							String fileSize[] =
							{arr1[0], arr1[1], arr2[0], arr2[1]};

							UbqDialog AskOverDialog = new UbqDialog(m_parent, m_resourceFile.getString("FILE_TOO_LARGE_TITLE"),
									m_resourceFile.formatStringArray("FILE_TOO_LARGE_TEXT", fileSize), m_resourceFile.formatStringArray("FILE_TOO_LARGE_BTN_OK"));
							// Non-modal so the user can correct the path in this dialog while the
							// notice is shown.
							AskOverDialog.setModal(false);
							AskOverDialog.setVisible(true);
						}
						else
						{
							inFile = new FileInputStream(spec);

							FileTransferService service = (FileTransferService) m_session.getCompApi("com.pelrara.sametime.filetransfer.FileTransferComp");
							filename = userFileName;
							FileTransfer ft = service.createFileTransfer(m_receiver, inFile, filename, m_descrTxt.getText());
							// Show the progress of the transfer in a
							// non-modal FileTransferStatusDialog
							FileTransferStatusDialog ftdialog = new FileTransferStatusDialog(m_parent, m_session, ft, true);
							ftdialog.setModal(false);
							ftdialog.showDialog();
							ft.start();
							// Disposing here only on success keeps the dialog open with the field
							// selected on every error path.
							dispose();
						}
					}
					else
					// Notify error dialog, with not found file dialog
					{
						m_fileNameFld.requestFocus();
						m_fileNameFld.selectAll();
						m_FTUIService.showErrorMessage("FILE_NOT_FOUND_TITLE", "FILE_NOT_FOUND_TEXT", "FILE_NOT_FOUND_BTN_OK", true, false);
					}
				} catch (FileNotFoundException e) {
					m_fileNameFld.requestFocus();
					m_fileNameFld.selectAll();
					e.printStackTrace();
					m_FTUIService.showErrorMessage("FILE_NOT_FOUND_TITLE", "FILE_NOT_FOUND_TEXT", "FILE_NOT_FOUND_BTN_OK", true, false);
				}

			}
		}
	}

	/**
	 * Disposes this dialog when its window is closing.
	 **/
	private class WindowEventHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			// Release descendant resources
			dispose();
		}
	}

	/**
	 * Called when a Sametime dialog button was pressed
	 * This method calls the proper button handling method
	 **/
	private void handleButtonPressed(Button button)
	{
		// Always true for the declared parameter type; only the null-label check below can fail.
		Debug.stAssert(button instanceof Button);
		String buttonTitle = button.getLabel();
		Debug.stAssert(buttonTitle != null);
		// Buttons are told apart by their localized label, so the Browse, Send and Cancel strings
		// must be distinct in every bundle and match the labels used to create the buttons.
		if (buttonTitle.equals(m_resourceFile.getString("SEND_DLG_BTN_BROWSE")))
		{
			browsePressed();
		}
		else if (buttonTitle.equals(m_resourceFile.getString("SEND_DLG_BTN_SEND")))
		{
			sendPressed();
		}
		else if (buttonTitle.equals(m_resourceFile.getString("SEND_DLG_BTN_CANCEL")))
		{
			dispose();
		}
	}
} // End of SendFileDialog class
