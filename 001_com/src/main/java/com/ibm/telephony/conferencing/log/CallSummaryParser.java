/*
 * Reads summary log files written through CallSummaryFormatter and rebuilds CallSummary objects
 * from them. parseDirectory picks files with SummaryFileFilter and hands each to parseFile.
 * parseFile loads the text, closes the calls element if the log is unfinished, and calls parse to
 * store a DOM in the document field. The node helpers then walk the call elements under the
 * container, and fromNode turns each into a CallSummary through its map constructor for printing.
 * The document field is shared by these calls, so one parser instance handles one file at a time.
 */
package com.ibm.telephony.conferencing.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class CallSummaryParser
{
    /**
     * Default prefix of summary log file names; SummaryFileFilter accepts only names that start
     * with it.
     */
    private static final String SUMMARY_LOG_FILE_PREFIX = "callsummary.log.";
    
    private static Logger logger = Logger.getLogger(CallSummaryParser.class.getName());
    private static String CNAME  = CallSummaryParser.class.getName();

    private static final String s_nl = System.getProperty("line.separator");
    
    /**
     * Replaced by each parse call; null when parsing fails.
     */
    private Document document = null;
    
    /**
     * Prefix used by SummaryFileFilter; null means the default, filled in lazily by getFilePrefix.
     */
    private String filePrefix = null;

    //-------------------------------------------------------------------------
    public void parse(InputSource is)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Summary logs never carry a DOCTYPE; refuse one to keep external entities out
        try
        {
            // If the parser does not recognise this feature, setFeature throws, and
            // entity-reference expansion is turned off instead.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Exception ignored)
        {
            factory.setExpandEntityReferences(false);
        }
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are only logged; callers see a failed parse as a null document.
            document = builder.parse(is);
        }
        catch (Exception ex)
        {
            document = null;
            logger.logp(Level.SEVERE, CNAME, "parse", ex.getMessage(), ex);
        }
    }
    //-------------------------------------------------------------------------
    public String getFilePrefix()
    {
        // Setting the prefix to null with setFilePrefix brings back the default on the next call.
        if (filePrefix == null)
             filePrefix = SUMMARY_LOG_FILE_PREFIX;
        return filePrefix;
    }
    //-------------------------------------------------------------------------
    public void setFilePrefix(String filePrefix)
    {
        this.filePrefix = filePrefix;
    }
    //-------------------------------------------------------------------------
    public void parseDirectory(File inDirectory)
    {
        if (inDirectory != null)
        {
            // listFiles returns null when the path is not a directory or cannot be read. Otherwise
            // each accepted file is parsed in turn, and each parse replaces the document.
            File [] summaryFiles = inDirectory.listFiles(new SummaryFileFilter());
            if (summaryFiles != null && summaryFiles.length > 0)
            {
                for (int i = 0; i < summaryFiles.length; i++)
                {
                    parseFile(summaryFiles[i]);
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    public void parseFile(File inFile)
    {
        BufferedReader reader = null;
        try
        {
            // The whole file is read into memory. readLine drops line endings, so the separator is
            // appended again after each line.
            reader = new BufferedReader(new FileReader(inFile));
            String line = null;
            StringBuffer sb = new StringBuffer();
            String lastLine = null;
            while ((line = reader.readLine()) != null)
            {
                // Only non-blank lines update lastLine, so trailing empty lines do not hide a
                // final </call>.
                if (line.trim().length() > 0) lastLine = line;
                sb.append(line);
                sb.append(s_nl);
            }
            // A log still being written lacks the closing container tag
            if (lastLine != null && lastLine.trim().equals("</" + CallSummary.XML_ELEMENT_NAME + ">"))
            {
                // Example: a log whose last non-blank line is </call> gets </calls> appended. A
                // log already ending in </calls>, or holding only the head lines, is parsed
                // unchanged; in the head-only case the calls element stays open, the parse fails,
                // and parse logs the error.
                sb.append("</");
                sb.append(CallSummaryFormatter.XML_CONTAINER_ELEMENT_NAME);
                sb.append('>');
                sb.append(s_nl);
            }
            
            InputSource input = new InputSource(new StringReader(sb.toString()));
            parse(input);
            
            // parse leaves document null on failure; then no container is found and nothing is
            // printed.
            Node container = getContainerNode();
            if (container != null)
            {
                Iterator itr = getNamedChildNodes(container, CallSummary.XML_ELEMENT_NAME);
                if (itr != null)
                {
                    while (itr.hasNext())
                    {
                        Node summaryNode = (Node) itr.next();
                        CallSummary summary = fromNode(summaryNode);
                        // Each rebuilt summary goes to standard output through toString, not to
                        // the logger.
                        System.out.println("A CallSummary follows:\n" + summary.toString());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A read or parse error ends work on this file only; parseDirectory carries on with
            // the next one.
            logger.logp(Level.SEVERE, CNAME, "parseFile", ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (reader != null) reader.close();
            }
            catch (Exception ex)
            {
                logger.logp(Level.SEVERE, CNAME, "parseFile", ex.getMessage(), ex);
            }
        }
    }
    //-------------------------------------------------------------------------
    protected Document getDocument()
    {
        return document;
    }
    //-------------------------------------------------------------------------
    protected Text getFirstTextNode(Node containerNode)
    {
        Text result = null;
        
        // CDATASection is a subtype of Text, so the CDATA block written by asXmlString is found
        // here. Non-text children such as comments are skipped.
        Node no = containerNode.getFirstChild();
        while (result == null && no != null)
        {
            if (no instanceof Text) result = (Text) no;
            no = no.getNextSibling();
        }
        return result;
    }
    //-------------------------------------------------------------------------
    protected Node getFirstNamedChildNode(Node container, String name)
    {
        // Returns null when no child has the name.
        Iterator itr = getNamedChildNodes(container, name);
        return itr.hasNext() ? (Node) itr.next() : null;
    }
    //-------------------------------------------------------------------------
    protected Iterator<Node> getNamedChildNodes(Node container, String name)
    {
        // Matches direct children only, by node name, so text nodes (named #text) never match an
        // element name. The order follows the document.
        Vector result = new Vector();
        NodeList childList = container.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++)
        {
            Node nxt = childList.item(i);
            String nxtName = nxt.getNodeName();
            if (nxtName.equals(name))
                result.add(nxt);
        }
        return (Iterator<Node>) result.iterator();
    }
    //-------------------------------------------------------------------------
    protected Node getContainerNode()
    {
        // The document's first child is taken as the calls element written by
        // CallSummaryFormatter.getHead. The XML declaration is not a DOM node, so it does not come
        // first.
        return getDocument() == null ? null : getDocument().getFirstChild();
    }
    //-------------------------------------------------------------------------
    protected CallSummary fromNode(Node summaryNode)
    {
        // Collects every attribute as a string, then the text of the first matching child element
        // for each CDATA_NAMES entry; other child elements are not read. CallSummary's map
        // constructor then does the type conversion.
        Map map = new HashMap();
        if (summaryNode.hasAttributes())
        {
            NamedNodeMap nnMap = summaryNode.getAttributes();
            int n = nnMap.getLength();
            for (int i = 0; i < n; i++)
            {
                Node nxt = nnMap.item(i);
                String key = nxt.getNodeName();
                String value = nxt.getNodeValue();
                map.put(key, value);
            }
        }
        for (int i = 0; i < CallSummary.CDATA_NAMES.length; i++)
        {
            String cdataName = CallSummary.CDATA_NAMES[i];
            Node cdataNode = getFirstNamedChildNode(summaryNode, cdataName);
            if (cdataNode != null)
            {
                Text textNode = getFirstTextNode(cdataNode);
                if (textNode != null)
                {
                    String value = textNode.getNodeValue();
                    map.put(cdataName, value);
                }
            }
        }
        CallSummary csHelper = new CallSummary(map);
        return csHelper;
    }
    //-------------------------------------------------------------------------
    public static void main(String [] args)
    {
        CallSummaryParser parser = new CallSummaryParser();
        // Fixed input directory for running the parser by hand.
        parser.parseDirectory(new File("/tmp/callsummary"));
    }
    //-------------------------------------------------------------------------
    class SummaryFileFilter implements FileFilter
    {
        //---------------------------------------------------------------------
        @Override
        public boolean accept(File f)
        {
            // Accepts plain files named by the prefix plus a suffix after the last dot that is
            // "xml" in any case or a non-negative integer. With the default prefix,
            // callsummary.log.0 and callsummary.log.xml pass. callsummary.log.0.lck fails the lck
            // test, and callsummary.log.abc fails to parse as a number.
            boolean result = false;
            
            String filePrefix = getFilePrefix();
            if (filePrefix != null )
            {
                if (!f.isDirectory())
                {
                    String fileName = f.getName();
                    if (fileName.startsWith(filePrefix))
                    {
                        int lastDot = fileName.lastIndexOf('.');
                        // The default prefix ends in its own dot at index 15, its length less one,
                        // so for that prefix this test passes for any name that already matched
                        // it.
                        if (lastDot >= (filePrefix.length() - 1))
                        {
                            String suffix = fileName.substring(lastDot + 1);
                            
                            // Skip lock files; accept ".xml" and numbered suffixes
                            if (!suffix.endsWith("lck"))
                            {
                                if (suffix.equalsIgnoreCase("xml"))
                                {
                                    result = true;
                                }
                                else
                                {
                                    try
                                    {
                                        // parseInt accepts a leading minus, so the sign check is
                                        // what rejects a name such as callsummary.log.-1.
                                        int seqno = Integer.parseInt(suffix);
                                        if (seqno >= 0) result = true;
                                    }
                                    catch (Exception ignored)
                                    {
                                        result = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
        //-------------------------------------------------------------------------
    }
    //-------------------------------------------------------------------------
}
