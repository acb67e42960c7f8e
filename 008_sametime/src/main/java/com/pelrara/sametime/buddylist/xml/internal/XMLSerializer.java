/*
 * Converts a HashMap with String keys into XML text in the element layout that
 * java.beans.XMLDecoder reads, and parses that layout back into a HashMap. serialize writes a
 * java/object wrapper with one put entry for each non-null value. deserialize feeds the text to a
 * SAX parser driving BeanHandler, whose flags decide whether incoming character data belongs to a
 * key, a scalar value or one byte inside an array. Both public methods return null instead of
 * throwing when an exception occurs.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Has only static methods; the private constructor prevents instances.
 */
public class XMLSerializer {

    private final static Logger logger = Logger.getLogger("com.pelrara.sametime.buddylist.xml");

    private XMLSerializer() {
    }

    /**
     * Builds the document in a StringWriter and returns its text. Entries appear in the map's
     * iteration order. A non-String key causes a ClassCastException, which is caught, so the
     * method returns null.
     */
    public static String serialize(HashMap hash) {

        String str = null;

        try {

            StringWriter stringWriter = new StringWriter();
            XmlGenerator generator = new XmlGenerator(stringWriter, 1, true);
            {
                XmlAttribs attribsJava = new XmlAttribs();
                attribsJava.put("version", "1.4.2");
                attribsJava.put("class", "java.beans.XMLDecoder");
                // Elements opened with a false third argument stay open until the matching
                // endElement calls that follow the loop.
                generator.addElement("java", attribsJava, false);
            }
            {
                XmlAttribs attribsObject = new XmlAttribs();
                attribsObject.put("class", "java.util.HashMap");
                generator.addElement("object", attribsObject, false);
            }

            Set keys = hash.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                Object value = hash.get(key);
                // Null values are skipped completely, so after a round trip through deserialize
                // those keys are absent rather than mapped to null.
                if (value != null) {
                    XmlAttribs attribsVoid = new XmlAttribs();
                    attribsVoid.put("method", "put");
                    // Each entry becomes a put element holding the key string followed by one
                    // typed value element. Only String, Boolean, Long, Integer and byte[] values
                    // get a value element.
                    generator.addElement("void", attribsVoid, false);
                    generator.addElement("string", key);
                    if (value instanceof String) {
                        generator.addElement("string", (String)value);
                    }
                    else if (value instanceof Boolean) {
                        generator.addElement("boolean", ((Boolean)value).toString());
                    }
                    else if (value instanceof Long) {
                        generator.addElement("long", ((Long)value).toString());
                    }
                    else if (value instanceof Integer) {
                        generator.addElement("int", ((Integer)value).toString());
                    }
                    else if (value instanceof byte[]) {
                        byte[] arr = (byte[])value;
                        XmlAttribs attribsArray = new XmlAttribs();
                        attribsArray.put("class", "byte");
                        attribsArray.put("length", ""+arr.length);
                        generator.addElement("array", attribsArray, false);

                        for (int i = 0; i < arr.length; i++) {
                            XmlAttribs attribsArrVoid = new XmlAttribs();
                            attribsArrVoid.put("index", ""+i);
                            generator.addElement("void", attribsArrVoid, false);

                            String element = Byte.toString(arr[i]);
                            generator.addElement("byte", element);
                            generator.endElement("void");
                        }
                        generator.endElement("array");
                    }
                    generator.endElement("void");
                }
            }

            generator.endElement("object");
            generator.endElement("java");

            // The text is read before close; closing a StringWriter has no effect on its buffer.
            str = stringWriter.getBuffer().toString();

            stringWriter.close();
        }
        catch (Exception e) {
        }
        return str;
    }

    /**
     * Returns the map that BeanHandler built. Any parse or conversion exception, including a
     * NullPointerException from a null input string, is logged at FINE and gives null.
     */
    public static Object deserialize(String value) {

        try {
            StringReader strreader = new StringReader(value);
            InputSource is = new InputSource(strreader);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the serialized map format needs no external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser sp = spf.newSAXParser();
            BeanHandler handler = new BeanHandler();

            sp.parse(is, handler);

            strreader.close();

            // Hands back the handler's own map, not a copy.
            return handler.getMap();
        }
        catch (Exception e) {
            if (XMLSerializer.logger.isLoggable(Level.FINE)) {
                XMLSerializer.logger.log(Level.FINE, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * A flag-driven state machine. The fields carry state from one SAX callback to the next, so
     * each instance must parse only one document.
     */
    static class BeanHandler extends DefaultHandler {
        boolean inVoid = false;
        boolean inName = false;
        boolean inValue = false;
        /**
         * True from the start of a put until its first string closes, so that string becomes the
         * key and any later string becomes the value.
         */
        boolean getName = false;

        boolean inArray = false;
        boolean inByte = false;

        /**
         * New buffers are created at each element start. name keeps the last key, so a closing
         * array element can still use it.
         */
        StringBuffer name = null;
        StringBuffer value = null;
        byte[] byteArray = null;
        /**
         * Set from the index attribute of a void element nested in an array; it chooses which slot
         * the next byte fills.
         */
        int currIndex = 0;

        HashMap map = new HashMap();

        public HashMap getMap() {
            return map;
        }

        /**
         * A parser can deliver the text of one element in several chunks, so the text is appended
         * rather than assigned.
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (inName) {
                name.append(ch, start, length);
            }
            else if (inValue) {
                value.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (qName.equals("void")) {
                inVoid = false;
            }
            else if (qName.equals("string") && inName) {
                inName = false;
                getName = false;
            }
            else if (inValue) {
                inValue = false;
                if (qName.equals("string") ) {
                    // The value is stored under the most recent key. A later put with the same key
                    // replaces the earlier one.
                    map.put(name.toString(), value.toString());
                }
                else if (qName.equals("boolean") ) {
                    // new Boolean(String) gives true only for "true", in any letter case; any
                    // other text gives false.
                    map.put(name.toString(), new Boolean(value.toString()));
                }
                else if (qName.equals("int") ) {
                    // Text that is not a valid number throws NumberFormatException, which ends the
                    // parse, so deserialize returns null.
                    map.put(name.toString(), new Integer(value.toString()));
                }
                else if (qName.equals("long") ) {
                    map.put(name.toString(), new Long(value.toString()));
                }
                else if (qName.equals("byte") ) {
                    inByte = false;
                    // A byte whose index falls outside the allocated array is dropped without an
                    // error.
                    if (byteArray != null && currIndex >= 0 && currIndex < byteArray.length)
                        byteArray[currIndex] = Byte.parseByte(value.toString());
                }
            }
            else if (qName.equals("array") && inArray) {
                inArray = false;
                if (byteArray != null) {
                    // The whole array is put under the current key only once the array element
                    // closes.
                    map.put(name.toString(), byteArray);
                }
            }
        }

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            // A void outside an array starts a map entry, while a void inside an array only
            // carries an index.
            if (qName.equals("void") && !inArray) {
                getName = true;
            }
            else if (qName.equals("void") && inArray){
                String str = attributes.getValue("index");
                if (str != null) {
                    try{
                        currIndex = Integer.parseInt(str);
                    }
                    catch(Error e) {
                    }
                }
            }
            else if (qName.equals("string")) {
                if (getName) {
                    inName = true;
                    name = new StringBuffer();
                }
                else {
                    inValue = true;
                    value = new StringBuffer();
                }
            }
            else if (qName.equals("boolean") || qName.equals("int") || qName.equals("long")) {
                inValue = true;
                value = new StringBuffer();
            }
            else if (qName.equals("array")) {
                inArray = true;
                String len = attributes.getValue("length");
                if (len != null) {
                    try
                    {
                        // The length attribute sets the array size before any byte elements
                        // arrive.
                        byteArray = new byte[Integer.parseInt(len)];
                    }
                    catch(Error e) {
                    }
                }
            }
            else if (qName.equals("byte") && inArray) {
                inByte = true;
                inValue = true;
                value = new StringBuffer();
            }
        }
    }
}
