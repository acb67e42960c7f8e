package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListEvent;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListListener;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListService;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.sync.BuddyListHelper;
import com.pelrara.sametime.buddylist.xml.internal.sync.SyncHelper;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.storage.StorageServiceListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * XmlBuddyListMgr is the implementation class for the XmlBuddyListService.
 *
 * @see			com.pelrara.sametime.buddylist.xml.XmlBuddyListService
 */
public class XmlBuddyListMgr
	extends STComp
	implements XmlBuddyListService, StorageServiceListener, LoginListener
{
    protected static final int BL_SOURCE_LOCAL = 1;
    protected static final int BL_SOURCE_REMOTE = 2;
    protected static final int BL_SOURCE_IMPORT = 3;

    // Used to differentiate between requests/events.
    private static final String CLASSIC_BUDDYLIST_REQUEST = "CLASSIC_BUDDYLIST_REQUEST";
    private static final String XML_BUDDYLIST_REQUEST = "XML_BUDDYLIST_REQUEST";

    // Storage key of the classic buddy list.
    private static final int CLASSIC_BUDDY_LIST_STORAGE_KEY = 0;
    
    // Controls whether the mgr will read and write both XML and Classic BuddyLists.
    private boolean enableSynchronization = true;
    
    // These flags are used to track the status of getBuddyList calls.
    private boolean xmlRequestInProgress = false;
    private boolean classicRequestInProgress = false;
    
    // Classic and XML values
    private String classicValue = null;
    private String xmlValue = null;
    
    // Return values
    private int classicResult = -1;
    private int xmlResult = -1;
    
    // The latest XML buddy list (post synchronization)
    private XmlBuddyList latestXmlBuddyList = null;

    /**
	 * The session this component belongs to.
	 */
    private STSession m_session;
    /**
	 * Pending storage request ids.
	 */
    private Hashtable m_ReqIds = new Hashtable();
    /**
	 * A Vector list for holding XmlBuddyListListeners.
	 */
    private Vector m_listeners = new Vector();

    /**
     * Logger for generating diagnostic messages.
     */
    private static final Logger m_logger = Logger.getLogger("com.pelrara.sametime.buddylist"); //$NON-NLS-1$

    /**
	 * Creates an instance of XmlBuddyListMgr.
	 *
	 * @param session reference to the given session.
	 * @exception DuplicateObjectException Thrown if an object cannot be added to or removed from a collection of objects.
	 */
    public XmlBuddyListMgr(STSession session)
    	throws DuplicateObjectException
    {
        // initialize comp and register it
        super("com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr", session); //$NON-NLS-1$

		m_session = session;

        m_session.registerComponent(getName(), this);

        // get the storage comp API
        m_storage = (StorageService)
            m_session.getCompApi("com.pelrara.sametime.storage.StorageComp"); //$NON-NLS-1$
        m_storage.addStorageServiceListener(this);

        // get the community service comp API for getting the login name.
        m_commService = (CommunityService)
            m_session.getCompApi("com.pelrara.sametime.community.STBase"); //$NON-NLS-1$
        m_commService.addLoginListener(this);
    }

	/**
	 * Notifies the service to start running.
	 */
    protected void start() {
    	if (m_logger.isLoggable(Level.FINER))
    		m_logger.logp(Level.FINER, getClass().getName(), "start", this + " Started"); //$NON-NLS-1$ //$NON-NLS-2$
    }

	/**
	 * Notifies the service to stop running.
	 */
    protected void stop() {
        super.stop();

        if (null != m_storage) {
            m_storage.removeStorageServiceListener(this);
        }
        if (null != m_commService) {
            m_commService.removeLoginListener(this);
        }
        m_listeners.removeAllElements();
        // Clearing the last known list makes the next retrieval after restart perform a full merge
        // if the two copies differ.
        latestXmlBuddyList = null;
        classicValue = null;
        xmlValue = null;
        latestXmlBuddyList = null;
        
    	if (m_logger.isLoggable(Level.FINER))
    		m_logger.logp(Level.FINER, getClass().getName(), "stop", this + " Stopped"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * This function is invoked by STSession.notifyComps to
	 * notify comp of a new STEvent.
	 *
	 * @param event The event that was posted by the session.
	 */
    protected void processSTEvent(STEvent event) {
        if (event instanceof XmlBuddyListEvent) {
            processBuddyListEvent((XmlBuddyListEvent) event);
        }
        else {
            super.processSTEvent(event);
        }
    }

	/**
	 * To handle the Buddy list events.
	 *
	 * @param event The event that was posted by the session.
	 */
    private void processBuddyListEvent(XmlBuddyListEvent event) {
        Enumeration e = m_listeners.elements();
        while (e.hasMoreElements()) {
        	XmlBuddyListListener listener =
                (XmlBuddyListListener) e.nextElement();
            listener.handleBuddyListEvent(event);
        }
    }

	/**
	 * Adds a XmlBuddyListListener.
	 *
	 * @param listener The receiver of notification of changes to Buddy list data.
	 */
    public void addBuddyListListener(XmlBuddyListListener listener) {
        // Listeners are held in a copy-on-write Vector so processBuddyListEvent can iterate its
        // snapshot while listeners are added or removed.
        Vector toUpdate = (Vector) m_listeners.clone();
        toUpdate.addElement(listener);
        m_listeners = toUpdate;
    }

	/**
	 * Removes a XmlBuddyListListener.
	 *
	 * @param listener The receiver of notification of changes to Buddy list data.
	 */
    public void removeBuddyListListener(XmlBuddyListListener listener) {
        Vector toUpdate = (Vector) m_listeners.clone();
        toUpdate.removeElement(listener);
        m_listeners = toUpdate;
    }

	/**
	 * Creates a Buddy list from String.
	 *
	 * @param list String representing the Buddy list
	 * @return The Buddy list that was created from String.
	 */
     public XmlBuddyList createBuddyListFromString(String list)
     {
         XmlBuddyListImpl buddyList = null;
         try {
             XmlBuddyListParser parser =
                 new XmlBuddyListParser(m_session.getName());
             String buffer = verifyRemoteStorageXmlString(list);

			 if (m_logger.isLoggable(Level.FINEST))
					 m_logger.finest(buffer);

             StringReader reader = new StringReader(buffer);
             parser.parse(new InputSource(reader));
             buddyList = parser.getBuddyList();
         }
         catch ( Exception ex ) {
             ex.printStackTrace();
         }
         return buddyList;
    }

	/**
	 * Creates a Buddy list from bytes.
	 *
	 * @param buffer byte array representing the Buddy list
	 * @return The Buddy list that was created from bytes.
	 */
    public XmlBuddyList createBuddyListFromBytes(byte[] buffer) {
        String bl  = getValueAsUTFString(buffer);
        return createBuddyListFromString(bl);
    }

	/**
	 * Creates a  Buddy list.
	 *
	 * @return The empty Buddy list that was created.
	 */
    public XmlBuddyList createNewBuddyList() {
        return new XmlBuddyListImpl(m_session.getName());
    }

	/**
	 * Retrieves the Buddy list that is stored in the storageService.
	 */
    public void getBuddyList() {
        // With synchronization off, only the XML key is queried and the id maps to itself, which
        // routes the reply to the unsynchronized branch of attrQueried.
        if (!enableSynchronization) {
            // be sure to remember the request id.
            Integer reqId = m_storage.queryAttr(8193);
            m_ReqIds.put(reqId, reqId);
        }
        else {
            Integer reqId =
                m_storage.queryAttr(8193);
            m_ReqIds.put(reqId, XML_BUDDYLIST_REQUEST);
            xmlRequestInProgress = true;
            
            // Key 0 holds the classic list. Both flags are set so the merge waits for both
            // replies.
            Integer classicReqId = m_storage.queryAttr(CLASSIC_BUDDY_LIST_STORAGE_KEY);
            m_ReqIds.put(classicReqId, CLASSIC_BUDDYLIST_REQUEST);
            classicRequestInProgress = true;
        }
    }

    /**
     * Parses the given file and returns the buddy list it contains.
     *
     * @param filePath Path of the file to be opened.
     *
     * @return XmlBuddyList, or null if the file is missing, empty or could not be read
     */

	public XmlBuddyList getBuddyList( String filePath )
	{
		XmlBuddyListImpl buddyList = null;

		try
		{

			File inFile = new File( filePath );

			// Missing or zero-length files return null without parsing.
			if ( null != inFile && inFile.exists() && inFile.length() > 0 )
			{
				if (m_logger.isLoggable(Level.FINE))
					;

				FileInputStream inStream = new FileInputStream( inFile );
				BufferedInputStream bufStream = new BufferedInputStream( inStream );

				boolean declareEncoding = false ;

                // Passing false lets the parser detect the encoding from the stream and XML
                // declaration instead of forcing UTF-8.
                InputSource inputSource = getInputSource( bufStream, declareEncoding );

				XmlBuddyListParser parser = new XmlBuddyListParser( m_session.getName() );
                parser.parse( inputSource );

                buddyList = parser.getBuddyList();
			}
			else
			{
				if (m_logger.isLoggable(Level.FINE))
			    	;
			}
		}
		catch ( Exception ex )
		{
		}

		return buddyList;
	}

	/**
	 * Stores the given Buddy list by using storageService.
	 *
	 * @param buddyList buddy list to be saved
	 */
	public void saveBuddyList(XmlBuddyList buddyList) {
        if (null == buddyList) {
            return;
        }
        
        // Store the XML BuddyList and remember the request so that the
        // result is reported to the listeners.
        saveXmlBuddyList(buddyList, true);
        
        // Save off this XML BuddyList for comparison later
        latestXmlBuddyList = buddyList;
        
        // With synchronization enabled, the legacy BuddyList is written as well
        if (enableSynchronization) {
            saveClassicBuddyList(buddyList);
        }
    }

    /**
     *
     * This method is called to persist a contactList to a file
     *
     * @param buddyList  The buddy list to write
     *
     * @param filePath Path of the file to save to
     **/

     public void saveBuddyList (XmlBuddyList buddyList, String filePath) {
        try {
            File outFile = new File(filePath);
            // The writer is given the stream but this method never closes it.
            FileOutputStream outStream = new FileOutputStream(outFile);
            XmlBuddyListWriter writer = 	  XmlBuddyListWriter.getInstance();
            writer.writeBuddyList(buddyList, 2, outStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	protected InputSource getInputSource( InputStream inStream, boolean declare )
	{
		InputSource   inputSource = null;


		if( declare )
		{
			try
			{
				InputStreamReader reader = new InputStreamReader(inStream,"UTF8");
				inputSource = new InputSource(reader);
			}
			catch ( UnsupportedEncodingException ex )
			{
				if ( m_logger.isLoggable( Level.INFO ) );

				inputSource = new InputSource( inStream );
			}
		}
		else
		{
			inputSource = new InputSource( inStream );
		}

		return inputSource;
	}


	/**
	 * The attributes queried callback of storage service.
	 */    
    public void attrQueried(StorageEvent event) {
        // Each pending request id maps either to a string tag (XML or classic, synchronization on)
        // or to itself (unsynchronized XML query or tracked XML store). The tag decides which
        // branch handles the result, so anything else put into m_ReqIds here falls through to the
        // unsynchronized branch.
        if (null != m_ReqIds.get(event.getRequestId())) {
            // Observe which BuddyList return result just came in.
            if (m_ReqIds.get(event.getRequestId()).equals(XML_BUDDYLIST_REQUEST)) {
                // XML BuddyList request result
                xmlResult = event.getRequestResult();
                xmlValue = getStringValueFromStorageEvent(event, 8193, true);
                
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Received XML BuddyList from storage: ");
					m_logger.finest(xmlValue);
				}
				
				xmlRequestInProgress = false;
				
            	// Return the buddyList if both requests have received a response
            	if(!classicRequestInProgress) {
            	    // Synchronization runs only once both replies have arrived, whichever comes
            	    // second. Both raw values are cleared afterwards so a later getBuddyList
            	    // starts from null rather than stale data.
            	    performBuddyListSynchronization();
            	    classicValue = null;
            	    xmlValue = null;
            	}
            }
            else if (m_ReqIds.get(event.getRequestId()).equals(CLASSIC_BUDDYLIST_REQUEST)) {
                // Classic BuddyList request result
                classicResult = event.getRequestResult();
                classicValue = getStringValueFromStorageEvent(event, CLASSIC_BUDDY_LIST_STORAGE_KEY, false);
                
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Received Classic BuddyList from storage: ");
					m_logger.finest(classicValue);
				}
				
				classicRequestInProgress = false;
            	
				// Return the buddyList if both requests have received a response
            	if(!xmlRequestInProgress) {
            	    // Mirror of the XML branch: the classic reply finishing second triggers the
            	    // merge. The two in-progress flags must both be cleared before the merge runs.
            	    performBuddyListSynchronization();
            	    classicValue = null;
            	    xmlValue = null;
            	}
            }
            else if (event.getRequestResult() == 0) {
                // synchronization is disabled: only the XML BuddyList was requested
                String value = getStringValueFromStorageEvent(event, 8193, true);
                
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Received XML BuddyList from storage: " + value);
				}
				
				// A successful reply with no XML attribute yields a null value; nothing is
				// reported to listeners in that case, but the request id is still not removed
				// because of this early return.
				if(value == null) { return; }
                try {
                    latestXmlBuddyList = createBuddyListFromString(value);
                    // createBuddyListFromString returns null when parsing throws, so this cast and
                    // call rely on the parser producing a list object even on malformed input; a
                    // null here is caught by the catch below.
                    if (!((XmlBuddyListImpl) latestXmlBuddyList).failedParse()) {
                        returnLatestXmlBuddyList();
                    }
                    else {
                        // fire an event indicating the XML BuddyList could not be parsed
                        sendEvent(new XmlBuddyListEvent(this,
                                4,
                                110));
                    }
                    // Reset BuddyList values used by synchronization
                    classicValue = null;
            	    xmlValue = null;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
				sendEvent(new XmlBuddyListEvent(this,
		                                4,
		                               	event.getRequestResult()));
            }

            // Remove the request from the list so that the code may just
            // check whether the request is here or not.

			m_ReqIds.remove(event.getRequestId());
        }
    }

	/**
	 * The attributes stored callback of storage service.
	 */        
    public void attrStored( StorageEvent event ) {


        // Only stores whose ids were remembered are reported; saveXmlBuddyList with trackRequest
        // false and every classic store are silently dropped here.
        if (null == m_ReqIds.remove(event.getRequestId())) {
            return;
        }

        if (event.getRequestResult() == 0) {

            Enumeration attributes = event.getAttrList().elements();

            STAttribute attribute = null;
            // Stops at the first attribute carrying key 8193; later duplicates of that key are
            // ignored.
            while(attributes.hasMoreElements() && attribute == null)
            {
                STAttribute tempAttr = (STAttribute) attributes.nextElement();
                if ( tempAttr.getKey() == 8193 )
                {
                	attribute = tempAttr;
                }
            }

            if(attribute == null)
            {
                return;
            }
            else
            {
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, getClass().getName(), "attrStored", "BuddyListMgr.attrStored");	 //$NON-NLS-1$ //$NON-NLS-2$
                }

                try {

                  XmlBuddyList newbuddyList = null;
                  byte[] buffer = attribute.getValue();

                  // The stored bytes are reparsed so listeners receive the list exactly as it was
                  // written, not the caller's object.
                  newbuddyList = createBuddyListFromString( getValueAsUTFString (buffer ));

                  sendEvent(new XmlBuddyListEvent(this,
                                              7,
                                              newbuddyList));
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
		}
		else {
			sendEvent(new XmlBuddyListEvent(this,
		                                8));
            }
    }

    public void serviceUnavailable(StorageEvent ev) {
        sendEvent(new XmlBuddyListEvent(this, 101));
    }

    public void serviceAvailable(StorageEvent ev) {
        sendEvent(new XmlBuddyListEvent(this, 102));
    }


    public void attrUpdated(StorageEvent event) {
        int[] updatedKeys = event.getUpdatedKeys();
        for (int i = 0; i < updatedKeys.length; i++) {
            // The classic key counts as a change only while synchronization is on; one event is
            // sent per callback even if both keys changed.
            if ((updatedKeys[i] == 8193)
                || (updatedKeys[i] == CLASSIC_BUDDY_LIST_STORAGE_KEY && enableSynchronization)) {
                sendEvent(new XmlBuddyListEvent(this, 107));
                break;
            }
        }
    }


    public String getValueAsUTFString (byte[] buffer) {
        String value = null;

        try {
            value = new String( buffer, "UTF8" );
        }
        catch (UnsupportedEncodingException ex) {
            if ( m_logger.isLoggable( Level.WARNING ) )
                m_logger.log( Level.WARNING, ex.getMessage(), ex);

            // Falls back to the platform default charset if UTF-8 is unsupported.
            value = new String( buffer );
        }

        return value;
    }

    protected byte[] getStorageBytes( String buddyList, boolean encodeToUTF8 )
	{
		byte[] buffer = null;

		if( encodeToUTF8 )
		{
			try
			{
				buffer = buddyList.getBytes( "UTF8" );
			}
			catch ( UnsupportedEncodingException ex )
			{
				ex.printStackTrace();
                buffer = buddyList.getBytes();
			}
		}
		else
		{
			buffer = buddyList.getBytes();
		}

		return buffer;
	}

    public XmlPublicGroup createPublicGroup(String listName,
    	String listId,
    	String communityName)
    {
    	return new XmlPublicGroupImpl( listName, listId, "public", //$NON-NLS-1$
    		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId() ,true);
    }

    public XmlPublicGroup createPublicGroup(String listName,
    	String listId)
    {
   		return new XmlPublicGroupImpl( listName, "", "public", //$NON-NLS-1$ //$NON-NLS-2$
   			STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId() ,true);
    }

    public XmlPublicGroup createPublicGroup(STGroup list)
    {
    	return new XmlPublicGroupImpl(list,
    		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),true);
    }

	public XmlPrivateGroup createPrivateGroup(String listName)
	{
		XmlPrivateGroupImpl newPrivate = new XmlPrivateGroupImpl(listName);
		newPrivate.setName( listName );
	   	return newPrivate;
	}

    public XmlPerson createPerson(String personName, boolean locked,
    	String personId, String communityName)
    {
        return new XmlPersonImpl(personName, locked,
    	personId, communityName,
    	STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),m_session.getName());
    }

    public XmlPerson createPerson(STUser stUser)
    {
    	XmlPerson person =  new XmlPersonImpl(
            stUser.getId().getId(),
	        false,
	        "",
	        stUser.getId().getCommunityName(),
			STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),m_session.getName()
		);

		person.setDisplayName(stUser.getDisplayName());
    	return person;
    }

	public static String verifyRemoteStorageXmlString( String buffer )
	{
		String xmlStr = null;

		if( null != buffer )
		{
			char endTag = '>';
			// lastIndexOf returns -1 when there is no '>', so endPos is 0 and the whole string is
			// cut to "". Example: "<a/>xy" gives endPos 4 and keeps "<a/>".
			int endPos = buffer.lastIndexOf( endTag ) + 1;

			/*
			** Chop any junk off after the last closing tag
			*/
			if( buffer.length() > endPos )
			{
				// Any text after the last '>' is dropped before parsing, since trailing bytes
				// would break the parser.
				xmlStr = buffer.substring(0, endPos);
			}
			else
			{
				xmlStr = buffer;
			}
		}

		return xmlStr;
	}

	/**
	 * Method to return the string value stored in the StorageEvent.
	 *
	 * @param event The StorageEvent which has the value stored in the List.
	 * @param key The key corresponding to which value has to be retrieved.
	 * @param isXML Flag to denote if the storage has a XML or a String object
	 * @return value The string value stored in the storage event corresponding to the key.
	 */
	private String getStringValueFromStorageEvent(StorageEvent event, int key, boolean isXML) {
	    String value = null;
		STAttribute attribute = null;
		Vector attributeList = event.getAttrList();

		// getAttrList is already called above before this null check, so a null event fails before
		// reaching it.
		if ((event != null) && (event.getAttrList() != null))
		{

			Enumeration attributes = attributeList.elements();

			while(attributes.hasMoreElements() && attribute == null)
			{
				STAttribute tempAttr = (STAttribute) attributes.nextElement();

				if (tempAttr.getKey() == key)
				{
					attribute = tempAttr;
					// Only the first attribute matching the key is read; the value is trimmed
					// before returning.
					if (attribute != null)
					    value = isXML ?  getValueAsUTFString(attribute.getValue()) : attribute.getString();
				}
			}
		}
		if (value != null) {
		    value = value.trim();
		}
		return value;
	}
	
	/**
	 * Performs synchronization between the XML and Classic BuddyLists and
	 * reports the result, or an error event if a BuddyList could not be
	 * retrieved or parsed.
	 */
	private void performBuddyListSynchronization() {
		if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("Performing synchronization of XML and Classic BuddyLists.");}
		
		// An empty or whitespace-only value counts as absent, same as a failed query. Result 0 is
		// success.
		boolean hasXML = (xmlResult == 0 && xmlValue != null && !xmlValue.trim().equals(""));
		boolean hasClassic = (classicResult == 0 && classicValue != null && !classicValue.trim().equals(""));
		
		// Neither BuddyList could be retrieved.  No buddy list exists in the user's
		// storage (or retrieval failed).
		if (!hasXML && !hasClassic) {
			if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: Neither XML or Classic exist - return retrieval failed event.");}
			sendEvent(new XmlBuddyListEvent(this, 4, xmlResult));
			
		}
		// The XML was not retrieved, but the classic was.  If the XML was not
		// retrieved for other reasons (other than not existing in the user's
		// storage at all), return the error to the user.
		else if (!hasXML && hasClassic) {
			// Result 17 or an empty string is treated as "no XML list stored yet", so the classic
			// list is converted and saved as the XML list; any other error is reported instead of
			// overwriting storage.
			if (xmlResult == 17
				|| "".equals(xmlValue)) {
				if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: Classic exists but XML does not -> convert Classic to XML.");}
				// This XML store is not tracked, so no store event reaches listeners for the
				// conversion.
				latestXmlBuddyList = BuddyListHelper.getInstance().parseDatToXml(classicValue, m_session.getName());
				saveXmlBuddyList(latestXmlBuddyList, false);
				returnLatestXmlBuddyList();
			}
			else {
				if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: Classic exists but an error occurred retrieving the XML BuddyList: " + xmlResult);}
				sendEvent(new XmlBuddyListEvent(this, 4, xmlResult));
			}
		}
		// The Classic was not retrieved, but the XML was.
		else if (hasXML && !hasClassic) {
			// Same rule in reverse: only a missing classic list (17 or empty) justifies writing
			// one from the XML list.
			if (classicResult == 17
				|| "".equals(classicValue)) {
				if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: XML exists but Classic does not -> convert XML to Classic.");}
				latestXmlBuddyList = createBuddyListFromString(xmlValue);
				if (!((XmlBuddyListImpl) latestXmlBuddyList).failedParse()) {
				    saveClassicBuddyList(latestXmlBuddyList);
					returnLatestXmlBuddyList();
				}
				else {
					// fire an event indicating the XML BuddyList could not be parsed
					sendEvent(new XmlBuddyListEvent(this,
							4,
							110));
				}
			}
			else {
				if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: XML exists but an error occurred retrieving the Classic BuddyList: " + classicResult);}
				sendEvent(new XmlBuddyListEvent(this, 4, classicResult));
			}	
		}
		// Both Classic and XML have been retrieved
		else if (hasXML && hasClassic) {
			if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Case: Both XML and Classic exist.");}
			
			XmlBuddyList xmlList = createBuddyListFromString(xmlValue);
			if (((XmlBuddyListImpl) xmlList).failedParse()) {
				// fire an event indicating the XML BuddyList could not be parsed
				sendEvent(new XmlBuddyListEvent(this,
						4,
						110));
				return;
			}
			XmlBuddyList classicList = BuddyListHelper.getInstance().parseDatToXml(classicValue, m_session.getName());

			// Community configs will always be equal, since they are not stored
			// in the legacy BuddyList format.
			((XmlBuddyListImpl) classicList).setCommunityConfigs(((XmlBuddyListImpl) xmlList).getCommunityConfigs());
			
			// If the buddy lists are equal, return either one (we'll do the XML
			// buddy list)
			if (((XmlBuddyListImpl) xmlList).equalsClassicList(classicList)) {
				if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("The buddylists are equal - no synchronization needed.");}
				latestXmlBuddyList = xmlList;
			}
			
			// Ok, so the buddy lists aren't equal.  One of two things has happened:
			//		1) Synchronization was just enabled, and this is a full sync
			//		2) Another client saved a new version of the buddy list, and now
			//			Classic and XML are out of sync
			else {
				// If the latest XML buddy list is null, we are doing
				// a full synchronization
				if (latestXmlBuddyList == null) {
					if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("Initial BuddyList Sync Case: Both XML and Classic exist and are not equal -> do a full merge.");}
					performFullMerge(classicList, xmlList);
				}
				// If the xml buddy list is equal to the latest, then
				// the classic has been changed
				else if (xmlList.equals(latestXmlBuddyList)) {
					if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Update Case: Classic has been changed by another login.");}
					// Classic has been changed (the xml equals the latest)
					latestXmlBuddyList = classicList;
					saveXmlBuddyList(latestXmlBuddyList, false);
				}
				// If the classic buddy list is equal to the latest, then
				// the xml has been changed
				else if (((XmlBuddyListImpl) latestXmlBuddyList).equalsClassicList(classicList)) {
					if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("BuddyList Sync Update Case: XML has been changed by another login.");}
					// XML has been changed (the classic equals the latest)
					latestXmlBuddyList = xmlList;
					saveClassicBuddyList(latestXmlBuddyList);
				}
			}
			returnLatestXmlBuddyList();
		}
	}
	
		
	/**
     * Saves a buddy list in the storage manager using the classic storage key.
     *
     * @param buddyList   A buddy list to store in the storage manager.
     */
    private void saveClassicBuddyList(XmlBuddyList buddyList) {
        if (null == buddyList) {
            return;
        }                
        String outDat = BuddyListHelper.getInstance().parseXmlToDat(buddyList);                
        
        STAttribute attribute = new STAttribute(CLASSIC_BUDDY_LIST_STORAGE_KEY, outDat); // Send as a String Value
        m_storage.storeAttr(attribute);
    }  
	
    /**
     * Saves a buddy list in the storage manager using the XML storage key.
     *
     * @param buddyList   A buddy list to store in the storage manager.
     * @param trackRequest flag to indicate whether the method must keep
     * track of the request or not. A true value means that the request
     * id must be remembered. A false value indicates that the request
     * id must not be remembered.
     */
    private void saveXmlBuddyList(XmlBuddyList buddyList, boolean trackRequest) {                
        // The XML attribute is always written as UTF-8; getValueAsUTFString decodes it the same
        // way on read.
        boolean encodeToUTF8 = true;
        String outbuffer = XmlBuddyListWriter.getInstance().getBuddyListAsString(buddyList, 0);

        byte[] buffer = getStorageBytes(outbuffer, encodeToUTF8);

        if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "setBuddyList", "BuddyListMgr.saveBuddyList--> buffer : "+ outbuffer); //$NON-NLS-1$ //$NON-NLS-2$

        STAttribute attribute = new STAttribute(8193, buffer);

        Integer reqId = m_storage.storeAttr(attribute);
        if (trackRequest) {
            // The id maps to itself, which attrQueried would not mistake for an XML or classic
            // tag.
            m_ReqIds.put(reqId, reqId);
        }
    }
       
    /**
     * Performs a full merge of the classic and XML buddy lists.
     * 
     * @param classicList
     * @param xmlList
     */
    private void performFullMerge(XmlBuddyList classicList, XmlBuddyList xmlList) {
        try {
            if (m_logger.isLoggable(Level.FINEST)) {m_logger.finest("Performing full synchronization of XML and Classic BuddyLists.");}
            
            latestXmlBuddyList = SyncHelper.getInstance(m_session.getName()).resolveImportedBuddyList(classicList, xmlList);
            
            // Keep the community configs of the XML BuddyList.
            ((XmlBuddyListImpl) latestXmlBuddyList).setCommunityConfigs(((XmlBuddyListImpl) xmlList).getCommunityConfigs());
            
            saveXmlBuddyList(latestXmlBuddyList, false);
            saveClassicBuddyList(latestXmlBuddyList);
        }
        catch (Exception e) {
            m_logger.logp(Level.WARNING, "XmlBuddyListMgr", "performFullMerge", "Exception while synchronizing the XML and Classic BuddyLists", e); //$NON-NLS-1$
        }
    }
        
    /**
     * Returns the latestXmlBuddyList to the listeners via a retrieval event
     */
    private void returnLatestXmlBuddyList() {
        sendEvent(new XmlBuddyListEvent(this,
                3,
                latestXmlBuddyList));
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#setSynchronizeBuddyLists(boolean)
     */
    public void setSynchronizeBuddyLists(boolean enabled) {
        enableSynchronization = enabled;
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.finest("BuddyList Synchronization is now " + (enableSynchronization ? "enabled" : "disabled"));
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.community.LoginListener#loggedIn(com.pelrara.sametime.community.LoginEvent)
     */
    public void loggedIn(LoginEvent event) {	
		// Stores the logged-in user's display name and id in the session helper used when building
		// XML lists.
		Login login = m_commService.getLogin();
		if (login != null) {
			STUserInstance uI = login.getMyUserInstance();
			if (uI != null) {
				STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setXmlBlUserName(uI.getDisplayName());
				STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setXmlBlUserId(uI.getId().getId());
			}
		}
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.community.LoginListener#loggedOut(com.pelrara.sametime.community.LoginEvent)
     */
    public void loggedOut(LoginEvent event) {
    }

    /**
     * Instance of the storage service.
     */
    private StorageService m_storage;

    /**
     * Instance of CommunityService.
     */
    private CommunityService m_commService;
}
