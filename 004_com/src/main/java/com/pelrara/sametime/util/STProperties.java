/*
 * Extends java.util.Properties with loading from a file path, splitting a value into a trimmed
 * list, parsing one key=value entry, and typed getters that fall back to a default. readObject and
 * writeObject mirror each other for STSerializable streams: an int count, then that many UTF
 * key/value pairs.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.io.STObjectInputStream;
import com.pelrara.sametime.io.STObjectOutputStream;
import com.pelrara.sametime.io.STSerializable;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class STProperties extends Properties implements STSerializable
{

    public STProperties() {
        super();
    }

    public STProperties(Properties defaults) {
        super(defaults);
    }

    public STProperties(String propertiesFileName)
    throws IOException {
        super();
        loadFromFile(propertiesFileName);
    }

    public STProperties(Properties defaults, String propertiesFileName)
    throws IOException {
        super(defaults);
        // Loaded entries go into this table itself, and getProperty consults the defaults only for
        // keys the file doesn't define.
        loadFromFile(propertiesFileName);
    }

    /**
     * load the properties from a file
     * @param propertiesFileName name of the properties file
     * @throws IOException
     */
    public void loadFromFile(String propertiesFileName)
    throws IOException {
        FileInputStream s = new FileInputStream(propertiesFileName);
        // The finally closes the stream even when load throws, and the IOException still reaches
        // the caller.
        try {
            load(s);
        }
        finally {
            s.close();
        }
    }

    /**
     *
     * @param key     the key name
     * @param regex   the delimiter characters by which to separate children
     * @return a vector of children from the parsed key
     */
    public Vector getPropertyList(String key, String regex) {
        Vector children = new Vector();
        String parent = getProperty(key);
        if (parent != null ) {
            try {
                // regex is a set of single delimiter characters, not a regular expression: "a, b
                // ,c" with "," yields [a, b, c] once each token is trimmed. A missing key yields
                // an empty vector.
                StringTokenizer st = new StringTokenizer(parent.trim(), regex);
                String token = null;
                while (st.hasMoreTokens()) {
                    token = ((String)st.nextElement()).trim();
                    children.addElement( token );
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return children;
    }

    /**
     * Parse a property entry and add to the Hashtable
     * @param entry   the entry in form "key=value"
     */
    public void parseProperty(String entry) {
        try {
            // A value containing '=' is cut at it, so "k=a=b" stores k -> a. An entry with no
            // value makes nextToken throw, and since that is only printed, nothing is stored.
            StringTokenizer st = new StringTokenizer(entry, "=");
            String key = st.nextToken();
            String value = st.nextToken();
            put(key, value);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Boolean property
     * @param key               the property key
     * @param defaultValue      the default value
     * @return boolean           the boolen property value
     */
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        boolean ret = defaultValue;
        String val = null;
        // A missing key comes back as the default's own text, so it parses to the default. Any
        // other text except a case-insensitive "true" gives false, not the default.
        val = getProperty(key, String.valueOf(defaultValue));
        if (val != null && val.trim().length() > 0) {
            try {
                ret = Boolean.valueOf(val).booleanValue();
            }
            catch (Exception e) {
                // use default
            }
        }
        return ret;
    }

    public int getIntProperty(String key, int defaultValue)
    {
        int ret = defaultValue;
        try {
            // A missing key passes null to parseInt, which throws, so both absent and non-numeric
            // values return defaultValue.
            ret = Integer.parseInt(getProperty(key));
        }
        catch(Exception e) {
            // use default
        }
        return ret;
    }

    public Integer getIntegerProperty(String key, int defaultValue)
    {
        Integer ret = null;
        try {
            ret = new Integer(getProperty(key));
        }
        catch(Exception e) {
            ret = new Integer(defaultValue);
        }
        return ret;
    }

    public Integer getIntegerProperty(String key)
    {
        Integer ret = null;
        try {
            // Returns null rather than a default when the key is missing or isn't a whole number.
            ret = new Integer(getProperty(key));
        }
        catch(Exception e) {

        }
        return ret;
    }

	//
    // STSerializable Methods
    //
    public void readObject(STObjectInputStream in)
        throws IOException {

        int size = in.readInt();
        String key;
        String val;
        while (size-- > 0) {
            key = in.readUTF();
            val = in.readUTF();
            put(key, val);
        }

    }

    public void writeObject(STObjectOutputStream out)
        throws IOException {

        // size() counts only this table's own entries, and the loop walks the same table's keys,
        // so defaults aren't written.
        out.writeInt(size());
        String key = null;
        String val = null;
        Enumeration k = keys();
        while(k.hasMoreElements()) {
            key = (String)k.nextElement();
            val = (String)getProperty(key);
            out.writeUTF(key);
            out.writeUTF(val);
        }
    }
}
