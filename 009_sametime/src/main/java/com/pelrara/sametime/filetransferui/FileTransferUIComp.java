/*
 * Drives the file transfer user interface for a session: it opens send and receive dialogs, shows
 * error dialogs and tells registered listeners when a transfer completes or fails. The session
 * property fileTransferMaxFileSize is the shared state. It is 0 while transfer is off, -1 for no
 * limit, or a positive limit, and sendFile reads it before doing anything else. After login, once
 * both the file transfer and awareness services exist, the server is added to a watch list.
 * Attribute 9009 arriving from the server sets the limit, while its removal or a logout resets it
 * to 0. Services missing at construction are picked up later in componentLoaded.
 */
package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginAdapter;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferEvent;
import com.pelrara.sametime.filetransfer.FileTransferService;
import com.pelrara.sametime.filetransfer.FileTransferServiceListener;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**	
 *	This class implements methods and supports events that manages
 *	the presentation of the File Transfer GUI.
 *  <P>
 *	The goal of File Transfer UI:
 *		Receive a incoming file transfer request
 *		Send a file to specified or selected user
 *		Display the file transfer progress.
 * <P>
 */

public class FileTransferUIComp extends STComp implements FileTransferUI 
{
	// Identifying File Transfer size is not supported
	public static final int		FILE_TRANSFER_NOT_SUPPORTED = 0;	

	// Server allows for unlimited size file transfers
	public static final int		FILE_TRANSFER_UNLIMITED = -1;	

	/**
	 * Loaded in start or when the resource loader arrives; m_resource stays null until then, and
	 * showErrorMessage reads from it.
	 */
	private static String		BUNDLE_FILE_NAME = "properties/filetransferui";

	/**
	 * Add and remove swap in a fresh copy rather than editing this Vector, so dispatchEvent walks
	 * a snapshot that a listener adding or removing listeners during a callback cannot disturb.
	 */
	private Vector				m_listeners = new Vector();
	private STSession           m_session;
	private STBundle			m_resource;

	private FileTransferService	m_fileTransSvc;
	private AwarenessService m_awarenessSvc;
	private CommunityService	m_comm;
	private ResourceLoaderService m_resourceSvc;

	private FileTransferServiceEventHandler m_ftServiceListener;
	private WatchList			m_watchList;
	private AttributeEventHandler m_attrEventHandler;
	private LoginEventHandler	m_loginEventHandler;

	/**
	 * Set by LoginEventHandler; componentLoaded checks it so a service that arrives after login
	 * still triggers the server check.
	 */
	private boolean				m_loggedIn;
	/**
	 * True once a 9009 value has been accepted; incoming transfer requests are declined while it
	 * is false.
	 */
	private boolean				m_fileTransferAllowed;

	private Logger				m_logger
		= Logger.getLogger("com.pelrara.sametime.filetransferui");	

    public FileTransferUIComp(STSession session) throws DuplicateObjectException 
    {
        super("com.pelrara.sametime.filetransferui.FileTransferUIComp", session);

		m_session = session;

        m_session.registerComponent(getName(), this);

		// Default the send and save directories to the user's home directory.
		try
		{
			m_session.setSessionProperty("defaultSendDir", 
				System.getProperty("user.home"));
			m_session.setSessionProperty("defaultSaveDir", 
				System.getProperty("user.home"));
		}
		catch (SecurityException e)
		{
			System.out.println("FileTransferUI - No privilege to get property user.home");;
		}

		// Starts at FILE_TRANSFER_NOT_SUPPORTED, so sendFile refuses every request until the
		// server reports attribute 9009.
		m_session.setSessionProperty("fileTransferMaxFileSize", 
			new Integer(0));

		m_fileTransSvc 
			= (FileTransferService)m_session.getCompApi(
				"com.pelrara.sametime.filetransfer.FileTransferComp");
		// Created even when the service is absent, so componentLoaded can attach this same
		// instance later and stop can remove it.
		m_ftServiceListener = new FileTransferServiceEventHandler();
		if (m_fileTransSvc != null)
			m_fileTransSvc.addFileTransferServiceListener(m_ftServiceListener);

		m_resourceSvc = (ResourceLoaderService)m_session.getCompApi(
			"com.pelrara.sametime.resourceloader.ResourceLoaderComp");

		m_awarenessSvc = (AwarenessService )m_session.getCompApi(
			"com.pelrara.sametime.awareness.AwarenessComp");
		if( m_awarenessSvc != null )
		{
			m_watchList = m_awarenessSvc.createWatchList();
			m_attrEventHandler = new AttributeEventHandler();
			m_watchList.addAttrListener(m_attrEventHandler);

			// Publish my extended attribute 6
			STExtendedAttribute attr = new STExtendedAttribute( 6 );

			// Peers look for this attribute: sendFileToWatchedUser refuses users whose attributes
			// lack key 6.
			m_awarenessSvc.changeMyAttr( attr );
		}
		m_loggedIn = false;
		m_fileTransferAllowed = false;
		m_comm = (CommunityService)m_session.getCompApi(
			"com.pelrara.sametime.community.STBase");
		m_loginEventHandler = new LoginEventHandler();
		if (m_comm != null)
			m_comm.addLoginListener( m_loginEventHandler );
	}

	protected void start()
	{
		if (m_logger.isLoggable(Level.FINER))
		{
			m_logger.logp(Level.FINER, getClass().getName(), "start", 
				this + " Started");
		}

		if (m_resourceSvc != null)
			m_resource = m_resourceSvc.getBundle(BUNDLE_FILE_NAME);
	}

	protected void componentLoaded( STCompApi api )
	{
		// Each branch fills a service only while its field is still null, so a service already
		// found in the constructor is not given a second listener.
		if( ( m_fileTransSvc==null ) && 
			( api instanceof FileTransferService) )
		{
			m_fileTransSvc = (FileTransferService)api;
			m_fileTransSvc.addFileTransferServiceListener(m_ftServiceListener);
			// The server check needs both services and a login, so it runs from whichever of
			// componentLoaded or loggedIn happens last.
			if ((m_fileTransSvc != null) && (m_awarenessSvc != null) &&
				(m_loggedIn))
			{
				checkIfServerSupportsFileTransfer();
			}
		}

		if( ( m_awarenessSvc == null ) && 
			( api instanceof AwarenessService ) )
		{
			m_awarenessSvc = (AwarenessService)api;
			m_watchList = m_awarenessSvc.createWatchList();
			m_attrEventHandler = new AttributeEventHandler();
			m_watchList.addAttrListener( m_attrEventHandler );

			if ((m_fileTransSvc != null) && (m_awarenessSvc != null) &&
				(m_loggedIn))
			{
				checkIfServerSupportsFileTransfer();
			}
			// Publish my extended attribute 6
			STExtendedAttribute attr = new STExtendedAttribute( 6 );
			m_awarenessSvc.changeMyAttr( attr );
		}

		if ((m_comm == null) &&
			(api instanceof CommunityService))
		{
			m_comm = (CommunityService)api;
			if (m_comm != null)
				m_comm.addLoginListener( m_loginEventHandler );
		}

		if ((m_resourceSvc == null) &&
			(api instanceof ResourceLoaderService))
		{
			m_resourceSvc = (ResourceLoaderService)m_session.getCompApi(
			"com.pelrara.sametime.resourceloader.ResourceLoaderComp");
			if (m_resourceSvc != null)
				m_resource = m_resourceSvc.getBundle(BUNDLE_FILE_NAME);
		}
	}

	protected void stop()
	{
		if (m_logger.isLoggable(Level.FINER))
		{
			m_logger.logp(Level.FINER, getClass().getName(), "stop", 
				this + " Stopped");
		}

		// Clearing the watch list before removing the listener drops the server entry, so no
		// further attribute events for it reach this component.
		m_watchList.reset();
		m_watchList.removeAttrListener(m_attrEventHandler);
		m_fileTransSvc.removeFileTransferServiceListener(m_ftServiceListener);
	}

	/**
	 * Needs m_awarenessSvc, m_watchList and a logged-in m_comm; every caller checks the two
	 * services and the login state first.
	 */
	private void checkIfServerSupportsFileTransfer()
	{
		// Add Max File size to the attribute filter
		int list[] = { 9009 };
		m_awarenessSvc.addToAttrFilter(list);

		// Add the server's attributes to the watch list
		m_watchList.addItem(m_comm.getLogin().getServer());
	}

	/**
	 * A value of 0 or below is stored as unlimited: 0 becomes -1, while 5000 is stored as 5000.
	 * Once accepted, later values are ignored until fileTransferNotAllowed clears the flag, so the
	 * first reported limit wins.
	 */
	private void fileTransferAllowed(Integer maxFileSize)
	{
		if (m_fileTransferAllowed)
			return;

		m_fileTransferAllowed = true;
		if (maxFileSize.intValue() <= 0)
		{
			m_session.setSessionProperty("fileTransferMaxFileSize", 
				new Integer(FILE_TRANSFER_UNLIMITED));
		}
		else
		{
			m_session.setSessionProperty("fileTransferMaxFileSize", 
				maxFileSize);
		}
	}

	private void fileTransferNotAllowed()
	{
		// Clearing the flag lets the next 9009 attribute change set a new limit.
		m_fileTransferAllowed = false;
		m_session.setSessionProperty("fileTransferMaxFileSize", 
			new Integer(0));
	}

	/**
	 * Add a File Transfer UI Listener to the listener list.
	 *
	 * <p>
	 * <code>FileTransferUI</code> has to broadcast
	 * the <code>FileTransferUIEvent</code>.
	 * <p>
	 *
	 * @param listener A FileTransferUI listener.
	 */
	public void addFileTransferUIListener(FileTransferUIListener listener)
	{
		// Duplicates are kept, so a listener added twice is notified twice; removeElement drops
		// only the first match.
		Vector list = (Vector)m_listeners.clone();
		list.addElement(listener);
		m_listeners = list;
	}
	
	/**
	 * Remove a File Transfer UI Listener from the listener list.
	 *
	 * @param listener A FileTransferUI listener.
	 */
	public void removeFileTransferUIListener(FileTransferUIListener listener)
	{
		Vector list = (Vector)m_listeners.clone();
		list.removeElement(listener);
		m_listeners = list;
	}

	/**
	 * Send a file to a user.
	 *
	 * <p>
	 * This method is used to inititiate the
	 * "Send A File" process by opening the send file dialog.
	 * Users in DND mode, or watched users without file transfer
	 * support, get an error message instead.
	 * <p>
	 *
	 * @param user An <code>STUser</code> that the file is to be sent to
	 */
	public void sendFile(STUser user)
	{
		Integer maxSize = (Integer)m_session.getSessionProperty(
			"fileTransferMaxFileSize");
		// Only the value 0 blocks, so both -1 (unlimited) and a positive limit let the request go
		// on.
		if (maxSize.intValue() == FILE_TRANSFER_NOT_SUPPORTED)
		{
			// No server support for file transfer
			if (m_logger.isLoggable(Level.FINER))
			{
				m_logger.logp(Level.FINER, getClass().getName(), "sendFile", 
					"FTUI: Send file request with no server support?");
			}
			return;
		}

		// A watched user already carries its status and attributes, so no lookup through the
		// awareness service is needed.
		if (user instanceof STWatchedUser)
		{
			sendFileToWatchedUser((STWatchedUser)user);
			return;
		}

		// If no status is found, the user is not treated as DND and the dialog opens.
		STUserStatus userStat = m_awarenessSvc.findUserStatus(user);

		if( (userStat != null) 
		 && (userStat.isStatus((short) 128)) )
		{
			// No File Transfer to Users in DND
			showDndError();
		}
		else
		{
			openSendFileDialog(user);
		}
	}

	private void sendFileToWatchedUser(STWatchedUser user)
	{
		// Make sure not sending the file to users in DND mode
		// or to users without attribute 6

		if (user.getStatus().isStatus((short) 128))
			showDndError();
		else if (!user.getAttributes().containsKey(new Integer(6)))
		{
			showOldUserError();
		}
		else
		{
			openSendFileDialog(user);
		}
	}

	private void openSendFileDialog(STUser user)
	{
		new SendFileDialog(getMainFrame(), m_session, user);
	}

	/**
	 * Keys are looked up in the filetransferui bundle; the text and button keys go through
	 * formatStringArray, and only the title uses getString.
	 */
	void showErrorMessage(String titleKey, String textKey, String buttonKey,
		boolean showIcon, boolean isModal)
	{
		Image icon = m_resourceSvc.getImage("images/alert.gif");
		UbqDialog alert = new UbqDialog(getMainFrame(), 
			m_resource.getString(titleKey), m_resource.formatStringArray(textKey),
			m_resource.formatStringArray(buttonKey));

		if (showIcon)
			alert.setImage(icon);

		alert.setModal(isModal);
		alert.setVisible(true);
	}

	private void showDndError()
	{
		showErrorMessage("NO_FILE_TRANSFER_TO_DND_TITLE",
			"NO_FILE_TRANSFER_TO_DND_TEXT", "NO_FILE_TRANSFER_TO_DND_BTN_OK",
			true, false);
	}

	private void showOldUserError()
	{
		showErrorMessage("FT_NOT_SUPPORTED_TITLE", "FT_NOT_SUPPORTED_TEXT",
			"FT_NOT_SUPPORTED_BTN_OK", true, false);
	}

	private Frame getMainFrame()
	{
		// Without a mainFrame session property, dialogs get a new unshown Frame as their owner.
		Frame mainFrame = (Frame)m_session.getSessionProperty(
			"mainFrame");

		if (mainFrame == null)
		{
			mainFrame = new Frame();
		}

		return mainFrame;
	}

	private class AttributeEventHandler extends AttributeAdapter
	{
		public AttributeEventHandler()
		{
		}

		/**
		 * Only removal of 9009 matters; it switches transfer off and sets the limit back to 0.
		 */
		public void attrRemoved(AttributeEvent attrEvent)
		{
			int key = attrEvent.getAttributeKey();

			if (key == 9009)
			{
				fileTransferNotAllowed();
			}
		}

		/**
		 * Every attribute in the event is scanned; a 9009 entry passes its integer value to
		 * fileTransferAllowed, which ignores it if transfer is already allowed.
		 */
		public void attrChanged(AttributeEvent attrEvent)
		{
			STExtendedAttribute[] extAttr = attrEvent.getAttributeList();
			for (int i=0; i<extAttr.length; i++)
			{
				if (extAttr[i].getKey() == 9009)
				{
					fileTransferAllowed(new Integer(extAttr[i].getInt()));
				}
			}
		}
	}

	/**
	 * Returns the number in slot 0 and the unit label in slot 1. Below 1000 the value is kept as
	 * is: 999 gives "999" with the KB label. Otherwise it is divided by 10 and then by 100,
	 * keeping two decimals with the rest cut off: 12345 gives 1234, then 12.34, shown with the MB
	 * label.
	 */
	protected static String[] fileSizeToString(int fileSize, STBundle resource)
	{
		String strKb = resource.getString("KB");
		String strMb = resource.getString("MB");
		String[] strings = new String[2];

		if (fileSize < 1000)
		{
			strings[1] = strKb;
			strings[0] = new Integer(fileSize).toString();
		}
		else
		{
			// First make it into tenth of Meg, then MB
			int mb = fileSize / 10;
			float value = ((float)mb) / 100;
			strings[1] = strMb;
			strings[0] = new Float(value).toString();
		}

		return strings;
	}

	/**
	 * Event id 1 marks completion, and dispatchEvent maps it to fileTransferCompleted.
	 */
	void transferCompleted(FileTransfer ft, STUser sender, STUser receiver)
	{
		dispatchEvent(new FileTransferUIEvent(
			this, 1, 
			ft.getFileName(), sender, receiver, ft.getFileSize()));
	}

    void transferFailed(FileTransfer ft, STUser sender, STUser receiver, 
    	int msgKey)
    {
    	// Event id 2 marks failure and carries msgKey; dispatchEvent maps it to
    	// fileTransferFailed.
    	dispatchEvent(new FileTransferUIEvent(
    		this, 2, 
    		ft.getFileName(), sender, receiver, ft.getFileSize(), msgKey));
    }

	private void dispatchEvent(FileTransferUIEvent e)
	{
		Enumeration list = m_listeners.elements();
		while (list.hasMoreElements())
		{
			FileTransferUIListener rcvr = (FileTransferUIListener)list.nextElement();
			// An id other than 1 or 2 reaches no listener method.
			switch(e.getId())
			{
				case 1:
					rcvr.fileTransferCompleted(e);
					break;
				case 2:
					rcvr.fileTransferFailed(e);
					break;
			}
		}
	}

	private class LoginEventHandler extends LoginAdapter
	{
		public void loggedIn(LoginEvent e)
		{
			// The flag is set before the check so componentLoaded also sees the login if a service
			// arrives later.
			m_loggedIn = true;
			if( (m_fileTransSvc != null) && (m_awarenessSvc != null) )
			{				
				checkIfServerSupportsFileTransfer();
			}
		}

		public void loggedOut(LoginEvent e)
		{
			m_loggedIn = false;
			// Resetting the watch list drops the server entry; fileTransferNotAllowed then turns
			// transfer off and sets the limit to 0, so sendFile refuses until the next login
			// reports the attribute again.
			m_watchList.reset();
			fileTransferNotAllowed();
		}
	}

	public void setDefaultSaveDirectory(String dir)
	{
		// Overwrites the home-directory default set in the constructor.
		m_session.setSessionProperty("defaultSaveDir", dir);
	}

	private class FileTransferServiceEventHandler 
		implements FileTransferServiceListener
	{
		// called when there is an incoming file transfer request
		public void FileTransferInitiated(FileTransferEvent e)
		{
			if (!m_fileTransferAllowed)
			{
				// Requests arriving before the server has reported attribute 9009, or after
				// logout, are declined with a fixed code and no dialog opens.
				e.getFileTransfer().decline(-2147483510);
			}
			else
			{
				new ReceiveFileDialog(getMainFrame(), m_session, e.getFileTransfer());
			}
		}
	}
}
