package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.appshare.ControlIndicator;
import com.pelrara.sametime.appshare.ViewerControlIndicator;
import com.pelrara.sametime.appshare.event.ControlIndicatorEvent;
import com.pelrara.sametime.appshare.event.ControlIndicatorListener;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerEvent;
import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerListener;
import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.STToken;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.util.STProperties;

import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Main object used by programmers to initiate viewer application sharing.
  <p>
   Once the STAppShareController object is created, you will need to register
   one or more instances of the STAppShareViewerListener interface.  This
   interface listens for incoming STAppShareViewerEvents, which is the way
   your listener will be notified when something happens in the controller.
  <p>
   Events that your listener may be told about include host presence, changes
   to the size of the shared image, repaint requests, cursor changes and
   changes to driving state.

   <ul>
   <li>drivingModeChanged: notified of any change to driving state
   <li>imageSizeChange: notified of the size of the shared image
   <li>drivingEnabled: notified whether or not driving is allowed
   </ul>

   The STAppShareController object also has methods to send mouse input to
   the image provider while driving.

   Here is example source illustrating how to initiate a STAppShareController:

   <pre>
   STAppShareController controller = new STAppShareController(IME_Properties, Place_User);
   controller.setConferenceInfo(Conference_Object, Properties_Object,
                                Conflet_Handle);
   </pre>
 */
public class STAppShareController implements STConferenceListener, ControlIndicatorListener, ViewerController {
    /** Diagnostics object */
    private static STDiagnostics Diagnostics1 = STDiagnostics.createDiagnostics("AppShareController1");

    private static final String IME_PROPERTY_PREFIX = new String("HostLanguage");
    private static final String IME_ACTION = new String("Action");
    private static final String IME_ACTION_COUNT = new String("ActionCount");
    private static final String IME_ACTION_TEXT = new String("Text");
    private static final String IME_ACTION_KEY_SEQUENCE = new String("KeySequence");

    public static final int APP_SHARE_EVENT  = 2;

    public static final int MOUSE_DATA = 0;
    public static final int KEYBOARD_DATA = 1;

    /** Viewer associated with this controller */
    private STAppShareViewer App_Share_Viewer = null;

    /** Listeners for App Share viewer events */
    private Vector AppShare_Listeners = null;

    /** Conference Object through which to send data */
    private STConference AppShare_Conference = null;

    /** Viewer ready indicator */
    private boolean Viewer_Ready = false;
    /** Conference ready indicator */
    private boolean Conference_Ready = false;
    /**
     * Set only after both channels and the token exist. A failed attempt leaves it false, so the
     * next setViewerReady or setConferenceInfo call retries from the start. It is never cleared,
     * so after shutdown this instance will not create channels again.
     */
    private boolean Initialized = false;

    /** userIDs Channel Handler */
    private STUserIDChannelHandler UserID_Channel_Handler = null;
    /** Control Channel Handler */
    private STControlChannelHandler Control_Channel_Handler = null;

    /** Conflet Handle */
    private int Conflet_Handle = 0;

    /** Token object for monitoring host */
    private STToken Token_Object = null;

    /**
     * Whether the image provider allows driving, as last reported through fireDriveEnabledStatus.
     * This is separate from Drive_Mode_On, which tracks whether driving is actually on.
     */
    private boolean Drive_Mode_Enabled = false;

    /** Driving mode */
    private boolean Drive_Mode_On = false;

    /**
     * Written big-endian into bytes 1 to 4 of every mouse message built by outputMouseEvent.
     */
    private int Current_KeyFrame = 0;

    /** Whether the local Caps Lock state is known to be valid. */
    private boolean Valid_Cap_Lock_State = false;

    /** Whether the local Num Lock state is known to be valid. */
    private boolean Valid_Num_Lock_State = false;

    /** Whether the last key was reported as key code 229. */
    private boolean Last_Key_Was_229 = false;

    /** Modifiers that came down previously but have not come up yet. */
    private int Modifiers_Currently_Down = 0;

    /** Whether an Alt key down is queued. */
    private boolean Alt_Key_Down_Queued = false;

    /**
     * First byte of an input message; mouse messages use MESSAGE_TYPE_VIRTUAL.
     */
    private static final byte MESSAGE_TYPE_INPUT_SYNC  = 0x00;
    private static final byte MESSAGE_TYPE_CODE_POINT  = 0x01;
    private static final byte MESSAGE_TYPE_VIRTUAL     = 0x02;

    //
    // Mouse entries
    //

    private static final byte EVENT_FLAG_DOWN             = (byte)0x0E;
    private static final byte EVENT_FLAG_RELEASE          = (byte)0x0F;

    /**
     * A mouse event byte is one of these plus at most one button bit. Move is 0x01 alone, release
     * is 0x00 plus the button bit, and press is 0x10 plus the button bit (left press = 0x12).
     */
    private static final byte MOUSE_EVENT_RELEASED        = (byte)0x00; // 0000000;
    private static final byte MOUSE_EVENT_MOVE            = (byte)0x01; // 0000001;
    private static final byte MOUSE_EVENT_BUTTON1         = (byte)0x02; // 0000010;
    private static final byte MOUSE_EVENT_BUTTON2         = (byte)0x04; // 0000100;
    private static final byte MOUSE_EVENT_BUTTON3         = (byte)0x08; // 0001000;
    private static final byte MOUSE_EVENT_DOWN            = (byte)0x10; // 0010000; //or in 1-3 later

    /** Instance ID passed to the control channel handler */
    private String Instance_ID = null;
    /** List of properties for this meeting */
    private STProperties Conference_Properties = null;
    /** Enabled through permissions */
    private boolean Permission_Enabled = false;
    /** IME Properties */
    private STProperties IME_Properties = null;
    /** Actions per language */
    private Hashtable Actions_By_Language = null;
    /** Handle to the indicator object and related data */
    private ControlIndicator Control_Indicator = null;

    /** Object representing the local user in the place */
    private MyselfInPlace Local_Place_User = null;

    /** The default locale as a string */
    private String Locale = null;

    /** Whether we are running under Sun's java runtime. */
    private boolean Sun_VM_Vendor = false;

    private final Logger logger = Logger.getLogger(STAppShareController.class.getName());

    /**
     * STAppShareController constructor.  This is the main object for the
     * Application Sharing Viewer API.
     *
     * @param properties Properties object containing the IME properties.
     * @param dispatcher the local user in the place.
     */
    public STAppShareController(STProperties properties, MyselfInPlace dispatcher) {
        IME_Properties = properties;
        Local_Place_User = dispatcher;

        // Locale.toString form, for example "en_US".
        Locale = java.util.Locale.getDefault().toString();

        // The property may be absent, so null is checked before searching. The flag is decided
        // once, at construction.
        String vendor = System.getProperty( "java.vendor" );
        if ( ((vendor != null) && (vendor.indexOf("Sun Microsystems") != -1)) ) {
            Sun_VM_Vendor = true;
        }
    }

    /**
     * Enables or disables sending of input events.
     * @param enabled true to allow input events to be sent.
     */
    public void setPermissionEnabled(boolean enabled) {
        // Gates outputMouseEvent: while false, mouse input is dropped without being sent.
        Permission_Enabled = enabled;
    }

    /**
     * The control channel handler copies this value only when initialize creates it, so later
     * calls do not reach an existing handler.
     */
    public void setInstanceID(String id){
         Instance_ID = id;
    }

    /**
     * Required by ControlIndicatorListener; this controller takes no action when the controlling
     * user changes.
     */
    public void controllingUserChanged(ControlIndicatorEvent e) {
    }

    /**
     * Called from the conflet to set conference, conference properties,
     * and conflet handle information.
     *
     * @param conf the conference on which the controller will operate.
     * @param props the properties that are required to operate.
     * @param conflet the conflet handle that will be used to create the data
     *        channels.
     */
    public synchronized void setConferenceInfo(STConference conf,
                                STProperties props, int conflet) {
        // All three fields are set before Conference_Ready, so initialize sees a complete
        // configuration. Both methods are synchronized on this controller.
        setConference(conf);
        setConferenceProperties(props);
        setConfletHandle(conflet);
        Conference_Ready = true;
        initialize();
    }

    /**
     * This method is called from the viewing conflet to set the properties
     * used to create data channels and tokens.
     *
     * @param prop the properties used to create the channels and tokens.
     */
    public void setConferenceProperties(STProperties prop) {
        Conference_Properties = prop;
    }

    /**
     * This method is called from the viewing conflet to set the handle used
     * to create data channels and tokens.
     *
     * @param handle the handle used to create the channels and tokens.
     */
    public void setConfletHandle(int handle) {
        Conflet_Handle = handle;
    }

    /**
     * This method is called from the viewing conflet to set the conference
     * object used to create channels and tokens.
     *
     * @param conference the conference object used to create channels and tokens.
     */
    public void setConference(STConference conference) {
        AppShare_Conference = conference;
    }

    /**
     * <b>Not used in this version.</b>
     *
     * @param key The application key.
     */
    public void setApplicationKey(String key) {
        // Not used
    }

    /**
     * <b>Not used in this version.</b>
     *
     * @param key The channel key.
     */
    public void setControlChannelKey(String key) {
        // Not used
    }

    /**
     * <b>Not used in this version.</b>
     *
     * @param key The token key.
     */
    public void setHostTokenKey(String key) {
        // Not used
    }

    /**
     * Null while the host is absent and after shutdown.
     */
    public ControlIndicator getControlIndicator() {
        return Control_Indicator;
    }

    /**
     * This method is called to allocate the default viewer and give the
     * viewer a link back to the controller.
     *
     * @return the default viewer.
     */
    public STAppShareViewer getDefaultViewer() {
        // Create a viewer, if it doesn't already exist
        if (App_Share_Viewer == null)
            App_Share_Viewer = new STAppShareViewer(this);
        // Created lazily and reused. After shutdown clears the field, the next call builds a new
        // viewer, which registers another listener.
        return App_Share_Viewer;
    }

    /**
     * Checks to see if the viewer is enabled for driving.
     *
     * @return a boolean on whether or not driving mode is allowed between the
     *         current viewer and the image provider.
     */
    public boolean isDriveModeAllowed() {
        return Drive_Mode_Enabled;
    }

    /**
     * Checks to see if driving mode is currently on.
     *
     * @return returns a boolean indicating if driving mode is on.
     */
    public boolean isDriveModeOn() {
        return Drive_Mode_On;
    }

    /**
     * Sets driving mode and notifies the listeners.
     *
     * @param val A boolean indicating that you want to set driving mode.
     *            <br>true means turn driving mode on.
     *            <br>false means turn driving mode off.
     */
    public synchronized void setDriveMode(boolean val) {
        // Lock and modifier tracking from an earlier driving session must not carry over into the
        // new one.
        Valid_Cap_Lock_State = false;
        Valid_Num_Lock_State = false;

        // Start with a clean keyboard state.

        Modifiers_Currently_Down = 0;
        Alt_Key_Down_Queued = false;

        // Listeners are then notified with the resulting state.
        setDriveModeOn(val);
        fireDriveModeStatus(isDriveModeOn());
    }

    private void setDriveModeOn(boolean on) {
        Drive_Mode_On = on;
    }

    /**
     * Creates the channels and the host token once both the viewer and the
     * conference are ready.
     */
    public synchronized void initialize() {
          // Runs only once both the viewer and the conference have reported ready, and only until
          // one attempt fully succeeds.
          if (Viewer_Ready && Conference_Ready && !Initialized) {
               // Returning here leaves Initialized false, so a later call can still succeed.
               if (AppShare_Conference == null) {
                   Diagnostics1.errorOutput("initialize - AppShare_Conference is null!");
                   logger.severe("initialize - AppShare_Conference is null!");
                   return;
               }

               STChannel controlChan = null;
               // Get the channel creation key
               int channelKey = Conference_Properties.getIntProperty("Channel0", 999);
               try {
                   // On failure nothing has been created yet, and Initialized stays false.
                   controlChan = AppShare_Conference.createChannel(Conflet_Handle, channelKey);
               } catch(Exception e) {
                   Diagnostics1.exceptionOutput("initialize", e);
                   return;
               }
               Control_Channel_Handler = new STControlChannelHandler(this, controlChan,
                                                                     AppShare_Conference,
                                                                     Conflet_Handle,
                                                                     Local_Place_User);
               // The instance ID is handed over only here, when the handler is created.
               Control_Channel_Handler.setInstanceID(Instance_ID);

               STChannel userIDChan = null;
               try {
                   // If this fails, Control_Channel_Handler is already assigned; a retry replaces
                   // it with a new one.
                   userIDChan = AppShare_Conference.createUserChannel(Conflet_Handle);
               } catch(Exception e) {
                   Diagnostics1.exceptionOutput("initialize", e);
                   return;
               }

               UserID_Channel_Handler = new STUserIDChannelHandler(this,
                                                                   userIDChan,
                                                                   Control_Channel_Handler);
               // Create a host token
               channelKey = Conference_Properties.getIntProperty("Token0", 999);
               try {
                   Token_Object = AppShare_Conference.createToken(Conflet_Handle, channelKey);
               } catch(Exception e) {
                   Diagnostics1.exceptionOutput("initialize", e);
                   return;
               }

               // Initial token test
               testHostToken();
               Initialized = true;
            }
    }

    /**
     * Shuts down the channel handlers, unregisters the conflet and removes
     * all listeners.
     */
    public void shutdown() {
        // Channel handlers are shut down before the conflet is unregistered from the conference.
        // Listeners are cleared after that, so no further events reach them.
        Diagnostics1.notifyOutput("shutdown");
        logger.info("shutdown");
        Token_Object = null;

        if(App_Share_Viewer != null)
            App_Share_Viewer = null;
        if(UserID_Channel_Handler != null) {
            UserID_Channel_Handler.shutdown();
            UserID_Channel_Handler = null;
        }
        if(Control_Channel_Handler != null) {
            Control_Channel_Handler.shutdown();
            Control_Channel_Handler = null;
        }
        if(AppShare_Conference != null) {
            AppShare_Conference.unregisterConflet(Conflet_Handle);
            AppShare_Conference = null;
        }
        if(AppShare_Listeners != null) {
            // The vector is emptied but kept, so addAppShareListener reuses it.
            AppShare_Listeners.removeAllElements();
        }
        if(Control_Indicator != null) {
            Control_Indicator.shutdown();
            Control_Indicator = null;
        }
    }

    /**
     * This method adds an AppShareListener.
     *
     * @param theListener An implementation of STAppShareViewerListener that
     *                    receives events fired from the controller.
     */
    public synchronized void addAppShareListener(STAppShareViewerListener theListener) {
        // Vector accepts duplicates. A listener added twice receives each event twice, and one
        // removal takes out only one copy.
        getAppShareListeners().addElement(theListener);
    }

    /**
     * This method removes an STAppShareViewerListener.
     *
     * @param theListener An implementation of STAppShareViewerListener that
     *                    receives events fired from the controller.
     */
    public synchronized void removeAppShareListener(STAppShareViewerListener theListener) {
        getAppShareListeners().removeElement(theListener);
    }

    /**
     * Return a list of AppShare listeners.
     *
     * @return A vector of listeners.
     */
    protected synchronized Vector getAppShareListeners() {
        if (AppShare_Listeners == null) {
            AppShare_Listeners = new Vector();
        }
        return AppShare_Listeners;
    }

    /**
     * Delivers the event to every registered STAppShareViewerListener via
     * the event's deliver method.
     *
     * @param event The STAppShareViewerEvent to deliver.
     */
    public void fireAppShareViewerEvent(STAppShareViewerEvent event) {
        // Delivery works on a copy, so listeners may add or remove listeners during delivery
        // without affecting this pass.
        Vector v = (Vector)getAppShareListeners().clone();
        if (v.size() > 0) {
            Enumeration e = v.elements();
            Object listener = null;
            while (e.hasMoreElements()) {
                listener = e.nextElement();
                // An exception from one listener is printed and does not stop delivery to the
                // rest.
                try {
                    event.deliver((STAppShareViewerListener)listener);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * This method is used when a repaint image is received. It causes the
     * event to be fired and all listeners to receive the image.
     *
     * @param x X position
     * @param y Y position
     * @param width Image width
     * @param height Image height
     * @param image An object that represents this image.
     */
    public void fireRepaintRequest(int x, int y, int width, int height, Object image) {
        STAppShareViewerEvent event = null;
        // 7: repaint request
        event = new STAppShareViewerEvent(7, this);
        event.setRepaintImage(image);
        event.setRepaintPosition(x,y);
        event.setRepaintSize(width,height);

        fireAppShareViewerEvent(event);
    }

    /**
     * Same as the overload above, but the event also carries the undecoded image bytes.
     */
    public void fireRepaintRequest(int x, int y, int width, int height, Object image, byte[] rawData) {
        STAppShareViewerEvent event = null;
        // 7: repaint request
        event = new STAppShareViewerEvent(7, this);
        event.setRepaintImage(image);
        event.setRepaintPosition(x,y);
        event.setRepaintSize(width,height);
        event.setRawImageData(rawData);

        fireAppShareViewerEvent(event);
    }

    /**
     * This method is called when the size of the image being received by
     * the client is about to change.
     *
     * @param imageWidth the width of the image which will be received.
     * @param imageHeight the height of the image which will be received.
     */
    public void fireImageSize(int imageWidth, int imageHeight) {
        STAppShareViewerEvent event = null;
        // 5: image size change
        event = new STAppShareViewerEvent(5, this);
        event.setImageSize(imageWidth, imageHeight);

        fireAppShareViewerEvent(event);
    }

    /**
     * Fires an event carrying the memory image source of the incoming image.
     *
     * @param memoryImage The memory image source of the incoming image.
     */
    public void fireMemoryImageSource(Object memoryImage) {
        STAppShareViewerEvent event = null;
        // 6: memory image source
        event = new STAppShareViewerEvent(6, this);
        event.setMemoryImageSource(memoryImage);

        fireAppShareViewerEvent(event);
    }

    /**
     * Records whether driving is allowed by the image provider and notifies
     * the listeners.
     *
     * @param enabled A boolean indicating whether or not driving mode is allowed.
     *        <br>true means driving mode is allowed.
     *        <br>false means driving mode is not allowed.
     */
    public void fireDriveEnabledStatus(boolean enabled) {
        STAppShareViewerEvent event = null;
        // Recorded before firing, so listeners calling isDriveModeAllowed see the new value.
        Drive_Mode_Enabled = enabled;
        // 1: driving enabled
        event = new STAppShareViewerEvent(1, this);
        event.setDrivingEnabled(enabled);

        fireAppShareViewerEvent(event);
     }

    /**
     * Sets the driving mode and notifies the listeners that driving mode
     * has been turned on or off.
     *
     * @param on A boolean indicating whether or not driving mode is on.
     */
    public void fireDriveModeStatus(boolean on) {
        STAppShareViewerEvent event = null;
        // Set before firing, so listeners calling isDriveModeOn see the new value.
        setDriveModeOn(on);
        // 2: driving mode change
        event = new STAppShareViewerEvent(2, this);
        event.setDrivingOn(isDriveModeOn());

        fireAppShareViewerEvent(event);
    }

    /**
     * This method is called for all cursor packets. It sets the specific type
     * of cursor and the image source, and fires the event.
     *
     * @param type The cursor type.
     * @param memoryImage The memory image source.
     * @param x The x offset of the memory source image.
     * @param y The y offset of the memory source image.
     */
    public void fireSetCursor(int type, Object memoryImage, int x, int y) {
        STAppShareViewerEvent event = null;
        // 8: set cursor
        event = new STAppShareViewerEvent(8, this);
        event.setCursorMemoryImageSource(memoryImage);
        event.setCursorPosition(x,y);
        event.setCursorType(type);

        fireAppShareViewerEvent(event);
    }

     /**
     * Notifies the listeners of the host presence status, and replaces the
     * control indicator, creating a new one only while the host is present.
     *
     * @param present A boolean indicating host presence status. Possible values:
     *          <br>true: The host is present.
     *          <br>false: The host is not present.
     */
    public void fireHostPresenceStatus(boolean present) {
        STAppShareViewerEvent event = null;
        // 3: host presence
        event = new STAppShareViewerEvent(3, this);
        event.setHostPresent(present);

        // Listeners hear of the change before the indicator is replaced.
        fireAppShareViewerEvent(event);

        // Any existing indicator is shut down, even if the host stays present, so each call leaves
        // at most one fresh indicator.
        if(Control_Indicator != null) {
            Control_Indicator.shutdown();
            Control_Indicator = null;
        }

        if(present) {
            Control_Indicator = new ViewerControlIndicator(Local_Place_User);
            Control_Indicator.addControlIndicatorListener(this);
        }
    }

    /**
     * Notifies the listeners of the host's language.
     *
     * @param languageType An integer indicating the host language.
     */
    public void fireHostLanguage(int languageType) {
        STAppShareViewerEvent event = null;
        // 4: host language change
        event = new STAppShareViewerEvent(4, this);
        event.setHostLanguage(languageType);

        fireAppShareViewerEvent(event);
    }

    /**
     * This method fires an error event that is received by its listeners,
     * so they can detect these error states.
     *
     * @param error A error type indicating what type of error has occurred.
     */
    public void fireErrorEvent(int error) {
        STAppShareViewerEvent event = null;
        // 9: error
        event = new STAppShareViewerEvent(9, this);
        event.setErrorType(error);

        fireAppShareViewerEvent(event);
    }

    /**
     * This method is called from the STAppShareViewer to indicate that
     * it is ready to start receiving app sharing events.
     *
     * @param state A boolean representing whether or not the viewer is
     *              ready.
     */
    public synchronized void setViewerReady(boolean state) {
          // Passing false only clears the flag; it does not undo an initialization that already
          // happened.
          Viewer_Ready = state;
          initialize();
    }

    //==============================================================
    // Begin required STConferenceListener implementation
    //==============================================================

    /**
     * Handles a conference event received from the conference.
     *
     * @param event The conference event.
     */
    public void handleConferenceEvent(STConferenceEvent event) {
          switch ( event.getEventType() ) {
               // Reports the host absent and driving disallowed. Drive_Mode_On itself is left
               // unchanged.
               case 201: // conference deactivated
                    if(Control_Channel_Handler != null)
                         Control_Channel_Handler.conferenceDeactivated();
                    fireHostPresenceStatus(false);
                    fireDriveEnabledStatus(false);
               break;
               case 203: // channel admit indication
                     Control_Channel_Handler.channelAdmitIndication(event.getChannelId());
               break;
               case 205: // channel expel indication
                     Control_Channel_Handler.channelExpelIndication(event.getChannelId());
               break;
               default:
               break;
          }
     }

    //==============================================================
    // End of the required STConferenceListener implementation
    //==============================================================

    /**
     * This method tests the token which is kept by the app sharing session host
     * when the session is running.  Please note that this is done automatically
     * during initialize.
     */
    public void testHostToken() {
         try {
                // Any exception, including one thrown before initialize or after shutdown has
                // cleared Token_Object, is logged, and no presence event is fired.
                int tokenTest = Token_Object.test();
                // A result of 0 is treated as the host not holding the token.
                if (tokenTest == 0) {
                    fireHostPresenceStatus(false);
                    Control_Channel_Handler.hostTokenIsNotInUse();
                }
                else {
                    fireHostPresenceStatus(true);
                    Control_Channel_Handler.hostTokenIsInUse();
                }
          } catch (Exception e) {
                Diagnostics1.exceptionOutput("testHostToken", e);
          }
    }

    /**
     * Sets the keyframe to use when sending input events.
     */
    public void setCurrentKeyframe(int inputKey) {
         // Applies to every mouse message sent after this call.
         Current_KeyFrame = inputKey;
    }

    /**
     * AWT BUTTON2 is sent as MOUSE_EVENT_BUTTON3 (0x08), and AWT BUTTON3 as MOUSE_EVENT_BUTTON2
     * (0x04). Any other value adds no bit, so a press becomes 0x10 alone.
     */
    private byte addMouseButtonMask(int button) {
        byte rc = 0;

        if (MouseEvent.BUTTON1 == button) {
            rc += MOUSE_EVENT_BUTTON1;
        }
        else if (MouseEvent.BUTTON2 == button) {
            rc += MOUSE_EVENT_BUTTON3;
        }
        else if (MouseEvent.BUTTON3 == button) {
            rc += MOUSE_EVENT_BUTTON2;
        }

        return rc;
    }

    /**
     * Forwards mouse press events to the control channel handler.  Only
     * sent if permission is enabled.
     */
    public void mousePressed(int button, int x, int y) {
        // For a left press, 0x10 + 0x02 = 0x12.
        outputMouseEvent((byte)(MOUSE_EVENT_DOWN + addMouseButtonMask(button)), x, y);
    }

    /**
     * Forwards mouse button released events to the control channel handler.
     * Only sent if permission is enabled.
     */
    public void mouseReleased(int button, int x, int y) {
        // For an AWT BUTTON3 release, 0x00 + 0x04 = 0x04.
        outputMouseEvent((byte)(MOUSE_EVENT_RELEASED + addMouseButtonMask(button)), x, y);
    }

    /**
     * Forwards mouse move events to the control channel handler.
     * Only sent if permission is enabled.
     */
    public void mouseMoved(int x, int y) {
        outputMouseEvent(MOUSE_EVENT_MOVE, x, y);
    }

    private void outputMouseEvent(byte buttonAndEvent, int x, int y) {
         if (Permission_Enabled) {
               // The message is 15 bytes: type (1), keyframe (4), length (4), then a 6-byte
               // payload. The payload holds the input type, the event byte, and x and y as 16-bit
               // big-endian values.
               int dataLength = 6;
              byte xMovement[] = new byte[15];
              xMovement[0] = MESSAGE_TYPE_VIRTUAL;

              // 4 bytes of keyframe
              xMovement[1] = (byte) ((Current_KeyFrame >> 24) & 0xFF);
              xMovement[2] = (byte) ((Current_KeyFrame >> 16) & 0xFF);
              xMovement[3] = (byte) ((Current_KeyFrame >> 8 ) & 0xFF);
              xMovement[4] = (byte) ((Current_KeyFrame & 0xFF));

              // 4 bytes of data length
              xMovement[5] = (byte) ((dataLength >> 24) & 0xFF);
              xMovement[6] = (byte) ((dataLength >> 16) & 0xFF);
              xMovement[7] = (byte) ((dataLength >> 8 ) & 0xFF);
              xMovement[8] = (byte) ((dataLength & 0xFF));

              // The type of input is mouse
              xMovement[9] = (byte) 0;

              // Drop in the event and coordinates.
              xMovement[10] = buttonAndEvent;
              // Only the low 16 bits of each coordinate are sent. For example, x = 70000 (0x11170)
              // goes out as 0x1170, which is 4464.
              xMovement[11] = (byte) ((x >> 8) & 0xFF);
              xMovement[12] = (byte) ((x) & 0xFF);
              xMovement[13] = (byte) ((y >> 8 ) & 0xFF);
              xMovement[14] = (byte) ((y) & 0xFF);

              // Requires initialize to have created the control channel handler.
              Control_Channel_Handler.sendInputEvent(xMovement);

              // The indicator exists only while the host is present.
              if(Control_Indicator != null) {
                  Control_Indicator.activityDetected();
              }
         }
    }

}
