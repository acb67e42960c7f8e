package com.pelrara.sametime.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities to support chat message logging.
 * 
 */
public class ChatLogUtils {

	private static boolean _logChatMessages = false;
	private static boolean _checkedProperty = false;
	/**
	 * These names lie outside com.pelrara.sametime, so a level set there does not reach them. FINEST
	 * must be set on "st.chat.msg.out" (or "in"), "st.chat.msg" or "st".
	 */
	public static final Logger LOGGER_CHAT_MSG_OUT = Logger.getLogger("st.chat.msg.out");
	public static final Logger LOGGER_CHAT_MSG_IN = Logger.getLogger("st.chat.msg.in");
	private static final String PROPERTY_LOG_CHAT_MESSAGES = "sametime.logChatMessages";

	/**
	 * Logging of chat messages is turned off by default. It can be turned on by setting the System
	 * property sametime.logChatMessages to true.
	 */
	public static boolean logChatMessages() {
		// The property is read only once. After that, or after any setter call, changes to it are
		// ignored. Boolean.getBoolean is true only for the text "true", in any case.
		if (!_checkedProperty) {
			_logChatMessages = Boolean.getBoolean(PROPERTY_LOG_CHAT_MESSAGES);
			_checkedProperty = true;
		}
		return _logChatMessages;
	}
	
	/**
	 * But it can be turned on or off at runtime through this setter.
	 */
	public static void setLogChatMessages(boolean logChatMessages) {
		_logChatMessages = logChatMessages;
		_checkedProperty = true;
	}

	public static boolean logChatMessagesOut() {
		//we log only if both the logger output is FINEST and the SystemProperty is set to true
		return LOGGER_CHAT_MSG_OUT.isLoggable(Level.FINEST) ? logChatMessages() : false;
	}

	public static boolean logChatMessagesIn() {
		//we log only if both the logger output is FINEST and the SystemProperty is set to true
		return LOGGER_CHAT_MSG_IN.isLoggable(Level.FINEST) ? logChatMessages() : false;
	}
	
	public static String formatBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer("");
        if (bytes == null) {
            sb.append("Bytes are null");
        } else {
            sb.append("Bytes length = " + bytes.length + " :: Bytes Data = ");
            // Arrays of up to 50 bytes print in full. Longer ones show only the first and last 25,
            // so 60 bytes hide indices 25 to 34.
            if (bytes.length <= 50) {
                for (int i = 0; i < bytes.length; i++) {
                    sb.append(formatByte(bytes[i]));
                    sb.append(" ");
                }
            } else {
                for (int i = 0; i < 25; i++) {
                    sb.append(formatByte(bytes[i]));
                    sb.append(" ");
                }
                sb.append(" <....> ");
                for (int i = bytes.length - 25; i < bytes.length; i++) {
                    sb.append(formatByte(bytes[i]));
                    sb.append(" ");
                }
            }
        
        }
        return sb.toString();
    }
    /**
     * Formats the single byte
     * @param _byte the format byte
     * @return String the formatted byte
     */
    private static String formatByte(byte _byte) {
        // The mask stops sign extension: -1 gives "ff", not "ffffffff". A value of 10 gives "a",
        // which is padded to "0a".
        String addr = Integer.toHexString((_byte)&0xFF);
        if (addr.length()<2)
            addr = "0" + addr;
        return addr;
    }

}
