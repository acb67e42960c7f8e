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
 * This component provides access to Buddy List data stored in an STORAGE server.
 * The Buddy List data is stored in an XML format that can be created programmatically
 * using an instance of the {@link com.pelrara.sametime.buddylist.xml.XmlBuddyList XmlBuddyList}
 * class. An assortment of XmlBuddyList related classes are provided to facilitate the
 * building of XML-formatted Buddy Lists.
 * <p>
 * The XmlBuddyListComp provides methods for saving and retrieving Buddy List data to STORAGE,
 * or can persist XML Buddy List data to local files. This is useful for applications that
 * may want to save backup copies of the Buddy List data.
 * <p>
 * Synchronization with legacy Buddy Lists  <br>
 * The XmlBuddyListComp automatically migrates legacy Buddy List data stored in a single
 * .DAT format to the XML-based Buddy List, and keeps the legacy .DAT Buddy List and the
 * XML-based Buddy List synchronized while synchronization is enabled.
 */
public class XmlBuddyListMgr extends STComp implements XmlBuddyListService, StorageServiceListener, LoginListener {
    
    /** constant representing the buddyList was loaded from local */
    protected static final int BL_SOURCE_LOCAL = 1;   
    /** constant representing the buddyList was loaded from server */
    protected static final int BL_SOURCE_REMOTE = 2;  
    /** constant representing the buddyList was loaded from an import */
    protected static final int BL_SOURCE_IMPORT = 3; 
    
    // markers identifying the pending storage requests
    private static final String CLASSIC_BUDDYLIST_REQUEST = "CLASSIC_BUDDYLIST_REQUEST";
    private static final String XML_BUDDYLIST_REQUEST = "XML_BUDDYLIST_REQUEST";
    
    private static final int CLASSIC_BUDDY_LIST_STORAGE_KEY = 0;
    
    private boolean enableSynchronization = true;
    private boolean xmlRequestInProgress = false;
    private boolean classicRequestInProgress = false;
    private String classicValue = null;
    private String xmlValue = null;
    private int classicResult = -1;
    private int xmlResult = -1;
    
    /** latest XmlBuddyList that was returned to the caller */
    private XmlBuddyList latestXmlBuddyList = null;
    
    private Hashtable m_ReqIds = new Hashtable();
    private Vector m_listeners = new Vector();
    private STSession m_session;
    private CommunityService m_commService;
    private StorageService m_storage;
    
    private static final Logger m_logger = 
        Logger.getLogger("com.pelrara.sametime.buddylist");    
    
    /**
     * Construct an instance of the STORAGE Buddy List Component.
     * 
     * @param session A reference to the parent STSession that this component is hosted in.
     * 
     * @throws DuplicateObjectException if an instance of this component already exists 
     * registered on the specified session.
     */
    public XmlBuddyListMgr(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr",session);
        
        m_session = session;

        m_session.registerComponent(getName(),this);
        
        m_storage = (StorageService)m_session.getCompApi(
            "com.pelrara.sametime.storage.StorageComp");
        
        m_storage.addStorageServiceListener(this);
        
        m_commService = (CommunityService)
            m_session.getCompApi("com.pelrara.sametime.community.STBase");
        
        m_commService.addLoginListener(this);
    }
    
    protected void start() {
        if (m_logger.isLoggable(Level.FINER))  {
            m_logger.logp(Level.FINER,this.getClass().getName(),
            "start", this + " Started");
        }
    }
    
    protected void stop() {
        super.stop();
        
        if (m_storage != null)
            m_storage.removeStorageServiceListener(this);
        if (m_commService != null)
            m_commService.removeLoginListener(this);
            
        m_listeners.removeAllElements();
        // clear ref to latest Buddy List
        latestXmlBuddyList = null;
        // Pending query values are dropped so a restart cannot synchronize against stale data.
        classicValue = null;
        xmlValue = null;
        latestXmlBuddyList = null;
        if (m_logger.isLoggable(Level.FINER))  {
            m_logger.logp(Level.FINER,this.getClass().getName(),
            "stop", this + " Stopped");
        }
    }
    
    /**
     * Implements STComp.processSTEvent().
     * Pass the event to the appropriate event handler method based on the type.
     * @param e the STEvent
     */
    protected void processSTEvent(STEvent e) {

        if (e instanceof XmlBuddyListEvent) {
            processBuddyListEvent((XmlBuddyListEvent)e);
        }
        else {
            super.processSTEvent(e);
        }
    }
    
    /**
     * Handle a BuddyList event. This results in publishing the event to all
     * registered Buddy List listeners.
     *
     * @param e The BuddyList event to handle.
     */
    private void processBuddyListEvent(XmlBuddyListEvent e) {
        Enumeration listenerEnum = m_listeners.elements();
        XmlBuddyListListener l;

        while (listenerEnum.hasMoreElements()) {
            l = (XmlBuddyListListener)listenerEnum.nextElement();
            l.handleBuddyListEvent(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#addBuddyListListener(com.pelrara.sametime.buddylist.xml.XmlBuddyListListener)
     */
    public void addBuddyListListener(XmlBuddyListListener l) {
        // Listeners are kept copy-on-write: each change swaps in a new Vector. An Enumeration
        // already running in processBuddyListEvent keeps the old copy, so a listener may add or
        // remove listeners while handling an event.
        Vector newListeners = (Vector)m_listeners.clone();

        newListeners.addElement(l);
        m_listeners = newListeners;
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#removeBuddyListListener(com.pelrara.sametime.buddylist.xml.XmlBuddyListListener)
     */
    public void removeBuddyListListener(XmlBuddyListListener l) {
        Vector newListeners = (Vector)m_listeners.clone();

        newListeners.removeElement(l);
        m_listeners = newListeners;
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#createBuddyListFromString(java.lang.String)
     */
    public XmlBuddyList createBuddyListFromString(String xmlString) {
        XmlBuddyList buddyList = null;
        XmlBuddyListParser parser;
        String temp = null;
        
        try {
            parser = new XmlBuddyListParser(m_session.getName());
            // Trailing bytes after the last '>' are dropped before parsing; on any failure null is
            // returned.
            temp = verifyRemoteStorageXmlString(xmlString);
            if (m_logger.isLoggable(Level.FINEST)) m_logger.finest(temp);
            StringReader reader = new StringReader(temp);
            parser.parse(new InputSource(reader));
            
            buddyList = parser.getBuddyList();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return buddyList;
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#createBuddyListFromBytes(byte[])
     */
    public XmlBuddyList createBuddyListFromBytes(byte[] xmlBytes) {
        
        // The bytes are decoded as UTF-8, the encoding saveXmlBuddyList writes.
        String strXml = getValueAsUTFString(xmlBytes);
        
        return createBuddyListFromString(strXml);
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#createNewBuddyList()
     */
    public XmlBuddyList createNewBuddyList() {
        return new XmlBuddyListImpl(m_session.getName());
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#getBuddyList()
     */
    public void getBuddyList() {
    	// Without synchronization only the XML key is queried, and the id is mapped to itself so
    	// attrQueried takes its plain pass-through branch.
    	if (!enableSynchronization){
            Integer reqId = m_storage.queryAttr(8193);
            m_ReqIds.put(reqId, reqId);	    		
        }
        else {
	        // query for xml buddylist
	        Integer reqId = m_storage.queryAttr(8193);
	        m_ReqIds.put(reqId, XML_BUDDYLIST_REQUEST);
	        xmlRequestInProgress = true;
	
	        // query for Classic buddylist
	        Integer cbReqId = m_storage.queryAttr(
	            CLASSIC_BUDDY_LIST_STORAGE_KEY);
	        m_ReqIds.put(cbReqId, CLASSIC_BUDDYLIST_REQUEST);
	        classicRequestInProgress = true;
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#getBuddyList(java.lang.String)
     */
    public XmlBuddyList getBuddyList(String path) {
        XmlBuddyList buddyList = null;
        
        try {
            File inputFile = new File(path);
            
            // An empty or missing file gives null rather than an exception; any parse or I/O error
            // also yields null.
            if(null == inputFile || !inputFile.exists() || inputFile.length() < 1) {
                if (m_logger.isLoggable(Level.FINE)) {
                }
            }
            else {
                if (m_logger.isLoggable(Level.FINE)) {
                }
                
                FileInputStream fis = new FileInputStream(inputFile);
                BufferedInputStream bis = new BufferedInputStream(fis);

                InputSource is = getInputSource(bis, false);
                
                XmlBuddyListParser parser = new XmlBuddyListParser(m_session.getName());
                parser.parse(is);
            
                buddyList = parser.getBuddyList();
            }
        }
        catch (Exception e) {
        }
        return buddyList;
    }
        
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#saveBuddyList(com.pelrara.sametime.buddylist.xml.XmlBuddyList)
     */
    public void saveBuddyList(XmlBuddyList xmlBuddyList) {
            
        // check for null
        if (null == xmlBuddyList) {
            return;
        }
        
        // always save the xml buddy list
        saveXmlBuddyList(xmlBuddyList, true);
        // This becomes the baseline that later synchronizations compare against to decide which
        // side another login changed.
        latestXmlBuddyList = xmlBuddyList;
        
        // if sync is enabled, always save the classic buddy list
        if (enableSynchronization) {
            saveClassicBuddyList(xmlBuddyList);    
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#saveBuddyList(com.pelrara.sametime.buddylist.xml.XmlBuddyList, java.lang.String)
     */
    public void saveBuddyList(XmlBuddyList xmlBuddyList, String path) {
        try {
            File outputFile = new File(path);

            // The stream is not closed here.
            FileOutputStream fos = new FileOutputStream(outputFile);

            XmlBuddyListWriter.getInstance().writeBuddyList(
                xmlBuddyList,
                2,
                fos);
        }
        catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    /**
     * Retrieve the InputSource used to hold UTF data for parsing.
     * 
     * @param is The InputStream.
     * @param isUtf Whether the stream is read as UTF8 through a reader.
     * @return The InputSource.
     */
    protected InputSource getInputSource(InputStream is,boolean isUtf) {
        InputSource inputSrc = null;
        if(isUtf) {
            InputStreamReader r = null;

            try {
                r = new InputStreamReader(is,"UTF8");
                inputSrc = new InputSource(r);
            }
            catch (UnsupportedEncodingException e) {
                if (m_logger.isLoggable(Level.INFO)) {
                }
                inputSrc = new InputSource(is);
            }
        } else {
            inputSrc = new InputSource(is);
        }

        return inputSrc;
    }

    /**
     * Implements StorageServiceListener.attrQueried().
     * Collects the XML and Classic Buddy List query results and, once both
     * have arrived, synchronizes them; without synchronization the XML
     * Buddy List is passed on directly.
     * @param e the StorageEvent
     */
    public void attrQueried(StorageEvent e) {
        // Only request ids this component put in m_ReqIds are handled; events for other
        // components' storage requests are ignored. The id is removed at the end so each result is
        // processed once.
        if (m_ReqIds.get(e.getRequestId()) != null) {
            
            // if synchronization is enabled (default) see if the xml buddylist exists,  
            // migrate it if necessary and send the most up to date version to the user
            if (m_ReqIds.get(e.getRequestId()).equals(XML_BUDDYLIST_REQUEST)) {
                xmlResult = e.getRequestResult();
                xmlValue = getStringValueFromStorageEvent(e, 8193, true);
                if (m_logger.isLoggable(Level.FINEST)) { 
                	m_logger.finest("Received XML BuddyList from storage: ");
                	m_logger.finest(xmlValue);
                }
                // set flag to false to signify result has been retrieved
                xmlRequestInProgress = false;
                if (!classicRequestInProgress) {
                    performBuddyListSynchronization();
                    classicValue = null;
                    xmlValue = null;
                }
            }
            else if (m_ReqIds.get(e.getRequestId()).equals(CLASSIC_BUDDYLIST_REQUEST)) {
                classicResult = e.getRequestResult();
                classicValue = getStringValueFromStorageEvent(e, CLASSIC_BUDDY_LIST_STORAGE_KEY, false);
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("Received Classic BuddyList from storage: ");
                	m_logger.finest(classicValue);
                }
                // set flag to false to signify result has been retrieved
                classicRequestInProgress = false;
                if (!xmlRequestInProgress) {
                    performBuddyListSynchronization();
                    classicValue = null;
                    xmlValue = null;
                }
            }
            else {
                // if synchronization is disabled, just pass the string along without checking for a classic buddylist
                if (e.getRequestResult() == 0) {
	                String StrXml = this.getStringValueFromStorageEvent(e, 8193, true);
	                if (m_logger.isLoggable(Level.FINEST)) {
	                    m_logger.finest("Received XML BuddyList from storage: " + StrXml);
	                }
	                
	                // An empty attribute list yields a null string; in that case no event is sent,
	                // but the id is still left in m_ReqIds because this return skips the removal
	                // below.
	                if(null == StrXml) return;
	                
	                try {
	                    latestXmlBuddyList = createBuddyListFromString(StrXml);
	                    // createBuddyListFromString returns null when parsing throws, and the cast
	                    // would then fail with a NullPointerException. That exception is caught
	                    // below, so listeners get no event in that case.
	                    if (((XmlBuddyListImpl)latestXmlBuddyList).failedParse()) {
		                    sendEvent(new XmlBuddyListEvent(
		                        this,
		                        4,
		                        110));
	                    }
	                    else {
		                    returnLatestXmlBuddyList();
	                    }
	                    classicValue = null;
	                    xmlValue = null;
	                }
	                catch (Exception ex) {
	                	ex.printStackTrace();
	                }
                }
                else {
                    sendEvent(new XmlBuddyListEvent(
                            this,
                            4,
                            e.getRequestResult()));
                }
            }
            m_ReqIds.remove(e.getRequestId());
        }
    }
    
    /**
     * Implements StorageServiceListener.attrStored().
     * @param e the StorageEvent
     */
    public void attrStored(StorageEvent e) {
        
        // remove() both tests for and consumes the request id. Only saves made with bStoreReqId
        // true produce an event here; internal sync saves are ignored.
        if( m_ReqIds.remove(e.getRequestId()) != null ) {
            if ( e.getRequestResult() == 0 ) {
                Enumeration attrEnum = e.getAttrList().elements();
                STAttribute attr = null;
                // The loop stops at the first attribute with the XML key; a successful store
                // without that attribute sends no event.
                while(attrEnum.hasMoreElements() && attr==null) {
                    STAttribute a = (STAttribute)attrEnum.nextElement();
                    if(a.getKey()==8193) attr = a;
                }
                
                if(attr==null) return;
                
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(
                        Level.FINER,getClass().getName(),
                        "attrStored",
                        "BuddyListMgr.attrStored");
                }
                
                try {

                    XmlBuddyList buddyList = 
                        createBuddyListFromString(getValueAsUTFString(attr.getValue()));
                    
                    sendEvent(new XmlBuddyListEvent(
                        this,
                        7,
                        buddyList));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                sendEvent(new XmlBuddyListEvent(
                    this,
                    8));
            }
        }
    }
    
    /**
     * Implements StorageServiceListener.serviceUnavailable().
     * @param e the StorageEvent
     */
    public void serviceUnavailable(StorageEvent e) {
        sendEvent(new XmlBuddyListEvent(
            this,
            101));
    }

    /**
     * Implements StorageServiceListener.serviceAvailable().
     * @param e the StorageEvent
     */
    public void serviceAvailable(StorageEvent e) {
        sendEvent(new XmlBuddyListEvent(
            this,
            102));
    }

    /**
     * Implements StorageServiceListener.attrUpdated().
     * @param e the StorageEvent
     */
    public void attrUpdated(StorageEvent e) {
        int[] updatedKeys = e.getUpdatedKeys();
        for (int i=0; i<updatedKeys.length; i++) {
            // A change to the classic key counts only while synchronization is on, because only
            // then is the classic list mirrored into the XML list. One event is sent per
            // notification, even when both keys changed.
            if (updatedKeys[i] == 8193 ||
                (updatedKeys[i] == CLASSIC_BUDDY_LIST_STORAGE_KEY &&
                enableSynchronization)){
                sendEvent(new XmlBuddyListEvent(
                    this,
                    107));
                return;
            }
        }
    }
    
    /**
     * Returns the bytes represented as a UTF8 string.
     * @param data the bytes
     * @return the String
     */
    public String getValueAsUTFString(byte[] data) {
        String utfEncodedXmlString = null;
        try {
            utfEncodedXmlString = new String(data,"UTF8");
        }
        catch (UnsupportedEncodingException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getMessage(), e);
            }
            utfEncodedXmlString = new String(data);
        }
        return utfEncodedXmlString;
    }
    
    /**
     * Convenience routine to return a byte array based on the provided string
     * data.
     * 
     * @param buffer The buffer to return as a byte array.
     * @param isUtf Flag to denote if the buffer has UTF characters.
     * @return The byte array.
     */
    protected byte[] getStorageBytes(String buffer, boolean isUtf) {
        byte [] data = null;
        if(isUtf) {
            try {
                
                data = buffer.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                
                data = buffer.getBytes();
            }
        } else {
            data = buffer.getBytes();
        }
        
        return data;
    }
    
    public XmlPublicGroup createPublicGroup(String name, String edition, String type) {
        return new XmlPublicGroupImpl(name, edition, "public", 
        		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(), true);
    }    
    
    public XmlPublicGroup createPublicGroup(String name, String edition) {
        return new XmlPublicGroupImpl(name, "", "public", 
        		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(), true);
    }
    
    public XmlPublicGroup createPublicGroup(STGroup group) {
        return new XmlPublicGroupImpl(group, 
        		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(), true);
    }

    public XmlPrivateGroup createPrivateGroup(String strName) {
        XmlPrivateGroupImpl impl = new XmlPrivateGroupImpl(strName);
        impl.setName(strName);
        return (XmlPrivateGroup)impl;
    }

    public XmlPerson createPerson(String strUserId, boolean bDefaultDisp, String strDisplayName, String strEdition) {
        XmlPerson person = new XmlPersonImpl(strUserId, bDefaultDisp, "", strEdition, 
        		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(), m_session.getName());
        person.setDisplayName(strDisplayName);
        return person;
    }
    
    public XmlPerson createPerson(STUser user) {
        XmlPerson person = new XmlPersonImpl(user.getId().getId(), false, "", 
            user.getId().getCommunityName(), STSessionHelperMgr.getInstance().getSTSessionHelper(
            m_session.getName()).getXmlBlUimCommunityId(), m_session.getName());
        person.setDisplayName(user.getDisplayName());
        return person;
    }
    
    /** 
     * Cut off anything that follows the last '>' of the XML string.
     * @param strRemoteStorageXML retrieved from remote storage server.
     * @return verified remote storage string
     */
    public static String verifyRemoteStorageXmlString(String strRemoteStorageXML) {
        String strRS = null;
        if(null != strRemoteStorageXML) {
            // lastIndexOf returns -1 when there is no '>', giving 0, so such a string becomes
            // empty. Example: "<a/>xy" has its last '>' at index 3, so it is cut to "<a/>".
            int nClosingXML = strRemoteStorageXML.lastIndexOf('>') + 1;
            if(strRemoteStorageXML.length() > nClosingXML) {
                strRS = strRemoteStorageXML.substring(0, nClosingXML);
            }
            else {
                strRS = strRemoteStorageXML;
            }
        }
        
        return strRS;
        
    }
    
    private String getStringValueFromStorageEvent(StorageEvent e, int key, boolean isUTF8) {
        String value = null;
        STAttribute attr = null;
        Vector v = e.getAttrList();
        
        // v is read before this null check, so a null event would already have failed above. The
        // check only guards against a null attribute list.
        if (e != null && e.getAttrList() != null) {
	        Enumeration attrEnum = v.elements();
	        while(attrEnum.hasMoreElements() && attr==null) {
	            STAttribute a = (STAttribute)attrEnum.nextElement();
	            if(a.getKey()==key) {
	            	attr = a;
		            if(attr != null) {
		            	if (isUTF8) value = getValueAsUTFString(attr.getValue());
		            	else value = attr.getString();
		            }
		        	
	            }
	        }
        }
        // Values are trimmed so the emptiness tests in performBuddyListSynchronization treat
        // whitespace-only data as absent.
        if (value != null) value = value.trim();
        return value;

    }

	/**
     * Decide what kind of synchronization needs to be done when both XML
     * and Classic BuddyLists are retrieved. In the default case you want to
     * synchronize the lists so that any changes in Classic or XML will
     * be the same. If you do not want to perform synchronization, use the
     * setSynchronizeBuddyLists() method prior to calling getBuddyList(). See
     * the code below for details.
     */
    private void performBuddyListSynchronization() {
        
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.finest("Performing synchronization of XML and Classic BuddyLists.");
        }
        // test to see if the buddylist exist and are non-null
    	boolean bXmlExists = (xmlResult == 0 && xmlValue != null && !xmlValue.trim().equals(""));
    	boolean bClassicExists = (classicResult == 0 && classicValue != null && !classicValue.trim().equals(""));
    	if (!bXmlExists && !bClassicExists) {
            // neither exists
            if (m_logger.isLoggable(Level.FINEST)) { 
                m_logger.finest("BuddyList Sync Case: Neither XML or Classic exist - return retrieval failed event.");
            }
            
            sendEvent(new XmlBuddyListEvent(
                this,
                4,
                xmlResult));
    	}
    	else if (!bXmlExists && bClassicExists) {
            // Result 17 is treated like "not stored": the classic list is then migrated. Any other
            // failure stops the process rather than overwrite the XML list. A null xmlValue with a
            // result other than 17 is treated as such a failure.
            if (xmlResult != 17 && (xmlValue == null || !xmlValue.equals(""))) {
                // Classic exists but an error occurred retrieving the XML BuddyList - fail
                if (m_logger.isLoggable(Level.FINEST)) { 
                	m_logger.finest("BuddyList Sync Case: Classic exists but an error occurred retrieving the XML BuddyList: " + xmlResult);
                }

                sendEvent(new XmlBuddyListEvent(
                    this,
                    4, xmlResult));
            }
            else {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("BuddyList Sync Case: Classic exists but XML does not -> convert Classic to XML.");
                }
                // Classic exists but not XML => parse .dat to xml set on latest buddylist
                latestXmlBuddyList = BuddyListHelper.getInstance().parseDatToXml(classicValue, m_session.getName());
                
                // save xml buddylist; do not store return result in req table - nobody is waiting for it
                saveXmlBuddyList(latestXmlBuddyList, false);

                returnLatestXmlBuddyList();
            }
    	}
        else if (bXmlExists && !bClassicExists) {
            // This mirrors the case above: result 17 for the classic key leads to regenerating
            // classic data from XML, while other errors fail the retrieval.
            if (classicResult != 17 && (classicValue == null || !classicValue.equals(""))) {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("BuddyList Sync Case: XML exists but an error occurred retrieving the Classic BuddyList: " + classicResult);
                }
                sendEvent(new XmlBuddyListEvent(
                    this,
                    4, classicResult));
            }
            else {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("BuddyList Sync Case: XML exists but Classic does not -> convert XML to Classic.");
                }
                // XML exists but not Classic => convert XML to classic
                latestXmlBuddyList = createBuddyListFromString(xmlValue);

                if (((XmlBuddyListImpl)latestXmlBuddyList).failedParse()) {
                    sendEvent(new XmlBuddyListEvent(
                        this,
                        4,
                        110));
                }
                else {
                    // save the classic buddylist; do not store return result in req table - nobody is waiting for it
                    saveClassicBuddyList(latestXmlBuddyList);
                    returnLatestXmlBuddyList();
                }
            }
        }
        else if (bXmlExists && bClassicExists) {
            //both exist
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.finest("BuddyList Sync Case: Both XML and Classic exist.");
            }
            XmlBuddyList xmlList = null;
            XmlBuddyList classicList = null;

            //now examine the semantic value of the buddy lists
            xmlList = createBuddyListFromString(xmlValue);

            if (((XmlBuddyListImpl)xmlList).failedParse()) {
                sendEvent(new XmlBuddyListEvent(
                    this,
                    4,
                    110));
                return;
            }

            //parse to xml
            classicList = BuddyListHelper.getInstance().parseDatToXml(classicValue, m_session.getName());
            // The community configs need to match.
            ((XmlBuddyListImpl)classicList).setCommunityConfigs(
                    ((XmlBuddyListImpl)xmlList).getCommunityConfigs());
            
            // The classic list was given the XML list's community configs just above, so the
            // comparison is not thrown off by configs that the classic format cannot carry.
            if (((XmlBuddyListImpl)xmlList).equalsClassicList(classicList)) {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("The buddylists are equal - no synchronization needed.");
                }
                //semantically equal ... do nothing
                latestXmlBuddyList = xmlList;
            }
            else if (latestXmlBuddyList == null) {
               if (m_logger.isLoggable(Level.FINEST)) { 
                   m_logger.finest("Initial BuddyList Sync Case: Both XML and Classic" +
    				" exist and are not equal -> do a full merge.");
               }
               // the buddy list is not up to date - do a full sync
                performFullMerge(classicList, xmlList);
            }
            else if (xmlList.equals(latestXmlBuddyList)) {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("BuddyList Sync Update Case: Classic has been changed by another login.");
                }
                // the classic buddy list has been updated since the last retrieval but
                // the xml buddy list still matches the last retrieval
                // set latest buddylist to the classic value and save it
                latestXmlBuddyList = classicList;
                saveXmlBuddyList(latestXmlBuddyList, false);
            }
            else if (((XmlBuddyListImpl)latestXmlBuddyList).equalsClassicList(classicList)) {
                if (m_logger.isLoggable(Level.FINEST)) {
                	m_logger.finest("BuddyList Sync Update Case: XML has been changed by another login.");
                }
                // the xml buddy list has been updated since the last retrieval but
                // the classic buddy list still matches the last retrieval
                // set latest buddylist to the xml value and save it
                latestXmlBuddyList = xmlList;
                saveClassicBuddyList(latestXmlBuddyList);
            }
            
            // Return to the client the last list we've seen.
            returnLatestXmlBuddyList();
        }
    }
    
    /**
     * Save the buddy list under the old "classic" key.
     * @param xmlBuddyList The xmllist to format and save.
     */
    private void saveClassicBuddyList(XmlBuddyList xmlBuddyList) {
        // check for null
        if (null == xmlBuddyList) {
            return;
        }

        //---now persist to classic buddylist 
        String datString = BuddyListHelper.getInstance().parseXmlToDat(xmlBuddyList);
        STAttribute attrClassic = new STAttribute(CLASSIC_BUDDY_LIST_STORAGE_KEY, datString);
        
        m_storage.storeAttr(attrClassic);
    }
    
    /**
     * Save the xml buddy list under the "xml" key.
     * @param xmlBuddyList The buddy list to format and save.
     * @param bStoreReqId Whether to store the request id in the table.
     */
    private void saveXmlBuddyList(XmlBuddyList xmlBuddyList, boolean bStoreReqId) {
        String strBuffer = XmlBuddyListWriter.getInstance().getBuddyListAsString(
            xmlBuddyList,
            0);
        // The XML is stored as UTF-8 bytes, matching getStringValueFromStorageEvent, which decodes
        // this key as UTF-8; the classic key is stored and read as a plain string.
        byte[] data = getStorageBytes(strBuffer, true); //has utf8 data
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(
                Level.FINER,getClass().getName(),
                "setBuddyList",
                "BuddyListMgr.saveBuddyList--> buffer : " + strBuffer);
        }
        STAttribute attr = new STAttribute(8193, data);
        Integer reqId = m_storage.storeAttr(attr);

        if (bStoreReqId) {
            // if the caller is expecting a result, then make sure to store off the request id
            m_ReqIds.put(reqId, reqId);
        }
    }
    
    /**
     * Do a full synchronization of the two buddy lists into one logical
     * union list. Do this only when the buddy list is not up to date.
     * @param classicList
     * @param xmlList
     */
    private void performFullMerge(XmlBuddyList classicList, XmlBuddyList xmlList) {
        try {
            // perform sync logic to merge lists
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.finest("Performing full synchronization of XML and Classic BuddyLists.");
            }
            latestXmlBuddyList = SyncHelper.getInstance(m_session.getName()).
                resolveImportedBuddyList(classicList, xmlList);
            
            // Copy over the community configs for XML saving later.
            ((XmlBuddyListImpl)latestXmlBuddyList).setCommunityConfigs(
                ((XmlBuddyListImpl)xmlList).getCommunityConfigs());

            // save the merged xml buddylist; do not store return result in req table - nobody is waiting for it
            saveXmlBuddyList(latestXmlBuddyList, false);
            
            // ---now persist to classic buddylist
            saveClassicBuddyList(latestXmlBuddyList);
        }
        catch (Exception e) {
            m_logger.logp(Level.WARNING,"XmlBuddyListMgr", "performFullMerge", "Exception while synchronizing the XML and Classic BuddyLists", e);
        }
    }
    
    /**
     * Send the latest XmlBuddyList to listeners.
     */
    private void returnLatestXmlBuddyList() {
        sendEvent(new XmlBuddyListEvent(
            this,
            3, latestXmlBuddyList));
    }


    /* (non-Javadoc)
     * @see com.pelrara.sametime.buddylist.xml.XmlBuddyListService#setSynchronizeBuddyLists(boolean)
     */
    public void setSynchronizeBuddyLists(boolean sync) {
        enableSynchronization = sync;        
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.finest("BuddyList Synchronization is now "
                + (enableSynchronization ? "enabled" : "disabled"));
        }
    }
	
	
    /**
     * Stores the logged in user's display name and id in the session
     * helper for use by the XML Buddy List.
     */
	public void loggedIn(LoginEvent e) {
		// The user's name and id are saved in the session helper, where other XML Buddy List code
		// can read them per session.
		Login login = m_commService.getLogin();
		if (null != login) {
			
			STUserInstance myUserInstance = login.getMyUserInstance();
			if (myUserInstance != null) {
				
				STSessionHelperMgr.getInstance().getSTSessionHelper(
						m_session.getName()).setXmlBlUserName(myUserInstance.getDisplayName());
				
				STSessionHelperMgr.getInstance().getSTSessionHelper(
						m_session.getName()).setXmlBlUserId(myUserInstance.getId().getId());
				
			}
		}
	}
	public void loggedOut(LoginEvent e) {
		// nothing
	}

}
