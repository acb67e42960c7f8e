package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.appshare.host.stream.FrameSink;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.ConferenceToken;
import com.pelrara.sametime.conference.PrivateChannel;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.STProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The host's share protocol on a conference: the host token, the control channel every viewer
 * joins, the host's own user channel, and one private channel per update pool that the viewers in
 * the pool are admitted to. Window data is sent on the pool channels, in chunks of MAX_CHUNK_SIZE
 * after a six-byte header.
 */
public class ThinProtocol implements HostProtocol, ChannelEventListener {
  /**
   * Window data is cut into chunks of this many bytes: a 10000-byte update goes as 4096, 4096 and
   * 1808.
   */
  public static final int MAX_CHUNK_SIZE = 4096;

  private static Diagnostic log = Diagnostic.getDiagnostic("ThinProtocol");

  private FrameSink sink = null;
  private ConferenceManager conference = null;
  private int conflet = 0;
  private int remoteHost = 0;
  private ConferenceToken hostToken = null;
  private Channel controlChannel = null;
  private Channel hostChannel = null;
  private Hashtable pools = new Hashtable();
  private Hashtable users = new Hashtable();

  public ThinProtocol(ConferenceManager conference, STProperties properties, int conflet) {
    this.conference = conference;
    this.conflet = conflet;
    try {
      // Token and control channel ids come from the properties, 999 when absent.
      hostToken = conference.getConfletHandle(conflet, properties.getIntProperty("Token0", 999));
      controlChannel = conference.getChannelAt(conflet, properties.getIntProperty("Channel0", 999));
      controlChannel.addMember(this);
      controlChannel.join();
      hostChannel = conference.getChannel(conflet);
      hostChannel.addMember(this);
      hostChannel.join();
    } catch (Exception e) {
      // A failure is only logged; fields set before it keep their values, later ones stay null.
      log.error("ThinProtocol", e);
    }
  }

  public void registerListener(FrameSink sink) {
    this.sink = sink;
  }

  public void unregisterListener(FrameSink sink) {
    // The argument is not compared: whatever sink is registered is dropped.
    this.sink = null;
  }

  public void close() {
  }

  /** Disbands the pool channels and lets go of the channels and the conference. */
  public void reset() {
    try {
      // Each pool channel is terminated before the map is cleared.
      Enumeration channels = pools.elements();
      while (channels.hasMoreElements()) {
        ((PrivateChannel) channels.nextElement()).terminate();
      }
      pools.clear();
      if (controlChannel != null) controlChannel.removeMember(this);
      if (hostChannel != null) hostChannel.removeMember(this);
    } catch (Exception e) {
      log.error("reset", e);
    }
    // These are cleared even when a step above failed.
    hostToken = null;
    controlChannel = null;
    hostChannel = null;
    conference = null;
  }

  /** The host's own user id. */
  public int getState() {
    // Needs the host channel the constructor joined.
    return hostChannel.getId();
  }

  /** Whether another user holds the host token. */
  public boolean isConnected() {
    try {
      return hostToken.queryState() == 2;
    } catch (Exception e) {
      log.error("isConnected", e);
      // An error counts as not connected.
      return false;
    }
  }

  /** Grabs the host token; true if this user now holds it. */
  public boolean isReady() {
    try {
      return hostToken.requestResume();
    } catch (Exception e) {
      log.error("isReady", e);
      return false;
    }
  }

  /** Tells the viewers that the host stopped sharing. */
  public void flush() {
    // Code 6; on the control channel it also clears remoteHost in onChannelEvent.
    sendControl(new byte[] {6});
  }

  /** Tells the viewers that the host shares. */
  public void stop() {
    // Code 5; onChannelEvent takes the sender of 5 as the remote host when none is set.
    sendControl(new byte[] {5, 2, 1, 0, 0, 0});
  }

  /** Releases the host token. */
  public void start() {
    try {
      hostToken.waitForDone();
    } catch (Exception e) {
      log.error("start", e);
    }
  }

  /** Convenes a new pool channel and returns its id. */
  public int getResult() {
    try {
      PrivateChannel pool = conference.getChannelGroup(conflet);
      // Pools are kept by id so sendCode, setOption and the send methods can find them.
      pools.put(new Integer(pool.getId()), pool);
      return pool.getId();
    } catch (Exception e) {
      log.error("getResult", e);
      // 0 on failure, with no pool kept.
      return 0;
    }
  }

  /** Disbands a pool channel. */
  public void sendCode(int pool) {
    // An unknown pool id ends in the catch and is only logged.
    try {
      ((PrivateChannel) pools.remove(new Integer(pool))).terminate();
    } catch (Exception e) {
      log.error("sendCode", e);
    }
  }

  /** Expels a viewer from a pool. */
  public void setOption(int user, int pool) {
    // An unknown pool id ends in the catch and is only logged.
    try {
      ((PrivateChannel) pools.get(new Integer(pool))).sendToGroup(new int[] {user});
    } catch (Exception e) {
      log.error("setOption", e);
    }
  }

  /** Admits a viewer to a pool after sending it the startup signal. */
  public void sendPair(int user, int pool) {
    try {
      // The startup signal 16 goes on the viewer's own channel before it is admitted to the pool.
      getUserChannel(user).sendData((byte) 1, new byte[] {16});
      ((PrivateChannel) pools.get(new Integer(pool))).sendToUsers(new int[] {user});
    } catch (Exception e) {
      log.error("sendPair", e);
    }
  }

  /** Tells a viewer which pool its data now comes from (0 fast, 1 slow). */
  public void sendCommand(int user, int pool, int kind) {
    try {
      // kind follows the command code 15 as a single byte.
      getUserChannel(user).sendData((byte) 2, new byte[] {15, (byte) kind});
    } catch (Exception e) {
      log.error("sendCommand", e);
    }
  }

  /** Sends a flow test to a pool. */
  public void sendLongData(int user, long timestamp, int updates, int pool) {
    try {
      // 21 bytes: code 1, updates 4, user 4, timestamp 8, pool 4.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(21);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(17);
      out.writeInt(updates);
      out.writeInt(user);
      out.writeLong(timestamp);
      out.writeInt(pool);
      out.flush();
      ((Channel) pools.get(new Integer(pool))).sendData((byte) 1, bytes.toByteArray());
    } catch (Exception e) {
      log.error("sendLongData", e);
    }
  }

  /** Sends a window update to a pool: the header, then the data in chunks. */
  public void sendData(int pool, short window, byte[] update, int length) {
    // An unknown pool leaves channel null, and the sends below end in the catch.
    Channel channel = (Channel) pools.get(new Integer(pool));
    // Window as two bytes, then length as four, low byte first: window 3 and length 5000 give 03
    // 00 88 13 00 00.
    byte[] header = new byte[6];
    header[0] = (byte) window;
    header[1] = (byte) (window >> 8);
    header[2] = (byte) length;
    header[3] = (byte) (length >> 8);
    header[4] = (byte) (length >> 16);
    header[5] = (byte) (length >> 24);
    try {
      channel.sendData((byte) 1, header);
      int sent = 0;
      // Full chunks only; the loop stops once fewer than MAX_CHUNK_SIZE bytes remain.
      for (; sent + MAX_CHUNK_SIZE <= length; sent += MAX_CHUNK_SIZE) {
        channel.sendDataSegment((byte) 1, update, sent, MAX_CHUNK_SIZE);
      }
      // When length is an exact multiple of MAX_CHUNK_SIZE, no last chunk is sent.
      if (sent < length) {
        // a last chunk of six bytes would read as a header: it goes one byte longer
        byte[] last = new byte[length - sent == 6 ? 7 : length - sent];
        // Only the remaining bytes are copied, so a padded seven-byte chunk ends in a zero.
        System.arraycopy(update, sent, last, 0, length - sent);
        channel.sendData((byte) 1, last);
      }
    } catch (Exception e) {
      log.error("sendData", e);
    }
  }

  /** Sends the mouse position, buttons and pointer picture to a pool. */
  public void sendInput(int pool, byte buttons, short x, short y, byte[] bitmap) {
    // Without a bitmap the message is seven bytes, the last zero; with one, six bytes and then the
    // bitmap.
    byte[] data = new byte[bitmap == null ? 7 : 6 + bitmap.length];
    data[0] = CMD_MOUSE_EVENT;
    data[1] = buttons;
    // Coordinates go high byte first, unlike the low-byte-first window header.
    data[2] = (byte) (x >> 8);
    data[3] = (byte) x;
    data[4] = (byte) (y >> 8);
    data[5] = (byte) y;
    if (bitmap != null) System.arraycopy(bitmap, 0, data, 6, bitmap.length);
    try {
      ((Channel) pools.get(new Integer(pool))).sendData((byte) 1, data);
    } catch (Exception e) {
      log.error("sendInput", e);
    }
  }

  /** Sends whether remote control is allowed and the host's keyboard to the viewers. */
  public void sendWindowState(boolean enabled, int first, int second, int third, int fourth) {
    // Enabled goes as 2 and disabled as 0; onChannelEvent tests the same byte for 2.
    sendControl(new byte[] {7, (byte) (enabled ? 2 : 0), (byte) first, (byte) second, (byte) third, (byte) fourth});
  }

  private void sendControl(byte[] data) {
    try {
      controlChannel.sendData((byte) 2, data);
    } catch (Exception e) {
      log.error("sendControl", e);
    }
  }

  /**
   * Synchronized so two callers for one user do not both fetch and store a channel; each user's
   * channel is fetched once and kept.
   */
  private synchronized Channel getUserChannel(int user) throws Exception {
    Channel channel = (Channel) users.get(new Integer(user));
    if (channel == null) {
      channel = conference.getChannelAt(conflet, user);
      users.put(new Integer(user), channel);
    }
    return channel;
  }

  /** Passes what viewers send on the host's channel and the control channel to the listener. */
  public void onChannelEvent(ChannelEvent e) {
    ChannelDataEvent packet = e.getPacket();
    // Events with another channel id, without a packet, or with no sink registered are ignored.
    if (e.getChannelId() != 303 || packet == null || sink == null) return;
    byte[] data = packet.getPayload();
    // The packet's sequence is taken as the sender's user id.
    int sender = packet.getSequence();
    if (packet.getConflet() == hostChannel) {
      switch (data[0]) {
      case 9:
        sink.setQuality(sender);
        break;
      case 2:
        sink.sendPayload(data);
        break;
      case 16:
        // Only the first announcement is kept; other senders are ignored until code 6 or the
        // host's departure clears remoteHost.
        if (remoteHost == 0) {
          remoteHost = sender;
          sink.setBitDepth(remoteHost);
        }
        break;
      case 17:
        sink.writeBuffer(data, sender);
        break;
      default:
        break;
      }
    } else if (packet.getConflet() == controlChannel) {
      switch (data[0]) {
      case 5:
        if (remoteHost == 0) {
          remoteHost = sender;
          sink.setBitDepth(remoteHost);
        }
        break;
      case 6:
        remoteHost = 0;
        sink.setFrameRate(sender);
        break;
      case 4:
        // name length and name, then version major, minor and pooling preference
        int index = 2 + (data.length > 1 ? data[1] : 0);
        // A name of length 5 puts major at data[7], minor at data[8] and pooling at data[9]; bytes
        // past the end read as 0.
        int major = data.length > index ? data[index] : 0;
        int minor = data.length > index + 1 ? data[index + 1] : 0;
        int pooling = data.length > index + 2 ? data[index + 2] : 0;
        sink.setRegion(sender, major, minor, pooling);
        break;
      case 7:
        // Remote control is on only when the flag byte is 2, as sendWindowState writes it.
        sink.setActive(data[1] == 2);
        break;
      default:
        break;
      }
    }
  }

  /** A detached user is the remote host leaving or a viewer leaving. */
  public void onPoolEvent(ChannelStatusEvent e) {
    if (e.getSourceId() == 202 && sink != null) {
      if (remoteHost == e.getDetachedUserId()) {
        // The sink is told first, then remoteHost is cleared so a new announcement can set it.
        sink.setFrameRate(remoteHost);
        remoteHost = 0;
      } else {
        sink.setScale(e.getDetachedUserId());
      }
    }
  }
}
