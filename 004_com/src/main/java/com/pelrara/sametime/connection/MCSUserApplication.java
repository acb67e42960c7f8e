/*
 * Callback contract through which the connection layer reports outcomes to the application. It has
 * one method for each confirm and indication code in MCSProtocol, plus notice of a lost connection
 * and a request for authentication data. The byte parameters named result and reason take values
 * from the two overlapping groups in MCSResults, so each must be read against its own group.
 */
package com.pelrara.sametime.connection;

public interface MCSUserApplication {

    public abstract boolean attachUserConfirm(byte result, byte reason, int userId, boolean bool);

	public abstract boolean detachUserIndication(byte result, byte reason, int userId);
	
	public abstract boolean channelJoinConfirm(byte result, byte reason, int i, int j);
	
	public abstract boolean channelLeaveIndication(byte result, byte reason, int channelId);
	
	public abstract boolean channelConveneConfirm(byte result, byte reason, int channelId);
	
	public abstract boolean channelDisbandIndication(byte result, byte reason, int channelId);
	
	public abstract boolean channelAdmitIndication(byte result, int i, int channelId);
	
	public abstract boolean channelExpelIndication(byte result, byte reason, int channelId);
	
	/**
	 * The send-data callbacks get the payload as a byte array along with priority and segmentation
	 * bytes, and carry no result or reason code.
	 */
	public abstract boolean sendDataIndication(byte priority, int i, byte segmentation, int channelId, byte data[]);
	
	public abstract boolean uniformSendDataIndication(byte priority, int i, byte segmentation, int channelId, byte data[]);
	
	public abstract boolean tokenGrabConfirm(byte result, byte reason, int tokenId);
	
	public abstract boolean tokenInhibitConfirm(byte result, byte reason, int tokenId);
	
	public abstract boolean tokenGiveIndication(byte result, int i, int tokenId);
	
	public abstract boolean tokenGiveConfirm(byte result, byte reason, int tokenId);
	
	public abstract boolean tokenPleaseIndication(byte result, int i, int tokenId);
	
	public abstract boolean tokenReleaseIndication(byte result, byte reason, int tokenId);
	
	public abstract boolean tokenReleaseConfirm(byte result, byte reason, int tokenId);
	
	public abstract boolean tokenTestConfirm(byte result, byte reason, int tokenId);
	
	public abstract void connectionLost(byte result, byte reason);
	
	public abstract String authenticateRequest(byte result);

}
