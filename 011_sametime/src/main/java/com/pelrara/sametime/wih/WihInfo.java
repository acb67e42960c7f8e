package com.pelrara.sametime.wih;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * WihInfo holds information about a Who Is Here session that may be 
 * gathered from the user and then passed to WihComp.enterPlace.
 *
 */
public class WihInfo
{
    private String placeName;
    private String displayName;

    /**
     * Get the display name for this Who Is Here session.
     *
     * @return The display name.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Writes placeName, displayName, true, false and an empty string. readFrom reads the same five
     * fields in the same order, so change both together. A null name makes writeUTF throw
     * NullPointerException, and a name over 65535 encoded bytes throws UTFDataFormatException.
     */
    void writeTo(DataOutputStream out) 
        throws IOException {
        out.writeUTF( placeName );
        out.writeUTF( displayName );
        // fixed flag values and an empty trailing string
        out.writeBoolean( true );
        out.writeBoolean( false );
        out.writeUTF("");
    }

    static WihInfo readFrom(DataInputStream in) {
        try {
            String placeName = in.readUTF();
            String displayName = in.readUTF();
            boolean c = in.readBoolean();
            boolean nc = in.readBoolean();
            // skip the trailing string
            in.readUTF();
            // The trailing string is read before the flag checks, so the whole record is consumed
            // first.
            Debug.assert_ ( c );
            Debug.assert_(!nc);
            return new WihInfo( placeName, displayName );
        }
        catch (IOException e) { 
            // Any read failure, including a truncated record, prints the trace and returns null;
            // callers must check for null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the place name for this Who Is Here session.
     *
     * @return The place name.
     */
    public String getPlaceName() 
    {
        return this.placeName;
    }

    /**
     * Construct the WihInfo information needed when entering a Who Is Here
     * Session.  This consists of a place name and a display name.
     *
     * @param placeName the Who Is Here session name.
     *
     * @param displayName The display name of the session.
     */
    public WihInfo ( 
        String placeName, 
        String displayName 
    ) {
        this.placeName = placeName;
        this.displayName = displayName;
    }
}
