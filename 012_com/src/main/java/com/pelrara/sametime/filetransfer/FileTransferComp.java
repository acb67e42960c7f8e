package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>Sametime Toolkit usage:</b> This class should not be instantiated by the toolkit user.
 * 
 * This class represents the File Transfer Component.
 * This class manages file transfer.
 */

public class FileTransferComp extends STComp implements FileTransferService {

	/** Represent a list of file transfer service listeners */
	private Vector m_listeners = new Vector();

	/**
	 * Obtained from the session at construction, or later through componentLoaded if the channel
	 * service registers after this component; null until then.
	 */
	private ChannelService m_channelService;

	private ChannelServiceListener m_chServiceListener;

	private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.filetransfer" ); //$NON-NLS-1$

	/**
	 * Constructor.
	 * @param env
	 * @exception DuplicateObjectException
	 * @see STSession#registerComponent(java.lang.String,STComp)
	 */
	public FileTransferComp( STSession env ) throws DuplicateObjectException {
		super( "com.pelrara.sametime.filetransfer.FileTransferComp", env ); //$NON-NLS-1$
		// Registering can throw DuplicateObjectException, so a second instance for the same
		// session fails before any listener is attached to the channel service.
		env.registerComponent( getName(), this );

		m_chServiceListener = new ChannelServiceListener() {

			public void channelReceived( ChannelEvent ev ) {
				FileTransferComp.this.channelReceived( ev );
			}

		};

		// The channel service may not be loaded yet; in that case this returns null and
		// componentLoaded attaches the listener later.
		this.m_channelService = (ChannelService)env.getCompApi( "com.pelrara.sametime.community.STBase" ); //$NON-NLS-1$

		if ( null != m_channelService ) {
			m_channelService.addChannelServiceListener( m_chServiceListener );
		}

	}

	/**
	 * <b>Sametime Toolkit usage:</b> This method should not be called by the toolkit user.
	 * @see com.pelrara.sametime.core.comparch.STComp#start
	 */
	protected void start() {
		if ( m_logger.isLoggable( Level.FINER ) )
			m_logger.logp( Level.FINER, getClass().getName(), "start", //$NON-NLS-1$
				new StringBuffer().append( this ).append( " Started" ).toString() ); //$NON-NLS-1$
	}

	/**
	 * <b>Sametime Toolkit usage:</b> This method should not be called by the toolkit user.
	 * @see com.pelrara.sametime.core.comparch.STComp#stop
	 */
	protected void stop() {
		super.stop();

		if ( null != m_channelService ) {
			// Without this the channel service would keep calling channelReceived after the
			// component has stopped.
			m_channelService.removeChannelServiceListener( m_chServiceListener );
		}

		if ( m_logger.isLoggable( Level.FINER ) )
			m_logger.logp( Level.FINER, getClass().getName(), "stop", //$NON-NLS-1$
				new StringBuffer().append( this ).append( " Stopped" ).toString() ); //$NON-NLS-1$
	}

	/**
	 * <b>Sametime Toolkit usage:</b> This method should not be called by the toolkit user.
	 * @see com.pelrara.sametime.core.comparch.STComp#componentLoaded
	 */
	protected void componentLoaded( STCompApi compApi ) {
		// Only the first ChannelService seen is used, so the listener is added at most once even
		// if several components load.
		if ( null == m_channelService && ( compApi instanceof ChannelService ) ) {
			m_channelService = (ChannelService)compApi;
			m_channelService.addChannelServiceListener( m_chServiceListener );
		}
	}

	/**
	 * Adds a listener for file transfer events.
	 * The listener is notified of incoming file transfers.
	 * @param listener The listener that will be notified of the file transfer events.
	 */
	public synchronized void addFileTransferServiceListener(
		FileTransferServiceListener listener ) {
		// Copy-on-write: the dispatch loop enumerates the old Vector, so listeners added or
		// removed during dispatch do not disturb an iteration in progress.
		Vector v = ( (Vector)m_listeners.clone() );
		v.addElement( listener );
		m_listeners = v;
	}

	/**
	 * Removes a listener for file transfer events.
	 * @param listener The listener to be removed from the list.
	 */
	public synchronized void removeFileTransferServiceListener(
		FileTransferServiceListener listener ) {
		Vector v = ( (Vector)m_listeners.clone() );
		v.removeElement( listener );
		m_listeners = v;
	}

	/**
	 * Creates a new file transfer with the "binary/unknown" MIME type
	 * and an unknown transfer id.
	 * @param targetRecipient The recipient of the file transfer.
	 * @param file The open file that contains the file data.
	 * @param filePath the path to the file to be transferred
	 * @param ftMemo a memo from the sender to the recipient.
	 *
	 * @return FileTransfer, or null if creation failed
	 */
	public FileTransfer createFileTransfer( STUser targetRecipient,
		FileInputStream file, String filePath, String ftMemo ) {

		FileTransfer ft = null;
		try {
			// An IOException from the full overload is swallowed here, so callers of this overload
			// see null instead of an exception.
			ft = createFileTransfer( targetRecipient, file, filePath, ftMemo, "binary/unknown", FileTransfer.ST_TRANSFER_ID_UNKNOWN ); //$NON-NLS-1$
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
		}
		return ft;
	}

	/**
	 * Creates a new file transfer.
	 * @param targetRecipient The recipient of the file transfer.
	 * @param file The open file that contains the file data.
	 * @param filePath the path to the file to be transferred
	 * @param ftMemo a memo from the sender to the recipient.
	 * @param mimeType STRING containing MIME type of the transferred file
	 * @param transferId INTEGER containing the transfer id of the transfer
	 *
	 * @return FileTransfer
	 */
	public FileTransfer createFileTransfer( STUser targetRecipient,
		FileInputStream file, String filePath, String ftMemo,
		String mimeType, Integer transferId ) throws IOException {

		FileTransfer udft = null;

		udft = new FileTransfer( getSession(), targetRecipient, file, filePath,
			ftMemo, mimeType, transferId );

		return udft;

	}

	/* ------------------------------------------------------------------------
	 * ChannelServiceListener implementations
	 * ------------------------------------------------------------------------ */
	/**
	 * @param ev ChannelEvent
	 */
	private void channelReceived( ChannelEvent ev ) {

		Channel ch = ev.getChannel();

		// 56 is the file transfer service type
		if ( ch.getServiceType() == 56
			&& m_listeners.size() != 0 ) {

			// Pending the channel holds it in its current state while listeners decide whether to
			// accept it.
			ch.pend();
			try {

				FileTransfer ft = new FileTransfer( ch );
				dispatchFTInitiatedEvent( ft );

			} catch ( Exception e ) {

				// Any failure building the transfer or in a listener closes the pended channel so
				// it is not left hanging.
				ch.close( Integer.MIN_VALUE, null );
				e.printStackTrace();
			}

		}

	}

	/* ------------------------------------------------------------------------
	 * Event dispatch methods
	 * ------------------------------------------------------------------------ */
	/**
	 * @param ft FileTransfer
	 */
	private void dispatchFTInitiatedEvent( FileTransfer ft ) {

		FileTransferEvent fte = new FileTransferEvent( this,
			1, ft );

		// Reads the reference once; add and remove replace the Vector rather than mutating it, so
		// this snapshot stays stable.
		Vector v = m_listeners;
		Enumeration list = v.elements();

		while ( list.hasMoreElements() ) {
			FileTransferServiceListener listener = (FileTransferServiceListener)list.nextElement();
			listener.FileTransferInitiated( fte );
		}

	}

}
