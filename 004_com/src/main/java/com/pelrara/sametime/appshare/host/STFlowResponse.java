package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.util.STSortable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A class for building and storing flow responses in the application sharing protocol.
 */

public class STFlowResponse implements STSortable, STFlowControlParamKeys {

	private int Sender_ID = 0;
	private int Pool_ID = 0;
	private int Flow_Test_ID = 0;
	private int Byte_Count = 0;
	private long Flow_Test_Creation_Time = 0;
	private long Time_Difference = 0;

	private STPoolMember Member_Object = null;


	/**
	 * Constructs a flow response.
	 *
	 * @param senderID      a clients id.
	 * @param flowTestID    the id of the test being responded to.
	 * @param creationTime  the creation time of the flow test.
	 */

	public STFlowResponse(int senderID, int flowTestID, long creationTime) {
		setSenderID(senderID);
		setFlowTestID(flowTestID);
		setFlowTestCreationTime(creationTime);
	}


	/**
	 * Constructs a flow response, given a byte array and sender id.
	 *
	 * The byte array contains:
	 *<PRE>
	 *   Field               Size (bytes)
	 *   Protocol Version    (1)
	 *   Flow Test ID        (4)
	 *   Byte Count          (4)
	 *   Flow Creation Time  (8)
	 *   Pool ID             (4)
	 *</PRE>
	 *
	 * @param payload   a byte array containing a flow response in the above format.
	 * @param senderID  the id of the sender of the test.
	 */

	public STFlowResponse(byte[] payload, int senderID) {
		// Receipt time is taken before parsing so that the measured round trip does not include
		// the cost of decoding the payload.
		long timeOfReceipt = System.currentTimeMillis();
		// Any read failure, such as a payload shorter than 21 bytes, is swallowed, leaving the
		// fields set so far and zeros for the rest; a truncated payload may therefore have an ID
		// but a zero time difference.
		try {
			ByteArrayInputStream baStream = new ByteArrayInputStream(payload);
			DataInputStream parser = new DataInputStream(baStream);

			setSenderID(senderID);
			// Skips the one-byte protocol version; it is neither checked nor stored, so every
			// version is parsed with the same field layout.
			parser.skip((long)1);
			setFlowTestID(parser.readInt());
			setByteCount(parser.readInt());
			setFlowTestCreationTime(parser.readLong());
			setPoolID(parser.readInt());
			// Only valid if the creation time in the payload came from the same clock as
			// System.currentTimeMillis() here, since the difference is taken directly with no
			// offset correction.
			setTimeDifference(timeOfReceipt - getFlowTestCreationTime());
		}
		catch(Exception e) {
		}
	}


	/**
	 * Returns the time difference between the creation time of the flow test
	 * and when the response was received locally.
	 *
	 * @return Returns a long representing the difference.
	 */

	public long getTimeDifference() {
		return Time_Difference;
	}


	/**
	 * Sets the time difference.
	 *
	 * @param delta  	the difference in milliseconds.
	 */

	public void setTimeDifference(long delta) {
		Time_Difference = delta;
	}



	/**
	 * Returns the sender id of a client.
	 */

	public int getSenderID() {
		return Sender_ID;
	}


	/**
	 * Sets the sender id.
	 *
	 * @param senderID    the id of a client.
	 */

	public void setSenderID(int senderID) {
		Sender_ID = senderID;
	}


	/**
	 * Returns the pool id used to instantiate this object.
	 */

	public int getPoolID() {
		return Pool_ID;
	}


	/**
	 * Sets the pool id of the object.
	 *
	 * @param poolID   the id of the pool.
	 */

	public void setPoolID(int poolID) {
		Pool_ID = poolID;
	}


	/**
	 * Returns the number of bytes in the flow response.
	 */

	public int getByteCount() {
		return Byte_Count;
	}


	/**
	 * Sets the number of bytes the flow response represents.
	 *
	 * @param byteCount  the number of bytes in the response.
	 */

	public void setByteCount(int byteCount) {
		Byte_Count = byteCount;
	}


	/**
	 * Returns the identification number of the flow test that this
	 * response applies to.
	 */

	public int getFlowTestID() {
		return Flow_Test_ID;
	}


	/**
	 * Sets the flow test to which this object applies.
	 *
	 * @param flowID  the id of the flow test.
	 */

	public void setFlowTestID(int flowID) {
		Flow_Test_ID = flowID;
	}


	/**
	 * Returns the creation time of the flow test.
	 */

	public long getFlowTestCreationTime() {
		return Flow_Test_Creation_Time;
	}


	/**
	 * Sets the flow test creation time.
	 *
	 * @param creationTime   the time the test was created obtained from System.currentTimeMillis().
	 */

	public void setFlowTestCreationTime(long creationTime) {
		Flow_Test_Creation_Time = creationTime;
	}


	/**
	 * Sets the STPoolMember which issued this flow response.
	 *
	 * @param poolMember  an STPoolMember issuing the response.
	 */

	public void setMember(STPoolMember poolMember) {
		Member_Object = poolMember;
	}


	/**
	 * Returns the STPoolMember which issued this response.
	 */

	public STPoolMember getMember() {
		return Member_Object;
	}


	/**
	 * Compares two STFlowResponse objects by basing their comparison
	 * on the time differences between themselves and their respective
	 * originating flow tests.
	 *
	 * @param compareTo    another flow response to compare to.
	 * @return Returns a number >0 if less than, 0 if equal, <0 if greater than.
	 */

	public int compareTo(STSortable compareTo) {
		// Throws ClassCastException if the argument is some other STSortable type.
		long compTime = ((STFlowResponse)compareTo).getTimeDifference();
		long thisTime = getTimeDifference();

		// Orders by time difference, larger first; for example, this=100 and other=40 gives -60,
		// so this one sorts ahead. Casting the long difference to int wraps for gaps beyond about
		// 2^31 ms, which can flip the sign.
		int intComp = (int)(compTime - thisTime);

		return intComp;
	}

	}
