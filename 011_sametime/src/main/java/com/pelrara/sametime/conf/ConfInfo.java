/*
 * Holds a conference's name and display name, and writes or reads them as a five-field binary
 * record through DataOutputStream and DataInputStream. Reading keeps only the two names. The
 * secured flag, public flag and reserved text in the record are checked but dropped, so the object
 * read back carries the class defaults for them.
 */
package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Describes a conference by its name and display name.
 */
public class ConfInfo {

    /**
     * Each pair shares the boolean values, so CONF_NON_SECURED and CONF_PRIVATE are both false.
     * The field initialisers below therefore match Java's default for a boolean.
     */
    public static final boolean CONF_NON_SECURED = false;
    public static final boolean CONF_SECURED     = true;
    public static final boolean CONF_PRIVATE = false;
    public static final boolean CONF_PUBLIC = true;

    private String displayName;
    private boolean secured = CONF_NON_SECURED;
    private boolean publicConf = CONF_PRIVATE;
    private String  reservedText = "";
    private String  name;

    public String getDisplayName() {             return displayName; }
    public String getName() {                    return name; }

    /**
     * Field order here must match readConfInfo(): name, displayName, secured, publicConf, then
     * reservedText. writeUTF throws on a null name or display name.
     */
    void writeConfInfo(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(displayName);
        out.writeBoolean(secured);
        out.writeBoolean(publicConf);
        out.writeUTF(reservedText);
    }

    /**
     * Reads fields in the order writeConfInfo writes them. On any IOException, including an
     * EOFException from a record that ends early, it logs, prints the stack trace and returns
     * null, so callers must handle a null result.
     */
    static ConfInfo readConfInfo(DataInputStream in) {
        try {
            String  name = in.readUTF();
            String  displayName = in.readUTF();
            boolean secured = in.readBoolean();
            boolean publicConf = in.readBoolean();
            String  reservedText = in.readUTF();

            // These checks only inspect the values: the result is built from the two names alone,
            // so a record with secured or public set still reads back as non-secured and private.
            Debug.assert_(reservedText.length() == 0);
            Debug.assert_(!secured);
            Debug.assert_(!publicConf);

            return new ConfInfo(name, displayName);
        }
        catch(IOException e) {
            Debug.println( "ConfInfo:readConfInfo() IOException=" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Constructor for ConfInfo
     * @param name
     * @param displayName
     */
    public ConfInfo(String name, String displayName)
    {
        this.name = name;
        this.displayName = displayName;
    }

    public String toString() {
        return "ConfInfo[name=" + name + ", displayName=" + displayName + "]";
    }

}
