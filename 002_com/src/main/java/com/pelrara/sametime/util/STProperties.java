package com.pelrara.sametime.util;

import com.pelrara.sametime.stream.ObjectWriter;
import com.pelrara.sametime.stream.Persistable;
import com.pelrara.sametime.stream.PropertiesReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Extension of <code>Properties</code> which implements the
 *  {@link com.pelrara.sametime.stream.Persistable Persistable} interface.
 *  
 *  
 *  
 *  
 *  @see com.pelrara.sametime.stream.Persistable
 */
public class STProperties
extends Properties
implements Persistable {

    /** Writes the data that defines the STProperties to the
     *  {@link com.pelrara.sametime.stream.ObjectWriter ObjectWriter}.
     *  @param out The destination of the property data.
     *  @throws java.io.IOException  Thrown when an I/O error occurs.
     */
    public void
    writeObject(ObjectWriter out)
    throws IOException {
        // The count is written first so that readObject knows how many key/value pairs follow;
        // both methods must keep this layout.
        out.writeInt(size());
        Enumeration keylist = keys();
        String key = null;
        while( true == keylist.hasMoreElements() ) {
            key = (String)keylist.nextElement();
            out.writeUTF(key);
            // getProperty also consults the defaults, but keys() lists only this table's own
            // entries, so inherited defaults are never written.
            out.writeUTF(getProperty(key));
        }
    }

    /** Reconstructs the <code>STProperties</code> from the data that
    *  defines the <code>STProperties</code> in the
    *  {@link com.pelrara.sametime.stream.PropertiesReader PropertiesReader}.
    *  @param in The source of the property data.
    *  @throws java.io.IOException Thrown when an I/O error occurs.
    */
    public void
    readObject(PropertiesReader in)
    throws IOException {
        // A zero or negative count reads nothing and leaves the existing entries in place;
        // duplicate keys in the stream keep the last value read.
        int count = in.readInt();
        while( count-- > 0 ) {
            // Java evaluates arguments left to right, so the first readUTF is the key and the
            // second the value, matching the order writeObject uses.
            put(in.readUTF(), in.readUTF());
        }
    }
    
    /**
     * Optimized Accessor method that attempts to return a value in the
     * property list as an Integer. If the property was not found or
     * can not be parsed as an Integer, null is returned.
     * @param key The key of the property.
     * @return If the property was found, the Integer representation of
     *         the value, else null.
     */
    public Integer
    getIntegerProperty ( String key ) {
        Integer ret = null;
                try {
                    // A missing key passes null to the Integer constructor, which throws; that
                    // exception is swallowed, so the result is null.
                    ret = new Integer(getProperty(key));
                } catch( Exception Ignore ) {}
        return ret;
    }
    
    /**
     * Optimized Accessor method that attempts to return a value in the
     * property list as an Integer. If the property was not found or
     * can not be parsed as an Integer, the default value is returned.
     * @param key The key of the property.
     * @param defaultvalue The default value.
     * @return If the property was found, the Integer representation of
     *         the value, else the default value.
     */
    public Integer
    getIntegerProperty ( String key , int defaultvalue ) {
        Integer ret = null;
        try {
            // Both a missing key and an unparsable value land in the catch and give the default,
            // e.g. "12a" with default 5 returns 5.
            ret = new Integer(getProperty(key));
        } catch( Exception Ignore ) {
            ret = new Integer(defaultvalue);
        }
        return ret;
    }
    
    /**
     * Optimized Accessor method that attempts to return a value in the
     * property list as an int. If the property was not found or
     * can not be parsed as an int, the default value is returned.
     * @param key The key of the property.
     * @param defaultvalue The default value.
     * @return If the property was found, the int representation of
     *         the value, else the default value.
     */
    public int
    getIntProperty ( String key , int defaultvalue ) {
        int ret = defaultvalue;
        try {
            // The default is assigned first so that any parse failure, including a null value,
            // leaves it unchanged.
            ret = Integer.parseInt(getProperty(key));
        } catch( Exception Ignore ) {}
return ret;
    }
    
    /**
     * Optimized Accessor method that attempts to return a value in the
     * property list as a boolean. If the property was not found or
     * can not be parsed as an boolean, the default value is returned.
     * @param key The key of the property.
     * @param defaultvalue The default value.
     * @return If the property was found, the boolean representation of
     *         the value, else the default value.
     */
     public boolean
    getBooleanProperty ( String key , boolean defaultvalue ) {
        boolean ret = defaultvalue;
        String value = null;
        // The default, turned into text, stands in for a missing key, so a missing key parses back
        // to the default itself.
        value = getProperty(key,String.valueOf(defaultvalue));
        // A blank value keeps the default; any other text that is not "true" (ignoring case) gives
        // false, e.g. "yes" gives false, not the default.
        if( null != value && value.trim().length() > 0 ) {
            try {
                ret = Boolean.valueOf(value).booleanValue();
            } catch( Exception Ignore ) {}
        }
        return ret;
    }
    /**
     * Support for adding properties from a line of text in the format of:
     * key=value.
     * @param properties The line of text in the format of key=value.
     */
     public void
    parseProperty ( String properties ) {
        try {
            // Only the first two tokens are used, so "a=b=c" stores a -> b; a line with no '='
            // makes the second nextToken throw and nothing is stored.
            StringTokenizer temp = new StringTokenizer(properties,"=");
            // StringTokenizer skips empty tokens, so "=x" yields one token only and fails the same
            // way as a line without '='.
            put(temp.nextToken(),temp.nextToken());
        } catch( Exception oops ) {
            oops.printStackTrace();
        }
    }
    /*
     * Returns a Vector that contains the trimmed members of the property's
     * value, split by the tokens specified by delim.
     * If the property is not found, an empty Vector is returned.
     * @return A Vector containing the elements of the list, in the order that were separated by the token specified by delim.
     */
    public Vector
    getPropertyList ( String key , String delim ) {
        Vector ret = new Vector();
        StringTokenizer tokens = null;
        String value = getProperty(key);
        if( null != value ) {
        // Empty members never appear because StringTokenizer skips adjacent delimiters, e.g.
        // "a;;b" gives [a, b]; a blank value gives an empty Vector.
        value = value.trim();
        try {
           tokens = new StringTokenizer(value,delim);
          String member = null;
            while( true == tokens.hasMoreTokens() ) {
                member = (String)tokens.nextElement();
                member = member.trim();
                ret.addElement(member);
            }
         } catch (Exception oops ) {
            oops.printStackTrace();
         }
        }
        return ret;
    }
    
    /**
     * Loads the parameter named key from the parameter source into this
     * property list. Its value is treated as a semicolon-separated list of
     * further keys; each listed parameter that the source provides is loaded
     * as well.
     * @param parameters The ParameterSource to load the properties from.
     * @param key The key identifier of the property.
     */
    public void
    loadFromParameters ( ParameterSource parameters , String key ) {
        Enumeration tokens = null;
        Vector keylist = null;
        String list = null;
        String param = null;
        list = parameters.getParameter(key);
        if( null != list) {
            // The list itself is stored under key before it is split, since getPropertyList reads
            // it back from this table.
            put(key,list);
            keylist = getPropertyList(key,";");
            tokens = keylist.elements();
            while ( tokens.hasMoreElements() ) {
                // The parameter key is reused as the loop variable; each listed name that the
                // source returns null for is skipped.
                key = (String)tokens.nextElement();
                param = parameters.getParameter(key);
                if (null != param) {
                    put(key,param);
                }
            }
        }
    }
    /** Loads the property list from the file with the supplied name.
    *  @param fname The name of the file to load the property list from.
    *  @exception IOException When an I/O error occurs or no file with the supplied
    *                     name exists.
    */
    public void
    loadFromFile( String fname )
    throws IOException {
        FileInputStream fis = new FileInputStream(fname);
        try {
            load(fis);
        }
        finally {
            fis.close();
        }
    }
    /** Constructs an empty property list with the supplied property list as
    *  defaults and loads the properties from the file with the supplied name 
    *  into the property list.
    *  @param defaultValues A property list containing default property values.
    *  @param fname The name of the file to load the property list from.
    *  @exception IOException When an I/O error occurs or no file with the supplied
    *                     name exists.
    *
    *  @see java.util.Properties#Properties(java.util.Properties)
    */
    public
    STProperties(Properties defaultValues, String fname)
    throws IOException {
        super(defaultValues);
        // Loading happens after super(defaultValues), so values in the file hide the defaults but
        // do not replace them.
        loadFromFile(fname);
    }

    /** Constructs an empty property list without any defaults and loads the
    *  properties from the file with the supplied name into the property list.
    *  @param filename The name of the file to load the property list from.
    *  @exception IOException When an I/O error occurs or no file with the supplied name
    *                     exists.
    *
    *  @see java.util.Properties#Properties()
    */
    public
    STProperties(String filename)
    throws IOException {
        loadFromFile(filename);
    }

    /** Constructs an empty property list with the supplied property list as 
    *  defaults.
    *  @param defaultValues A property list containing default property values.
    *
    *  @see java.util.Properties#Properties(java.util.Properties)
    */
    public
    STProperties(Properties defaultValues) {
        super(defaultValues);
    }

    /** Constructs an empty property list without any defaults.
    *
    *  @see java.util.Properties#Properties()
    */
    public
    STProperties() {
    }
}
