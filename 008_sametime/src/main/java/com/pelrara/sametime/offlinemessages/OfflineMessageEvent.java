/*
 * Carries the result of an offline message request to listeners. It is either MESSAGES_RECEIVED,
 * with the parsed message list and whether the server pushed it, or MESSAGES_REQUEST_FAILED, with
 * a reason code. Each constructor asserts its matching type, which is checked only when assertions
 * are enabled.
 */
package com.pelrara.sametime.offlinemessages;

import java.util.ArrayList;

public class OfflineMessageEvent
{
	public static final int MESSAGES_RECEIVED = 5;
	public static final int MESSAGES_REQUEST_FAILED = 6;
	private int type;
	private int reason;
	private ArrayList offlineMessages;
	/**
	 * This stays false for failure events and for the two-argument receive constructor.
	 */
	private boolean pushedByServer = false;
	
	public OfflineMessageEvent(int type, ArrayList offlineMessages)
	{
		assert(type == MESSAGES_RECEIVED);
		this.type = type;
		this.offlineMessages = offlineMessages;
	}

	public OfflineMessageEvent(int type, ArrayList offlineMessages, boolean byServer)
	{
		this(type,offlineMessages);
		pushedByServer = byServer;
	}

	public OfflineMessageEvent(int type, int reason)
	{
		assert(type == MESSAGES_REQUEST_FAILED);
		this.type = type;
		this.reason = reason;
	}
	
	public int getType() {return type;}
	public int getReason() {return reason;}
	public ArrayList getOfflineMessages() {return offlineMessages;}
	public boolean pushedByServer() {return pushedByServer; }
}
