/*
 * Encodes outgoing requests into byte packets for an STConnection and decodes incoming packets
 * into callbacks on an MCSUserApplication. A caller first calls attachUserRequest, which opens the
 * protocol on the connection with this object as listener and sets the initialized flag. Each
 * later request method checks that flag and its ID ranges, writes an opcode byte and big-endian
 * 16-bit IDs, and hands the packet to the connection. Inbound packets arrive through
 * openProtocolResponse or processProtocolPacket, which switch on the first byte and call the
 * matching handler. A successful attach confirm sets up the Encrypter and Decrypter that all later
 * data packets pass through.
 */
package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.misc.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class MCSInterface implements MCSProtocol, MCSResults, STConnectionListener {

	private static final STDiagnostics diagnostics =
		STDiagnostics.createDiagnostics(MCSInterface.class);
	
	/**
	 * Priority values accepted by the two data send methods, which reject anything outside 0 to 3;
	 * every control request in this class is queued at TOP_PRIORITY instead.
	 */
	public static final	byte TOP_PRIORITY	= 0x00;
	public static final	byte HIGH_PRIORITY	= 0x01;
	public static final	byte MEDIUM_PRIORITY = 0x02;
	public static final	byte LOW_PRIORITY	= 0x03;

	public static final byte TOKEN_NOT_IN_USE		= 0x00;
	public static final byte TOKEN_SELF_GRABBED	 	= 0x01;
	public static final byte TOKEN_OTHER_GRABBED		= 0x02;
	public static final byte TOKEN_SELF_INHIBITED	   	= 0x03;
	public static final byte TOKEN_OTHER_INHIBITED  	= 0x04;
	public static final byte TOKEN_SELF_RECIPIENT	 	= 0x05;
	public static final byte TOKEN_SELF_GIVING       	= 0x06;
	public static final byte TOKEN_OTHER_GIVING		= 0x07;

	public static final byte MCS_SOCKET_NO_ERROR		= 0;
	public static final byte MCS_SOCKET_INPUT_EOF		= 1;
	public static final byte MCS_SOCKET_INPUT_IO		= 2;
	public static final byte MCS_SOCKET_INPUT_INTR		= 3;
	public static final byte MCS_SOCKET_OUTPUT_IO		= 4;
	public static final byte MCS_SOCKET_OUTPUT_INTR		= 5;
	
	/**
	 * True from a returned openProtocol call in attachUserRequest until a nonzero attach result,
	 * detachUserRequest or connectionLost clears it; every request method except attach and detach
	 * throws while it is false, and attach throws while it is true.
	 */
	private boolean Initialized = false;
	/**
	 * Set by attachUserRequest; every inbound handler, connectionLost and authenticateRequest call
	 * through it, so those paths assume attach has been called first.
	 */
	private MCSUserApplication User_Application;
	/**
	 * Only the connection constructor sets this, so an instance made with the no-argument
	 * constructor has no connection for attach or any send to use.
	 */
	private STConnection MCS_Connection = null;
	private boolean Is_Processing_Packets = false;
	/**
	 * Handle returned by openProtocol; passed to the connection with every outbound packet and to
	 * the application with every callback.
	 */
	private byte User_Handle = 0;
	/**
	 * Big-endian 16-bit user ID taken from bytes 2 and 3 of an attach confirm; stays 0 until one
	 * arrives.
	 */
	private int User_ID = 0;
	private String Object_Status = null;
	/**
	 * Starts at 14, the same code openProtocolResponse falls back to for an unknown result;
	 * overwritten by byte 1 of attach replies or by the mapped open result.
	 */
	private byte Attach_Result = 14;

	/**
	 * Both stay null until an attach confirm yields a valid key; while null, data packets are
	 * built and read without encryption and without the 8-byte IV block.
	 */
	STCipher Encrypter = null;
	STCipher Decrypter = null;
	
	public MCSInterface() {
	}

	public MCSInterface(STConnection connection) {
		MCS_Connection = connection;
	}

	protected boolean isProcessingPackets() {
		return Is_Processing_Packets;
	}
	
	protected void setIsProcessingPackets(boolean toggle) {
		Is_Processing_Packets = toggle;
	}
	
	/**
	 * Called by the connection with the outcome of the open started in attachUserRequest.
	 */
	@Override
	public void openProtocolResponse(byte result, byte[] data) {
		// A zero result means data already holds a protocol packet, so it goes through the same
		// dispatch as any other inbound packet.
		if (result == 0) {
			processProtocolPacket(data);
		} else {
			Initialized = false;
			// map the open protocol result to an attach result
			switch (result) {
			// For example result 4 becomes Attach_Result 16; after mapping, the application is
			// told with user ID 0 and a false success flag.
			case 1 : Attach_Result = 8; break;
			case 2 : Attach_Result = 18; break;
			case 3 : Attach_Result = 14; break;
			case 4 : Attach_Result = 16; break;
			case 5 : Attach_Result = 15; break;
			case 6 : Attach_Result = 13; break;
			// An unlisted result is logged and reported with the same code 14 the field starts
			// with.
			default :
				Attach_Result = 14;
				diagnostics.errorOutput("MCSInterface: ERROR: Unkown result received.");
				break;
			}
			
			User_Application.attachUserConfirm(
				User_Handle, 
				Attach_Result,
				0,
				false);
		}
	}
	
	/**
	 * Dispatches on the opcode in the first byte; each handler returns whatever the application
	 * callback returned, and false means the application could not take the packet yet.
	 */
	@Override
	public void processProtocolPacket(byte[] packet) {
		boolean processed = false;
		
		// retry until the application has handled the packet
		while (!processed) {
			switch(packet[0]) {
			case 1 :
				processed = processAttachUserRequestReturn(packet);
				break;
			case 2 :
				processed = processAttachUserConfirm(packet);
				break;
			case 4 :
				processed = processDetachUserIndication(packet);
				break;
			case 6 :
				processed = processChannelJoinConfirm(packet);
				break;
			case 8 :
				processed = processChannelLeaveIndication(packet);
				break;
			case 10 :
				processed = processChannelConveneConfirm(packet);
				break;
			case 12 :
				processed = processChannelDisbandIndication(packet);
				break;
			case 14 :
				processed = processChannelAdmitIndication(packet);
				break;
			case 16 :
				processed = processChannelExpelIndication(packet);
				break;
			case 18 :
				processed = processSendDataIndication(packet);
				break;
			case 20 :
				processed = processUniformSendDataIndication(packet);
				break;
			case 22 :
				processed = processTokenGrabConfirm(packet);
				break;
			case 24 :
				processed = processTokenInhibitConfirm(packet);
				break;
			case 26 :
				processed = processTokenGiveIndication(packet);
				break;
			case 28 :
				processed = processTokenGiveConfirm(packet);
				break;
			case 30 :
				processed = processTokenPleaseIndication(packet);
				break;
			case 32 :
				processed = processTokenReleaseIndication(packet);
				break;
			case 33 :
				processed = processTokenReleaseConfirm(packet);
				break;
			case 35 :
				processed = processTokenTestConfirm(packet);
				break;
			// Unknown opcodes are logged and counted as processed, so they end the loop instead of
			// being retried.
			default:
				diagnostics.warningOutput("processProtocolPacket: " + packet[0]);
				processed = true;
				break;
			}
			// A false result reruns the whole handler, including its decoding and any field
			// changes, after a 250 ms pause; an interrupt is only logged, so the loop keeps
			// blocking the calling thread until the application accepts the packet.
			if (!processed) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					diagnostics.exceptionOutput("processProtocolPacket", e);
				}
			}
		}
		
	}
	
	/**
	 * Handles connection lost
	 */
	@Override
	public void connectionLost(byte reason) {
		// Cleared before the application is told, so requests made from inside that callback
		// already see the interface as not initialized.
		Initialized = false;
		User_Application.connectionLost(User_Handle, reason);
	}

	/**
	 * Handles authentication request
	 */
	@Override
	public String authenticateRequest (byte authDescription) {
		// Passes the connection's authentication query straight to the application stored by
		// attachUserRequest.
		return User_Application.authenticateRequest(authDescription);
	}
	
	/**
	 * Builds the open payload as a zero byte, a mode byte (1 in server mode, 0 otherwise) and the
	 * caller's userData, then opens the protocol with this object as listener. The attach outcome
	 * arrives later through openProtocolResponse or an attach packet; the return value is only the
	 * connection handle.
	 */
	public byte attachUserRequest(
			byte protocolID,
			byte[] userData,
			MCSUserApplication userApp,
			boolean isServerMode)
			throws Exception {
		if (Initialized) {
			throw new Exception("MCS already initialized");
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Stored before the protocol is opened, since every response to that open is delivered to
		// this application.
		User_Application = userApp;
		
		dos.writeByte(0);
		if (isServerMode) {
			dos.writeByte(0x01);
		} else {
			dos.writeByte(0x00);
		}
		
		dos.write(userData);
		
		User_Handle = MCS_Connection.openProtocol(
			this,
			protocolID,
			(byte)0x01,
			baos.toByteArray());
		// Set only after openProtocol returns, so an exception from it leaves the interface
		// uninitialized and attach can be called again.
		Initialized = true;
		return User_Handle;
	}

	/**
	 * Sends a one-byte packet with opcode 3 through closeProtocol; failures are logged rather than
	 * thrown, and the flag is cleared either way. Does nothing when not initialized.
	 */
	public void detachUserRequest() {
		byte[] packet = null;
		
		if (Initialized) {
			if (MCS_Connection != null) {
				try {
					packet = new byte[1];
					packet[0] = 3;
					MCS_Connection.closeProtocol(User_Handle, packet);
				} catch (Exception e) {
					diagnostics.exceptionOutput("detachUserRequest",e);
				}
			}
			Initialized = false;
		}
	}

	/**
	 * Accepts channel 0 to 65535, while the other channel requests start at 1 or 1001; for example
	 * 1002 (0x03EA) is sent as 0x05, 0x03, 0xEA.
	 */
	public void channelJoinRequest(int channelID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 1");
		}
		
		if (channelID < 0 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		byte[] packet = new byte[3];
		packet[0] = 5;
		packet[1] = (byte)(channelID >> 8);
		packet[2] = (byte)channelID;
		
		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Channel must be 1 to 65535; same three-byte layout as a join, with opcode 7.
	 */
	public void channelLeaveRequest(int channelID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 2");
		}
		
		if (channelID < 1 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		byte[] packet = new byte[3];
		packet[0] = 7;
		packet[1] = (byte)(channelID >> 8);
		packet[2] = (byte)channelID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Carries no ID at all; the reply is decoded by processChannelConveneConfirm under opcode 10.
	 */
	public void channelConveneRequest() throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 3");
		}
		
		byte[] packet = new byte[1];
		packet[0] = 9;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Disband, admit and expel accept only channel IDs from 1001 up.
	 */
	public void channelDisbandRequest(int channelID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 4");
		}
		
		if (channelID < 1001 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		byte[] packet = new byte[3];
		packet[0] = 11;
		packet[1] = (byte)(channelID >> 8);
		packet[2] = (byte)channelID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	public void channelAdmitRequest(
			int channelID,
			int[] userIDs)
			throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 5");
		}
		
		if (channelID < 1001 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		// An empty list is rejected before anything is sent.
		if (userIDs.length <= 0) {
			throw new Exception ("Invalid user list");
		}
		
		// Every user ID is checked before any byte is written, so one bad ID rejects the whole
		// request.
		for (int index = 0; index < userIDs.length; index++) {
			if (userIDs[index] < 1001 || userIDs[index] > 65535) {
				throw new Exception ("Invalid user ID in list");
			}
		}
		
		// Layout is opcode, channel, then two bytes per user, with user i at offsets 3+2i and
		// 4+2i; two users make 3 + 2*2 = 7 bytes.
		byte[] packet = new byte[(userIDs.length * 2) + 3];
		packet[0] = 13;
		packet[1] = (byte)(channelID >> 8);
		packet[2] = (byte)channelID;
		
		for (int index = 0; index < userIDs.length; index++) {
			packet[(index * 2) + 3] = (byte)(userIDs[index] >> 8);
			packet[(index * 2) + 4] = (byte)userIDs[index];
		}

		queueOutboundPacket(TOP_PRIORITY, packet);

	}

	/**
	 * Same validation and layout as channelAdmitRequest, with opcode 15.
	 */
	public void channelExpelRequest(
			int channelID,
			int[] userIDs)
			throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 6");
		}
		
		if (channelID < 1001 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		if (userIDs.length <= 0) {
			throw new Exception ("Invalid user list");
		}
		
		for (int index = 0; index < userIDs.length; index++) {
			if (userIDs[index] < 1001 || userIDs[index] > 65535) {
				throw new Exception ("Invalid user ID in list");
			}
		}
		
		byte[] packet = new byte[(userIDs.length * 2) + 3];
		packet[0] = 15;
		packet[1] = (byte)(channelID >> 8);
		packet[2] = (byte)channelID;
		
		for (int index = 0; index < userIDs.length; index++) {
			packet[(index * 2) + 3] = (byte)(userIDs[index] >> 8);
			packet[(index * 2) + 4] = (byte)userIDs[index];
		}

		queueOutboundPacket(TOP_PRIORITY, packet);

	}

	/**
	 * Sends a slice of userData on a channel at the caller's priority, encrypting it when an
	 * Encrypter exists.
	 */
	public void sendDataRequest(
			int channelID,
			byte priority,
			byte[] userData,
			int offset,
			int length)
			throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 7");
		}
		
		if (channelID < 1 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}
		
		if (priority < TOP_PRIORITY || priority > LOW_PRIORITY) {
			throw new Exception ("Invalid priority");
		}
		
		int user_data_length = 0;
		byte[] packet = null;
		// An empty array is rejected even when offset and length describe a slice.
		if (userData.length <= 0) {
			throw new Exception ("Invalid user data");
		}
		// Offset and length both zero mean the whole array, so a 10-byte array sends 10 bytes. A
		// nonzero offset with length 0 gives an empty slice, which is logged below but still
		// queued.
		if (offset == 0 && length == 0) {
			user_data_length = userData.length;
		} else {
			user_data_length = length;
		}

		// Clear layout is opcode 17, channel high and low byte, priority, then the data from
		// offset 4.
		if (Encrypter == null) {
			packet = new byte[user_data_length + 4];
			packet[0] = 17;
			packet[1] = (byte)(channelID >> 8);
			packet[2] = (byte)channelID;
			packet[3] = priority;
			System.arraycopy(userData, offset, packet, 4, user_data_length);
		} else {
			// need to encrypt the user data...
			byte[] enc_iv = new byte[8];
			// The Encrypter's current IV is copied before doFinal and placed at bytes 4 to 11;
			// inbound data packets carry their IV the same way, at bytes 6 to 13, and are
			// decrypted after setIV.
			System.arraycopy(Encrypter.getIV(), 0, enc_iv, 0, 8);
			byte[] enc_user_data = null;
			byte[] cleartext_user_data = new byte[user_data_length];
			System.arraycopy(userData, offset, cleartext_user_data, 0, user_data_length);
			enc_user_data = Encrypter.doFinal(cleartext_user_data);
			// Encrypted layout is the 4-byte header, the 8-byte IV, then the ciphertext, so a
			// slice whose ciphertext comes back as 8 bytes gives a 20-byte packet.
			packet = new byte[enc_user_data.length + 12];
			packet[0] = 17;
			packet[1] = (byte)(channelID >> 8);
			packet[2] = (byte)channelID;
			packet[3] = priority;
			System.arraycopy(enc_iv, 0, packet, 4, 8);
			System.arraycopy(enc_user_data, 0, packet, 12, enc_user_data.length);
		}

		// Runs after the packet is built, so a zero-length slice is logged with a hex dump but
		// still sent.
		if (user_data_length <= 0) {
			diagnostics.errorOutput("sendDataRequest: ERROR: user_data is zero length.  channel id = " + channelID);
			diagnostics.errorOutput("  encrypted data: "+Util.hexDump(packet));
		}
		
		// Queued at the caller's priority rather than TOP_PRIORITY, unlike every control request.
		queueOutboundPacket(priority, packet);
	}

	/**
	 * Works like sendDataRequest with opcode 19, but always sends the whole userData array.
	 */
	public void uniformSendDataRequest(
			int channelID,
			byte priority,
			byte[] userData)
			throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 8");
		}

		if (channelID < 1 || channelID > 65535) {
			throw new Exception ("Invalid channel ID");
		}

		if (priority < TOP_PRIORITY|| priority > LOW_PRIORITY) {
			throw new Exception ("Invalid priority");
		}

		byte[] packet = null;
		if (userData.length <= 0) {
			throw new Exception ("Invalid user data");
		}
		if (Encrypter == null) {
			packet = new byte[userData.length + 4];
			packet[0] = 19;
			packet[1] = (byte)(channelID >> 8);
			packet[2] = (byte)channelID;
			packet[3] = priority;
			System.arraycopy(userData, 0, packet, 4, userData.length);
		} else {
			// need to encrypt the user data...
			byte[] enc_iv = new byte[8];
			System.arraycopy(Encrypter.getIV(), 0, enc_iv, 0, 8);
			byte[] enc_user_data = null;
			enc_user_data = Encrypter.doFinal(userData);
			packet = new byte[enc_user_data.length + 12];
			packet[0] = 19;
			packet[1] = (byte)(channelID >> 8);
			packet[2] = (byte)channelID;
			packet[3] = priority;
			System.arraycopy(enc_iv, 0, packet, 4, 8);
			System.arraycopy(enc_user_data, 0, packet, 12, enc_user_data.length);
		}

		queueOutboundPacket(priority, packet);
	}

	/**
	 * Token requests share one form: token ID 1 to 65535, then opcode and the ID high byte first,
	 * queued at top priority; a grab uses opcode 21.
	 */
	public void tokenGrabRequest(int tokenID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 9");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[3];
		packet[0] = 21;
		packet[1] = (byte)(tokenID >> 8);
		packet[2] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Same three-byte token layout as a grab, with opcode 23.
	 */
	public void tokenInhibitRequest(int tokenID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 10");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[3];
		packet[0] = 23;
		packet[1] = (byte)(tokenID >> 8);
		packet[2] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Unlike the other token packets, the user ID (1001 to 65535) comes before the token ID:
	 * opcode 25, user high, user low, token high, token low.
	 */
	public void tokenGiveRequest(
		int tokenID,
		int userID)
		throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 11");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		if (userID < 1001 || userID > 65535) {
			throw new Exception ("Invalid user ID");
		}

		byte[] packet = new byte[5];
		packet[0] = 25;
		packet[1] = (byte)(userID >> 8);
		packet[2] = (byte)userID;
		packet[3] = (byte)(tokenID >> 8);
		packet[4] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Puts the caller's result byte before the token ID, giving a 4-byte packet with opcode 27;
	 * the result value itself is not range-checked.
	 */
	public void tokenGiveResponse(
		int tokenID,
		byte result)
		throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 12");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[4];
		packet[0] = 27;
		packet[1] = result;
		packet[2] = (byte)(tokenID >> 8);
		packet[3] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Same three-byte token layout, with opcode 29.
	 */
	public void tokenPleaseRequest(int tokenID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 13");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[3];
		packet[0] = 29;
		packet[1] = (byte)(tokenID >> 8);
		packet[2] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Same three-byte token layout, with opcode 31.
	 */
	public void tokenReleaseRequest(int tokenID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 14");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[3];
		packet[0] = 31;
		packet[1] = (byte)(tokenID >> 8);
		packet[2] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Same three-byte token layout, with opcode 34.
	 */
	public void tokenTestRequest(int tokenID) throws Exception {
		if (!Initialized) {
			throw new Exception ("MCS not initialized - 15");
		}

		if (tokenID < 1 || tokenID > 65535) {
			throw new Exception ("Invalid token ID");
		}

		byte[] packet = new byte[3];
		packet[0] = 34;
		packet[1] = (byte)(tokenID >> 8);
		packet[2] = (byte)tokenID;

		queueOutboundPacket(TOP_PRIORITY, packet);
	}

	/**
	 * Reads the result at byte 1 and the user ID at bytes 2 and 3. On result 0 it decrypts the key
	 * block from byte 12 on, using the IV at bytes 4 to 11 and the first 16 bytes of the
	 * connection's access token as key, then builds Encrypter and Decrypter from the recovered
	 * user key. The flag passed to the application is true only when that key was recovered.
	 */
	private boolean processAttachUserConfirm(byte[] packet) {
		boolean ret_val = true;
		
		Attach_Result = packet[1];
		if (Attach_Result != 0) {
			Initialized = false;
		}
		User_ID = packet[2] & 0xff;
		User_ID = User_ID << 8;
		User_ID += packet[3] & 0xff;
		
		if (Attach_Result == 0) {
			// the session key is encrypted with the access token
			byte[] sak = MCS_Connection.getAccessToken().getBytes();
			byte[] sak_array = new byte[16];
			System.arraycopy(sak, 0, sak_array, 0, 16);
			byte[] iv = new byte[8];
			System.arraycopy(packet, 4, iv, 0, 8);
			byte[] key_info = new byte[packet.length - 12];
			System.arraycopy(packet, 12, key_info, 0, packet.length - 12);
			byte[] decripted_data = null;
			
			STCipher cipher = STCipher.getInstance("RC2/CBC/PKCS5Padding");
			cipher.init(1, sak_array);
			cipher.setIV(iv);
			decripted_data = cipher.doFinal(key_info);
			// The decrypted block must be a length byte followed by exactly that many key bytes:
			// 17 bytes starting with 16 pass and give a 16-byte key, while a first byte of 0, a
			// mismatch, or a first byte above 127 (negative as a signed byte) fail.
			if (decripted_data.length != 0 &&
				decripted_data[0] != 0 &&
				decripted_data[0] == (decripted_data.length - 1)) {
				byte key_length = decripted_data[0];
				byte[] user_key = new byte[key_length];
				System.arraycopy(decripted_data, 1, user_key, 0, key_length);
				
				// Separate cipher objects for each direction, both keyed with the same user key.
				Encrypter = STCipher.getInstance("RC2/CBC/PKCS5Padding");
				Encrypter.init(0, user_key);
				Decrypter = STCipher.getInstance("RC2/CBC/PKCS5Padding");
				Decrypter.init(1, user_key);
				
				ret_val = true;
			} else {
				ret_val = false;
			}
		} else {
			ret_val = false;
		}
		
		// The application's answer becomes the handler's result, so false makes
		// processProtocolPacket rerun this whole method, decryption and cipher setup included.
		return User_Application.attachUserConfirm(
				User_Handle, 
				Attach_Result,
				User_ID,
				ret_val);
	}

	/**
	 * A zero result at byte 1 is accepted without telling the application; any other value clears
	 * the flag and is reported with user ID 0.
	 */
	private boolean processAttachUserRequestReturn(byte[] packet) {
		boolean ret_val = true;

		Attach_Result = packet[1];
		if (Attach_Result == 0) {
			return ret_val;
		} else {
			Initialized = false;
			ret_val = User_Application.attachUserConfirm(
					User_Handle, 
					Attach_Result,
					0,
					false);
		}
		
		return ret_val;
	}

	/**
	 * Reason at byte 1, user ID big-endian at bytes 2 and 3, so 0x03, 0xE9 gives 1001; masking
	 * with 0xff keeps bytes with the high bit set from sign-extending.
	 */
	private boolean processDetachUserIndication(byte[] packet) {
		boolean ret_val = false;
		
		byte reason = packet[1];
		int user_id = packet[2] & 0xff;
		user_id = (user_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.detachUserIndication(User_Handle, reason, user_id);
		
		return ret_val;
	}

	/**
	 * Carries two channel IDs, at bytes 2 to 3 and 4 to 5, passed to the application in that order
	 * after the result byte.
	 */
	private boolean processChannelJoinConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int joined_channel_id = packet[2] & 0xff;
		joined_channel_id = (joined_channel_id << 8) | (packet[3] & 0xff);
		int join_channel_id = packet[4] & 0xff;
		join_channel_id = (join_channel_id << 8) | (packet[5] & 0xff);
		
		ret_val = User_Application.channelJoinConfirm(
				User_Handle,
				result,
				joined_channel_id,
				join_channel_id);
		
		return ret_val;
	}

	/**
	 * Reason at byte 1 and channel at bytes 2 and 3, the same layout used by the disband and expel
	 * indications.
	 */
	private boolean processChannelLeaveIndication(byte[] packet) {
		boolean ret_val = false;
		
		byte reason = packet[1];
		int channel_id = packet[2] & 0xff;
		channel_id = (channel_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.channelLeaveIndication(
				User_Handle, 
				reason, 
				channel_id);
		
		return ret_val;
	}

	/**
	 * Result at byte 1 and channel at bytes 2 and 3.
	 */
	private boolean processChannelConveneConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int channel_id = packet[2] & 0xff;
		channel_id = (channel_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.channelConveneConfirm(
				User_Handle,
				result,
				channel_id);
		
		return ret_val;
	}

	private boolean processChannelDisbandIndication(byte[] packet) {
		boolean ret_val = false;
		
		byte reason = packet[1];
		int channel_id = packet[2] & 0xff;
		channel_id = (channel_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.channelDisbandIndication(
				User_Handle, 
				reason, 
				channel_id);
		
		return ret_val;
	}

	/**
	 * Has no result or reason byte: channel at bytes 1 and 2, user at bytes 3 and 4.
	 */
	private boolean processChannelAdmitIndication(byte[] packet) {
		boolean ret_val = false;
		
		int channel_id = packet[1] & 0xff;
		channel_id = (channel_id << 8) | (packet[2] & 0xff);
		int user_id = packet[3] & 0xff;
		user_id = (user_id << 8) | (packet[4] & 0xff);
		
		ret_val = User_Application.channelAdmitIndication(
				User_Handle, 
				channel_id, 
				user_id);
		
		return ret_val;
	}

	private boolean processChannelExpelIndication(byte[] packet) {
		boolean ret_val = false;
		
		byte reason = packet[1];
		int channel_id = packet[2] & 0xff;
		channel_id = (channel_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.channelExpelIndication(
				User_Handle,
				reason,
				channel_id);
		
		return ret_val;
	}

	/**
	 * Header is channel at bytes 1 and 2, priority at 3 and sender user at 4 and 5; data starts at
	 * 6, or with a Decrypter an 8-byte IV fills bytes 6 to 13 and ciphertext starts at 14.
	 */
	private boolean processSendDataIndication(byte[] packet) {
		boolean ret_val = false;
		
		int channel_id = packet[1] & 0xff;
		channel_id = (channel_id << 8) | (packet[2] & 0xff);
		byte priority = packet[3];
		int user_id = packet[4] & 0xff;
		user_id = (user_id << 8) | (packet[5] & 0xff);
		byte[] user_data = null;
		
		if (Decrypter == null) {
			user_data = new byte[packet.length - 6];
			System.arraycopy(packet, 6, user_data, 0, packet.length - 6);
		} else {
			byte[] enc_iv = new byte[8];
			System.arraycopy(packet, 6, enc_iv, 0, 8);
			byte[] enc_user_data = null;
			enc_user_data = new byte[packet.length - 14];
			System.arraycopy(packet, 14, enc_user_data, 0, packet.length - 14);
			// The single shared Decrypter is given each packet's own IV before doFinal.
			Decrypter.setIV(enc_iv);
			user_data = Decrypter.doFinal(enc_user_data);
		}
		
		// Empty data is logged and reported as processed, so the retry loop drops the packet
		// instead of waiting on it.
		if (user_data == null || user_data.length == 0) {
			diagnostics.errorOutput("Error: PDU received without user data, dropping pdu; channel id = " + channel_id + " packet length = " + packet.length);
			diagnostics.errorOutput("  packet data: " + Util.hexDump(packet));
			ret_val = true;
		} else {
			ret_val = User_Application.sendDataIndication(
				User_Handle,
				channel_id,
				priority,
				user_id,
				user_data);
		}
		
		
		return ret_val;
	}

	/**
	 * Same layout and decryption as processSendDataIndication, but the data goes to the
	 * application without the empty-data check.
	 */
	private boolean processUniformSendDataIndication(byte[] packet) {
		boolean ret_val = false;
		
		int channel_id = packet[1] & 0xff;
		channel_id = (channel_id << 8) | (packet[2] & 0xff);
		byte priority = packet[3];
		int user_id = packet[4] & 0xff;
		user_id = (user_id << 8) | (packet[5] & 0xff);
		byte[] user_data = null;
		
		if (Decrypter == null) {
			user_data = new byte[packet.length - 6];
			System.arraycopy(packet, 6, user_data, 0, packet.length - 6);
		} else {
			byte[] enc_iv = new byte[8];
			System.arraycopy(packet, 6, enc_iv, 0, 8);
			byte[] enc_user_data = null;
			enc_user_data = new byte[packet.length - 14];
			System.arraycopy(packet, 14, enc_user_data, 0, packet.length - 14);
			Decrypter.setIV(enc_iv);
			user_data = Decrypter.doFinal(enc_user_data);
		}
		
		ret_val = User_Application.uniformSendDataIndication(
				User_Handle,
				channel_id,
				priority,
				user_id,
				user_data);
		
		return ret_val;
	}

	/**
	 * Result at byte 1 and token at bytes 2 and 3; the inhibit, give, release and test confirms
	 * use the same layout.
	 */
	private boolean processTokenGrabConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenGrabConfirm(
				User_Handle,
				result,
				token_id);
		
		return ret_val;
	}

	private boolean processTokenInhibitConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenInhibitConfirm(
				User_Handle,
				result,
				token_id);
		
		return ret_val;
	}

	/**
	 * Has no result byte: token at bytes 1 and 2, user at bytes 3 and 4.
	 */
	private boolean processTokenGiveIndication(byte[] packet) {
		boolean ret_val = false;
		
		int token_id = packet[1] & 0xff;
		token_id = (token_id << 8) | (packet[2] & 0xff);
		int user_id = packet[3] & 0xff;
		user_id = (user_id << 8) | (packet[4] & 0xff);
		
		ret_val = User_Application.tokenGiveIndication(
				User_Handle, 
				token_id, 
				user_id);
		
		return ret_val;
	}

	private boolean processTokenGiveConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenGiveConfirm(
				User_Handle,
				result,
				token_id);
		
		return ret_val;
	}

	/**
	 * Same layout as a give indication: token at bytes 1 and 2, user at bytes 3 and 4.
	 */
	private boolean processTokenPleaseIndication(byte[] packet) {
		boolean ret_val = false;
		
		int token_id = packet[1] & 0xff;
		token_id = (token_id << 8) | (packet[2] & 0xff);
		int user_id = packet[3] & 0xff;
		user_id = (user_id << 8) | (packet[4] & 0xff);
		
		ret_val = User_Application.tokenPleaseIndication(
				User_Handle,
				token_id,
				user_id);
		
		return ret_val;
	}

	/**
	 * Reason at byte 1 and token at bytes 2 and 3.
	 */
	private boolean processTokenReleaseIndication(byte[] packet) {
		boolean ret_val = false;
		
		byte reason = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenReleaseIndication(
				User_Handle, 
				reason, 
				token_id);
		
		return ret_val;
	}

	private boolean processTokenReleaseConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenReleaseConfirm(
				User_Handle,
				result,
				token_id);
		
		return ret_val;
	}

	private boolean processTokenTestConfirm(byte[] packet) {
		boolean ret_val = false;
		
		byte result = packet[1];
		int token_id = packet[2] & 0xff;
		token_id = (token_id << 8) | (packet[3] & 0xff);
		
		ret_val = User_Application.tokenTestConfirm(
				User_Handle,
				result,
				token_id);
		
		return ret_val;
	}

	/**
	 * Every outbound packet passes through here, tagged with the handle from attachUserRequest;
	 * exceptions from the connection reach the caller of the request method.
	 */
	private void queueOutboundPacket(byte priority, byte[] packet)
		throws Exception {
			
		MCS_Connection.sendOutboundPacket(User_Handle, priority, packet);
	}

	/**
	 * Stays 0 until an attach confirm arrives.
	 */
	public int getUserID() {
		return User_ID;
	}

	public String getObjectStatus() {
		return Object_Status;
	}

	public byte getAttachResult() {
		return Attach_Result;
	}
}
