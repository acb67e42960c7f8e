/*
 * Implements the host side of an application-share protocol over conference tokens and channels. A
 * shared token decides who hosts. A shared control channel carries presence, viewer and drive
 * PDUs, a per-user channel receives requests addressed to this host, and private pool channels
 * carry window, mouse and flow-test data. The constructor must create the token and both channels
 * before other calls, because the methods use those fields directly and most of them only log
 * caught exceptions through Diagnostics1. Control PDUs begin with a type byte, and
 * handleChannelEvent dispatches incoming ones by that byte and by the receiving channel,
 * forwarding results to the single registered listener.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.event.STAppShareProtocolListener;
import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.STChannelPrivate;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.STToken;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as its own channel listener for the control and user channels, so incoming PDUs from both
 * arrive in handleChannelEvent and are told apart by channel ID.
 */
public class STThinProtocol
   implements STAppShareProtocol, STConferenceListener, STChannelListener
{
 //*******************************************************************************
 // CONSTANTS
 //*******************************************************************************
 public static final int MAX_CHUNK_SIZE = 4096;
 /**
  * The flow test is 1 type byte, a 4-byte update count, a 4-byte user ID, an 8-byte timestamp and
  * a 4-byte pool ID, which adds up to 21, exactly what sendFlowTest writes. MAX_CHUNK_SIZE caps
  * each data packet that transmitData sends after its header.
  */
 public static final int SIZE_OF_FLOW_TEST = 21;

 //*******************************************************************************
 // DIAGNOSTICS
 //*******************************************************************************
 private static STDiagnostics Diagnostics1 = null;
 private static STDiagnostics Diagnostics2 = null;

 //*******************************************************************************
 // MEMBER VARIABLES
 //*******************************************************************************
 private STAppShareProtocolListener Protocol_Listener = null;
 /**
  * Every token and channel is created through this conference, always with Conflet_Handle.
  */
 private STConference Conference = null;
 /**
  * Sender ID of the first host announcement seen; 0 means no remote host is known, and only while
  * it is 0 can a type 5 or 16 PDU set it.
  */
 private int Remote_Host_ID = 0;
 private STToken Host_Token = null;
 /**
  * Shared channel whose ID comes from the Channel0 property; presence, absence, viewer and drive
  * PDUs travel on it.
  */
 private STChannel Control_Channel = null;
 /**
  * Its channel ID doubles as this user's ID (see getLocalUserID), and PDUs arriving on it are
  * treated as requests addressed to this host.
  */
 private STChannel Local_Host_Channel = null;
 /**
  * Maps a boxed pool channel ID to its STChannelPrivate; createPoolChannel fills it, every pool
  * operation looks channels up here, and shutdown sets it to null.
  */
 private Hashtable Pool_Table = new Hashtable();
 /**
  * Cache of boxed user ID to that user's channel, filled lazily by getUserChannel.
  */
 private Hashtable User_Table = new Hashtable();
 private int Conflet_Handle = 0;
 
 
 //*******************************************************************************
 // DIAGNOSTICS SETUP
 //*******************************************************************************
 static {
    Diagnostics1 = STDiagnostics.createDiagnostics("STThinProtocol1");
    Diagnostics2 = STDiagnostics.createDiagnostics("STThinProtocol2");
    // Only the second channel is silenced, so its trace lines and its unknown-user-channel-PDU
    // errors stay off while Diagnostics1 warnings still appear.
    Diagnostics2.setEnabled(false);
 }


 //*******************************************************************************
 // CONSTRUCTORS
 //*******************************************************************************
 public STThinProtocol(STConference conference, STProperties conference_properties, int conflet_handle)
 {
  // An exception at any step is only logged, so fields assigned after the failing step stay null.
  try
  {
   Conference = conference;
   Conflet_Handle = conflet_handle;

   //--- setup host token conference
   Host_Token = Conference.createToken(Conflet_Handle, conference_properties.getIntProperty("Token0", 999));
   
   //--- setup control channel conference
   Control_Channel = Conference.createChannel(Conflet_Handle, conference_properties.getIntProperty("Channel0", 999));
   Control_Channel.addChannelListener(this);
   Control_Channel.join();
   
   //--- setup local host channel conference
   Local_Host_Channel = Conference.createUserChannel(Conflet_Handle);
   // The user channel gets a channel ID of its own rather than one from properties, and that ID is
   // what getLocalUserID reports.
   Local_Host_Channel.addChannelListener(this);
   Local_Host_Channel.join();
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol() ");
  }
 }
 

 //*******************************************************************************
 // PUBLIC INTERFACE TO STAPPSHAREPROTOCOL
 //*******************************************************************************
 public void addListener(STAppShareProtocolListener listener)
 {
  // Holds one listener; a second call replaces the first.
  Protocol_Listener = listener;
 }
 
    
 public void removeListener(STAppShareProtocolListener listener)
 {
  // Clears the listener whatever argument is passed.
  Protocol_Listener = null;
 }
 
 
 /**
  * Nothing to do here; all setup happens in the constructor.
  */
 public void initialize()
 {
  return;
 }

    
 public void shutdown()
 {
  try
  {

   //--- clean up all private app share pool channels
   if( Pool_Table != null )
   {
    // Each pool is disbanded before the table is dropped; because Pool_Table becomes null, a
    // second shutdown skips this block.
    Enumeration channels = Pool_Table.elements();
    while( channels.hasMoreElements() )
    {
     ((STChannelPrivate)(channels.nextElement())).disband();
    }
    Pool_Table.clear();
    Pool_Table = null;
   }
    
   if( Host_Token != null )
    Host_Token = null;
 
   if( Control_Channel != null )
   {
    // Only the listener is detached here; the channel objects are then let go by nulling the
    // references.
    Control_Channel.removeChannelListener(this);
    Control_Channel = null;
   }
   if( Local_Host_Channel != null )
   {
    Local_Host_Channel.removeChannelListener(this);
    Local_Host_Channel = null;
   }
    
   if( Conference != null )
    Conference = null;
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.shutdown() ");
  }
 }

    
 public int getLocalUserID()
 {
  // Requires that the constructor got far enough to create the user channel.
  return Local_Host_Channel.getChannelID();
 }
    

 //*****************************************
 // HOST TOKEN CONFERENCE
 //*****************************************
 public boolean isHostPresent()
 {
  boolean host_present = false;
  
  try
  {
   // Only a test() result of 2 counts as present; any other value, or an exception, gives false.
   if( Host_Token.test() == 2 )
    host_present = true;
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.isHostPresent() ");
  }
  
  return host_present;
 }
 
 
 public boolean becomeHost()
 {
  boolean become_host = false;
  
  try
  {
   // Returns true only when grab() succeeds; an exception also yields false.
   if( Host_Token.grab() )
    become_host = true;
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.becomeHost() ");
  }
  
  return become_host;
 }
 
 
 public void releaseHost()
 {
  try
  {
   Host_Token.release();
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.releaseHost() ");
  }
 }
 
 
 //*****************************************
 // CONTROL CHANNEL COMMUNICATION
 //*****************************************
 public void announceHostPresence()
 {
  // Sends type 5 on the control channel, with bytes 1 and 2 set to 2 and 1 and the last three left
  // zero; a receiver running this code turns it into processHostPresence if it has no host
  // recorded.
  byte data_buffer[] = new byte[6];
  data_buffer[0] = 5;
  data_buffer[1] = 2;
  data_buffer[2] = 1;

  try
  {
   Control_Channel.sendData((byte)2, data_buffer);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.announceHostPresence() ");
  }
 }
 

 public void announceHostAbsence()
 {
  byte data_buffer[] = new byte[1];
  // A receiver running this code handles type 6 by clearing Remote_Host_ID and calling
  // processHostAbsence.
  data_buffer[0] = 6;
    
  try
  {
   Control_Channel.sendData((byte)2, data_buffer);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.announceHostAbsence() ");
  }
 }
 
 
 //*****************************************
 // SHARE POOL CONFERENCE
 //*****************************************
 public int createPoolChannel()
 {
  // Stays 0 if creation fails, in which case nothing is stored in Pool_Table.
  int pool_channel_id = 0;
  
  try
  {
   STChannelPrivate pool_channel = Conference.createPrivateChannel(Conflet_Handle);
   pool_channel_id = pool_channel.getChannelID();

   // Keyed by the boxed ID, so later pool calls can find the channel from the int the caller kept.
   Pool_Table.put( new Integer(pool_channel_id), pool_channel );
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.createPoolChannel() ");
  }

  return pool_channel_id;
 }
 

 public void deletePoolChannel(int pool_channel_id)
 {
  STChannelPrivate pool_channel = null;
    
  try
  {
   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );
   pool_channel.disband();
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.deletePoolChannel() ");
  }
    
  // Runs outside the try, so the entry is removed even when the ID is unknown or disband throws.
  Pool_Table.remove( new Integer(pool_channel_id) );
 }
 
 
 public void expelUserFromPool(int user_id, int pool_channel_id)
 {
  STChannelPrivate pool_channel = null;
  int[] pool_member_id_array = null;
    
  try
  {
   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );

   // expelUsers takes an array; this one-element array expels just this user.
   pool_member_id_array = new int[1];
   pool_member_id_array[0] = user_id;

   pool_channel.expelUsers(pool_member_id_array);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.expelUserFromPool() ");
  }
 }
 
 
 /**
  * Returns the cached channel for user_id, creating and caching one on first use with the user ID
  * as its channel ID. It returns null if creation throws, and callers then fail inside their own
  * try.
  */
 private STChannel getUserChannel(int user_id)
 {
  Integer user_key = new Integer(user_id);
  STChannel channel = null;
  
  try
  {
   channel = (STChannel)User_Table.get(user_key);
   if( channel == null )
   {
    channel = Conference.createChannel(Conflet_Handle, user_id);
    User_Table.put(user_key, channel);
   }
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - getUserChannel() exception caught!");
  }
  
  return channel;
 }
 

 //--- appshare/conference wall-flower sync
 public void admitUserToPool(int pool_member_id, int pool_channel_id)
 {
  STChannelPrivate pool_channel = null;
  int[] pool_member_id_array = null;
  byte data_buffer[] = new byte[1];
  
  Diagnostics2.traceOutput(10, "admitUserToPool() TOP");
    
  try
  {
   // Type 16 goes to the member's own user channel before pool admission; a peer running this code
   // treats 16 on its user channel as a host announcement and records the sender if no host is
   // known.
   data_buffer[0] = 16;
   getUserChannel(pool_member_id).sendData((byte)1, data_buffer);
   
   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );

   pool_member_id_array = new int[1];
   pool_member_id_array[0] = pool_member_id;

   pool_channel.admitUsers(pool_member_id_array);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.admitUserToPool() ");
  }
  
  Diagnostics2.traceOutput(10, "admitUserToPool() BOTTOM");
 }


 //--- remote access interface
 public void syncUserToPool(int user_id, int pool_channel_id, int number_of_pool_members)
 {
  byte data_buffer[] = new byte[2];
  
  Diagnostics2.traceOutput(10, "syncUserToPool() TOP");
    
  try
  {
   data_buffer[0] = 15;
   // Narrowed to one signed byte, so 200 members arrive as -56 and 256 arrive as 0.
   data_buffer[1] = (byte)number_of_pool_members;
   
   // A receiver running this code ignores type 15 on its user channel.
   getUserChannel(user_id).sendData((byte)2, data_buffer);
   
   //--- DEBUG
   Diagnostics2.traceOutput(10, "synchronized user["+user_id+"]");
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in syncUserToPool() ");
  }
  
  Diagnostics2.traceOutput(10, "syncUserToPool() BOTTOM");
 }

 
 public void sendFlowTest(int receiving_user_id, long timestamp, int number_of_updates, int pool_channel_id)
 {
  STChannelPrivate pool_channel = null;
    
  try
  {
   // DataOutputStream writes big-endian, so an update count of 3 becomes 00 00 00 03 right after
   // the type byte 17.
   ByteArrayOutputStream bytes = new ByteArrayOutputStream(SIZE_OF_FLOW_TEST);
   DataOutputStream command_stream = new DataOutputStream(bytes);

   //--- setup flow test header
   command_stream.writeByte(17);
   command_stream.writeInt(number_of_updates);
 
   //--- send pool member id (receiving_user_id) ...
   command_stream.writeInt(receiving_user_id);
   //--- send timestamp ...
   command_stream.writeLong(timestamp);
   //--- send pool_channel_id 
   command_stream.writeInt(pool_channel_id);
   command_stream.flush();

   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );
   // Sent over the pool channel rather than a user channel. Type 17 replies that arrive on this
   // host's user channel go to processFlowResponse along with the replying member's ID.
   pool_channel.sendData((byte)1, bytes.toByteArray());
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.sendFlowTest() ");
  }
 }


 public void sendDriveInfo(boolean anything_hit, int drive_A, int drive_B, int drive_C, int drive_D)
 {
  byte data_buffer[] = new byte[6];
  // The layout is type 7, a flag byte (2 if anything_hit, else 0), then drive_A to drive_D, each
  // cut to its low 8 bits; the receiving handler treats only the value 2 as true.
  data_buffer[0] = 7;
  if( anything_hit )
   data_buffer[1] = 2;
  else
   data_buffer[1] = 0;
  data_buffer[2] = (byte)drive_A;
  data_buffer[3] = (byte)drive_B;
  data_buffer[4] = (byte)drive_C;
  data_buffer[5] = (byte)drive_D;

  try
  {
   Control_Channel.sendData((byte)2,  data_buffer);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.sendDriveInfo() ");
  }
 }


 public void transmitWindowData(int pool_channel_id, short window_handle, byte[] window_update, int pdu_length)
 {
  STChannelPrivate pool_channel = null;

  try
  {
   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );
   // An unknown pool ID gives a null channel, and the resulting failure is caught inside
   // transmitData's own handler.
   transmitData( pool_channel, window_handle, window_update, pdu_length );
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.transmitWindowData() ");
  }
 }


 public void transmitMouseData(int pool_channel_id, byte buttons, short x, short y, byte[] bitmap)
 {
  STChannelPrivate pool_channel = null;
  byte mouse_data[] = null;
  // Starts at 7, so a bitmap of n bytes gives a buffer of 6 + n, with the bitmap copied from
  // offset 6; with no bitmap the buffer is 7 bytes and the last one stays zero.
  int mouse_data_index = 7;

  try
  {
   if( bitmap != null )
    mouse_data_index += ( bitmap.length - 1 );
   
   //--- 6-byte header followed by the optional pointer bitmap
   mouse_data = new byte[mouse_data_index];
    
   //--- build header: PDU type, buttons, x and y (big-endian) ...
   mouse_data[0] = 51;
   mouse_data[1] = (byte)( buttons & 0xFF );
   // x and y are written high byte first; x = 300 (0x012C) gives the bytes 0x01 and 0x2C.
   mouse_data[2] = (byte)( x >>> 8 & 0xFF);
   mouse_data[3] = (byte)( x & 0xFF);
   mouse_data[4] = (byte)( y >>> 8 & 0xFF);
   mouse_data[5] = (byte)( y & 0xFF);
    
   //--- append pointer bitmap data ...
   if( bitmap != null )
    System.arraycopy(bitmap, 0, mouse_data, 6, bitmap.length );

   pool_channel = (STChannelPrivate)Pool_Table.get( new Integer(pool_channel_id) );
   pool_channel.sendData((byte)1, mouse_data);
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.transmitMouseData() ");
  }
 }
 

 /**
  * Sends a 6-byte header, then pdu_length bytes of window_update as 4096-byte packets plus one
  * shorter remainder, so window_update must hold at least pdu_length bytes. For pdu_length 9000
  * that is 2 full packets covering offsets 0 to 8191 and an 808-byte remainder starting at 8192.
  */
 private void transmitData(STChannel channel, short window_handle, byte[] window_update, int pdu_length)
 {
  //--- break large image data updates up into multiple data packets for
  //--- transport over the private conference channel
  int data_packets = pdu_length / MAX_CHUNK_SIZE;
  int remainder_packet = pdu_length % MAX_CHUNK_SIZE;
  int remainder_packet_array_size = 0;
  int data_packet_total = 0;
  // The header is little-endian: bytes 0 and 1 hold the window handle and bytes 2 to 5 the total
  // length, each low byte first, so a length of 9000 (0x2328) becomes 28 23 00 00.
  byte header_packet[] = new byte[6];
  byte remainder_packet_array[] = null;
  int i = 0;
  int total_length = pdu_length;
    
  //--- construct and transmit image header packet
  header_packet[5] = (byte)((total_length >> 24) & 0xFF);
  header_packet[4] = (byte)((total_length >> 16) & 0xFF);
  header_packet[3] = (byte)((total_length >> 8) & 0xFF);
  header_packet[2] = (byte)(total_length & 0xFF);
  header_packet[1] = (byte)((window_handle >> 8) & 0xFF);
  header_packet[0] = (byte)(window_handle & 0xFF);

  try
  {
   channel.sendData((byte)1, header_packet);

  //--- construct and transmit maximum length image packets
   for( i = 0 ; i < data_packets ; i++ )
   {
    // Each full packet is sent as a slice of the caller's array, given by offset and length.
    channel.sendData((byte)1, window_update, (i * MAX_CHUNK_SIZE), MAX_CHUNK_SIZE);
   }
   
   if( remainder_packet > 0 )
   {
    // Here i equals data_packets, so this is the offset just past the last full packet.
    data_packet_total = i * MAX_CHUNK_SIZE;
    //--- a 6-byte remainder is padded to 7 bytes
    if( remainder_packet == 6 )
     remainder_packet_array_size = remainder_packet + 1;
    else
     remainder_packet_array_size = remainder_packet;
    // For pdu_length 8198 (2 × 4096 + 6), this gives a 7-byte array holding the 6 copied bytes and
    // a trailing zero, so the final packet is never exactly 6 bytes, the header's length.
    remainder_packet_array = new byte[remainder_packet_array_size];
    
    // A copy is made only in the padded case; any other remainder is sent as a slice of the
    // caller's array.
    if( remainder_packet_array_size != remainder_packet )
    {
     System.arraycopy(window_update, data_packet_total, remainder_packet_array, 0, remainder_packet);

     channel.sendData((byte)1, remainder_packet_array);

     //--- DEBUG
     Diagnostics1.notifyOutput(10, "transmitData() pdu_length["+pdu_length+"] TUB adjustment required.");
    }
    else
     channel.sendData((byte)1, window_update, data_packet_total, remainder_packet);
   }
  }
  catch(Exception e)
  {
   Diagnostics1.warningOutput("Warning - " + "exception caught in appshare.host.STThinProtocol.transmitData() ");
  }
 }


 //*******************************************************************************
 // EVENT HANDLERS
 //*******************************************************************************
 public void handleChannelEvent(STChannelEvent e)
 { 
  int user_id = 0;
  int event_type = e.getEventType();
  STChannelData channel_data = null;
  STChannel receiving_channel = null;
  byte[] received_data = null;
  int index = 1;
  byte major_version;
  byte minor_version;
  byte pooling_preferences;
  byte driver_version_length;
  boolean received_drive_information;

  // Only event 303, which carries data, is handled; the receiving channel's ID decides whether
  // byte 0 is read as a user-channel request or as a control-channel PDU.
  switch( event_type )
  {
   case 303:
    channel_data = e.getChannelData();
    receiving_channel = channel_data.getReceivingChannel();
    received_data = channel_data.getData();
     
    //--- check local host channel ...
    if( receiving_channel.getChannelID() == Local_Host_Channel.getChannelID() )
    {
     //--- process user requests from share pool members
     switch (received_data[0])
     {
      case 9:
       Diagnostics2.traceOutput(10, "POOL_JOINED_INDICATION pre-call");
       Protocol_Listener.processJoinConfirm(channel_data.getSenderId());
       Diagnostics2.traceOutput(10, "POOL_JOINED_INDICATION post-call");
       break;
      
      case 15:
       break;
      
      case 2:
       // The whole PDU, type byte included, is passed on.
       Protocol_Listener.processRemoteControl(channel_data.getData());
       break;
      
      case 16:
       // As with type 5 on the control channel, only the first announcement made while no host is
       // recorded is accepted; later ones are ignored until type 6 or a detach clears the ID.
       if( Remote_Host_ID == 0 )
       {
        Remote_Host_ID = channel_data.getSenderId();
        Protocol_Listener.processHostPresence(Remote_Host_ID);
       }
       break;
       
      case 17:
       Protocol_Listener.processFlowResponse(channel_data.getData(), channel_data.getSenderId());
       break;
       
      default:
       Diagnostics2.errorOutput("appshare.host.protocol - unknown host channel PDU " + received_data[0]);
       break;
     }
    }
    
    //--- check control channel ...
    else if( receiving_channel.getChannelID() == Control_Channel.getChannelID() )
    {
     switch (received_data[0])
     {
      case 5:
       if( Remote_Host_ID == 0 )
       {
        Remote_Host_ID = channel_data.getSenderId();
        Protocol_Listener.processHostPresence(Remote_Host_ID);
       }
       break;
      
      case 6:
       // The ID is cleared before the listener is told, and the absence is reported with the
       // sender's ID rather than the stored one.
       Remote_Host_ID = 0;
       Protocol_Listener.processHostAbsence(channel_data.getSenderId());
       break;
      
      // Every read is bounds-checked, so fields missing from a short PDU stay 0. Byte 1 is a
      // length L read unsigned, the L driver-version bytes after it are skipped, and then come
      // major, minor and pooling; for L = 3, major is byte 5, minor byte 6 and pooling byte 7.
      case 4:
       major_version = 0;
       minor_version = 0;
       pooling_preferences = 0;
       driver_version_length = 0;
       
       //--- get user_id from channel_data
       user_id = channel_data.getSenderId();

       //--- get driver_version_length
       if( received_data.length > index )
        driver_version_length = received_data[index];

       //--- get major_version
       index += ( (driver_version_length & 0xFF) + 1 );
       if( received_data.length > index )
        major_version = received_data[index++];

       //--- get minor_version
       if( received_data.length > index )
        minor_version = received_data[index++];

       //--- get pooling preferences
       if( received_data.length > index )
        pooling_preferences = received_data[index++];

       Diagnostics2.traceOutput(10, "user["+user_id+"] version["+major_version+"."+minor_version+"] pooling_pref["+pooling_preferences+"]");
       Protocol_Listener.processViewerPresence(user_id, major_version, minor_version, pooling_preferences);
       break;
       
      case 7:
       // Mirrors sendDriveInfo's flag byte: only the value 2 counts as true.
       received_drive_information = (received_data[1] == 2) ? true:false;
       Protocol_Listener.processDriveInfo(received_drive_information);
       break;
       
      default:
       Diagnostics1.errorOutput("appshare.host.protocol - unknown control channel PDU " + received_data[0]);
       break;
     }
    }
    break;
    
   default:
    //--- no action
    break;
  }
 }
 
 
 public void handleConferenceEvent(STConferenceEvent e)
 {
  int event_type = e.getEventType();

  switch( event_type )
  {
   // Event 202 reports a detached user: the recorded remote host gets processHostAbsence and the
   // ID is cleared, while any other user is reported as a departing viewer.
   case 202:
    if( Remote_Host_ID == e.getDetachedUserId())
    {
     Protocol_Listener.processHostAbsence(Remote_Host_ID);
     Remote_Host_ID = 0;
    }
    else
     Protocol_Listener.processViewerAbsence(e.getDetachedUserId());
    break;
   
   default :
    //--- no action
    break;
  }
 }
}
