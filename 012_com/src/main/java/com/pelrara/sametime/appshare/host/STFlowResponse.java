/*
 * Holds one flow response, either parsed from a received byte array or built from explicit values.
 * The parsing constructor records how long the referenced flow test took to reach this host,
 * measured from its creation time. STSharePool.processFlowResponse attaches the responding pool
 * member before adding the response to its flow test. compareTo orders responses by that time
 * difference, largest first.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.util.STSortable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class STFlowResponse implements STSortable, STFlowControlParamKeys
{
private int Sender_ID = 0;	// the id of the user who sent the flowresponse
private int Pool_ID = 0;	// the id of the pool which originated this flowtest
private int Flow_Test_ID = 0;	// the id of the flowtest which generated this response
private int Byte_Count = 0;
private long Flow_Test_Creation_Time = 0;
private long Time_Difference = 0;
private STPoolMember Member_Object = null;

public STFlowResponse(byte[] data_array, int sender_id)
	{
	// The clock is read before parsing, so the difference covers the time until the data reached
	// this constructor. Parsing cost is not included.
	long ftr_process_time = System.currentTimeMillis( );
	// Fields are read in order with DataInputStream, so numbers are big-endian. If the array is
	// too short, the catch ends parsing and fields not yet read keep 0.
	try {
		ByteArrayInputStream ba_stream = new ByteArrayInputStream(data_array);
		DataInputStream data_stream = new DataInputStream(ba_stream);

		setSenderID(sender_id);
		// The first byte of the message is skipped unread, before the test id.
		data_stream.skip(1L);
		setFlowTestID(data_stream.readInt( ));
		setByteCount(data_stream.readInt( ));
		setFlowTestCreationTime( data_stream.readLong( ) );
		setPoolID( data_stream.readInt( ) );
		// Example: a creation time of 1000 processed at 1250 gives a difference of 250 ms.
		setTimeDifference( ftr_process_time - getFlowTestCreationTime( ) );
		}
	catch (java.lang.Exception e)
		{
		}
	}

public STFlowResponse(int sender_id, int flow_test_id, int in_stream_bps)
	{
	setSenderID(sender_id);
	setFlowTestID(flow_test_id);
	setFlowTestCreationTime(in_stream_bps);
	}

public long getTimeDifference( )
	{
	return Time_Difference;
	}

public void setTimeDifference(long diff)
	{
	Time_Difference = diff;
	}

public int getSenderID() { return Sender_ID; }
public void setSenderID(int id) { Sender_ID = id; }

public int getPoolID() { return Pool_ID; }
public void setPoolID(int id) { Pool_ID = id; }

public int getByteCount() { return Byte_Count; }
public void setByteCount(int byte_count) { Byte_Count = byte_count; }

public int getFlowTestID() { return Flow_Test_ID; }
public void setFlowTestID(int id) { Flow_Test_ID = id; }

public long getFlowTestCreationTime( ) { return Flow_Test_Creation_Time; }
public void setFlowTestCreationTime(long stream_bps)	{ Flow_Test_Creation_Time = stream_bps; }

public void setMember( STPoolMember member )
	{
	Member_Object = member;
	}

public STPoolMember getMember( )
	{
	return Member_Object;
	}

	// implement the STSortable interface
public int compareTo(STSortable o)
	{
	// Other minus this: if this is 50 and the other is 120, the result is 70, so this sorts after
	// the other.
	long diff_time_diff = ( (STFlowResponse) o ).getTimeDifference( ) - getTimeDifference( );

	return (int) diff_time_diff;
	}

}
