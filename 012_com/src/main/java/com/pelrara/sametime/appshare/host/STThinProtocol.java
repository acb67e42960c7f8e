/*
 * Runs the host side of an application-sharing session over conference channels. A token settles
 * which participant hosts. A shared control channel carries host announcements, drive info and
 * viewer presence. The local user channel receives replies, and a table of private pool channels
 * carries window, mouse and flow-test PDUs to viewers. Outbound methods build small byte PDUs
 * whose first byte gives the message type and send them on one of these channels; inbound channel
 * and conference events are decoded by the channel they arrived on and forwarded to the one
 * registered listener. The constructor must create the token and channels before other calls, and
 * Remote_Host_ID is shared by the announcement, departure and detach paths.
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
 * Registers itself as listener on the two channels it joins and handles conference events. Channel
 * and token calls sit in try blocks that log a warning and swallow the exception, so failures
 * appear as default returns (false or 0) rather than thrown errors.
 */
public class STThinProtocol implements STAppShareProtocol, STConferenceListener, STChannelListener
{
  /**
   * Largest slice of a window PDU that transmitData passes to one sendData call; longer PDUs go
   * out as full slices of this size plus one shorter remainder.
   */
  public static final int MAX_CHUNK_SIZE = 4096;

  /**
   * Byte length of a flow-test PDU as sendFlowTest writes it: 1 type byte + three 4-byte ints +
   * one 8-byte long = 21.
   */
  public static final int SIZE_OF_FLOW_TEST = 21;

  /**
   * Diagnostics1 carries warnings and control-channel errors; Diagnostics2 carries the TOP/BOTTOM
   * trace lines and host-channel errors, and the static block below disables it.
   */
  private static STDiagnostics Diagnostics1 = null;
  private static STDiagnostics Diagnostics2 = null;

  /**
   * Sender id of the participant currently taken as remote host; 0 means none is known. Only while
   * it is 0 can a host announcement (control channel) or a type-16 PDU (local channel) set it, so
   * the first announcer is kept until a departure PDU or that user's detach resets it.
   */
  private int Remote_Host_ID = 0;

  private STAppShareProtocolListener Protocol_Listener = null;
  private STConference               Conference        = null;

  private STToken Host_Token           = null;

  private STChannel   Control_Channel    = null;
  private STChannel   Local_Host_Channel = null;

  // lookup table for pool channels: key is the channel ID and the value is STChannelPrivate
  private Hashtable Pool_Table = new Hashtable();

  // lookup table for user channel: key is user id (Integer), value is STChannel
  private Hashtable User_Table = new Hashtable();

  /**
   * Passed unchanged to every createToken, createChannel, createUserChannel and
   * createPrivateChannel call made here.
   */
  private int Conflet_Handle = 0;

  static
  {
    Diagnostics1 = STDiagnostics.createDiagnostics("STThinProtocol1");
    Diagnostics2 = STDiagnostics.createDiagnostics("STThinProtocol2");
    Diagnostics2.setEnabled(false);
  }

  /**
   * Creates the token and control channel from the "Token0" and "Channel0" properties (999 when
   * absent), then the local user channel. Each channel gets this object as listener before join,
   * so data arriving just after joining already reaches handleChannelEvent. If any step throws,
   * the warning is logged and every later field stays null.
   */
  public STThinProtocol(STConference conference,
                        STProperties properties,
                        int conflet_handle)
  {
    try
      {
        this.Conference  = conference;
        this.Conflet_Handle = conflet_handle;

        // create the token
        this.Host_Token = this.Conference.createToken(this.Conflet_Handle, properties.getIntProperty("Token0", 999));

        // create the control channel
        this.Control_Channel = this.Conference.createChannel(this.Conflet_Handle, properties.getIntProperty("Channel0", 999));
        this.Control_Channel.addChannelListener(this);
        this.Control_Channel.join();

        // create the local channel
        this.Local_Host_Channel = this.Conference.createUserChannel(this.Conflet_Handle);
        this.Local_Host_Channel.addChannelListener(this);
        this.Local_Host_Channel.join();
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol() ");
      }
  }

  /**
   * Only one listener is held; a second call replaces the first. Inbound events are forwarded to
   * it without a null check, so it must be set before channel data or conference events arrive.
   */
  public void addListener(STAppShareProtocolListener listener)
  {
    this.Protocol_Listener = listener;
  }

  /**
   * Clears the single listener whatever argument is passed, even one that was never added.
   */
  public void removeListener(STAppShareProtocolListener listener)
  {
    this.Protocol_Listener = null;
  }

  public void initialize()
  {
    // nothing is done here - implementation required by interface
  }

  /**
   * Disbands each pool channel and empties the table, then drops the token and both channel
   * references after removing this as their listener. Pool_Table ends up null, so pool-channel
   * calls made after shutdown end in exceptions.
   */
  public void shutdown()
  {
    try
      {
        if (this.Pool_Table != null)
          {
            Enumeration e = this.Pool_Table.elements();
            while (e.hasMoreElements())
              {
                STChannelPrivate channel = (STChannelPrivate)e.nextElement();
                channel.disband();
                channel = null;
              }
            this.Pool_Table.clear();
            this.Pool_Table = null;
          }

        if (this.Host_Token != null)
          this.Host_Token = null;

        if (this.Control_Channel != null)
          {
            this.Control_Channel.removeChannelListener(this);
            this.Control_Channel = null;
          }

        if (this.Local_Host_Channel != null)
          {
            this.Local_Host_Channel.removeChannelListener(this);
            this.Local_Host_Channel = null;
          }

        if (this.Conference != null)
          this.Conference = null;
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.shutdown() ");
      }
  }

  /**
   * The local participant's id is the id of its own user channel; this throws if construction
   * failed before that channel existed.
   */
  public int getLocalUserID()
  {
    return this.Local_Host_Channel.getChannelID();
  }

  /**
   * True only when Host_Token.test() returns 2; any other value, or an exception, gives false.
   */
  public boolean isHostPresent()
  {
    boolean result = false;
    try
      {
        if (this.Host_Token.test() == 2)
          {
            result = true;
          }
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.isHostPresent() ");
      }
    return result;
  }

  /**
   * Returns grab()'s outcome, or false when the call throws; releaseHost below gives the token
   * back.
   */
  public boolean becomeHost()
  {
    boolean result = false;
    try
      {
        if (this.Host_Token.grab())
          result = true;
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.becomeHost() ");
      }
    return result;
  }

  public void releaseHost()
  {
    try
      {
        this.Host_Token.release();
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.releaseHost() ");
      }
  }

  public void announceHostPresence()
  {
    // Six-byte PDU: type 5, then bytes 2 and 1, the last three left 0. The control-channel handler
    // reads only byte 0 and takes the sender id as host.
    byte[] pdu = new byte[6];
    pdu[0] = 5; // host announcement
    pdu[1] = 2;
    pdu[2] = 1;
    try
      {
        this.Control_Channel.sendData((byte)2, pdu);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.announceHostPresence() ");
      }
  }

  public void announceHostAbsence()
  {
    // One-byte type-6 PDU; on the control channel the receiver sets Remote_Host_ID to 0 and
    // reports host absence for the sender.
    byte[] pdu = new byte[1];
    pdu[0] = 6; // host departure
    try
      {
        this.Control_Channel.sendData((byte)2, pdu);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.announceHostAbsence() ");
      }
  }

  /**
   * Stores the new private channel in Pool_Table under its own id and returns that id, which later
   * pool calls use as their key. If creation throws, 0 is returned and nothing is stored.
   */
  public int createPoolChannel()
  {
    int result = 0;
    try
      {
        STChannelPrivate channel = this.Conference.createPrivateChannel(this.Conflet_Handle);
        result = channel.getChannelID();
        this.Pool_Table.put(new Integer(result), channel);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.createPoolChannel() ");
      }
    return result;
  }

  public void deletePoolChannel(int channel_id)
  {
    STChannelPrivate channel = null;
    try
      {
        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(channel_id));
        channel.disband();
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.deletePoolChannel() ");
      }

    // Outside the try, so the entry is dropped even when the id is unknown or disband throws.
    this.Pool_Table.remove(new Integer(channel_id));
  }

  /**
   * An unknown pool_id gives a null channel; the resulting NullPointerException is caught and
   * logged, and nobody is expelled.
   */
  public void expelUserFromPool(int user_id, int pool_id)
  {
    STChannelPrivate channel = null;
    int[] users = null;
    try
      {
        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(pool_id));
        users = new int[1];
        users[0] = user_id;
        channel.expelUsers(users);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.expelUserFromPool() ");
      }
  }

  /**
   * Caches one channel per user id, created on first use with the user id as channel number;
   * unlike the two channels from the constructor, it is neither joined nor given a listener. If
   * creation throws, null is returned and nothing is cached, so the caller's sendData throws
   * inside the caller's own try.
   */
  private STChannel getUserChannel(int user_id)
  {
    STChannel user_channel = null;

    // create a key for the lookup
    Integer key = new Integer(user_id);
    try // if it is in the table, this call will not block
      {
        user_channel = (STChannel)this.User_Table.get(key);
        if (user_channel == null)
          {
            user_channel = this.Conference.createChannel(this.Conflet_Handle, user_id);
            this.User_Table.put(key, user_channel);
          }
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - getUserChannel() exception caught!");
      }
    return user_channel;
  }

  public void admitUserToPool(int user_id, int pool_id)
  {
    STChannelPrivate channel = null;
    STChannel private_channel = null;
    int[] users = null;
    byte[] pdu = new byte[1];

    Diagnostics2.traceOutput(10, "admitUserToPool() TOP");
    try
      {
        // send indication PDU on the user's channel
        pdu[0] = 16;
        // This type-16 PDU goes out before admission. A receiver handles 16 on its local channel
        // like a host announcement. If this send throws, admitUsers is skipped.
        this.getUserChannel(user_id).sendData((byte)1, pdu);

        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(pool_id));
        users = new int[1];
        users[0] = user_id;
        channel.admitUsers(users);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.admitUserToPool() ");
      }
    Diagnostics2.traceOutput(10, "admitUserToPool() BOTTOM");
  }

  public void syncUserToPool(int user_id,
                             int pool_id,
                             int key_frame_number)
  {
    STChannel private_channel = null;
    byte[] pdu = new byte[2];

    Diagnostics2.traceOutput(10, "syncUserToPool() TOP");
    try
      {
        // send synchronization message on unique channel
        pdu[0] = 15;
        // Only the low 8 bits of key_frame_number fit: 300 is sent as 44 (300 − 256).
        pdu[1] = (byte)key_frame_number;
        this.getUserChannel(user_id).sendData((byte)2, pdu);
        Diagnostics2.traceOutput(10, "synchronized user["+user_id+"]");
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "syncUserToPool() ");
      }
    Diagnostics2.traceOutput(10, "syncUserToPool() BOTTOM");
  }

  public void sendFlowTest(int originator_id,
                           long original_timestamp,
                           int seq_number,
                           int poolchan_number)
  {
    STChannelPrivate channel = null;
    try
      {
        // EndianSafe - DataOutputStream is Big Endian, so all is well.
        ByteArrayOutputStream byte_stream = new ByteArrayOutputStream(SIZE_OF_FLOW_TEST);
        DataOutputStream data_out = new DataOutputStream(byte_stream);
        // Big-endian layout: type 17 at byte 0, seq_number at 1–4, originator_id at 5–8, timestamp
        // at 9–16, pool channel number at 17–20. Type 17 received on the local channel goes to
        // processFlowResponse as raw bytes with the sender id.
        data_out.writeByte(17);
        data_out.writeInt(seq_number);
        data_out.writeInt(originator_id);
        data_out.writeLong(original_timestamp);
        data_out.writeInt(poolchan_number);
        data_out.flush();

        // retrieve the channel
        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(poolchan_number));
        channel.sendData((byte)1, byte_stream.toByteArray());
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.sendFlowTest() ");
      }
  }

  public void sendDriveInfo(boolean afs_available,
                            int  drive_A,
                            int  drive_B,
                            int  drive_C,
                            int  drive_D)
  {
    byte[] pdu = new byte[6];
    pdu[0] = 7; // drive info
    // Byte 1 is 2 when afs_available, else 0, matching the receiver's pdu[1] == 2 test; each drive
    // value keeps only its low 8 bits.
    if (afs_available)
      pdu[1] = 2;
    else
      pdu[1] = 0x0;
    pdu[2] = (byte)drive_A;
    pdu[3] = (byte)drive_B;
    pdu[4] = (byte)drive_C;
    pdu[5] = (byte)drive_D;
    try
      {
        this.Control_Channel.sendData((byte)2, pdu);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.sendDriveInfo() ");
      }
  }

  public void transmitWindowData(int poolchan_number,
                                 short update_type,
                                 byte[] pdu,
                                 int   pdu_length)
  {
    STChannelPrivate channel = null;
    try
      {
        // A missing pool channel is passed on as null and fails inside transmitData's own try,
        // where the warning is logged.
        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(poolchan_number));
        this.transmitData((STChannel)channel, update_type, pdu, pdu_length);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.transmitWindowData() ");
      }
  }

  public void transmitMouseData(int poolchan_number,
                                byte update_type,
                                short x,
                                short y,
                                byte[] data)
  {
    STChannelPrivate channel = null;
    byte[] pdu = null;

    // Six fixed bytes plus data; with no data the length stays 7, so one zero byte follows y.
    int default_length = 7;

    try
      {
        if (data != null)
          default_length = 6 + data.length;

        pdu = new byte[default_length];

        pdu[0] = 51;
        pdu[1] = (byte)(update_type & 0xff);
        // Constant big endian - the following inserts x = 2 bytes into the pdu
        pdu[2] = (byte)((x >>> 8) & 0xff);
        pdu[3] = (byte)(x & 0xff);

        // Constant big endian - the following inserts y = 2 bytes into the pdu
        pdu[4] = (byte)((y >>> 8) & 0xff);
        pdu[5] = (byte)(y & 0xff);

        if (data != null)
          System.arraycopy(data, 0, pdu, 6, data.length);

        channel = (STChannelPrivate)this.Pool_Table.get(new Integer(poolchan_number));
        channel.sendData((byte)1, pdu);
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.transmitMouseData() ");
      }
  }

  /**
   * Sends a 6-byte little-endian header first: update type in bytes 0–1, total length in bytes
   * 2–5. The first pdu_length bytes of pdu follow in MAX_CHUNK_SIZE slices, in order, on the same
   * channel. Example: pdu_length 10000 (0x2710) gives header[2] = 0x10 and header[3] = 0x27, then
   * two 4096-byte slices and a final 1808-byte slice.
   */
  private void transmitData(STChannel channel,
                            short update_type,
                            byte[] pdu,
                            int pdu_length)
  {
    int base_offset = 0;
    int data_sent = 0;
    int data_to_send = 0;
    int buffers_to_send = 0;
    byte[] mds_header;

    // number of steady-state buffers to send
    buffers_to_send = pdu_length / MAX_CHUNK_SIZE;
    // number of extra bytes to send after steady-state send
    data_to_send = pdu_length % MAX_CHUNK_SIZE;

    // Header is 6 bytes, little-endian
    mds_header = new byte[6];
    mds_header[5] = (byte)(pdu_length >> 24 & 0xff);
    mds_header[4] = (byte)(pdu_length >> 16 & 0xff);
    mds_header[3] = (byte)(pdu_length >> 8 & 0xff);
    mds_header[2] = (byte)(pdu_length & 0xff);

    mds_header[1] = (byte)(update_type >> 8 & 0xff);
    mds_header[0] = (byte)(update_type & 0xff);

    try
      {
        channel.sendData((byte)1, mds_header);
        int i;
        for (i = 0; i < buffers_to_send; i++)
          {
            channel.sendData((byte)1,
                             pdu,
                             i * MAX_CHUNK_SIZE,
                             MAX_CHUNK_SIZE);
          }

        if (data_to_send > 0)
          {
            // After the loop, i equals buffers_to_send, so this is the first byte after the full
            // slices.
            int final_offset = i * MAX_CHUNK_SIZE;

            // BEGIN - TUB adjustment for final STD_PDU

            if (data_to_send == 6)
              {
                // A remainder of exactly 6 bytes is copied into a 7-byte array and sent with one
                // trailing zero, so the last send is 7 bytes rather than the header's length of 6.
                // Example: pdu_length 8198 = 2 × 4096 + 6 takes this branch.
                byte[] temp = new byte[7];
                System.arraycopy(pdu, final_offset, temp, 0, 6);
                channel.sendData((byte)1, temp);

                Diagnostics1.notifyOutput(10, "transmitData() pdu_length["+pdu_length+"] TUB adjustment required.");
              }
            else
              channel.sendData((byte)1,
                               pdu,
                               final_offset,
                               data_to_send);

            // END - TUB adjustment for final STD_PDU
          }
      }
    catch (Exception e)
      {
        Diagnostics1.warningOutput("Warning - exception caught in "
                                   + "appshare.host.STThinProtocol.transmitData() ");
      }
  }

  /**
   * Handles only type-303 events. A PDU is routed first by the channel it arrived on (local host
   * channel or control channel), then by its first byte. An empty PDU makes pdu[0] throw, and
   * nothing here catches that.
   */
  public void handleChannelEvent(STChannelEvent event)
  {
    STChannelData data = null;
    STChannel orig_channel = null;

    byte[] pdu = null;
    int remote_id = 0;

    switch (event.getEventType())
      {
        case 303: // channel data
          {
            data = event.getChannelData();
            orig_channel = data.getReceivingChannel();
            pdu = data.getData();
            if (orig_channel.getChannelID() == this.Local_Host_Channel.getChannelID())
              {
                switch (pdu[0])
                  {
                    case 9: // pool joined indication
                      {
                        Diagnostics2.traceOutput(10, "POOL_JOINED_INDICATION pre-call");
                        this.Protocol_Listener.processJoinConfirm(data.getSenderId());
                        Diagnostics2.traceOutput(10, "POOL_JOINED_INDICATION post-call");
                      }
                      break;
                    case 15: // synchronize
                      break;
                    case 16:
                      {
                        // While no host is known, the first sender of 16 becomes host; later ones
                        // are ignored until the id is reset.
                        if (this.Remote_Host_ID == 0)
                          {
                            this.Remote_Host_ID = data.getSenderId();
                            this.Protocol_Listener.processHostPresence(this.Remote_Host_ID);
                          }
                      }
                      break;
                    case 2: // remote control
                      {
                        // The whole PDU, type byte included, is handed to the listener;
                        // processFlowResponse below gets it the same way.
                        this.Protocol_Listener.processRemoteControl(data.getData());
                      }
                      break;
                    case 17: // flow test
                      {
                        this.Protocol_Listener.processFlowResponse(data.getData(),
                                                                   data.getSenderId());
                      }
                      break;
                    default:
                    {
                        Diagnostics2.errorOutput("appshare.host.protocol - unknown host channel PDU "+pdu[0]);
                    }
                  }
              }

            else if (orig_channel.getChannelID() == this.Control_Channel.getChannelID())
              {
                switch (pdu[(int)0])
                  {
                    case 6: // host departure
                      {
                        // Reset before notifying, so the next host announcement or type-16 PDU can
                        // set a new host.
                        this.Remote_Host_ID = 0;
                        this.Protocol_Listener.processHostAbsence(data.getSenderId());
                      }
                      break;
                    case 5: // host announcement
                      {
                        if (this.Remote_Host_ID == 0)
                          {
                            this.Remote_Host_ID = data.getSenderId();
                            this.Protocol_Listener.processHostPresence(this.Remote_Host_ID);
                          }
                      }
                      break;
                    case 7: // drive info
                      {
                        // Reports true only when byte 1 equals 2, as sendDriveInfo writes it.
                        this.Protocol_Listener.processDriveInfo((pdu[1] == 2));
                      }
                      break;
                    case 4: // viewer presence
                      {
                        byte version_major = 0;
                        byte version_minor = 0;
                        byte pooling_preference = 0;
                        remote_id = data.getSenderId();

                        // get protocol version and pooling support

                        // VERSION_LOCATION
                        int pdu_length = pdu.length;
                        // Byte 1 is a length d of a block to skip, so the version fields start at
                        // offset d + 2; masking with 0xFF keeps d in 0–255. Example: bytes 4, 3,
                        // x, x, x, 2, 1, 1 give d = 3, offset 5, version 2.1 and pooling
                        // preference 1. Fields past the PDU's end stay 0, and a one-byte PDU reads
                        // d as 0.
                        int offset = 1;

                        byte d = 0;

                        if (pdu_length > offset)
                          d = pdu[offset];

                        // SuperPDU sense
                        offset = offset + ((d & 0xFF) + 1);

                        if (pdu_length > offset)
                          version_major = pdu[offset++];
                        if (pdu_length > offset)
                          version_minor = pdu[offset++];
                        if (pdu_length > offset)
                          pooling_preference = pdu[offset++];

                        Diagnostics2.traceOutput(10, "user["+remote_id+"] version["+version_major+"."+version_minor+"] pooling_pref["+pooling_preference+"]");

                        this.Protocol_Listener.processViewerPresence(remote_id,
                                                                     version_major,
                                                                     version_minor,
                                                                     pooling_preference);
                      }
                      break;
                    default:
                    {
                        Diagnostics1.errorOutput("appshare.host.protocol - unknown control channel PDU "+pdu[0]);
                    }
                  }
              }
          }
        break;
      }
  }

  public void handleConferenceEvent(STConferenceEvent event)
  {
    switch (event.getEventType())
      {
      case 202: // user detached
        {
          // A detach of the tracked host reports host absence and clears the id. Any other
          // detached id is reported as viewer absence; other event types are ignored.
          if (this.Remote_Host_ID == event.getDetachedUserId())
            {
              this.Protocol_Listener.processHostAbsence(this.Remote_Host_ID);
              this.Remote_Host_ID = 0;
            }
          else
            this.Protocol_Listener.processViewerAbsence(event.getDetachedUserId());
        }
        break;
      default:
        break;
      }
  }
}
