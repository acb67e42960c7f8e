/*
 * Holds one offline instant message and converts it to and from the NDR byte stream used by the
 * offline message channel. A message is built in one of three ways: from explicit fields, by
 * reading it from a stream through load, or as a new outgoing message that gets its times and ID
 * from the current time. load and dump read and write the same fields in the same order. Both add
 * extra fields that depend on the message type: the sender name for regular user messages, and
 * recipient details plus the original receive time for expired-message notifications.
 */
package com.pelrara.sametime.offlinemessages;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Date;

public class OfflineMessage implements Comparable 
{
		private int _messageType;
		private static final int MESSAGE_TYPE_USER_REGULAR = 0;
		private static final int MESSAGE_TYPE_SYSTEM_EXPIRED_NOTIFICATION = 1;
		private static final int MESSAGE_TYPE_SYSTEM_OTHER = 2;
		
		/**
		 * Equals 86,400,000 ms, which fits in an int. The five-argument constructor multiplies it
		 * by a long day count, so 3 days adds 259,200,000 ms to the creation time.
		 */
		private static long MILLISECONDS_IN_DAY = 1000*60*60*24;
		private String _messageID;
		private String _senderUID;
		private String _message;
		private boolean _wasDelivered;
		private Date _receivedTime;
		private Date _expirationDate;
		//valid parameters for messages sent by expiration service
		private String _recipientUID;
		private String _recipientDisplayName = "";
		/**
		 * Set only for expired notifications, by load or setExpiredNotificationParameters; the
		 * field constructor leaves it null.
		 */
		private Date _originalMsgReceivedTime;
		private String _senderName;
		
	public OfflineMessage(String senderUID
						  ,String senderName
					      ,String message
						  ,Date expirationDate
						  ,Date receivedTime
						  ,boolean wasDelivered
						  ,String msgID
						  ,String recipientUID)
	{
		_senderUID = senderUID;
		_message = message;
		_receivedTime = receivedTime;
		_expirationDate = expirationDate;
		_wasDelivered = wasDelivered;
		_messageID = msgID;
		_recipientUID = recipientUID;
		_senderName = senderName;
		// The type comes from the sender ID alone, so senderUID must not be null or
		// isSentByService throws NullPointerException.
		_messageType = isSentByService() ? MESSAGE_TYPE_SYSTEM_EXPIRED_NOTIFICATION : MESSAGE_TYPE_USER_REGULAR; 
	}
	
	public OfflineMessage(NdrInputStream is) throws IOException
	{
		// load calls setTime on these existing Date objects instead of replacing them, so they
		// must be allocated before load runs.
		_expirationDate = new Date();
		_receivedTime = new Date();
		_originalMsgReceivedTime = new Date();
		load(is);
		//if message is type "expired notification" the relevant fields will be extracted from the message itself
	}
	
	public OfflineMessage(String sendID, String sendName, String recipID, String message, long expirationDays)
	{
		_senderUID = sendID;
		_senderName = sendName;
		_recipientUID = recipID;
		_message = message;
		_receivedTime = new Date();
		// The expiry is the creation instant plus whole days; a day count of 0 makes the message
		// expire at creation.
		_expirationDate = new Date(_receivedTime.getTime() + MILLISECONDS_IN_DAY*expirationDays);	
		_wasDelivered = false;
		// The ID is the Date's text form followed by the sender UID. It is built from the same
		// instant as _receivedTime.
		_messageID = _receivedTime.toString() + _senderUID;  //TODO: consider making unique
		_messageType = MESSAGE_TYPE_USER_REGULAR; 
	}
	
	public String getSenderUID(){ return _senderUID;}
	public String getMessage(){return _message;}
	public Date getExpirationDate(){return _expirationDate;}   
	public boolean getWasDelivered(){return _wasDelivered;}
	public Date getReceivedTime(){return _receivedTime;}
	public String getMessageID(){return _messageID;}
	public void setMessageID(String newID){_messageID = newID;}
	public void setExpirationDate(Date newie){_expirationDate = newie;}
	public void setReceivedTime(Date newie){_receivedTime = newie;}
	
	public int getMessageType()
	{
		return _messageType;
	}

	public String getRecipientDisplayName()
	{
		return _recipientDisplayName;
	}
	
	public Date getOriginalMsgReceivedTime()
	{
		return _originalMsgReceivedTime;
	}

	public String getSenderName(){return _senderName;}
	public String getRecipientUID(){return _recipientUID;}
	
	public void setExpiredNotificationParameters(String recipientUID, String recipientDisplayName, Date originalReceivedTime)
	{
		// The recipient fields written here are only serialized by dump when the type is expired
		// notification, which is the type this assertion expects.
		Debug.stAssert(_messageType == MESSAGE_TYPE_SYSTEM_EXPIRED_NOTIFICATION);
		_recipientUID = recipientUID;
		_recipientDisplayName = recipientDisplayName;
		_originalMsgReceivedTime = originalReceivedTime;
	}
			
	/**
	 * Check if the original message is a non-user message from the Offline Messages Service
	 */
	public boolean isSentByService()
	{
		// This is a case-sensitive exact match on the sender UID.
		return _senderUID.equals("OFFLINE_MESSAGES_SERVICE");
	}
	
	/**
	 * The fields are read in exactly the order dump writes them, and the loadMark/skipMarks pair
	 * brackets the record the same way startMark/dumpMarks does when writing.
	 */
	public void load(NdrInputStream is) throws IOException
	{
		is.loadMark();
		this._messageType = is.readInt();
		this._messageID = is.readUTF();
		this._senderUID = is.readUTF();
		this._receivedTime.setTime( is.readLong() );
		this._expirationDate.setTime( is.readLong() );
		this._wasDelivered = is.readBoolean(); 
		this._message = is.readUTF();
		switch(_messageType)
		{
			case MESSAGE_TYPE_USER_REGULAR :
				_senderName = is.readUTF(); 
				_recipientUID = ""; 
				_recipientDisplayName = ""; 
				break;
			case MESSAGE_TYPE_SYSTEM_EXPIRED_NOTIFICATION:
				_recipientUID = is.readUTF();
				_recipientDisplayName = is.readUTF();
				_originalMsgReceivedTime.setTime( is.readLong() );
				_senderName = ""; 
				break;
			// For type 2 or any other value, no extra fields are read, so the sender name and
			// recipient fields keep whatever values they had before.
			default:
				break;
		}	
		is.skipMarks();
	}
	
	/**
	 * For an expired notification, _originalMsgReceivedTime must be non-null here, because its
	 * getTime is written.
	 */
	public void dump(NdrOutputStream os) throws IOException
	{
		os.startMark();
		os.writeInt(_messageType);
		os.writeUTF(_messageID);
		os.writeUTF(_senderUID);
		os.writeLong(_receivedTime.getTime());
		os.writeLong(_expirationDate.getTime());
		os.writeBoolean(_wasDelivered);
		os.writeUTF(_message);
		switch(_messageType)
		{
			case MESSAGE_TYPE_USER_REGULAR:
				os.writeUTF(_senderName);
				break;
			case MESSAGE_TYPE_SYSTEM_EXPIRED_NOTIFICATION:
				os.writeUTF(_recipientUID);
				os.writeUTF(_recipientDisplayName);
				os.writeLong(_originalMsgReceivedTime.getTime());
				break;
			default:
				break;
		}
		os.dumpMarks();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Offline message:\n");
		sb.append("From user: ");
		sb.append(_senderUID);
		sb.append("; sender name: ");
		sb.append(_senderName);
		sb.append("; MessageID: ");
		sb.append(_messageID);
		sb.append("; Message: ");
		sb.append(_message);
		sb.append("; sent to: ");
		sb.append(_recipientUID);
		sb.append("; at: ");
		sb.append(_receivedTime);
		sb.append(_wasDelivered ? "; read" : "; new");
		sb.append("; expired at:");
		sb.append(_expirationDate.toString());
		
		return sb.toString();
	}
	public void setMessage(String message){_message = message;}

	@Override
	public int compareTo(Object o)
	{
		// Messages sort by receive time, oldest first. A non-OfflineMessage argument throws
		// ClassCastException.
		return getReceivedTime().compareTo(((OfflineMessage)o).getReceivedTime());
		
	}
}
