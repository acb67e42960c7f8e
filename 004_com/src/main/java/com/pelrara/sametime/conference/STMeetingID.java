package com.pelrara.sametime.conference;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <code><b>STMeetingID</b></code> encapsulates the factory ID of the meeting.
 * It can be created with a factory ID integer, or a string instance ID.  
 */
public class STMeetingID {

  private static STDiagnostics Diagnostics = 
  	STDiagnostics.createDiagnostics("MeetingID");

  /**
   * This stays 0 when the ID is built from a string.
   */
  private int Meeting_Handle = 0;
  private String Meeting_Id = null;

	////////////////////////////////////////////////////////////////
	//             C O N S T R U C T O R     S E C T I O N       //
	////////////////////////////////////////////////////////////////


  /**
   * Constructs an instance with the factory ID.
   *
   */
  public STMeetingID(int factoryID) {
  	Meeting_Handle = factoryID;
  }

  /**
   * Constructs an instance with the instance ID.
   *
   */
  public STMeetingID(String instanceID) {
  	Meeting_Id = instanceID;
  }

	////////////////////////////////////////////////////////////////
	//	S E R I A L I Z A T I O N    S E C T I O N			      	  //
	////////////////////////////////////////////////////////////////

  public int getMeetingHandle() {
  	return Meeting_Handle;
  }

  /**
   * An instance ID is written as UTF: a 2-byte length, then the modified UTF-8 bytes. A handle is
   * written as the short 4 and then the int, so both forms begin with a length. Handle 7 gives 00
   * 04 00 00 00 07.
   */
  public void writeObject(DataOutputStream out) throws IOException {
  	if (Meeting_Id != null)
    	out.writeUTF(Meeting_Id);
    else {
      /*  no instance ID: write the length followed by the factory handle */
      out.writeShort (4);
      out.writeInt   (Meeting_Handle);
    }
  }

  /**
   * Returns null if serialization throws, for example when writeUTF rejects a string longer than
   * 65535 encoded bytes.
   */
  public byte[] toByteArray() {
  	byte[]	rv = null;

    try {
        // create a stream for output
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // create a data stream linked to the output stream
        DataOutputStream ws = new DataOutputStream(out);

        // serialize this meeting ID
        writeObject(ws);

        rv = out.toByteArray();
    }
    catch (IOException e) {
    	Diagnostics.exceptionOutput("toByteArray", e);
    }

    return rv;
  }
}
