/*
 * Turns local mouse and keyboard input into binary input frames for a conference channel while the
 * hosting flag is set, and fans sharing-state changes out to registered frame listeners. Setup
 * goes through configure and setActive, which both call initialize; it builds the channel handlers
 * and host token once active and configured are set and initialized is not. The key handlers share
 * state through sendKeyMessage: a pending Alt press, a bit set of held modifiers, and inferred
 * caps and num lock, which reset clears when hosting changes. Per-language key-sequence actions
 * are read from properties, cached by language id, and replayed through setKeyState.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.appshare.AppShareIMEAction;
import com.pelrara.sametime.appshare.InputSession;
import com.pelrara.sametime.appshare.LocalInputSession;
import com.pelrara.sametime.appshare.event.StringEvent;
import com.pelrara.sametime.appshare.event.StringEventListener;
import com.pelrara.sametime.appshare.frame.FrameEvent;
import com.pelrara.sametime.appshare.frame.FrameListener;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.ConferenceToken;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.util.STProperties;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class AppShareController
    implements StringEventListener, ChannelStatusListener {

  /**
   * Builds a 15-byte mouse frame: 9 header bytes plus a 6-byte payload of kind 0, the event code,
   * and x and y as 16-bit big-endian values, so coordinates lose any bits above 16. Nothing is
   * built or sent unless enabled is set.
   */
  private void sendMouseMessage(byte eventCode, int x, int y) {
    if (enabled) {
      int payloadLength = 6;
      // header: message class, session id and payload length, all big-endian
      byte frame[] = new byte[6 + payloadLength + 3];
      frame[0] = 2;
      frame[1] = (byte)(sessionId >> 24 & 0xff);
      frame[2] = (byte)(sessionId >> 16 & 0xff);
      frame[3] = (byte)(sessionId >> 8 & 0xff);
      frame[4] = (byte)(sessionId & 0xff);
      frame[5] = (byte)(payloadLength >> 24 & 0xff);
      frame[6] = (byte)(payloadLength >> 16 & 0xff);
      frame[7] = (byte)(payloadLength >> 8 & 0xff);
      frame[8] = (byte)(payloadLength & 0xff);
      // Payload byte 0 marks a mouse frame; key frames put 1 here.
      frame[9] = 0;
      frame[10] = eventCode;
      frame[11] = (byte)(x >> 8 & 0xff);
      frame[12] = (byte)(x & 0xff);
      frame[13] = (byte)(y >> 8 & 0xff);
      frame[14] = (byte)(y & 0xff);
      shareChannel.sendInputEvent(frame);
      // Activity is marked only when an input session exists, which setSharingEnabled(true)
      // creates.
      if (null != inputSession) inputSession.markActivity();
    }
  }

  /**
   * Builds a 14-byte key frame: 9 header bytes and a 5-byte payload of 1, key type, action and a
   * 16-bit key code. Modifier bookkeeping runs even when enabled is off; only the send is gated.
   * Synchronized because the key handlers, setKeyState and applyOverrides all change altPending
   * and modifierState through here.
   */
  private synchronized void sendKeyMessage(byte keyType, byte keyAction, int keyCode) {
    // a pending Alt press is sent before the next key
    if (true == altPending) {
      // Cleared before the recursive call so the nested send does not flush Alt again and recurse.
      altPending = false;
      sendKeyMessage((byte)2, (byte)14, 18);
    }
    if (keyType == 2) {
      // For type-2 messages, key code 127 (AWT's VK_DELETE) goes out as 46.
      if (127 == keyCode) keyCode = 46;
    } if (14 == keyAction) {
      // A type-2 press of Shift (16), Alt (18) or Ctrl (17) adds 1, 8 or 2 to modifierState; the
      // release branch masks the same bit off, and resendModifierKeys reads these bits.
      if (keyType == 2 && 16 == keyCode) modifierState += 1;
      if (keyType == 2 && 18 == keyCode) modifierState += 8;
      if (keyType == 2 && 17 == keyCode) modifierState += 2;
  } else
    if (15 == keyAction) {
      if (keyType == 2 && 16 == keyCode) modifierState &= 0xfffffffe;
      if (keyType == 2 && 18 == keyCode) modifierState &= 0xfffffff7;
      if (keyType == 2 && 17 == keyCode) modifierState &= 0xfffffffd;
  } byte frame[] = new byte[6 + 5 + 3];
  frame[0] = 2;
  frame[1] = (byte)(sessionId >> 24 & 0xff);
  frame[2] = (byte)(sessionId >> 16 & 0xff);
  frame[3] = (byte)(sessionId >> 8 & 0xff);
  frame[4] = (byte)(sessionId & 0xff);
  frame[5] = (byte)(5 >> 24 & 0xff);
  frame[6] = (byte)(5 >> 16 & 0xff);
  frame[7] = (byte)(5 >> 8 & 0xff);
  frame[8] = (byte)(5 & 0xff);
  frame[9] = 1;
  frame[10] = keyType;
  frame[11] = keyAction;
  frame[12] = (byte)(keyCode >> 8 & 0xff);
  frame[13] = (byte)(keyCode & 0xff);
  if (enabled) {
    shareChannel.sendInputEvent(frame);
    inputSession.markActivity();
  }
}

/**
 * Flips capsLockOn on key code 20 and numLockOn on 144, but only after trackKeyState has inferred
 * the starting state from a first letter or keypad key.
 */
private void updateToggleKeys(KeyEvent keyevent) {
  int keyCode = keyevent.getKeyCode();
  if (true == letterDown && keyCode == 20)
    if (true == capsLockOn) capsLockOn = false;
    else capsLockOn = true;
  if (true == numpadDown && keyCode == 144) if (true == numLockOn) numLockOn = false;
    else numLockOn = true;
}

// Infers the caps lock and num lock state from the first letter or keypad key.
private void trackKeyState(KeyEvent keyevent) {
  if (false == letterDown) {
    char c = keyevent.getKeyChar();
    int keyCode = keyevent.getKeyCode();
    // AWT codes 65 to 90 are VK_A to VK_Z; letterDown stays true until reset, so only the first
    // letter after reset is checked. Example: 'A' with Shift up implies caps lock on, so a type-0
    // caps-lock press (code 20) is sent.
    if (keyCode >= 65 && keyCode <= 90) {
      letterDown = true;
      if (Character.isUpperCase(c) && false == keyevent.isShiftDown()) {
        capsLockOn = true;
        sendKeyMessage((byte)0, (byte)14, 20);
      } else if (Character.isLowerCase(c) && true == keyevent.isShiftDown()) {
        capsLockOn = true;
        sendKeyMessage((byte)0, (byte)14, 20);
      } else {
        capsLockOn = false;
        sendKeyMessage((byte)0, (byte)15, 20);
      }
    }
  }
  if (false == numpadDown) {
    int keyCode = keyevent.getKeyCode();
    // Codes 96 to 105 are VK_NUMPAD0 to VK_NUMPAD9; seeing one implies num lock is on, and a
    // num-lock press is sent once per reset.
    if (keyCode >= 96 && keyCode <= 105) {
      numpadDown = true;
      numLockOn = true;
      sendKeyMessage((byte)0, (byte)14, 144);
    }
  }
}

/**
 * Mouse handlers send only while hosting: move is code 1 and drag 17, a press is the button code
 * and a release is 16 plus it, so a right-button release goes out as 16 + 4 = 20.
 */
public void mouseMoved(MouseEvent mouseevent) {
  if (isHosting()) sendMouseMessage((byte)1, mouseevent.getX(), mouseevent.getY());
}

public void mouseDragged(MouseEvent mouseevent) {
  if (isHosting()) sendMouseMessage((byte)17, mouseevent.getX(), mouseevent.getY());
}

public void mousePressed(MouseEvent mouseevent) {
  if (isHosting()) sendMouseMessage((byte)(0 + mouseButtonCode(mouseevent)), mouseevent.getX(), mouseevent.getY());
}

public void mouseReleased(MouseEvent mouseevent) {
  if (isHosting()) sendMouseMessage((byte)(16 + mouseButtonCode(mouseevent)), mouseevent.getX(), mouseevent.getY());
}

/**
 * Maps AWT masks to codes: BUTTON1_MASK (16) gives 2, BUTTON2_MASK (8) gives 8, BUTTON3_MASK (4)
 * gives 4, tested in that order so the first match wins; with no button bit the code falls back to
 * 2.
 */
private byte mouseButtonCode(MouseEvent mouseevent) {
  byte buttonCode = 0;
  int modifiers = mouseevent.getModifiers();
  if (0 != (modifiers & 16)) buttonCode += 2;
  else
  if (0 != (modifiers & 8)) buttonCode += 8;
  else
  if (0 != (modifiers & 4)) buttonCode += 4;
  if (buttonCode == 0) buttonCode += 2;
  return buttonCode;
}

public void keyTyped(KeyEvent keyevent) {
  if (isHosting()) {
    char c = keyevent.getKeyChar();
    int modifiers = keyevent.getModifiers();
    // Below 256, control and non-ASCII characters are left to keyPressed and keyReleased, except
    // some Polish and Danish letters when sunJvm is set; characters from 256 up skip this whole
    // block and are sent as their char value.
    if (c < 256) {
      if ((c < 32 || c > 126)
          && !(locale.equalsIgnoreCase("pl_PL") && sunJvm && (c == 'ó' || c == 'Ó'))
          && !(locale.equalsIgnoreCase("da_DK") && sunJvm && (c == 'å' || c == 'Å' || c == 'æ' || c == 'Æ' || c == 'ø' || c == 'Ø'))) return;
      // Modifier value 10 is CTRL_MASK (2) plus ALT_MASK (8); such characters are dropped.
      if (10 == modifiers) return;
      // With Shift alone (SHIFT_MASK, 1), a comma or period goes out as the fixed codes 6000 or
      // 6001 instead of the character.
      if (1 == modifiers) {
        if (',' == c) {
          int shiftedComma = 6000;
          sendKeyMessage((byte)1, (byte)14, shiftedComma);
          sendKeyMessage((byte)1, (byte)15, shiftedComma);
          return;
        }
        if ('.' == c) {
          int shiftedPeriod = 6001;
          sendKeyMessage((byte)1, (byte)14, shiftedPeriod);
          sendKeyMessage((byte)1, (byte)15, shiftedPeriod);
          return;
        }
      }
    }

    // Typed characters go out as a type-1 press then release carrying the char value as key code,
    // for example 'a' as 97.
    sendKeyMessage((byte)1, (byte)14, c);
    sendKeyMessage((byte)1, (byte)15, c);
    altPending = false;
  }
}

/**
 * Mirrors keyPressed with release (15) messages; printable ASCII is skipped here because keyTyped
 * already sends both press and release for it.
 */
public void keyReleased(KeyEvent keyevent) {
  if (!isHosting()) return;
  char c = keyevent.getKeyChar();
  int keyCode = keyevent.getKeyCode();
  trackKeyState(keyevent);
  // No usable char (0 or KeyEvent.CHAR_UNDEFINED) means a non-character key, sent as type 2 by its
  // key code.
  if (isNullChar(c)) {
    if (229 == keyCode) {
      altPending = false;
      return;
    }
    // skipNextKey is set only by a press with code 229 and cleared by every other null-char press,
    // so it drops at most one null-char release that arrives before the next such press.
    if (true == skipNextKey) {
      skipNextKey = false;
      altPending = false;
      return;
    }
    // These codes are dropped here; caps and num lock go out from trackKeyState's type-0 messages
    // instead.
    if (21 == keyCode || 25 == keyCode || 91 == keyCode || 93 == keyCode || 20 == keyCode || 144 == keyCode) {
      altPending = false;
      return;
    }
    // Releasing Alt alone lands here: sendKeyMessage first flushes the pending Alt press, so press
    // and release go out together.
    sendKeyMessage((byte)2, (byte)15, keyCode);
    altPending = false;
} else if (c < 128) {
    // Only control characters whose char equals the key code go out, as type 1, for example Enter
    // (10), Backspace (8), Tab (9), Escape (27) and Delete (127).
    if (c < 32 || c > 126)
    if (c == keyCode) sendKeyMessage((byte)1, (byte)15, c);
} else if (c < 256) {
  // When sunJvm is set and the default locale is Turkish, these letters get fixed key codes (ö and
  // Ö 191, ç and Ç 220, ü and Ü 221, é 192); other Latin-1 characters keep the key code AWT
  // reported.
  if (true == locale.equalsIgnoreCase("tr_TR") && true == sunJvm)
    if (c == 'ö') keyCode = 191;
    else if (c == 'ç') keyCode = 220;
    else if (c == 'ü') keyCode = 221;
    else if (c == 'é') keyCode = 192;
    else if (c == 'Ü') keyCode = 221;
    else if (c == 'Ç') keyCode = 220;
    else if (c == 'Ö') keyCode = 191;
    sendKeyMessage((byte)2, (byte)15, keyCode);
} else
  if (keyCode >= 186 && keyCode <= 223 && c < 256) sendKeyMessage((byte)2, (byte)15, keyCode);
}

/**
 * Same routing as keyReleased but with press (14) messages; a null-char press with code 229 arms
 * skipNextKey and is otherwise dropped.
 */
public void keyPressed(KeyEvent keyevent) {
if (!isHosting()) return;
char c = keyevent.getKeyChar();
int keyCode = keyevent.getKeyCode();
trackKeyState(keyevent);
if (isNullChar(c)) {
    skipNextKey = false;
    if (229 == keyCode) {
      skipNextKey = true;
      altPending = false;
      return;
    }
    if (21 == keyCode || 25 == keyCode || 91 == keyCode || 93 == keyCode || 20 == keyCode || 144 == keyCode) {
      altPending = false;
      return;
    }
    // An Alt press is held back as altPending, so the next key message sends it first and Alt plus
    // a key reaches the channel as Alt, then the key.
    if (18 == keyCode) {
      altPending = true;
      return;
  } else {
      sendKeyMessage((byte)2, (byte)14, keyCode);
      altPending = false;
  } } else if (c < 128) {
     if (c < 32 || c > 126)
     if (c == keyCode) sendKeyMessage((byte)1, (byte)14, c);
 } else if (c < 256) {
   if (true == locale.equalsIgnoreCase("tr_TR") && true == sunJvm)
     if (c == 'ö') keyCode = 191;
     else if (c == 'ç') keyCode = 220;
     else if (c == 'ü') keyCode = 221;
     else if (c == 'é') keyCode = 192;
     else if (c == 'Ü') keyCode = 221;
     else if (c == 'Ç') keyCode = 220;
     else if (c == 'Ö') keyCode = 191;
     sendKeyMessage((byte)2, (byte)14, keyCode);
 } else if (keyCode >= 186 && keyCode <= 223 && c < 256) sendKeyMessage((byte)2, (byte)14, keyCode);
}

/**
 * Treats 0 and KeyEvent.CHAR_UNDEFINED (0xFFFF) as no character.
 */
private boolean isNullChar(char c) {
  boolean isNull = false;
  if (c == 0 || c == '\uFFFF') isNull = true;
  return isNull;
}

/**
 * A state of 0 means press and any other value release; a pressed Alt leaves Alt pending.
 */
public void setKeyState(int state, int keyCode) {
  // Does nothing unless hosting; the else pairs with the inner state test, so releases are gated
  // too.
  if (isHosting())
    if (0 == state) {
      sendKeyMessage((byte)2, (byte)14, keyCode);
      if (18 == keyCode) altPending = true;
      else altPending = false;
  } else {
  sendKeyMessage((byte)2, (byte)15, keyCode);
  altPending = false;
}
}

/**
 * Written into bytes 1 to 4 of every outgoing input frame.
 */
public void setSessionId(int id) {
sessionId = id;
}

/**
 * A token state of 0 disables sharing and calls onDisconnect on the share channel; any other state
 * enables sharing and calls announce. Exceptions are logged and not rethrown.
 */
public void refreshHostToken() {
try {
  if (0 == hostToken.queryState()) {
    setSharingEnabled(false);
    shareChannel.onDisconnect();
} else {
setSharingEnabled(true);
shareChannel.announce();
} } catch (Exception exception) {
  log.error("testHostToken", exception);
}
}

public void onConferenceEvent(ChannelStatusEvent channelstatusevent) {
// Source 201 stops the share channel and turns sharing off; 203 and 205 forward the channel id to
// onChannelAdmit or onChannelClosed; other sources are ignored.
switch (channelstatusevent.getSourceId()) {
case 201:
if (shareChannel != null) shareChannel.stop();
setSharingEnabled(false);
setSharingActive(false);
break;
case 203:
shareChannel.onChannelAdmit(channelstatusevent.getChannelId());
break;
case 205:
shareChannel.onChannelClosed(channelstatusevent.getChannelId());
break;
default:
break;
}
}

/**
 * Synchronized with initialize and configure so the active, configured and initialized flags are
 * checked and set together.
 */
public synchronized void setActive(boolean active) {
this.active = active;
initialize();
}

/**
 * Each send method here wraps its arguments in a FrameEvent of a fixed kind (sendFrameRate 9,
 * sendDisplayNumber 4, setSharingEnabled 3, sendSnapshot 8, sendHostState 2, setSharingActive 1,
 * sendImage 6, sendSize 5, sendImageRegion 7) and hands it to dispatchMessage on the calling
 * thread.
 */
public void sendFrameRate(int i) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(9, this);
frameevent.setFrameState(i);
dispatchMessage(frameevent);
}

public void sendDisplayNumber(int i) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(4, this);
// The number travels in the retry-count field, which ActionEventRelay reads back with
// getRetryCount.
frameevent.setRetryCount(i);
dispatchMessage(frameevent);
}

public void setSharingEnabled(boolean sharingEnabled) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(3, this);
frameevent.setVisible(sharingEnabled);
dispatchMessage(frameevent);
// The old input session is always disposed, so each call starts fresh; a new one, with this
// controller added as its listener, is created only when sharing is enabled.
if (inputSession != null) {
  inputSession.dispose();
  inputSession = null;
}
if (sharingEnabled) {
  inputSession = new LocalInputSession(myself);
  inputSession.addListener(this);
}
}

public void sendSnapshot(int dataLength, MemoryImageSource memoryimagesource, int x, int y) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(8, this);
frameevent.setPixelSource(memoryimagesource);
frameevent.setOrigin(new Point(x, y));
frameevent.setDataLength(dataLength);
dispatchMessage(frameevent);
}

public void sendHostState(boolean hostMode) {
FrameEvent frameevent = null;
// hosting is set before the event is built, so listeners that call isHosting see the new value.
setHosting(hostMode);
frameevent = new FrameEvent(2, this);
frameevent.setEnabled(isHosting());
dispatchMessage(frameevent);
}

public void setSharingActive(boolean sharingActive) {
FrameEvent frameevent = null;
sharing = sharingActive;
frameevent = new FrameEvent(1, this);
frameevent.setDirty(sharingActive);
dispatchMessage(frameevent);
}

public void sendImage(MemoryImageSource memoryimagesource) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(6, this);
frameevent.setMaskSource(memoryimagesource);
dispatchMessage(frameevent);
}

public void sendSize(int width, int height) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(5, this);
frameevent.setSize(new Dimension(width, height));
dispatchMessage(frameevent);
}

public void sendImageRegion(int hotX, int hotY, int maxWidth, int maxHeight, Image image) {
FrameEvent frameevent = null;
frameevent = new FrameEvent(7, this);
frameevent.setImage(image);
frameevent.setHotSpot(new Point(hotX, hotY));
frameevent.setMaxSize(new Dimension(maxWidth, maxHeight));
dispatchMessage(frameevent);
}

public void dispatchMessage(FrameEvent frameevent) {
// Delivers to a copy of the listener list, so a listener that adds or removes listeners during
// delivery changes only later dispatches; an exception from one listener is printed and the rest
// still get the event.
Vector vector = (Vector)getListeners().clone();
if (vector.size() > 0) {
  for (Enumeration enumeration = vector.elements(); true == enumeration.hasMoreElements();) {
    FrameListener framelistener = (FrameListener)enumeration.nextElement();
    try {
      frameevent.deliver(framelistener);
  } catch (Exception exception) {
    exception.printStackTrace();
} } }
}

/**
 * Created lazily; shutdown empties it rather than dropping it.
 */
protected synchronized Vector getListeners() {
if (listeners == null) listeners = new Vector();
return listeners;
}

public synchronized void removeListener(FrameListener framelistener) {
getListeners().removeElement(framelistener);
}

public synchronized void addListener(FrameListener framelistener) {
getListeners().addElement(framelistener);
}

/**
 * Releases the viewer, the ChannelHandler, the share channel, the conference entry, the listeners
 * and the input session, nulling each so a second call skips them. initialized stays true, so a
 * later initialize does nothing.
 */
public void shutdown() {
log.detail("shutdown");
hostToken = null;
if (null != inputHandler) {
  inputHandler.releaseResources();
  inputHandler = null;
}
if (null != floorControl) {
  floorControl.stop();
  floorControl = null;
}
if (null != shareChannel) {
  shareChannel.shutdownAndDetach();
  shareChannel = null;
}
if (null != conferenceService) {
  conferenceService.removeConflet(conferenceId);
  conferenceService = null;
}
if (null != listeners) listeners.removeAllElements();
if (inputSession != null) {
  inputSession.dispose();
  inputSession = null;
}
}

public synchronized void initialize() {
// Proceeds once both setActive(true) and configure have run, and only if a conference service is
// set.
if (active && configured && !initialized) {
  if (null == conferenceService) {
    log.info("initialize - AppShare_Conference is null!");
    return;
  }
  Channel channel = null;
  // Property "Channel0" picks the channel, defaulting to 999; each failure below logs and returns
  // before initialized is set, so the next setActive or configure call retries from the start.
  int channelNumber = confProperties.getIntProperty("Channel0", 999);
  try {
    channel = conferenceService.getChannelAt(conferenceId, channelNumber);
} catch (Exception exception) {
  log.error("initialize", exception);
  return;
}
shareChannel = new ControlChannelHandler(this, channel, conferenceService, conferenceId, myself);
shareChannel.setAnnounceName(applicationId);
Channel confChannel = null;
try {
  confChannel = conferenceService.getChannel(conferenceId);
} catch (Exception exception1) {
log.error("initialize", exception1);
return;
}
// The ChannelHandler wraps the conference's own channel and is given the share channel, so
// shareChannel has to be built first.
floorControl = new ChannelHandler(this, confChannel, shareChannel);
int tokenNumber = confProperties.getIntProperty("Token0", 999);
try {
  hostToken = conferenceService.getConfletHandle(conferenceId, tokenNumber);
} catch (Exception exception2) {
log.error("initialize", exception2);
return;
}
// Needs both hostToken and shareChannel, hence last; it enables or disables sharing from the
// token's state.
refreshHostToken();
initialized = true;
}
}

private void setHosting(boolean hosting) {
this.hosting = hosting;
}

/**
 * Releases held modifiers before hosting changes, because resendModifierKeys does nothing once
 * hosting is off; then clears the key state so caps and num lock are inferred again from the next
 * letter or keypad key.
 */
public synchronized void reset(boolean hostMode) {
if (false == hostMode) resendModifierKeys();
capsLockOn = false;
letterDown = false;
numLockOn = false;
numpadDown = false;
modifierState = 0;
altPending = false;
setHosting(hostMode);
sendHostState(isHosting());
}

public boolean isHosting() {
return hosting;
}

public boolean isSharing() {
return sharing;
}

/**
 * Created on first use; stringReceived and applyOverrides touch it only once it exists.
 */
public AppShareViewer getInputHandler() {
if (null == inputHandler) inputHandler = new AppShareViewer(this);
return inputHandler;
}

public InputSession getInputSession() {
return inputSession;
}

public void setTokenKey(String key) {
tokenKey = key;
}

public void setChannelKey(String key) {
channelKey = key;
}

public void setServiceName(String name) {
serviceName = name;
}

public void setConferenceService(ConferenceManager conferencemanager) {
conferenceService = conferencemanager;
}

public void setConferenceId(int id) {
conferenceId = id;
}

public void setConfProperties(STProperties stproperties) {
confProperties = stproperties;
}

/**
 * Sets the conference service, properties and id, then tries initialize, which also needs
 * setActive(true).
 */
public synchronized void configure(ConferenceManager conferencemanager, STProperties stproperties, int confId) {
setConferenceService(conferencemanager);
setConfProperties(stproperties);
setConferenceId(confId);
configured = true;
initialize();
}

public void stringReceived(StringEvent stringevent) {
if (inputHandler != null) inputHandler.setOverlayText(stringevent.getValue());
}

public void setApplicationId(String id) {
applicationId = id;
}

public void setEnabled(boolean enabled) {
this.enabled = enabled;
}

public AppShareController(STProperties stproperties, MyselfInPlace myselfinplace) {
listeners = null;
conferenceService = null;
active = false;
configured = false;
initialized = false;
serviceName = "APPSHARE";
channelKey = "CHANNEL0";
tokenKey = "TOKEN0";
floorControl = null;
shareChannel = null;
conferenceId = 0;
hostToken = null;
sharing = false;
hosting = false;
started = false;
sessionId = 0;
capsLockOn = false;
letterDown = false;
numLockOn = false;
numpadDown = false;
skipNextKey = false;
modifierState = 0;
altPending = false;
applicationId = null;
confProperties = null;
enabled = false;
properties = null;
actionCache = null;
inputSession = null;
myself = null;
locale = null;
sunJvm = false;
properties = stproperties;
myself = myselfinplace;
// Stored as a string such as "tr_TR" and compared case-insensitively in the key handlers.
locale = Locale.getDefault().toString();
// sunJvm is true only when the java.vendor property contains a particular vendor name; it gates
// the locale-specific key handling.
String vendor = System.getProperty("java.vendor");
sunJvm = vendor != null && vendor.indexOf("Sun Microsystems") != -1;
}

/**
 * Reads one language's actions, for example for language 2 the name "HostLanguage2", the count
 * "HostLanguage2ActionCount" (missing means 0, giving an empty list), and for each action k from 1
 * the keys "HostLanguage2Action" plus k plus "Text" or "KeySequence".
 */
protected Vector loadActions(int languageId) {
  Vector vector = new Vector();
  String languageName = properties.getProperty((new StringBuffer()).append(HOST_LANGUAGE_KEY).append(languageId).toString());
  int actionCount = properties.getIntProperty((new StringBuffer()).append(HOST_LANGUAGE_KEY).append(languageId).append(ACTION_COUNT_KEY).toString(), 0);
  // The built AppShareIMEAction leaves performAction to subclasses: here it applies the key sequence.
  for (int k = 1; k <= actionCount; k++) {
    final String keys = properties.getProperty((new StringBuffer()).append(HOST_LANGUAGE_KEY).append(languageId).append(ACTION_KEY).append(k).append(KEY_SEQUENCE_KEY).toString());
    vector.addElement(new AppShareIMEAction(languageName, properties.getProperty((new StringBuffer()).append(HOST_LANGUAGE_KEY).append(languageId).append(ACTION_KEY).append(k).append(TEXT_KEY).toString()), keys, null) {
      public void performAction() { applyOverrides(keys); }
    });
  }

  return vector;
}

/**
 * Loads each language once; the result, even an empty list, is cached under its id and returned on
 * later calls.
 */
public Vector getActions(int languageId) {
  Hashtable hashtable = getActionCache();
  Vector vector = (Vector)hashtable.get(new Integer(languageId));
  if (null == vector) {
    vector = loadActions(languageId);
    hashtable.put(new Integer(languageId), vector);
  }
  return vector;
}

protected synchronized Hashtable getActionCache() {
if (null == actionCache) actionCache = new Hashtable();
return actionCache;
}

// Parses "state:keyCode" pairs separated by commas.
public void applyOverrides(String sequence) {
int keyCode = 0;
int state = 0;
// State is parsed as decimal and key code with Integer.decode, so hex such as 0x10 works; for
// example "0:16,1:16" presses then releases code 16 through setKeyState. A pair without a colon or
// a number throws, stopping the loop after earlier pairs were already sent.
for (StringTokenizer stringtokenizer = new StringTokenizer(sequence, ",", false); stringtokenizer.hasMoreElements();) {
String pair = (String)stringtokenizer.nextElement();
StringTokenizer pairParts = new StringTokenizer(pair, ":", false);
state = (new Integer((String)pairParts.nextElement())).intValue();
keyCode = Integer.decode((String)pairParts.nextElement()).intValue();
setKeyState(state, keyCode);
}

// Returns focus to the viewer, if it exists, after replaying the sequence.
if (inputHandler != null) inputHandler.requestFocus();
}

/**
 * Sends a type-2 release for each modifier still marked in modifierState (Shift bit 1, Alt 8, Ctrl
 * 2); those releases clear the bits through sendKeyMessage. Runs only while hosting.
 */
public void resendModifierKeys() {
if (isHosting()) {
if (0 != (modifierState & 1)) sendKeyMessage((byte)2, (byte)15, 16);
if (0 != (modifierState & 8)) sendKeyMessage((byte)2, (byte)15, 18);
if (0 != (modifierState & 2)) sendKeyMessage((byte)2, (byte)15, 17);
altPending = false;
}
}

static final char INVALID_CHAR = 65535;
static final char NULL_CHAR = 0;
private boolean sunJvm;
private String locale;
private MyselfInPlace myself;
private AppShareViewer inputHandler = null;
private InputSession inputSession;
private Hashtable actionCache;
private STProperties properties;
private boolean enabled;
private STProperties confProperties;
private String applicationId;
private static final byte SHIFT_KEY = 16;
private static final byte BIT_8 = 8;
private static final byte BIT_4 = 4;
private static final byte BIT_2 = 2;
private static final byte BIT_1 = 1;
private static final byte NONE = 0;
private static final byte EVENT_RELEASE = 15;
private static final byte EVENT_PRESS = 14;
private static final byte EVENT_CODE_12 = 12;
private static final byte EVENT_NONE = 0;
private static final byte CODE_81 = 81;
private static final byte MSG_KEY_TYPE = 2;
private static final byte MSG_MOUSE_TYPE = 1;
private static final byte MSG_NONE = 0;
/**
 * An Alt press held back until the next key message, which sends it first.
 */
private boolean altPending;
/**
 * Held modifiers as bits: 1 Shift, 2 Ctrl, 8 Alt.
 */
private int modifierState;
public static final int VALUE_ONE = 1;
public static final int VALUE_ZERO = 0;
public static final int VALUE_TWO = 2;
/**
 * Set by a null-char press with key code 229 to drop the next null-char release.
 */
private boolean skipNextKey;
/**
 * numpadDown and letterDown mark that the first keypad or letter key since reset has already been
 * used to infer numLockOn or capsLockOn.
 */
private boolean numpadDown;
private boolean numLockOn;
private boolean letterDown;
private boolean capsLockOn;
private int sessionId;
private boolean started;
private boolean hosting;
private boolean sharing;
private ConferenceToken hostToken;
private int conferenceId;
private ControlChannelHandler shareChannel;
private ChannelHandler floorControl;
private String tokenKey;
private String channelKey;
private String serviceName;
private boolean initialized;
private boolean configured;
private boolean active;
private ConferenceManager conferenceService;
private Vector listeners;
private static final String KEY_SEQUENCE_KEY;
private static final String TEXT_KEY;
private static final String ACTION_COUNT_KEY;
private static final String ACTION_KEY;
private static final String HOST_LANGUAGE_KEY;
private static Diagnostic log;

/**
 * Builds the property-key fragments that loadActions joins and gets the logger named
 * "AppShareController1".
 */
static
{
  log = null;
  HOST_LANGUAGE_KEY = new String("HostLanguage");
  ACTION_KEY = new String("Action");
  ACTION_COUNT_KEY = new String("ActionCount");
  TEXT_KEY = new String("Text");
  KEY_SEQUENCE_KEY = new String("KeySequence");
  log = Diagnostic.getDiagnostic("AppShareController1");
}

}
