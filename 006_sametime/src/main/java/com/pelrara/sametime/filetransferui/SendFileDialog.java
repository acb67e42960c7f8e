package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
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
import java.awt.Container;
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
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * SendFileDialog is a dialog which will open when the user initiates to send a file to a user.
 * It contains a text field for entering the path to the file, a browse button to help the user select 
 * the file and a text area for a message to the receiver of the file.
 */

public class SendFileDialog extends Dialog {
	boolean closing = false;
    private static String bundlePath = "properties/filetransferui";
    STBundle bundle;
    
    private FileTransferUIComp uiComp;
    private Frame parentFrame;
    private STUser user;
    private STSession session;
    
    TextArea descriptionArea;
    STTextField fileField;

    
    /** class SendFileDialog Constructor
	 * 
	 * @param parent the parent this dialog is associated with.
	 * @param session the session associated with this dialog.
	 * @param user the user the file is to be sent to.
	 */
    public SendFileDialog(Frame parent, STSession session, STUser user) {
        super(parent);
        parentFrame = parent;
        this.session = session;
        this.user = user;
        addWindowListener(new WindowHandler(this));
        uiComp = (FileTransferUIComp) session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");
    	bundle = ((ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle(bundlePath);
        layoutComponents();
    }
    
    /**
	 * Gets the insets for this Container. The Insets is modified to add extra empty
	 * space between the edge of the dialog and the buttons.
	 * 
	 * @return Insets - spaces between the Container and its containing Window.
	 */
	public Insets getInsets() {
		Insets parentInsets = super.getInsets();
		// Five pixels are added on every side on top of the frame insets from the superclass.
		Insets insets = new Insets(parentInsets.top + 5, parentInsets.left + 5, parentInsets.bottom + 5, parentInsets.right + 5);
		return insets;
	}
	
	/**
	 * Layout the dialog. The north panel contains a label, the file-field and a 
	 * browse button, an additional label for notifying file size is limited and 
	 * if the limit is reached, files will not be sent. The center panel contains a 
	 * label and a text-area for the description text. The south panel contains the Send 
	 * and Cancel buttons.
	 */
    private void layoutComponents() {
    	String[] args = {user.getDisplayName()};
        setTitle(bundle.formatString("SEND_DLG_TITLE", args));
        setSize(350, 300);
        setLayout(new BorderLayout(0, 10));
        setFont(Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]));

        // construct common components.
        ActionHandler ah = new ActionHandler(this);


/*--------------- NORTH PANEL ---------------------- */        
        // label and file-field
		Panel northPanel = new Panel(new BorderLayout());

        Label lblFile = new Label(bundle.getString("SEND_DLG_LBL_FILE_TO_SEND"));
		northPanel.add( lblFile , BorderLayout.NORTH );

        // file field and browse button
        Panel fileFieldPanel = new Panel(new BorderLayout());
        fileField = new STTextField(30);
        Button btnBrowse = new Button(bundle.getString("SEND_DLG_BTN_BROWSE"));
        btnBrowse.addActionListener(ah);
        fileFieldPanel.add(fileField, BorderLayout.CENTER);
        fileFieldPanel.add(btnBrowse, BorderLayout.EAST);

		northPanel.add( fileFieldPanel,BorderLayout.CENTER );

		// The session property is cast and unboxed without a null check, so it must be set before
		// this dialog is built.
		Integer maxFileSize = (Integer)session.getSessionProperty( "fileTransferMaxFileSize" );
		String[] args2;
		// A limit of -1 gets the "unlimited" text with an empty second argument, so the note
		// format always receives two arguments in both branches.
		if ( maxFileSize.intValue() == -1) {
			args2 = new String[2];
			args2[0] = bundle.getString("SEND_DLG_FILE_SIZE_UNLIMITED");
			args2[1] = "";
		}
		else {
			
			args2 = FileTransferUIComp.a(maxFileSize.intValue(),bundle);		
		}
		Label noteLabel = new Label( bundle.formatString( "SEND_DLG_LBL_NOTE", args2 ) );
		northPanel.add( noteLabel,BorderLayout.SOUTH );

/*----------- CENTER PANEL ---------------------- */        

        Panel centerPanel = new Panel(new BorderLayout());
        Label lblDescr = new Label(bundle.getString("SEND_DLG_LBL_DESCR"));
        descriptionArea = new TextArea("", 3, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		descriptionArea.addKeyListener(new DescriptionKeyListener(this));
		descriptionArea.addMouseListener(new DescriptionMouseListener(this));

		centerPanel.add(lblDescr,BorderLayout.NORTH);
		centerPanel.add(descriptionArea,BorderLayout.CENTER);

		
/*----------- SOUTH PANEL ---------------------- */        
        String[] labels = {bundle.getString("SEND_DLG_BTN_SEND"), bundle.getString("SEND_DLG_BTN_CANCEL")};
        ButtonsPanel buttonsPanel = new ButtonsPanel(labels, ah, (short) 2);
		// The Send button is looked up by its label text, so it must match the label passed to the
		// buttons panel above.
		Component defaultButton = buttonsPanel.getButton( bundle.getString("SEND_DLG_BTN_SEND"));

/*----------- Frame---------------------- */
        
        setLayout(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
        add(buttonsPanel, BorderLayout.SOUTH);

        // The size read here is the one from setSize, since pack runs later, so centering uses 350
        // by 300 rather than the packed size.
        Dimension size = getSize(); // estimate appriopriate frame size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

/* ---------------- Key bindings ------------------------*/
		
		//SetKeyListeners
		AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());
		
		defaultButton.requestFocus();

		fileField.getCursor();
        pack();
        setResizable(false);
        // The dialog is shown from inside the constructor, so fields set after the constructor
        // returns are not available while it first appears.
        setVisible(true);
    }
	/**
	 * Mnemonic keys come from the bundle, so the Browse, Send and field shortcuts change with the
	 * locale while Enter and Escape are fixed.
	 */
	private KeyHandler createKeyHandler() {
		Vector list = new Vector();
		// enter and escape keys
		list.addElement(new EnterKeyAction(this, KeyEvent.VK_ENTER));
		list.addElement(new EscapeKeyAction(this, KeyEvent.VK_ESCAPE));
		
		// buttons
		list.addElement(new BrowseKeyAction(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_BROWSE"))));
		list.addElement(new SendKeyAction(this, KeyAction.getKeyCodeByString(bundle.getString("MN_BTN_SEND"))));

		// fields
		list.addElement(new FileFieldKeyAction(this, KeyAction.getKeyCodeByString(bundle.getString("MN_TEXT_FILE_TO_SEND"))));
		list.addElement(new DescriptionKeyAction(this, KeyAction.getKeyCodeByString(bundle.getString("MN_TEXT_TYPE_DESCCRIPTION"))));
		
		return new KeyHandler(list);
	}

    
    /**
     * Tries to create a file transfer of the file in the file field to the recipient
     * of this dialog. If it fails an information dialog will be shown.
     * 
     * The full path of the file is specified by the user in the file field of this dialog.
     * The recipient is specified by the initiator of this dialog.
     * An optional description of the file is specified by the user in the text area of this dialog. 
     */
    void sendFile() {
        try {
       		// An empty field stops here so the path parsing below never runs on empty text.
       		if ( fileField.getText().equals("") ) {
       			fileField.selectAll();
       			fileField.requestFocus();
				uiComp.a("PLEASE_ENTER_FILE_TITLE", "PLEASE_ENTER_FILE_TEXT", "PLEASE_ENTER_FILE_BTN_OK", true, false); 
				return;
        	}     
            String path, file;
            
            path = fileField.getText();
            // The last separator of either kind splits directory from file name, so both Windows
            // and Unix style paths work; with no separator the index is -1 and filepos becomes 0.
            int index = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
            int filepos = index + 1;
            file = path.substring(filepos, path.length() );
                        
            // filepos is 0 only when the text holds no separator, so a bare file name without a
            // directory is rejected before any path is saved or the file is opened.
            if (filepos == 0) {
            	fileField.requestFocus();
            	fileField.selectAll();
        		uiComp.a("PLEASE_ENTER_FULL_PATH_TITLE", "PLEASE_ENTER_FULL_PATH_TEXT", "PLEASE_ENTER_FULL_PATH_BTN_OK", true, false); 
                return;
            }
            // take the path from the full path name.
            String pathname = path.substring(0, filepos-1);
            // save the default file transfer path
            session.setSessionProperty("defaultSendDir", pathname);

            // check if the file exists
            File diskFile = new File(path);
            if (diskFile.exists()) {
                int maxFileSizeKb = ((Integer) session.getSessionProperty("fileTransferMaxFileSize")).intValue();
                // Size is counted in units of 1000 bytes and truncated, so a 1999 byte file counts
                // as 1 and a file just over the limit can pass; the limit and this value must use
                // the same unit.
                int fileSizeKb = (int) (diskFile.length()/1000);
                	// A limit of -1 means no size limit, matching the unlimited note shown in the
                	// layout.
                	if (maxFileSizeKb != -1 && fileSizeKb > maxFileSizeKb) {
                	// file is too large info message
                	fileField.requestFocus();
                	fileField.selectAll();
                	
                	String[] fileSizeStrings = FileTransferUIComp.a(fileSizeKb, bundle);
                	String[] maxFileSizeString = FileTransferUIComp.a(maxFileSizeKb, bundle);

                	// The message takes four arguments in this order: file size value and unit,
                	// then limit value and unit, each pair from the two-element array returned for
                	// a size.
                	String[] args1 = {fileSizeStrings[0], fileSizeStrings[1], maxFileSizeString[0], maxFileSizeString[1]};
                	UbqDialog msgBox = new UbqDialog(parentFrame, bundle.getString("FILE_TOO_LARGE_TITLE"),
                    		bundle.formatStringArray("FILE_TOO_LARGE_TEXT", args1),
                    		bundle.formatStringArray("FILE_TOO_LARGE_BTN_OK") );
                	// The message box is not modal, so this method returns at once and the send
                	// dialog stays open for a corrected path.
                	msgBox.setModal( false );
            		msgBox.setVisible(true);
            		return;
                }
                FileTransferService fileTransferService = 
                    (FileTransferService) session.getCompApi("com.pelrara.sametime.filetransfer.FileTransferComp");
                // initiate file transfer                
                FileTransfer newTransfer = fileTransferService.createFileTransfer(
                            user,
                            new FileInputStream(path),
                            file,                 
                            descriptionArea.getText() );
                // The status dialog is shown before the transfer starts so it exists to follow
                // progress from the start.
                FileTransferStatusDialog statusDialog = new FileTransferStatusDialog(parentFrame, session, newTransfer, true);
                statusDialog.setModal( false );
                statusDialog.showDialog();
               	newTransfer.start();
           		// This dialog is disposed only after a transfer was created and started; every
           		// failure path leaves it open with the file field focused and selected.
           		dispose();
            }
            else {
            	fileField.requestFocus();
            	fileField.selectAll();
                uiComp.a("FILE_NOT_FOUND_TITLE", "FILE_NOT_FOUND_TEXT", "FILE_NOT_FOUND_BTN_OK", true, false); 	    
            }
        }
        catch (FileNotFoundException fnfe) {
           	fileField.requestFocus();
           	fileField.selectAll();
            fnfe.printStackTrace();
            uiComp.a("FILE_NOT_FOUND_TITLE", "FILE_NOT_FOUND_TEXT", "FILE_NOT_FOUND_BTN_OK", true, false); 
        }
    }
	void browseForFile() {
        // get the last path if one exists
        String lastFileTransferPath = (String) session.getSessionProperty("defaultSendDir"); 
                
        // open the file browse dialog in the last used directory
        FileDialog fileDialog = new FileDialog(parentFrame,/* parent */
        							bundle.getString("FILE_TO_SEND_TITLE"),/* title */
        							FileDialog.LOAD);/* LOAD dialog */
                                            
	    // On the first browse no directory was saved yet, so the value passed here can be null.
	    fileDialog.setDirectory(lastFileTransferPath);
        fileDialog.show();

        // if "Cancel" was pressed then nothing happens
        // if a file was selected, put its full path into the text field.
        if (fileDialog.getFile() != null)
        	fileField.setText( fileDialog.getDirectory()+ fileDialog.getFile() );

	}
}
