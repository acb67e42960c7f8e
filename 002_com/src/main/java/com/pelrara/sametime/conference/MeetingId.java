/*
 * Serialises a meeting identifier, given either as a name or as a number, into the bytes that
 * registerConflet passes to attachUser. A name takes priority over a number when writing.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MeetingId {

    /**
     * Returns null if writing fails.
     */
    public byte[] toByteArray() {
        byte[] id = null;
        try{
            ByteArrayOutputStream bytes  = new ByteArrayOutputStream();
            DataOutputStream stream      = new DataOutputStream( bytes );
            writeTo(stream);
            id = bytes.toByteArray();
        }
        catch( IOException io ){
            log.error("toByteArray",io);
        }

        return id;
    }

    public void writeTo(DataOutputStream stream)
        throws IOException{

        if( null != meetingName ){
            stream.writeUTF(meetingName);
        }

        else{
            // Mirrors writeUTF's layout of a two-byte length followed by the payload. The meeting
            // number 7 gives 00 04 00 00 00 07, and the name "ab" gives 00 02 61 62.
            stream.writeShort(4);
            stream.writeInt(meetingNumber);
        }
    }

    public int getMeetingNumber(){
        return meetingNumber;
    }

    public MeetingId(String name){
        super();
        this.meetingName = name;
    }

    public MeetingId(int id){
        super();
        meetingName  = null;
        meetingNumber = id;
    }

    private String meetingName     = null;
    private int meetingNumber      = 0;

    private static Diagnostic log = null;
    static
    {
        log = Diagnostic.getDiagnostic("MeetingID");
    }

}
