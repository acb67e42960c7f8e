package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * CCXMLCenter.java
 * 
 */
public class CCXMLCenter
{

    /**
     * class-level description and copyright constant
     */
    public static final String COPYRIGHT =
        "(c) Copyright International Business Machines Corporation 1996,2006";

    private static CCXMLCenter _this = null;
	static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("CCXMLCenter");


    private class CCXMLErrorHandler implements ErrorHandler
    {
		public void error(SAXParseException exception) throws SAXException
		{
			DIAGNOSTICS.traceOutput("error: " + exception.toString());
		}
		public void fatalError(SAXParseException exception) throws SAXException
		{
			DIAGNOSTICS.traceOutput("fatal error: " + exception.toString());
		}
		public void warning(SAXParseException exception) throws SAXException
		{
		//The warning() method handles parse warnings.
			DIAGNOSTICS.traceOutput("warning: " + exception.toString());
		}
	}
    
    private CCXMLCenter()
    {

    }
    public static CCXMLCenter getInstance()
    {
        DIAGNOSTICS.traceOutput("getInstance()");
        // Lazy creation without synchronization, so concurrent first calls can each build an
        // instance. The class holds no state, so either one works.
        if (_this == null)
        {
            _this = new CCXMLCenter();
        }
        return _this;
    }

    /**
     * getXMLDocumentFromString - parses the supplied XML string into a DOM document
     *
     * @param : sString - the XML text
     * @return : the parsed document, or null if the string is empty or cannot be parsed
     */
    public Document getXMLDocumentFromString(String sString)
    {
        StringReader sReader=null;
        DIAGNOSTICS.traceOutput("getXMLDocument(): " + sString);
        // A null or whitespace-only string returns null without building a parser.
        if (sString == null || sString.trim().equals(""))
        {
            return null;
        }
        sReader=new StringReader(sString);
        org.xml.sax.InputSource isReader = new org.xml.sax.InputSource(sReader);
        Document document = null;
        try
        {
			DocumentBuilderFactory factory;
			// Using javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// (rather than hard-coding an instance of Parser)
			// allows the user control over which parser is to be used
			try
			{
				factory = DocumentBuilderFactory.newInstance();
			}
			catch (FactoryConfigurationError e)
			{
				DIAGNOSTICS.traceOutput(e.toString());
				return null;
			}
			// do not resolve external entities or DTDs
			factory.setExpandEntityReferences(false);
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				// A parser that does not recognize these features only logs the failure and
				// parsing goes on with its defaults.
				DIAGNOSTICS.traceOutput(e.toString());
			}
			DocumentBuilder builder;
			try
			{
				builder = factory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				DIAGNOSTICS.traceOutput(e.toString());
				return null;
			}
			// The handler only logs. Fatal errors still end the parse with a SAXException, which
			// gives a null result.
			builder.setErrorHandler(new CCXMLErrorHandler());
			try
			{
				document = builder.parse(isReader);
			}
			catch (SAXException e)
			{
				// grab problems throw by error handler
				DIAGNOSTICS.traceOutput(e.toString());
				return null;
			}
			
        }//try
        catch(IOException e)
        {
         	DIAGNOSTICS.traceOutput(e.toString());
			return null;	
        }
        catch(Throwable te)
        {
        }
        return document;
    }

}
