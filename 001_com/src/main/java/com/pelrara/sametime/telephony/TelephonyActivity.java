package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceManager;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.event.PropertyContainerAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.ibm.telephony.conferencing.util.ThreadSwitcher;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.placessa.IncomingMessageAdapter;
import com.pelrara.sametime.placessa.MessageEvent;
import com.pelrara.sametime.placessa.MyActivity;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.PlaceAdapter;
import com.pelrara.sametime.placessa.PlaceMemberEvent;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Activity class for encapsulating conference-related state and services in a Place.
 * 
 */
public class TelephonyActivity implements TelephonyActivityProxy
{
    private static final int CONFERENCE_CONNECTED = 0; 
    private static final int CONFERENCE_DISCONNECTED = 1; 

    private static final String ACTIVITY_VERSION = "2.0.0"; //$NON-NLS-1$

    static private Logger diagnostics = Logger.getLogger(TelephonyActivity.class
            .getName());
    private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    
    private final static String CNAME = "TelephonyActivity"; //$NON-NLS-1$

    private static Class[] getConfigParmTypes = {java.util.Properties.class,
            ConferenceResponseHandler.class};

    private ConferenceManager conferenceManager = null;
    private Conference conference = null;
    private ConferencePropertyHandler conferencePropertyHandler = new ConferencePropertyHandler();

    private Place place = null;
    private PlaceHandler placeHandler = null;

    private MyActivity activity = null;
    private IncomingMessageHandler incomingMessageHandler = new IncomingMessageHandler();

    private ConfInfo confInfo = null;
    private boolean processConferenceInfo = true;

    private TelephonyActivityProxy proxy = null;

    private UserManager userManager = null;
    private PropertyManager conferencePropertyManager = null;

    private Login login = null;
    private Properties properties = null;

    private ConferenceDocument conferenceDocument = null;

    private String initialRoster = null;

    private ExternalConference externalConference = null;

    //--------------------------------------------------------------------------
    // Public Interface Methods
    //--------------------------------------------------------------------------

    /**
     * Constructor. Creates an instance to encapsulate the telephony activity logic
     * and state for the given place.
     * 
     * @param activity -
     *            the STActivity for the place
     * @param conferenceManager -
     *            the ConferenceManager to use for creating, starting and managing
     *            the conference
     * @param dispatcher -
     *            The CommandDispatcher used to dispatch calls through the proxy
     * @param properties -
     *            The configuration properties that are passed to STConferenceManager
     */

    public TelephonyActivity(MyActivity activity,
            ConferenceManager conferenceManager, CommandDispatcher dispatcher,
            Properties properties)
    {
        diagnostics.entering(CNAME, "ctor"); //$NON-NLS-1$
        
        this.activity = activity;
        setActivityVersion(ACTIVITY_VERSION);
        this.conferenceManager = conferenceManager;
        this.properties = properties;
        
        proxy = (TelephonyActivityProxy) new ThreadSwitcher(this, 
                                                            new Class[] { TelephonyActivityProxy.class },
                                                            dispatcher).getProxy();
        
        place = activity.getPlace();

        userManager = new UserManager(place, dispatcher);
        
        placeHandler = new PlaceHandler();
        place.addPlaceListener(placeHandler);

        conferencePropertyManager = new PropertyManager(dispatcher);
        conferencePropertyManager.setPlaceMember(activity);
        
        /* Get the configuration information for the given place */
        try {
            Method getConfigurationMethod = 
                conferenceManager.getClass().getMethod("getConfiguration", //$NON-NLS-1$
                                                       getConfigParmTypes);
            getConfigurationMethod.invoke(conferenceManager, properties,
                                          new ConfigurationHandler());
        }
        catch (Throwable nsme) {
            conferenceManager.getConfiguration(new ConfigurationHandler());
        }
        
        diagnostics.exiting(CNAME, "ctor"); //$NON-NLS-1$
    }

    /**
     * Dispose the activity. Will stop the conference and unhook event listeners.
     */
    public void dispose()
    {
         // Call into the proxy thread to process this at the given time.
        getProxy().processDispose();
    }

    /**
     * @see #dispose()
     */
    public void processDispose()
    {
        diagnostics.fine("Dispose activity for place: " + place.getName()); //$NON-NLS-1$
        
        // Remove listener for place
        place.removePlaceListener(placeHandler);

        unbindConference();
    }

    /**
     * Called when the conference has ended. This will unhook the conference
     * event listeners and remove the user comm session.
     */
    protected void unbindConference()
    {
        unbindConference(false);
    }

    /**
     * Called when the conference has ended. This will unhook the conference
     * event listeners and remove the user comm session.
     * 
     * @param dispose
     *                indicates whether to attempt to dispose the conference
     */
    protected void unbindConference(boolean dispose)
    {
        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics
                    .logp(
                            Level.FINE,
                            CNAME,
                            "unbindConference", "Unbinding conference with id " + ((conference != null) ? conference.getId() : "null")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        activity.removeIncomingMessageListener(incomingMessageHandler);
        
        getUserManager().unbindConference();
        
        boolean disposed = false;

        if (getConference() != null)
        {
            conference.removePropertyContainerListener(conferencePropertyHandler);

            getConference().stopControl(null);

            com.pelrara.sametime.telephony.sipfocus.ConferenceManager conferenceManager =
                    com.pelrara.sametime.telephony.sipfocus.ConferenceManager.getInstance();
            if (conferenceManager != null)
            {
                ConferenceInstance conferenceInstance = conferenceManager.getInstanceForPlaceId(getPlace().getName());
                if (conferenceInstance != null)
                {
                    conferenceManager.disposeConference(conferenceInstance.getId(), getPlace().getName(), dispose);
                    // Only set this if we have tried to dispose
                    disposed = dispose;
                }
            }

        }
        
        setConference(null);
        
        processConferenceInfo = true;

        if (dispose == true)
        {
            // If we didn't dispose, clean up the place in the telephony service
            if ((!disposed) && (getPlace() != null) && (getPlace().getName() != null))
            {
                com.pelrara.sametime.telephony.sipfocus.ConferenceManager.getTelephonyService()
                        .cleanUpPlace(getPlace().getName());
            }
        }
        else
        {
            setConferenceBindState(CONFERENCE_DISCONNECTED);
            // Re-enable processing of conference info and allow another meeting room to take place!
            setConferenceInfoState(2);

        }
        
        // If we have an external conference clean up there too
        if (externalConference != null)
        {
            if (userManager != null)
                userManager.setExternalConference(null);
            setExternalConference(null);
        }
    }

    /**
     * Set the conference info that will be used to create the conference
     * 
     * @param arg
     *            The information used to create the conference
     */
    protected void setConferenceInfo(ConfInfo arg)
    {
        confInfo = arg;
    }

    /*
     * Set the external conference so we can keep it up to date with the state
     * of the conference as maintained by Telephony.
     */
    protected void setExternalConference(ExternalConference arg)
    {
        externalConference = arg;
        if (userManager != null)
            userManager.setExternalConference(externalConference);
    }

    /*
     * Returns the conference document, or null if none has been set yet.
     */
    public ConferenceDocument getConferenceDocument()
    {
        return conferenceDocument;
    }

    /**
     * @return Conference associated with this activity
     */
    public Conference getConference()
    {
        return conference;
    }

    /**
     * @param arg
     *            Set the conference
     */
    protected void setConference(Conference arg)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics
                    .logp(
                            Level.FINE,
                            CNAME,
                            "setConference", "Setting conference to " + arg); //$NON-NLS-1$ //$NON-NLS-2$
        }

        conference = arg;
    }

    /**
     * Replace the conference. Just switches the property handler and sets the
     * property container in the PropertyManager for the new conference. This is
     * additional work done on top of what is done by the setConference method.
     * 
     * @param arg
     *            Set the conference
     */
    protected void replaceConference(Conference arg)
    {
        Conference oldConference = conference;

        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics
                    .logp(
                            Level.FINE,
                            CNAME,
                            "replaceConference", "Replacing conference with " + arg + ", oldConference is " + oldConference); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        conference = arg;
        if (oldConference != arg)
        {
            // Add this listener if we don't already have it
            arg.addPropertyContainerListener(conferencePropertyHandler);
            // Remove this listener if we have it
            oldConference
                    .removePropertyContainerListener(conferencePropertyHandler);
        }

        conferencePropertyManager.setPropertyContainer(arg);
    }

    /**
     * @return resolved place for activity
     */
    public Place getPlace()
    {
        return place;
    }

    /**
     * @return - the STActivity for the place
     */
    public MyActivity getActivity()
    {
        return activity;
    }

    /**
     * @return ConferenceManager to use for creating, starting and managing the
     *         Conference
     */
    public ConferenceManager getConferenceManager()
    {
        return conferenceManager;
    }

    /**
     * Attach to an existing conference.
     */
    protected void bindConference(String conferenceId)
    {
        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics.logp(Level.FINE, CNAME, "bindConference", "Bind conference " + conferenceId + ", placeId is " + getPlace().getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        List properties = new ArrayList();
        properties.add(new Property("com.ibm.telephony.conferencing.property.SystemPropertyType", 
                "com.ibm.telephony.conferencing.property.ConferenceDocument", getConferenceDocument()
                        .toXmlString()));
        getConferenceManager().startConferenceControl(login, conferenceId,
                properties, new StartConferenceControlHandler(login.getName()));
    }

    /*
     * Attach to a Conference. Sets the conference.
     */
    protected void bindConference(Conference conference)
    {
        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics
                    .logp(
                            Level.FINE,
                            CNAME,
                            "bindConference", "Binding conference with id " + conference.getId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        setConference(conference);

        /* Setup any event listeners we are interested in */
        conference.addPropertyContainerListener(conferencePropertyHandler);
        conferencePropertyManager.setPropertyContainer(conference);

        /** Create the comm session for the user. **/
        getUserManager().bindConference(conference);

        activity.addIncomingMessageListener(incomingMessageHandler);

        setConferenceBindState(CONFERENCE_CONNECTED);
        /* Set the conference's initial roster, if it was provided. */
        setInitialRosterProperty();
    }

    /**
     * Called when the startConferenceControl request has completed.
     */
    public void processStartConferenceControl(Conference aConference)
    {
        if (aConference != null)
        {
            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics.logp(Level.FINE, CNAME, "processStartConferenceControl", "ConferenceId " + aConference.getId()); //$NON-NLS-1$ //$NON-NLS-2$
            }
   
            // Parse document to determine if meeting room conference
            // If this is a meeting room we need to make it as such
            if (aConference instanceof DefaultConference)
            {
                Property prop = ((DefaultConference) aConference).getProperty("com.ibm.telephony.conferencing.property.ConferenceDocument");
                if (prop != null)
                {
                    ConferenceDocument cd = new ConferenceDocument(prop.getValue());
                    String meetingRoom = STConferenceManager.getMeetingRoomId(cd);
                    if (meetingRoom != null && !meetingRoom.equals("*"))
                    {
                        if (diagnostics.isLoggable(Level.FINE))
                        {
                            diagnostics.logp(Level.FINE, CNAME, "processStartConferenceControl", //$NON-NLS-1$
                                    "For conference with conferenceId " + aConference.getId() + ", calling setIsMeetingRoom(true)"); //$NON-NLS-1$ //$NON-NLS-2$
                        } 
                        ((DefaultConference) aConference).setIsMeetingRoom(true);
                    }
                    
                    // Also lets setup the ServiceProviderId on the ConferenceInstance so that we can determine who owns the conference
                    Property provProp = cd.getProperty("com.ibm.telephony.conferencing.property.ServiceProviderId");
                    if (provProp != null)
                    {
                        String serviceProviderId = provProp.getValue();
                        // Don't set if it is missing
                        if (serviceProviderId != null)
                            ((DefaultConference) aConference).setServiceProviderId(serviceProviderId);
                    }
                }
            }

            bindConference(aConference);
        }
        else
        {
            unbindConference();
        }
    }

    /**
     * Called when the createConference request has completed.
     */
    public void processCreateConference(String conferenceId,
                                        String conferenceDocument)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.logp(Level.FINER, CNAME, "processCreateConference", "conferenceId is " + conferenceId); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // If we have a conferenceId then process the task
        if (conferenceId != null)
        {
            setConferenceInfoState(5);
            setConferenceDocument(conferenceDocument);
            bindConference(conferenceId);
        }
        else
        // If the conference could not be created and we had been processing
        // this request, re-enable processing.
        {
            // Re-enable processing of conference info and allow another
            // meeting room to take place!
            processConferenceInfo = true;
            setConferenceInfoState(2);
        }
    }

    /**
     * Called when the conference availability changes.
     */
    protected void processConferenceAvailable(boolean conferenceAvailable)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.logp(Level.FINER, CNAME, "processConferenceAvailable", "available is " + conferenceAvailable); //$NON-NLS-1$ //$NON-NLS-2$
        }
        getUserManager().setConferenceAvailable(conferenceAvailable);
        if (conferenceAvailable)
        {
            setConferenceConnectionState(CONFERENCE_CONNECTED); 
        }
        else
        {
            setConferenceConnectionState(CONFERENCE_DISCONNECTED); 
        }
    }

    /**
     * Called when the conference id or state is no longer valid.
     */
    protected void processConferenceValid(boolean conferenceValid)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.logp(Level.FINER, CNAME, "processConferenceValid", "valid is " + conferenceValid); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (!conferenceValid)
        {
            unbindConference();
        }
    }

    /**
     * Called when the conference lock state changes.
     */
    protected void processConferenceLocked(boolean conferenceLocked)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.logp(Level.FINER, CNAME, "processConferenceLocked", "locked is " + conferenceLocked); //$NON-NLS-1$ //$NON-NLS-2$
        }

        setConferenceLockState(conferenceLocked);
    }

    /*
     * Called when the conference mute state changes.
     */
    protected void processConferenceMuted(String muted)
    {
        if (diagnostics.isLoggable(Level.FINER)) {
            diagnostics.logp(Level.FINER, CNAME, "processConferenceMuted", "muted is " + muted);  //$NON-NLS-1$//$NON-NLS-2$
        }
        if (muted.equals("com.ibm.telephony.conferencing.property.Muted.UnMuted"))
            setConferenceMuteState(false);
        else
            setConferenceMuteState(true);
    }

    /**
     * Indicates that the active call has terminated. We will do more processing
     * for a meeting room conference.
     */
    protected void processCallEnded()
    {
        String METHOD_NAME = "processCallEnded"; //$NON-NLS-1$
        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics.logp(Level.FINE, CNAME, METHOD_NAME, "Received CALL_ENDED=true, placeId is " + getPlace().getName()); //$NON-NLS-1$
        }

        // Determine if the conference is a meeting room conference
        // If it is we want to hang-up the call
        if (conference instanceof DefaultConference)
        {
            if (((DefaultConference) conference).getIsMeetingRoom() || (externalConference != null))
            {
                unbindConference(true);
                return;
            }
        }
        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics.logp(Level.FINE, CNAME, METHOD_NAME, "For conference with placeId " + getPlace().getName() + ", not a meeting room conference. Will not dispose"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * If we have a conference and an initial roster was provided, set the property
     * as an app-specific public property on the conference.
     */
    protected void setInitialRosterProperty()
    {
        if ((getConference() != null) && (initialRoster != null)) {
            getConference().setProperty(new Property(
                            "com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
                            "com.ibm.telephony.conferencing.property.InitialRoster",
                            initialRoster), null);
        }
    }

    protected void setActivityVersion(String arg)
    {
        activity.putAttribute(new STAttribute(23135,
                                              arg));
    }

    protected void setConferenceConnectionState(int arg)
    {
        activity.putAttribute(new STAttribute(23128,
                                              arg));
    }

    protected void setConferenceBindState(int arg)
    {
        if (diagnostics.isLoggable(Level.FINER)) {
                
            String placeId=null;
            if (place!=null) placeId = place.getName(); 
            
            String conferenceId=null;
            if (conference!=null) conferenceId = conference.getId();
            
            diagnostics.logp(
                            Level.FINER,
                            CNAME,
                            "setConferenceBindState",  //$NON-NLS-1$
                            "For placeId=" + placeId + "and conferenceId=" + conferenceId+ ", setting conference bind state to " + arg ); //$NON-NLS-1$
            if (placeId != null) {
                conferenceLogger.logp(Level.FINER, CNAME, "setConferenceBindState", "For placeId=" + placeId + "and conferenceId=" + conferenceId+ ", setting conference bind state to " + arg, ConferenceLog.formatArg(placeId));
            }
        }
        activity.putAttribute(new STAttribute(23132, arg));
    }

    protected void setConferenceMuteState(boolean arg)
    {
        activity.putAttribute(new STAttribute(23129,
                                              arg));
    }

    protected void setConferenceLockState(boolean arg)
    {
        activity.putAttribute(new STAttribute(23130,
                                              arg));
    }
    
    protected void setConferenceInfoState(int arg)
    {
        diagnostics.finer("setConferenceInfoState " + arg); //$NON-NLS-1$
        getPlace().putAttribute(new STAttribute(23124, arg));
    }
    
    protected byte[] encodeStringList(String arg)
    {
        byte[] buffer = null;

        try 
        {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

            StringTokenizer tokens = new StringTokenizer(arg, ";");
            dataOutputStream.writeInt(tokens.countTokens());
            while (tokens.hasMoreTokens()) {
            	String dial = tokens.nextToken();
                dataOutputStream.writeUTF(dial);
            }

            buffer = byteOutputStream.toByteArray();
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }        
        
        return(buffer);
    }

    protected byte[] encodeStringList(List arg)
    {
        byte[] buffer = null;

        try 
        {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

            dataOutputStream.writeInt(arg.size());
            Iterator iterator = arg.iterator();
            while (iterator.hasNext()) {
            	String dial = (String) iterator.next();
                dataOutputStream.writeUTF(dial);
            }

            buffer = byteOutputStream.toByteArray();
        }
        catch (IOException ioe) {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }        
        
        return(buffer);
    }

    /*
     * Called when a property of the conference has changed
     */
    public void processConferencePropertyChanged(Property property)
    {
        if (diagnostics.isLoggable(Level.FINER)) {
            diagnostics.logp(Level.FINER, CNAME, "processConferencePropertyChanged", "Property change: " + property); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (property.getName().equals("com.ibm.telephony.conferencing.property.Locked")) {
            processConferenceLocked(property.getBooleanValue());
        } else if (property.getName().equals("com.ibm.telephony.conferencing.property.Muted")) {
            processConferenceMuted(property.getValue());
        } else if (property.getName().equals("com.ibm.telephony.conferencing.property.Available")) {
            processConferenceAvailable(property.getBooleanValue());
        } else if (property.getName().equals("com.ibm.telephony.conferencing.property.Valid")) {
            processConferenceValid(property.getBooleanValue());
        } else if (property.getName().equals("com.ibm.telephony.conferencing.property.CallEnded")) {
            if (property.getValue().equals("true")) {  //$NON-NLS-1$
                processCallEnded();
            }
        }
        
        // If we have an external conference then notify it of the property change
        if (externalConference != null)
            externalConference.processConferencePropertyChanged(property.getName(), property.getValue());
    }

    /**
     * Process conference info for new packet format.
     * 
     * @param info
     *            decoded conference info
     */
    protected void processConferenceInfo(ConfInfo info)
    {
        processConferenceInfo = false;

        setConferenceInfo(info);

        login = new Login(
                info.getOwner(),
                info.getClientId(),
                info.getClientPassword());

        if (diagnostics.isLoggable(Level.FINE))
        {
            diagnostics.fine("Process conference info clientId: " + info.getClientId() + " conferenceId: " + info.getConfId()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // If we have a conference id we want to start the conference control
        // otherwise create the conference.
        if ((getConferenceId() != null) && (!getConferenceId().equals("")))
        {
            setConferenceInfoState(5);
            setConferenceDocument(info.getDocument());
            bindConference(getConferenceId());
        }
        else
        {
            createConference();
        }
    }

    /**
     * This is called to process the Initial Roster Place Attribute. We will either
     * store this or set it at the Conference.
     */
    public void processInitialRoster(String roster)
    {
        // Store in the instance and then try to set
        initialRoster = roster;
        setInitialRosterProperty();
    }

    /**
     * Process conference info produced by older code. This parses the byte array
     * received in the place attribute and formats it to the new format.
     * 
     * @param buffer
     *            Attribute data holding encoded conference info
     */
    protected void processLegacyConferenceInfo(byte[] buffer)
    {
        try
        {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
                    buffer);
            DataInputStream dataInputStream = new DataInputStream(
                    byteInputStream);

            String confId = dataInputStream.readUTF();
            String clientId = dataInputStream.readUTF();
            String clientPassword = dataInputStream.readUTF();
            String passcode = dataInputStream.readUTF();
            diagnostics.finest("Passcode from MRC received");  //$NON-NLS-1$
            String owner = dataInputStream.readUTF();
            String title = dataInputStream.readUTF();
            dataInputStream.readUTF(); // unused field
            String serviceLocation = dataInputStream.readUTF();

            List l = new ArrayList();
            l.add(dataInputStream.readUTF()); // conferenceOptionOne;
            l.add(dataInputStream.readUTF()); // conferenceOptionTwo;
            l.add(dataInputStream.readUTF()); // conferenceOptionThree;
            l.add(dataInputStream.readUTF()); // conferenceOptionFour;
            
            // Now that we have processed the message create a buffer with the
            // new format
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeUTF(owner);
            dos.writeUTF(clientId);
            dos.writeUTF(clientPassword);
            dos.writeUTF(confId);
            
            // Load the default XML document and append the properties
            // we have been transported.
            String xml = loadConferenceDocumentText(title, owner);
            ConferenceDocument doc = new ConferenceDocument(xml);
            Property prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                         "com.ibm.telephony.conferencing.property.Passcode",
                                         passcode, true);
            doc.setConferenceProperty(prop);
            prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                "com.ibm.telephony.conferencing.property.ServiceLocation",
                                serviceLocation, true);
            doc.setConferenceProperty(prop);
            prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                "com.ibm.telephony.conferencing.property.ConferenceOptionOne",
                                (String) l.get(0), true);
            doc.setConferenceProperty(prop);
            prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                "com.ibm.telephony.conferencing.property.ConferenceOptionTwo",
                                (String) l.get(1), true);
            doc.setConferenceProperty(prop);
            prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                "com.ibm.telephony.conferencing.property.ConferenceOptionThree",
                                (String) l.get(2), true);
            doc.setConferenceProperty(prop);
            prop = new Property("com.ibm.telephony.conferencing.property.SystemPropertyType",
                                "com.ibm.telephony.conferencing.property.ConferenceOptionFour",
                                (String) l.get(3), true);
            doc.setConferenceProperty(prop);
            xml = doc.toXmlString();
            dos.writeUTF(xml);
            
            // Reformat to new format and then call the regular method for processing
            processConferenceInfo(os.toByteArray());
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,"processLegacyConferenceInfo", ioe); //$NON-NLS-1$

            // In case of the error let's re-enable conference processing
            processConferenceInfo = true;
        }
    }

    /**
     * Retrieves conference information that is passed in place attribute.
     * 
     * @param buffer
     *            Attribute data holding encoded conference info
     */
    public void processConferenceInfo(byte[] buffer)
    {
        // If we have been processing the conference info then we need to
        // return
        if (processConferenceInfo)
        {
            try
            {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
                        buffer);
                DataInputStream dataInputStream = new DataInputStream(
                        byteInputStream);

                String owner = dataInputStream.readUTF();
                String clientId = dataInputStream.readUTF();
                String clientPassword = dataInputStream.readUTF();
                String confId = dataInputStream.readUTF();
                String document = dataInputStream.readUTF();

                processConferenceInfo(new ConfInfo(owner, clientId,
                        clientPassword, confId, document));
            }
            catch (Exception ioe)
            {
                diagnostics.log(Level.SEVERE,"processConferenceInfo",ioe); //$NON-NLS-1$

                // In case of the error let's re-enable conference processing
                processConferenceInfo = true;
            }
        }
        else
        {
            if (diagnostics.isLoggable(Level.FINER))
            {
                diagnostics
                        .finer("Conference Info already processed. Request ignored");  //$NON-NLS-1$
            }
        }
    }

    /**
     * Create a new conference
     */
    protected void createConference()
    {
        try
        {
            getConferenceManager().createConference(
                    login,
                    createConferenceDocumentText(),
                    new CreateConferenceHandler(login.getName()));
        }
        catch (Exception e)
        {
            diagnostics.log(Level.SEVERE,"createConference",e); //$NON-NLS-1$
            processConferenceInfo = true;
        }
    }

    /**
     * Create the conference document. Will use the document from the conference
     * info if it was provided, otherwise DefaultCreateConference.xml will be loaded.
     * 
     * @return String containing the XML for the text
     */
    protected String createConferenceDocumentText() throws IOException
    {
        String conferenceDocumentText = confInfo.getDocument();
        if (conferenceDocumentText == null
                || conferenceDocumentText.equals("")) //$NON-NLS-1$
        {
            conferenceDocumentText = loadConferenceDocumentText("Test Title", //$NON-NLS-1$
                    "Test Owner"); //$NON-NLS-1$
        }
        conferenceDocument = new ConferenceDocument(conferenceDocumentText);
        return conferenceDocument.toXmlString();
    }

    /**
     * Load the default create conference document
     */
    protected String loadConferenceDocumentText(String title, String owner)
            throws IOException
    {
        String temp = null;
        Reader reader = null;
        
        try {
                FileReader fileReader;
                File file = new File("DefaultCreateConference.xml");
                fileReader = new FileReader(file);
                reader = fileReader;
                char[] charArray = new char[(int) file.length()];
                reader.read(charArray);
                Object[] argArray = new Object[] { title, owner };
                temp = (new MessageFormat((new String(charArray)))).format(argArray);
        } catch(IOException ioe) {
            if (reader!=null) {
                reader.close();
                reader = null;
            }
            throw(ioe);
        } finally {
            if (reader!=null) {
                reader.close();
            }
        }
        
        return temp;
    }

    /**
     * Activity request to the place initiated by the user to mute or unmute
     * participants
     */
    protected void processMuteUsersRequest(Integer memberId,
                                           DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Mute user activity request");  //$NON-NLS-1$
        }

        try
        {
            boolean muteRequested = dataInputStream.readBoolean();
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                getUserManager().mute(memberId,
                                      new Integer(dataInputStream.readUTF()),
                                      muteRequested);
                --numberOfUsers;
            }
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to mute or unmute all
     * participants
     */
    protected void processMuteAllUsersRequest(Integer memberId,
                                              DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Mute all users activity request");  //$NON-NLS-1$
        }

        try
        {
            boolean muteRequested = dataInputStream.readBoolean();
            Property property = null;
            if (muteRequested)
            {
                property = new Property("com.ibm.telephony.conferencing.property.Muted", "com.ibm.telephony.conferencing.property.Muted.Muted");
            }
            else
            {
                property = new Property("com.ibm.telephony.conferencing.property.Muted", "com.ibm.telephony.conferencing.property.Muted.UnMuted");
            }
            UserBinding userBinding = getUserManager().getUserBindingForMemberId(memberId);
            getConference().setProperty(property,
                                        new TelephonyActivityResponseAdapter(userBinding));
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    public void processGetConfiguration(Properties configuration)
    {
        properties.putAll(configuration);
        bindConfiguration(properties);
    }

    protected void processAssociateUsersRequest(Integer requestingMemberId,
                                                DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Associate user activity request");  //$NON-NLS-1$
        }

        try
        {
            Integer primaryMemberId = new Integer(dataInputStream.readUTF());
            Integer dependentMemberId = new Integer(dataInputStream.readUTF());
            getUserManager().associateUsers(requestingMemberId,
                                            primaryMemberId,
                                            dependentMemberId);
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to set a conference property
     */
    protected void processSetConferencePropertyRequest(
            Integer requestingMemberId, DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Set conference property activity request");  //$NON-NLS-1$
        }
        try
        {
            Property property = PropertyManager.decodeProprtyFromStream(dataInputStream);
            UserBinding userBinding = getUserManager().getUserBindingForMemberId(
                    requestingMemberId);
            getConference().setProperty(property,
                                        new TelephonyActivityResponseAdapter(userBinding));
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE, ioe.getMessage(), ioe);
        }
    }

    /**
     * Activity request to set a user property
     */
    protected void processSetUserPropertyRequest(Integer requestingMemberId,
                                                 DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Set user property activity request");  //$NON-NLS-1$
        }
        try
        {
            int numberOfUsers = dataInputStream.readInt();
            Property property = PropertyManager.decodeProprtyFromStream(dataInputStream);
            while (numberOfUsers > 0)
            {
                Integer memberId = null;
                try {
                    memberId = new Integer(dataInputStream.readUTF());
                } catch (EOFException eof) {
                    // Seems we have reached the end of server message,
                    // so let's set the memberId to null.
                    memberId = null;
                    diagnostics.finest("EOF encountered .. setting memberId as null");
                }
                getUserManager().setUserProperty(requestingMemberId, memberId, property);
                --numberOfUsers;
            }
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to disconnect the
     * participants
     */
    protected void processDisconnectUsersRequest(Integer requestingMemberId,
                                                 DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Disconnect user activity request");  //$NON-NLS-1$
        }

        try
        {
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                getUserManager().disconnectUser(requestingMemberId,
                                                new Integer(dataInputStream.readUTF()));
                --numberOfUsers;
            }
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to increase the voice
     * level of the participants
     */
    protected void processIncreaseUsersVoiceLevelRequest(
            Integer memberId, DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Increase user voice level activity request");  //$NON-NLS-1$
        }

        try
        {
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                getUserManager().increaseVoiceLevel(memberId,
                                                    new Integer(dataInputStream.readUTF()));
                --numberOfUsers;
            }
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to decrease the voice
     * level of the participants
     */
    protected void processDecreaseUsersVoiceLevelRequest(
            Integer memberId, DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Decrease user voice level activity request");  //$NON-NLS-1$
        }

        try
        {
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                getUserManager().decreaseVoiceLevel(memberId,
                                                    new Integer(dataInputStream.readUTF()));
                --numberOfUsers;
            }
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to lock or unlock the
     * conference
     */
    protected void processLockConferenceRequest(Integer memberId,
                                                DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Lock conference activity request");  //$NON-NLS-1$
        }

        try
        {
            boolean lockRequested = dataInputStream.readBoolean();
            Property property = new Property("com.ibm.telephony.conferencing.property.Locked", ""+lockRequested);
            UserBinding userBinding = getUserManager().getUserBindingForMemberId(memberId);
            getConference().setProperty(property,
                                        new TelephonyActivityResponseAdapter(userBinding));
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to rename a user
     */
    protected void processRenameExternalUsersRequest(DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Rename user activity request");  //$NON-NLS-1$
        }
        try
        {
            Integer memberId = new Integer(dataInputStream.readUTF());
            String name = dataInputStream.readUTF();
            getUserManager().renameExternalUser(memberId, name);
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to dial an external user
     */
    protected void processDialUserRequest(Integer requestingMemberId,
                                          DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Dial user activity request"); //$NON-NLS-1$
        }
        
        try
        {
            String phoneNumber = dataInputStream.readUTF();
            String name = dataInputStream.readUTF();
            getUserManager().dial(
                    phoneNumber,
                    null,
                    name,
                    "com.ibm.telephony.conferencing.property.ParticipantUserRole",
                    "com.ibm.telephony.conferencing.dialmode.Prompt",
                    true,
                    requestingMemberId);
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to dial a registered
     * user
     */
    protected void processDialRegisteredUserRequest(
            Integer requestingMemberId, DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            if (diagnostics.isLoggable(Level.FINER)) {
                diagnostics.finer("Dial registered user activity request"); //$NON-NLS-1$
            }
        }

        try
        {
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                String name = dataInputStream.readUTF();
                String phoneNumber = dataInputStream.readUTF();
                String pin = dataInputStream.readUTF();
                String role = dataInputStream.readUTF();
                String mode = dataInputStream.readUTF();
                getUserManager().dial(
                                           name,
                                           phoneNumber,
                                           pin,
                                           role,
                                           mode,
                                           false,
                                           requestingMemberId);
                --numberOfUsers;
            }
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to dial a registered
     * user
     */
    protected void processDialRegisteredUserExtendedRequest(
            Integer requestingMemberId, DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            if (diagnostics.isLoggable(Level.FINER)) {
                diagnostics.finer("Dial registered user extended activity request"); //$NON-NLS-1$
            }
        }

        try
        {
            int numberOfUsers = dataInputStream.readInt();
            while (numberOfUsers > 0)
            {
                String groupName = dataInputStream.readUTF();
                String name = dataInputStream.readUTF();
                String phoneNumber = dataInputStream.readUTF();
                String pin = dataInputStream.readUTF();
                String role = dataInputStream.readUTF();
                String mode = dataInputStream.readUTF();
                int flags = dataInputStream.readInt();
                getUserManager().dial(
                                           name,
                                           phoneNumber,
                                           pin,
                                           role,
                                           mode,
                                           flags,
                                           false,
                                           requestingMemberId,
                                           groupName);
                --numberOfUsers;
            }
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to the place initiated by the user to setup a dial to the
     * user's client
     */
    protected void processDialMeRequest(Integer requestingMemberId,
                                        DataInputStream dataInputStream)
    {
        diagnostics.finer("Dial me activity request");  //$NON-NLS-1$

        try
        {
            // The first field is not used
            dataInputStream.readUTF(); 
            String phoneNumber = dataInputStream.readUTF();
            getUserManager().dial(
                    phoneNumber,
                    "com.ibm.telephony.conferencing.dialmode.Default",
                    requestingMemberId, requestingMemberId);
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Activity request to control a media stream for a participant
     */
    protected void processMediaControlRequest(Integer requestingMemberId,
                                              DataInputStream dataInputStream)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Media Control activity request for memberId " + requestingMemberId); //$NON-NLS-1$
        }

        try
        {
            dataInputStream.readUTF();
            Integer memberId = new Integer(dataInputStream.readUTF());
            int mediaType = dataInputStream.readInt();
            int mediaAction = dataInputStream.readInt();
            getUserManager().mediaControl(memberId, mediaType, mediaAction);
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Method by incoming message handler to process the received data as per the
     * data type.
     * 
     * @param memberId
     *            MemberId of the requesting user
     * @param dataType
     *            Type of data sent referring to a data sent for a particular
     *            activity
     * @param data
     *            Byte array
     */
    public void processDataReceived(Integer memberId, int dataType, byte[] data)
    {
        if (diagnostics.isLoggable(Level.FINER))
        {
            diagnostics.finer("Activity data received " + dataType); //$NON-NLS-1$
        }

        try
        {
            switch (dataType)
            {
                case 500:
                    processMuteUsersRequest(memberId,
                                            createDataInputStream(data));
                    break;
    
                case 501:
                    processAssociateUsersRequest(memberId,
                                                 createDataInputStream(data));
                    break;
    
                case 502:
                    processRenameExternalUsersRequest(createDataInputStream(data));
                    break;
    
                case 503:
                    processDialUserRequest(memberId,
                                           createDataInputStream(data));
                    break;
    
                case 504:
                    processDisconnectUsersRequest(memberId,
                                                  createDataInputStream(data));
                    break;
    
                case 505:
                    processDialMeRequest(memberId,
                                         createDataInputStream(data));
                    break;
    
                case 508:
                    processMuteAllUsersRequest(memberId,
                                               createDataInputStream(data));
                    break;
    
                case 509:
                    processIncreaseUsersVoiceLevelRequest(memberId,
                                                          createDataInputStream(data));
                    break;
    
                case 510:
                    processDecreaseUsersVoiceLevelRequest(memberId,
                                                          createDataInputStream(data));
                    break;
    
                case 511:
                    processLockConferenceRequest(memberId,
                                                 createDataInputStream(data));
                    break;
    
                case 512:
                    processDialRegisteredUserRequest(memberId,
                                                     createDataInputStream(data));
                    break;

                case 515:
                    processDialRegisteredUserExtendedRequest(memberId,
                                                             createDataInputStream(data));
                    break;
    
                case 513:
                    processSetConferencePropertyRequest(memberId,
                                                        createDataInputStream(data));
                    break;

                case 514:
                    processSetUserPropertyRequest(memberId,
                                                        createDataInputStream(data));
                    break;
    
                case 516:
                    processMediaControlRequest(memberId,
                                               createDataInputStream(data));
                    break;
                    
                default:
                    break;
            }
        }
        catch (Exception ioe)
        {
            diagnostics.log(Level.SEVERE,ioe.getMessage(),ioe);
        }
    }

    /**
     * Create a DataInputStream from the byte array
     */
    protected DataInputStream createDataInputStream(byte[] data)
    {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);
        return dataInputStream;
    }

    protected byte[] encodeProperties(Properties properties)
    {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try
        {
            properties.store(byteOutputStream, null);
        }
        catch (IOException ioe)
        {
            diagnostics.log(Level.SEVERE,"encodeProperties", ioe); //$NON-NLS-1$
        }
        return byteOutputStream.toByteArray();
    }

    protected void bindConfiguration(Properties arg)
    {
        activity.putAttribute(new STAttribute(23123,
                                              encodeProperties(arg)));
    }

    /**
     * Set some of the properties on the activity defined by the given document.
     * Note that not all properties in the document are set on the activity
     * 
     * @param arg
     *            ConferenceDocument defining the conference
     */
    protected void setConferenceDocument(String arg)
    {
        conferenceDocument = new ConferenceDocument(arg);
        setConferenceFeatures(conferenceDocument);
        getUserManager().setRegisteredPins(conferenceDocument);
        
        // Set the passcode
        if (conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.Passcode") != null) 
        {
            activity.putAttribute(new STAttribute(
                    23126, 
                    conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.Passcode").getValue()));
        }
        
        // Now set the moderator passcode
        if (conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.ModeratorPasscode") != null) 
        {
            activity.putAttribute(new STAttribute(
                    23127,
                    conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.ModeratorPasscode")
                            .getValue()));
        }
        
        // Set the list of Toll Free Telephone Numbers
        if (conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.TollFreeDialStatic") != null) 
        {
            activity
                    .putAttribute(new STAttribute(
                            23125,
                            encodeStringList(
                            		conferenceDocument.getProperty(
                                    "com.ibm.telephony.conferencing.property.TollFreeDialStatic").getValue())));
        }

        // Set the list of Toll Telephone Numbers
        if (conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.TollDialStatic") != null) 
        {
            activity.putAttribute(new STAttribute(
                    23124,
                    encodeStringList(conferenceDocument.getProperty(
                            "com.ibm.telephony.conferencing.property.TollDialStatic").getValue())));
        }
        
        // Set the list of Auxillary Telephone Numbers
        if (conferenceDocument.getProperty("com.ibm.telephony.conferencing.property.AuxDialStatic") != null) {
            activity
                    .putAttribute(new STAttribute(
                            23134,
                            encodeStringList(conferenceDocument
                                    .getProperty("com.ibm.telephony.conferencing.property.AuxDialStatic")
                                    .getValue())));
        }
    }

    /**
     * Set conference features from the conference document
     * 
     * @param arg
     *            ConferenceDocument representation of the created conference
     */
    protected void setConferenceFeatures(ConferenceDocument arg)
    {
        String properties = "";  //$NON-NLS-1$
        Iterator features = arg.getSupportedFeatures().iterator();
        while (features.hasNext())
            properties += (String) features.next() + ";";  //$NON-NLS-1$
        setConferenceFeatures(properties);
    }

    /**
     * Set the list of supported features. The property are a semi-colon (;)
     * seperated list.
     * 
     * @param arg
     *            String of recognized properties
     */
    protected void setConferenceFeatures(String arg)
    {
        activity.putAttribute(new STAttribute(
                23133, arg));
    }

    //--------------------------------------------------------------------------
    // Protected Interface Methods
    //--------------------------------------------------------------------------

    /**
     * @return proxy for activity
     */
    protected TelephonyActivityProxy getProxy()
    {
        return proxy;
    }

    protected UserManager getUserManager()
    {
        return userManager;
    }

    /**
     * @return conference id associated with activity
     */
    protected String getConferenceId()
    {
        return confInfo.getConfId();
    }

    //--------------------------------------------------------------------------
    // TelephonyActivityProxy interface methods
    //--------------------------------------------------------------------------
    
    public void processPlaceAttribute(PlaceMemberEvent arg)
    {
        if (diagnostics.isLoggable(Level.FINER))
            diagnostics.entering( CNAME,"processPlaceAttribute",arg.toString());  //$NON-NLS-1$
        
        if (arg.getAttributeKey() == 23123)
        {
            if (diagnostics.isLoggable(Level.FINER)) {
                diagnostics.finer("CONFERENCE_INFO_ATTRIBUTE PlaceMemberEvent Received"); //$NON-NLS-1$
            }
            // Legacy conference info format; it is converted to the new
            // format and processed as such.
            processLegacyConferenceInfo(arg.getAttribute().getValue());
        }
        else if (arg.getAttributeKey() == 23127)
        {
            if (diagnostics.isLoggable(Level.FINER))
            {
                diagnostics.finer("CONFERENCE_INFO_EX_ATTRIBUTE PlaceMemberEvent Received"); //$NON-NLS-1$
            }
            processConferenceInfo(arg.getAttribute().getValue());
        }
        else if (arg.getAttributeKey() == 23126)
        {
            if (diagnostics.isLoggable(Level.FINER)) {
                diagnostics.finer("CONFERENCE_INITIAL_ROSTER_ATTRIBUTE PlaceMemberEvent Received"); //$NON-NLS-1$
            }
            
            processInitialRoster(arg.getAttribute().getString());
        }
        
        if (diagnostics.isLoggable(Level.FINER))
            diagnostics.exiting( CNAME,"processPlaceAttribute"); //$NON-NLS-1$
    }
    
    public void sendRequestFailed(ConferenceResponse response)
    {
        // Send a message back to the user if we know the name of the
        // requester
        String userName = response.getUserName();
        if (userName != null)
        {
            if (diagnostics.isLoggable(Level.FINEST))
            {
                diagnostics
                        .logp(
                                Level.FINEST,
                                CNAME,
                                "sendRequestFailed", "Trying to send failure message for userName " + userName); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            try
            {
                UserInPlace sender = userManager.getPlaceUserWithName(userName);
                if (sender != null)
                {
                    String reasonText = response.getErrorText();
                    if (reasonText == null)
                        reasonText = ""; //$NON-NLS-1$
                    String errorCode = response.getErrorCode();
                    if (errorCode == null)
                        errorCode = ""; //$NON-NLS-1$

                    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(
                            byteOutputStream);
                    dataOutputStream.writeUTF(errorCode);
                    dataOutputStream.writeUTF(reasonText);
                    // Conference request error
                    sender
                            .sendData(
                                    737373,
                                    byteOutputStream.toByteArray());
                }
                else
                {
                    if (diagnostics.isLoggable(Level.FINE))
                    {
                        diagnostics
                                .logp(
                                        Level.FINE,
                                        CNAME,
                                        "sendRequestFailed", "Unable to send failure message because user " + userName + " has no placeUser"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
            catch (Throwable th)
            {
                    diagnostics.logp(Level.SEVERE,
                            CNAME,
                            "sendRequestFailed", th.getMessage(),th); //$NON-NLS-1$
            }

        }
        else
        {
            if (diagnostics.isLoggable(Level.FINE))
            {
                diagnostics
                        .logp(
                                Level.FINE,
                                CNAME,
                                "sendRequestFailed","Unable to send failure message because no user name"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------

    /**
     * Handler for receiving conference start up response
     */
    class StartConferenceControlHandler extends ConferenceResponseAdapter
    {
        private String userName = null;
        
        public StartConferenceControlHandler(String userName)
        {
            this.userName = userName;
        }
        
        public void startConferenceControl(ConferenceResponse response)
        {
            diagnostics.finer("startConferenceControl success");  //$NON-NLS-1$
            getProxy().processStartConferenceControl(response.getConference());
        }

        public void requestFailed(ConferenceResponse response)
        {
            diagnostics.finer("startConferenceControl failed");  //$NON-NLS-1$
            getProxy().processStartConferenceControl(null);
            
            response.setUserName(userName);
            sendRequestFailed(response);
        }
    }

    class PlaceHandler extends PlaceAdapter
    {
        public void attributeChanged(PlaceMemberEvent event)
        {
            getProxy().processPlaceAttribute(event);
        }
    }

    class IncomingMessageHandler extends IncomingMessageAdapter
    {
        public void dataReceived(MessageEvent event)
        {
            getProxy().processDataReceived(event.getSender().getMemberId(),
                                           event.getDataType(),
                                           event.getData());
        }
    }

    class CreateConferenceHandler extends ConferenceResponseAdapter
    {
        private String userName = null;
        
        public CreateConferenceHandler(String userName)
        {
            this.userName = userName;
        }
        
        public void createConference(ConferenceResponse response)
        {
            getProxy().processCreateConference(response.getConferenceId(), response.getConferenceDocument());
        }

        public void requestFailed(ConferenceResponse response)
        {
            diagnostics
                    .severe("Create conference request failed: " + response.getErrorCode() + " " + response.getErrorText()); //$NON-NLS-1$ //$NON-NLS-2$
            getProxy().processCreateConference(null, null);
            
            response.setUserName(userName);
            sendRequestFailed(response);
        }
    }

    class ConfigurationHandler extends ConferenceResponseAdapter
    {
        public void getConfiguration(ConferenceResponse response)
        {
            getProxy().processGetConfiguration(response.getConfiguration());
        }

        public void requestFailed(ConferenceResponse response)
        {
            diagnostics
                    .severe("Get configuration request failed: " + response.getErrorCode() + " " + response.getErrorText()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Handler for changes to conference property container
     */
    class ConferencePropertyHandler extends PropertyContainerAdapter
    {
        public void propertyChanged(PropertyContainerEvent event)
        {
            if (diagnostics.isLoggable(Level.FINER)) {
                diagnostics
                    .logp(Level.FINER,
                            CNAME + ".ConferencePropertyHandler", //$NON-NLS-1$
                            "propertyChanged", event.getProperty().toString()); //$NON-NLS-1$
            }
            getProxy().processConferencePropertyChanged(event.getProperty());
        }
    }
}
