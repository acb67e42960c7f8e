package com.pelrara.sametime.stlinks;

/**
 *  The MessageTypes interface defines a number of constants that are used to identify
 *  the different communication messages that are passed between the STLinks Poll Server
 *  and the STLinksConnector.
 **/
public class MessageTypes {
// Command ID's

  public static final short CMD_RELEASE_CONNECTION      = 0;      // Release server connection
  /**
   * Command IDs are the wire values sent to the poll server, so an existing number must never be
   * reused or renumbered; new commands take the next free value after the highest one.
   */
  public static final short CMD_LOGIN                   = 1;      // Login
  public static final short CMD_LOGOUT                  = 2;      // Logout
  public static final short CMD_ADD_USERS               = 3;      // Add users to the users stream
  public static final short CMD_REMOVE_USERS            = 4;      // Remove users from the users stream
  public static final short CMD_SEND_IM                 = 5;      // Send IM text to the user
  public static final short CMD_START_TYPING_IM         = 6;      // Start "Is Typing" notification
  public static final short CMD_STOP_TYPING_IM          = 7;      // Stop "Is Typing" notification
  /**
   * This value goes with the "Upgrade to Conference" comment beside it, even though the name
   * speaks of adding tools.
   */
  public static final short CMD_ADD_TOOLS_IM            = 8;      // Upgrade to Conference
  public static final short CMD_CLOSE_IM                = 9;      // Close IM
  public static final short CMD_SET_STATUS              = 10;     // Set the user status
  public static final short CMD_ENTER_CONF              = 11;     // Start a conference with other users
  public static final short CMD_LEAVE_CONF              = 12;     // Close conference with other users
  public static final short CMD_CONF_SEND_TEXT          = 13;     // Send Text on Conference Stream
  /**
   * This value goes with the "Upgrade to Meeting" comment beside it, even though the name speaks
   * of adding tools.
   */
  public static final short CMD_ADD_TOOLS_CONF          = 14;     // Upgrade to Meeting
  public static final short CMD_START_TYPING_CONF       = 15;     // Start "Is Typing" notification
  public static final short CMD_STOP_TYPING_CONF        = 16;     // Stop "Is Typing" notification
  public static final short CMD_RESOLVE                 = 17;     // Resolve Query
  public static final short CMD_IM_INVITE_OTHERS        = 18;     // invite others to an IM
  public static final short CMD_CONF_INVITE_OTHERS      = 19;     // invite others to a conference
  public static final short CMD_GET_DIRECTORIES         = 20;     // get directories list
  public static final short CMD_OPEN_DIRECTORY          = 21;     // open a directory
  public static final short CMD_GET_DIRECTORY_ENTRIES   = 22;     // browse directory entries
  public static final short CMD_SEARCH_DIRECTORY        = 23;     // search directory entries
  public static final short CMD_END_BROWSING            = 24;     // end browsing
  public static final short CMD_ENTER_PLACE             = 25;     // enter STPlace
  public static final short CMD_LEAVE_PLACE             = 26;     // leave STPlace
  public static final short CMD_SEND_TEXT_TO_PLACE      = 27;     // text an STPlace
  public static final short CMD_START_TYPING_IN_PLACE   = 28;     // start typing in STPlace
  public static final short CMD_STOP_TYPING_IN_PLACE    = 29;     // stop typing in STPlace
  public static final short CMD_ADD_PRIVATE_GROUP       = 30;     // Add a STGroup
  public static final short CMD_ADD_USER_TO_PRIVATE_GROUP       = 31;   // Add user to a STGroup
  public static final short CMD_REMOVE_USER_FROM_PRIVATE_GROUP  = 32;   // remove user from a STGroup
  public static final short CMD_GET_PRIVATE_GROUPS      = 33;     // Get private groups for the user
  public static final short CMD_ADD_PUBLIC_GROUPS      = 34;      // Add a public group
  public static final short CMD_START_MEETING            = 35;     // start meeting
  /**
   * Separate from CMD_LEAVE_PLACE (26), so the two must not be merged or swapped.
   */
  public static final short CMD_LEAVE_PLACE_LATER       = 36;     // Leave STPlace later
  public static final short CMD_START_CALL              = 37;     // start call
  public static final short CMD_SUSPEND_STATUS_UPDATES = 38;      // suspend status update messages
  public static final short CMD_RESUME_STATUS_UPDATES = 39;       // resume status update messages
  public static final short CMD_REFRESH_STATUS_UPDATES = 40;      // refresh status of all users
  public static final short CMD_GET_PUBLIC_GROUPS      = 41;      // Get content of a public group
  public static final short CMD_SEND_ANNOUNCEMENT      = 42;      // Send a system announcement message
  public static final short CMD_RETURN_TO_SENDER_TEXT   = 43;      // Return-to-sender text
  public static final short CMD_IM_FAILED   = 44;                 // IM failed note
  public static final short CMD_SET_LOCATION             = 45;    // Set the user location	
  public static final short CMD_REMOVE_LOCATION          = 46;    // Remove the user location	
  public static final short CMD_SET_WATCH_LOCATION      = 47;    // Set the user location to watch	
  public static final short CMD_REMOVE_WATCH_LOCATION   = 48;    // Remove the user location to watch	
  public static final short CMD_REMOVE_PRIVATE_GROUP    = 49;    // Remove private group
  /**
   * These commands have no descriptive comment; their meaning rests on the name alone.
   */
  public static final short CMD_GET_PRIVATE_GROUP_USERS = 50;
  public static final short CMD_GET_VERSION_INFO        = 51;
  public static final short CMD_CLEAR_GROUPS            = 52;

  /**
   * A blank line sets this command apart, but it still follows the command numbering and must stay
   * unique among the commands.
   */
  public static final short CMD_GET_URL                 = 53;

  // Event ID's
  public static final short EVT_LOGGED_IN               = 1001;   // Posted when login is complete
  /**
   * Event IDs are grouped by thousands: 1xxx session, 2xxx awareness and groups, 3xxx IM, 4xxx
   * conference, 5xxx meeting, 6xxx resolve, 7xxx directory, 8xxx place, 9xxx groups, location and
   * URL, 10000 announcements.
   */
  public static final short EVT_LOGGED_OUT              = 1002;   // Posted when logout is complete
  public static final short EVT_MY_STATUS_CHANGE        = 1003;   // Posted when our status is changed
  public static final short EVT_VERSION_INFO            = 1004;   // Posted when version is passed
  
  /**
   * Awareness and group-list events share the 2000 block.
   */
  public static final short EVT_ADDED_USERS             = 2001;   // The specified users were added
  public static final short EVT_USER_STATUS_CHANGED     = 2002;   // The status of a user has changed
  public static final short EVT_ADDED_PRIVATE_GROUP     = 2003;   // A private group was added to the list.
  public static final short EVT_ADD_PRIVATE_GROUP_FAILED = 2004;   // Add private group failed;
  public static final short EVT_ADDED_PUBLIC_GROUP      = 2005;    // A public group was added to the list.	
  public static final short EVT_AWARENESS_SVC_UNAVAILABLE = 2006;  // Awareness service is unavailable

  /**
   * IM events must stay inside MIN_EVT_IM..MAX_EVT_IM (3000..3100) so range checks classify them
   * as IM events.
   */
  public static final short EVT_IM_RECEIVED             = 3001;   // An IM message was received
  public static final short EVT_IM_DENIED               = 3002;   // The IM was denied
  public static final short EVT_IM_PARTNER_START_TYPING = 3003;   // The IM partner started typing
  public static final short EVT_IM_PARTNER_STOP_TYPING  = 3004;   // The IM partner stopped typing
  /**
   * The name is spelled UPRGADE; callers use it as it stands.
   */
  public static final short EVT_IM_UPRGADE_TO_CONF      = 3005;   // The IM was upgraded to a conference
  public static final short EVT_IM_UPGRADE_TO_MEETING   = 3006;   // The IM was upgraded to a meeting  

  /**
   * Conference events must stay inside MIN_EVT_CONF..MAX_EVT_CONF (4000..4100).
   */
  public static final short EVT_CONF_TEXT_RECEIVED      = 4001;   // A conference text was received
  public static final short EVT_CONF_START_TYPING       = 4002;   // A "Start Typing" notification was received
  public static final short EVT_CONF_STOP_TYPING        = 4003;   // An "Stop Typing" notification was received
  public static final short EVT_CONF_ENTERED            = 4004;   // We have joined the conference
  public static final short EVT_INVITED_TO_CONF         = 4005;   // We have been invited to a conference
  public static final short EVT_USER_JOINED             = 4006;   // A conference participant has joined
  public static final short EVT_USER_LEFT               = 4007;   // A conference participant has left
  public static final short EVT_CONF_SEND_DENIED        = 4008;   // Cannot send on the conference
  public static final short EVT_CONF_UPGRADE_TO_MEETING = 4009;   // The conference was upgraded to a meeting
  public static final short EVT_CONF_USER_CHANGE_STATUS = 4010;   // The conference user changed their status							

  public static final short EVT_INVITED_TO_MEETING      = 5001;   // Invited to a meeting
  public static final short EVT_MEETING_SERVICES_ENABLED = 5002;  // Meeting services are enabled
  public static final short EVT_AUDIO_ENABLED           = 5003;   // The audio stream is enabled
  public static final short EVT_VIDEO_ENABLED           = 5004;   // The video stream is enabled
  public static final short EVT_MEETING_STARTED         = 5005;   // The meeting has started
  
  public static final short EVT_RESOLVE_RESULTS         = 6001;   // The results of a resolve query
  public static final short EVT_ANONYMOUS_RESOLVE_DISABLED = 6002;// Anonymous clients can't resolve

  /**
   * The directory block starts at 7000 rather than 7001, unlike the blocks before it.
   */
  public static final short EVT_DIRECTORIES_RECEIVED    = 7000;     // The list of available directories received
  public static final short EVT_DIRECTORY_ENTRIES_RECEIVED = 7001;  // The directory entries received
  public static final short EVT_DIRECTORY_FAILURE       = 7002;     // Directory treatment failed (open or browse)
  public static final short EVT_DIRECTORY_BROWSING_ENABLED = 7003;  // The connection to the service has been opened (browsing has been enabled)
  public static final short EVT_DIRECTORY_BROWSING_UNAVAILABLE = 7004;  // The directory service is unavailable
  public static final short EVT_DIRECTORY_BROWSING_AVAILABLE = 7005;   // The directory service is available back (after unavailable stated)
  public static final short EVT_ANONYMOUS_BROWSE_DISABLED = 7006;      // Anonymous clients cannot browse
  public static final short EVT_USER_INFO_URL           = 7007;        // User info URL

  /**
   * Place events start at 8000, which is equal to MIN_EVT_PLACE, so an inclusive lower bound is
   * needed to take in EVT_ENTERED_PLACE.
   */
  public static final short EVT_ENTERED_PLACE           = 8000;   // Entered STPlace
  public static final short EVT_LEFT_PLACE              = 8001;   // Left STPlace
  public static final short EVT_ENTERED_PLACE_FAILED    = 8002;   // Entered STPlace failed
  public static final short EVT_USER_ENTERED_PLACE      = 8003;   // A user entered STPlace
  public static final short EVT_USER_LEFT_PLACE         = 8004;   // A user left STPlace
  /**
   * EVT_PLACE_USER_STATUS_CHANGE (8005) and EVT_PLACE_USER_CHANGE_STATUS (8007) are separate IDs
   * despite their near-identical names.
   */
  public static final short EVT_PLACE_USER_STATUS_CHANGE= 8005;   // The status of a user has changed
  public static final short EVT_PLACE_TEXT_RECEIVED     = 8006;   // A text was received
  public static final short EVT_PLACE_USER_CHANGE_STATUS = 8007;  // A STPlace user changed their status
  public static final short EVT_PLACE_USER_START_TYPING   = 8008; // A STPlace "Start Typing" notification was received
  public static final short EVT_PLACE_USER_STOP_TYPING   = 8009;  // A STPlace "Stop Typing" notification was received								


  public static final short EVT_USER_ADDED_TO_PRIVATE_GROUP      = 9000;
  public static final short EVT_ADD_USER_TO_PRIVATE_GROUP_FAILED = 9001;
  public static final short EVT_USER_REMOVED_FROM_PRIVATE_GROUP  = 9002;
  public static final short EVT_REMOVE_USER_FROM_PRIVATE_GROUP_FAILED = 9003;
  public static final short EVT_PRIVATE_GROUPS_RESULT = 9004;
  public static final short EVT_GET_PRIVATE_GROUPS_FAILED = 9005;
  public static final short EVT_PUBLIC_GROUPS_RESULT      = 9006;
  public static final short EVT_GET_PUBLIC_GROUPS_FAILED  = 9007;
  public static final short EVT_REMOVED_PRIVATE_GROUP     = 9008;
  public static final short EVT_REMOVE_PRIVATE_GROUP_FAILED = 9009;
  public static final short EVT_PRIVATE_GROUP_USERS_RESULT = 9010;
  public static final short EVT_PRIVATE_GROUP_USERS_FAILED = 9011;
  /**
   * Location events sit at 9100..9103; as short values these do not clash with the string activity
   * IDs "9101".."9104" below, which are a separate space.
   */
  public static final short EVT_USER_LOCATION_CHANGED     = 9100;
  public static final short EVT_USER_LOCATION_REMOVED     = 9101;
  public static final short EVT_USER_LOCATION_UNAVAILABLE = 9102;
  public static final short EVT_USER_LOCATION_FAILED      = 9103;
  public static final short EVT_GET_URL_COMPLETE          = 9200;
  public static final short EVT_GET_URL_FAILED            = 9201;
  // Fired when entering a public conference, to distinguish it
  // from a private one.
  public static final short EVT_PUBLIC_COMMUNITY = 9300;

  /**
   * 10000 still fits in a short, whose maximum is 32767.
   */
  public static final short EVT_ANNOUNCEMENT_RECEIVED   = 10000;   // System announcement received

  // Ranges
  public static final short MIN_EVT_IM                  = 3000;
  /**
   * These bounds cover 101 values each, such as 3000..3100, so each group can grow up to 3100
   * without changing checks that use them.
   */
  public static final short MAX_EVT_IM                  = 3100;
  public static final short MIN_EVT_CONF                = 4000;
  public static final short MAX_EVT_CONF                = 4100;
  public static final short MIN_EVT_PLACE               = 8000;
  public static final short MAX_EVT_PLACE               = 8100;

  // Login method IDs

  public static final String LOGIN_AS_ANON              = "anonymous";
  /**
   * These login method IDs are strings sent as they stand, so their spelling and case must match
   * what the server expects.
   */
  public static final String LOGIN_BY_PASSWORD          = "byPassword";
  public static final String LOGIN_BY_TOKEN             = "byToken";


  // modalities
  public static final String WHITE_BOARD_ACTIVITY   = "9101";
  /**
   * Activity IDs are kept as strings, and 9105 is not among them.
   */
  public static final String APP_SHARE_ACTIVITY     = "9102";
  public static final String AUDIO_ACTIVITY         = "9103";
  public static final String VIDEO_ACTIVITY         = "9104";
  public static final String CHAT_ACTIVITY          = "9106";

  // Text separator
  public static final String SEPARATOR              = ";";

  /**
   * A comma separates community entries, apart from the ";" text SEPARATOR.
   */
  public static final String        DEFAULT_COMMUNITY_SEPARATOR = ",";

  /**
   * The HTTP header name under which ConnectionInitializer sends the client version.
   */
  public static final String CLIENT_VERSION_HEADER = "Client-Version";

  }
