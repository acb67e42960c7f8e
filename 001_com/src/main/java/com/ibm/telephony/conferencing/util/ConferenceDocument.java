package com.ibm.telephony.conferencing.util;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.spi.DefaultConference;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class implements creation and manipulation of conference documents.
 * 
 */
public class ConferenceDocument
{
    private Document document = null;

    private static Logger logger = Logger.getLogger(ConferenceDocument.class
        .getName());

    private static final String ACCESS_RESTRICTED_ATTRIBUTE_NAME = "restricted";

    private static final String ACCESS_EXPECTED_USERS_ATTRIBUTE_NAME = 
        "expectedusers";

    private static final String ACCESS_MAX_USERS_ATTRIBUTE_NAME = "maxusers";

    private static final String OWNER_ELEMENT_NAME = "owner";

    private static final String NAME_ELEMENT_NAME = "name";

    private static final String TITLE_ELEMENT_NAME = "title";

    private static final String USER_ELEMENT_NAME = "user";

    private static final String DESCRIPTION_ELEMENT_NAME = "description";

    private static final String FEATURE_ELEMENT_NAME = "feature";

    private static final String REGISTEREDUSER_ELEMENT_NAME = "registereduser";

    private static final String FEATURE_REQUIRED_ATTRIBUTE_NAME = 
        "required";

    private static final String FEATURE_SUPPORTED_ATTRIBUTE_NAME = 
        "supported";

    private static final String PROPERTY_ELEMENT_NAME = "property";

    private static final String PROPERTY_NAME_ELEMENT_NAME = "name";

    private static final String ROLE_ELEMENT_NAME = "role";

    private static final String PIN_ELEMENT_NAME = "pin";

    private static final String PROPERTY_VALUE_NAME = "value";

    private static final String PROPERTY_READONLY_ATTRIBUTE_NAME = "readonly";

    private static final String PROPERTY_TYPE_ATTRIBUTE_NAME = "type";

    private static final String SCHEDULE_ELEMENT_NAME = "schedule";

    private static final String START_TIME_ATTRIBUTE_NAME = "startTime";

    private static final String DURATION_ATTRIBUTE_NAME = "duration";

    /***************************************************************************
     * Constructor for the ConferenceDocument object.
     * 
     * @param reader
     */
    public ConferenceDocument(Reader reader)
    {
        this(new InputSource(reader));
    }

    /***************************************************************************
     * Constructor for the ConferenceDocument object.
     * 
     * @param xml
     */
    public ConferenceDocument(String xml)
    {
        this(new InputSource(new StringReader(xml)));
    }

    /***************************************************************************
     * Constructor for the ConferenceDocument object.
     * 
     * @param inputSource
     */
    public ConferenceDocument(InputSource inputSource)
    {
        parse(inputSource);
    }

    /***************************************************************************
     * Create a ConferenceDocument from it's default template updating it with
     * the supplied arguments.
     * 
     * @param templateFile
     *            Name of file for the template to be used
     * @param templateArgs
     * @return the new conference document
     * @exception IOException
     *                thrown if there is a problem loading the template file or
     *                parsing
     ***************************************************************************
     */
    public static ConferenceDocument create(File templateFile,
            Object[] templateArgs) throws IOException
    {
        Reader templateReader = null;
        try
        {
            templateReader = new FileReader(templateFile);
            // The buffer size comes from the file length in bytes, which must fit in an int; one
            // read call is assumed to fill it, so a short read would truncate the template.
            char[] templateCharArray = new char[(int)templateFile.length()];
            // The file length is in bytes, so fewer chars may have been read
            int charCount = templateReader.read(templateCharArray);
            // A read of an empty file returns -1, which is clamped to 0 so the string is empty
            // rather than an index error.
            String templateString = new String(templateCharArray, 0,
                    Math.max(charCount, 0));
            // MessageFormat treats braces and single quotes in the template as syntax, so literal
            // ones in the XML must be quoted; for example "{0}" with args ["Team"] gives "Team".
            String templateXml = MessageFormat.format(templateString,
                    templateArgs);
            return new ConferenceDocument(templateXml);
        } catch (IOException e)
        {
            // The reader is closed and nulled here so the finally block does not close it a second
            // time.
            if (templateReader != null)
            {
                templateReader.close();
                templateReader = null;
            }
            throw e;
        } finally
        {
            if (templateReader != null)
            {
                templateReader.close();
            }
        }
    }

    /***************************************************************************
     * Copy the properties of this document into the given conference.
     * 
     * @param conferenceToBeUpdated
     *            DefaultConference
     ***************************************************************************
     */
    public void populateConference(DefaultConference conferenceToBeUpdated)
    {

        Iterator propertyIterator = getProperties().iterator();

        while (propertyIterator.hasNext())
        {
            conferenceToBeUpdated
                    .setProperty((Property)propertyIterator.next());
        }
    }

    /***************************************************************************
     * Parse method
     * 
     * @param inputSource
     */
    public void parse(InputSource inputSource)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try
        {
            // Do not resolve external entities or external DTDs
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException exception)
        {
            // Parser does not support these features; parse without them
        }

        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inputSource);
        } catch (Exception exception)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.log(Level.SEVERE, exception.getMessage(), exception);
            }
        }
    }

    /***************************************************************************
     * Find and delete a named property.
     * 
     * @param name
     *            name of the property to be deleted
     ***************************************************************************
     */
    public void removeConferencePropertyNode(String name)
    {
        Node property = getConferencePropertyNode(name);

        // If the property exists then delete it
        if (property != null)
        {
            getConferenceNode().removeChild(property);
        }
    }

    /***************************************************************************
     * Get the first child of a node of a given name.
     * 
     * @param node
     *            Node
     * @param name
     *            name of the child node to be located
     * @return the first matching child node
     * @see #getNamedChildNodes(Node, String)
     ***************************************************************************
     */
    protected Node getFirstNamedChildNode(Node node, String name)
    {
        // Calling next() on an empty iterator throws NoSuchElementException, so a missing child is
        // never reported as null.
        return (Node)getNamedChildNodes(node, name).next();
    }

    /***************************************************************************
     * Get the named child elements of node.
     * 
     * @param node
     *            Node to get the nodes from.
     * @param name
     *            name of the nodes to return
     * @return Iterator containing nodes which match name
     ***************************************************************************
     */
    protected Iterator getNamedChildNodes(Node node, String name)
    {
        // Only direct children are matched, by node name, so nested elements with the same name
        // are not returned.
        Vector namedNodes = new Vector();

        NodeList nodeList = node.getChildNodes();
        // Iterate through all the child nodes
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node childNode = nodeList.item(i);
            // Text and comment nodes have names starting with "#", so they never match an element
            // name.
            if (childNode.getNodeName().equals(name))
            {
                // Save the named child node
                namedNodes.add(childNode);
            }
        }
        return namedNodes.iterator();
    }

    protected boolean getBooleanAttribute(Node node, String name,
        boolean valueIfNotPresent)
    {
        boolean result = valueIfNotPresent;
        if (node.getAttributes().getNamedItem(name) != null)
        {
            // Any value other than "true", ignoring case, reads as false rather than raising an
            // error.
            result = Boolean.valueOf(
                node.getAttributes().getNamedItem(name).getNodeValue())
                .booleanValue();
        }
        return result;
    }

    /*
     * Get the named attribute of a node and return it as an int. If the
     * attribute name does not exist then valueIfNotPresent is returned.
     * @param node Node
     * @param name Name of the attribute to return its value as an int
     * @param valueIfNotPresent value to use if the attribute does not exist
     */
    protected int getIntAttribute(Node node, String name, int valueIfNotPresent)
    {
        int result = valueIfNotPresent;
        if (node.getAttributes().getNamedItem(name) != null)
        {
            // A value that is not a decimal int throws NumberFormatException to the caller.
            result = Integer.parseInt(node.getAttributes().getNamedItem(name)
                .getNodeValue());
        }
        return result;
    }

    /***************************************************************************
     * Get the conference property node.
     * 
     * @param name
     *            name of the property to return
     * @return property node if located otherwise returns null
     ***************************************************************************
     */
    protected Node getConferencePropertyNode(String name)
    {
        Node requiredConferencePropertyNode = null;

        Node conferencePropertyNode = null;
        Iterator conferencePropertyNodes = getConferencePropertyNodes();
        while (conferencePropertyNodes.hasNext())
        {
            conferencePropertyNode = (Node)conferencePropertyNodes.next();
            // Stop searching as soon as the required property is found
            if (getFirstNamedChildNode(conferencePropertyNode,
                PROPERTY_NAME_ELEMENT_NAME).getFirstChild().getNodeValue()
                .equals(name))
            {
                requiredConferencePropertyNode = conferencePropertyNode;
                break;
            }
        }

        return requiredConferencePropertyNode;
    }

    /***************************************************************************
     * Returns the title of the conference represented by this document.
     * 
     * @return Title of the conference
     ***************************************************************************
     */
    public String getTitle()
    {
        Node titleNode = null;
        titleNode = getFirstNamedChildNode(getConferenceNode(),
            TITLE_ELEMENT_NAME);
        // An empty title element has no text child, so this throws instead of returning null or
        // "".
        return titleNode.getFirstChild().getNodeValue();
    }

    /***************************************************************************
     * Returns the owner of the conference represented by this document.
     * 
     * @return Owner of the conference
     ***************************************************************************
     */
    public String getOwner()
    {
        Node nameNode = null;
        nameNode = getFirstNamedChildNode(getFirstNamedChildNode(
            getOwnerNode(), USER_ELEMENT_NAME), NAME_ELEMENT_NAME);
        return nameNode.getFirstChild().getNodeValue();
    }

    /***************************************************************************
     * Returns the description of the conference represented by this document.
     * 
     * @return Description of the conference
     ***************************************************************************
     */
    public String getDescription()
    {
        Node descriptionNode = null;
        descriptionNode = getFirstNamedChildNode(getConferenceNode(),
            DESCRIPTION_ELEMENT_NAME);
        return descriptionNode.getFirstChild().getNodeValue();
    }

    /***************************************************************************
     * Returns the owner node of the conference.
     * 
     * @return owner node
     ***************************************************************************
     */
    protected Node getOwnerNode()
    {
        return getFirstNamedChildNode(getConferenceNode(), OWNER_ELEMENT_NAME);
    }

    /***************************************************************************
     * Set the conference property.
     * 
     * @param property
     *            Property property to add to the conference document.
     ***************************************************************************
     */
    public void setConferenceProperty(Property property)
    {
        // Get the property node from the DOM
        Node propertyNode = getConferencePropertyNode(property.getName());

        // Update the property if it exists, otherwise add it
        if (propertyNode != null)
        {
            // Update the existing node
            Node valueNode = getFirstNamedChildNode(propertyNode,
                PROPERTY_VALUE_NAME);
            // A value element with no text child gets a new text node; otherwise the existing one
            // is overwritten.
            if (valueNode.getFirstChild() == null)
            {
                valueNode.appendChild(getDocument().createTextNode(
                    property.getValue()));
            } else
            {
                valueNode.getFirstChild().setNodeValue(property.getValue());
            }

            NamedNodeMap attributes = propertyNode.getAttributes();
            // The readonly and type attributes must already exist on a parsed property, since
            // getNamedItem returns null when they are missing.
            attributes.getNamedItem(PROPERTY_READONLY_ATTRIBUTE_NAME)
                    .setNodeValue(Boolean.toString(property.isReadOnly()));
            attributes.getNamedItem(PROPERTY_TYPE_ATTRIBUTE_NAME).setNodeValue(
                    property.getType());

        } else
        {
            // Create a new property node

            Element conferencePropertyElement = getDocument().createElement(
                    PROPERTY_ELEMENT_NAME);

            Element nameElement = getDocument().createElement(
                    PROPERTY_NAME_ELEMENT_NAME);
            nameElement.appendChild(getDocument().createTextNode(
                    property.getName()));

            Element valueElement = getDocument().createElement(
                    PROPERTY_VALUE_NAME);
            valueElement.appendChild(getDocument().createTextNode(
                    property.getValue()));

            // Name is appended before value, matching the order the other code expects.
            conferencePropertyElement.appendChild(nameElement);
            conferencePropertyElement.appendChild(valueElement);
            conferencePropertyElement.setAttribute(
                    PROPERTY_READONLY_ATTRIBUTE_NAME, Boolean
                            .toString(property.isReadOnly()));
            conferencePropertyElement.setAttribute(
                    PROPERTY_TYPE_ATTRIBUTE_NAME, property.getType());

            // New properties, users, features and schedules are appended to the root element, so
            // they follow any existing children.
            getConferenceNode().appendChild(conferencePropertyElement);
        }
    }

    /***************************************************************************
     * Sets the specified features to be available on the conference. All
     * features specified will be available and neither required nor supported
     * will be applied to the feature.
     * 
     * @param featureName
     *            Name of the feature to be set.
     ***************************************************************************
     */
    public void setFeature(String featureName)
    {
        setFeature(featureName, null, null);
    }

    /***************************************************************************
     * Sets the specified features to be required on the conference.
     * 
     * @param featureName
     *            Name of the feature to be set.
     ***************************************************************************
     */
    public void setRequiredFeature(String featureName)
    {
        setFeature(featureName, Boolean.TRUE, null);
    }

    /***************************************************************************
     * Sets the specified features to be supported on the conference.
     * 
     * @param featureName
     *            Name of the feature to be set.
     ***************************************************************************
     */
    public void setSupportedFeature(String featureName)
    {
        setFeature(featureName, null, Boolean.TRUE);
    }

    /***************************************************************************
     * Get the registered users of the conference.
     * 
     * @return List of string containing registered user names
     ***************************************************************************
     */
    public List getRegisteredUserNames()
    {
        List registeredUserNames = new ArrayList();
        Node registeredUserNode = null;
        Node userNameNode = null;
        Iterator registeredUserNodes = getNamedChildNodes(getConferenceNode(),
            REGISTEREDUSER_ELEMENT_NAME);

        // Iterate through all of the registered user nodes and return a list
        // of the
        // users names.
        while (registeredUserNodes.hasNext())
        {
            registeredUserNode = (Node)registeredUserNodes.next();
            userNameNode = getFirstNamedChildNode(registeredUserNode,
                NAME_ELEMENT_NAME);
            registeredUserNames.add(userNameNode.getFirstChild().getNodeValue());
        }
        return registeredUserNames;
    }

    /***************************************************************************
     * Removes a given user from the list of registered users.
     * @param userName The user name of a registered user.
     ***************************************************************************
     */
    public void removeRegisteredUser(String userName)
    {
        // Extract the registered user node from the DOM
        Node registeredUserNode = getRegisteredUserNode(userName);
        // Without a matching user the node is null and removeChild throws, unlike the getters,
        // which return null.
        getConferenceNode().removeChild(registeredUserNode);
    }

    /***************************************************************************
     * Get the registered users Pin.
     * 
     * @param userName
     *            name of the user whose pin is to be returned
     * @return Pin of the user or null if the user does not exist.
     ***************************************************************************
     */
    public String getRegisteredUserPin(String userName)
    {
        String registeredUserPin = null;
        Node registeredUserNode = getRegisteredUserNode(userName);
        if (registeredUserNode != null)
        {
            // A registered user must contain a pin element; an empty pin gives null rather than
            // "".
            Node registeredUserPinNode = getFirstNamedChildNode(
                registeredUserNode, PIN_ELEMENT_NAME);

            if (registeredUserPinNode.getFirstChild() != null)
            {
                registeredUserPin = registeredUserPinNode.getFirstChild()
                        .getNodeValue();
            }
        }
        return registeredUserPin;
    }

    /***************************************************************************
     * Get the registered users role.
     * 
     * @param userName
     *            name of the user whose role is to be returned
     * @return role of the user of null if the user does not exist.
     ***************************************************************************
     */
    public String getRegisteredUserRole(String userName)
    {
        String registeredUserRole = null;
        Node registeredUserNode = getRegisteredUserNode(userName);
        if (registeredUserNode != null)
        {
            Node registeredUserRoleNode = getFirstNamedChildNode(
                registeredUserNode, ROLE_ELEMENT_NAME);

            if (registeredUserRoleNode.getFirstChild() != null)
            {
                registeredUserRole = registeredUserRoleNode.getFirstChild()
                        .getNodeValue();
            }
        }
        return registeredUserRole;
    }

    public boolean containsRegisteredUser(String userName)
    {
        boolean result = false;
        if (getRegisteredUserNode(userName) != null)
        {
            result = true;
        }
        return result;
    }

    /***************************************************************************
     * Sets the meeting/schedule for the conference.
     * 
     * @param startTime
     *            start time of the meeting
     * @param duration
     *            Integer containing the meetings duration
     ***************************************************************************
     */
    public void setSchedule(long startTime, int duration)
    {
        // Schedules are keyed by start time; a matching start time only updates the duration.
        Node scheduleNode = getScheduleNode(startTime);
        // Check if the node does not exist
        if (scheduleNode == null)
        {
            // Create a new schedule node
            scheduleNode = getDocument().createElement(SCHEDULE_ELEMENT_NAME);

            Attr startTimeAttribute = getDocument().createAttribute(
                    START_TIME_ATTRIBUTE_NAME);
            startTimeAttribute.setNodeValue(Long.toString(startTime));
            scheduleNode.getAttributes().setNamedItem(startTimeAttribute);
            Attr durationAttribute = getDocument().createAttribute(
                    DURATION_ATTRIBUTE_NAME);
            durationAttribute.setNodeValue(Integer.toString(duration));
            scheduleNode.getAttributes().setNamedItem(durationAttribute);
            getConferenceNode().appendChild(scheduleNode);
        } else
        {
            // Since the start time is part of the key for a meeting it
            // cannot be updated.
            // Update the duration of the existing meeting node
            Attr durationAttribute = (Attr)scheduleNode.getAttributes()
                    .getNamedItem(DURATION_ATTRIBUTE_NAME);
            // An existing schedule without a duration attribute makes this a NullPointerException.
            durationAttribute.setNodeValue(Integer.toString(duration));
        }
    }

    /***************************************************************************
     * Remove all meetings/schedules that are set on the conference.
     ***************************************************************************
     */
    public void removeSchedule()
    {
        Iterator scheduleNodes = getScheduleNodes();
        // Iterate through all of the schedule nodes and delete them.
        while (scheduleNodes.hasNext())
        {
            Node scheduleNode = (Node)scheduleNodes.next();
            // Removing while iterating is sound because the iterator walks a separate Vector
            // snapshot, not the live NodeList.
            getConferenceNode().removeChild(scheduleNode);
        }
    }

    /***************************************************************************
     * Adds the user into or updates the user on the list of registered users of
     * the conference.
     * 
     * @param userName
     *            String containing the user name
     * @param userRole
     *            String containing the users role
     * @param userPin
     *            String containing the users pin
     ***************************************************************************
     */
    public void setRegisteredUser(String userName, String userRole,
            String userPin)
    {
        // Check if there is a registered user node for the given user name.
        Node registeredUserNode = getRegisteredUserNode(userName);

        // Check if the user does not already exist
        if (registeredUserNode == null)
        {
            // Create a new registered user node
            registeredUserNode = getDocument().createElement(
                    REGISTEREDUSER_ELEMENT_NAME);

            Element nameElement = getDocument().createElement(
                    NAME_ELEMENT_NAME);
            nameElement.appendChild(getDocument().createTextNode(userName));

            Element roleElement = getDocument()
                    .createElement(ROLE_ELEMENT_NAME);
            roleElement.appendChild(getDocument().createTextNode(userRole));

            Element pinElement = getDocument().createElement(PIN_ELEMENT_NAME);
            pinElement.appendChild(getDocument().createTextNode(userPin));

            registeredUserNode.appendChild(nameElement);
            registeredUserNode.appendChild(roleElement);
            registeredUserNode.appendChild(pinElement);

            getConferenceNode().appendChild(registeredUserNode);

        } else
        {
            // Update the existing node
            Node roleNode = getFirstNamedChildNode(registeredUserNode,
                ROLE_ELEMENT_NAME);
            if (roleNode.getFirstChild() == null)
            {
                roleNode.appendChild(getDocument().createTextNode(userRole));
            } else
            {
                roleNode.getFirstChild().setNodeValue(userRole);
            }

            Node pinNode = getFirstNamedChildNode(registeredUserNode,
                PIN_ELEMENT_NAME);
            if (pinNode.getFirstChild() == null)
            {
                pinNode.appendChild(getDocument().createTextNode(userPin));
            } else
            {
                pinNode.getFirstChild().setNodeValue(userPin);
            }
        }
    }

    /***************************************************************************
     * Sets/updates a features on the conference.
     * 
     * @param featureName
     *            feature to be updated
     * @param required
     *            Boolean which indicates if the feature is required
     * @param supported
     *            Boolean which indicates if the feature is supported
     ***************************************************************************
     */
    public void setFeature(String featureName, Boolean required,
            Boolean supported)
    {
        Node featureNode = getConferenceFeatureNode(featureName);

        // If the feature node does not exist then create it
        // otherwise continue updating the existing node
        if (featureNode == null)
        {
            featureNode = getDocument().createElement(FEATURE_ELEMENT_NAME);

            featureNode.appendChild(getDocument().createTextNode(featureName));

            // The feature name is the element's text, and is what getConferenceFeatureNode matches
            // on.
            getConferenceNode().appendChild(featureNode);
        }

        NamedNodeMap featureNodeAttributes = featureNode.getAttributes();

        // Check if an attribute was specified
        if (required != null)
        {
            // Update the required attribute or create a new one.
            ((Element)featureNode).setAttribute(FEATURE_REQUIRED_ATTRIBUTE_NAME,
                required.toString());
        }

        // Check if an attribute was specified
        if (supported != null)
        {
            // Update the supported attribute or create a new one.
            ((Element)featureNode).setAttribute(
                FEATURE_SUPPORTED_ATTRIBUTE_NAME, supported.toString());
        }
    }

    /***************************************************************************
     * Returns the root element node.
     * 
     * @return ConferenceNode
     ***************************************************************************
     */
    protected Node getConferenceNode()
    {
        // The document element is taken as the root, so a leading doctype, comment or processing
        // instruction is skipped.
        return getDocument().getDocumentElement();
    }

    /***************************************************************************
     * Returns an iterator to the list of conference features.
     * 
     * @return Iterator of conference features
     ***************************************************************************
     */
    protected Iterator getConferenceFeatureNodes()
    {
        return getNamedChildNodes(getConferenceNode(), FEATURE_ELEMENT_NAME);
    }

    /***************************************************************************
     * Returns an iterator to the list of registered users.
     * 
     * @return Iterator of registered users
     ***************************************************************************
     */
    protected Iterator getRegisteredUserNodes()
    {
        return getNamedChildNodes(getConferenceNode(),
            REGISTEREDUSER_ELEMENT_NAME);
    }

    /***************************************************************************
     * Returns an iterator to the list of meetings/schedules.
     * 
     * @return Iterator of meetings
     ***************************************************************************
     */
    protected Iterator getScheduleNodes()
    {
        return getNamedChildNodes(getConferenceNode(), SCHEDULE_ELEMENT_NAME);
    }

    /***************************************************************************
     * Return the feature node for the required feature.
     * 
     * @param featureName
     *            name of the feature to be returned
     * @return feature DOM node or null if it's not found
     ***************************************************************************
     */
    protected Node getConferenceFeatureNode(String featureName)
    {
        Node featureNode = null;
        Iterator conferenceFeatures = getConferenceFeatureNodes();
        while (conferenceFeatures.hasNext())
        {
            featureNode = (Node)conferenceFeatures.next();
            // Check if it is the feature being searched for
            if (featureName.equals(featureNode.getFirstChild().getNodeValue()))
            {
                break;
            }
            // Resetting inside the loop means the method returns null when nothing matched, not
            // the last node seen.
            featureNode = null;
        }
        return featureNode;
    }

    /***************************************************************************
     * Returns an meeting Node or null if no node exists representing the
     * required meeting.
     * 
     * @param startTime
     *            start time of the meeting to return
     * @return schedule DOM node or null if it's not found
     ***************************************************************************
     */
    protected Node getScheduleNode(long startTime)
    {
        Node scheduleTime = null;
        Iterator scheduleNodes = getScheduleNodes();
        // Iterate through all of the schedule nodes
        while (scheduleNodes.hasNext())
        {
            Node scheduleNode = (Node)scheduleNodes.next();
            // Check if node is the attribute node being looked for
            if ((scheduleNode.getAttributes().getNamedItem(
                START_TIME_ATTRIBUTE_NAME) != null)
                    && (Long.parseLong(scheduleNode.getAttributes()
                            .getNamedItem(START_TIME_ATTRIBUTE_NAME)
                            .getNodeValue()) == startTime))
            {
                scheduleTime = scheduleNode;
                break;
            }
        }
        return scheduleTime;
    }

    /***************************************************************************
     * Returns an registered user node or null if no node exists representing
     * the required user.
     * 
     * @param userName
     *            name of the user whose properties are to be returned.
     * @return userNode DOM node or null if it's not found
     ***************************************************************************
     */
    protected Node getRegisteredUserNode(String userName)
    {
        Node registeredUserNode = null;
        Iterator registeredUserNodes = getRegisteredUserNodes();

        while (registeredUserNodes.hasNext())
        {
            registeredUserNode = (Node)registeredUserNodes.next();
            // Check for a matching registered usernode
            if (userName.equals(getFirstNamedChildNode(registeredUserNode,
                NAME_ELEMENT_NAME).getFirstChild().getNodeValue()))
            {
                break;
            }
            // Resetting on each miss makes the result null unless a name matched.
            registeredUserNode = null;
        }
        return registeredUserNode;
    }

    /***************************************************************************
     * Gets an iterator to the list of conference property nodes.
     * 
     * @return Iterator of conference properties
     ***************************************************************************
     */
    protected Iterator getConferencePropertyNodes()
    {
        // Get a list of all the conference properties
        return getNamedChildNodes(getConferenceNode(), PROPERTY_ELEMENT_NAME);
    }

    /***************************************************************************
     * Returns a list of the properties of the Conference represented by this
     * document.
     * 
     * @return List of conference properties
     ***************************************************************************
     */
    public List getProperties()
    {
        List conferenceProperties = new ArrayList();
        Property property = null;

        Iterator conferencePropertyNodes = getConferencePropertyNodes();

        while (conferencePropertyNodes.hasNext())
        {
            property = createProperty((Node)conferencePropertyNodes.next());
            conferenceProperties.add(property);
        }
        return conferenceProperties;
    }

    /***************************************************************************
     * Returns a named property from the list of Conference represented by this
     * document.
     * 
     * @return Property
     ***************************************************************************
     */
    public Property getProperty(String propertyName)
    {
        // A missing property gives null, because createProperty returns null for a null node.
        return createProperty(getConferencePropertyNode(propertyName));
    }

    /***************************************************************************
     * Creates a property from a property node of this document.
     * 
     * @param propertyNode
     * @return Property represented by the node or null if the node is null
     ***************************************************************************
     */
    protected Property createProperty(Node propertyNode)
    {
        Property selectedConferenceProperty = null;

        if (propertyNode != null)
        {

            String name = getFirstNamedChildNode(propertyNode,
                PROPERTY_NAME_ELEMENT_NAME).getFirstChild().getNodeValue();

            Node valueNode = getFirstNamedChildNode(propertyNode,
                PROPERTY_VALUE_NAME);
            String value = null;
            // An empty value element reads as "" rather than failing.
            if (valueNode.hasChildNodes())
            {
                value = getFirstNamedChildNode(propertyNode,
                    PROPERTY_VALUE_NAME).getFirstChild().getNodeValue();
            } else
            {
                value = "";
            }
            // The property we create must have the same type and readonly
            // status
            // as when it was created.

            NamedNodeMap attributes = propertyNode.getAttributes();

            // Properties without attributes default to writable with the system property type.
            boolean readOnly = false;
            String type = "com.ibm.telephony.conferencing.property.SystemPropertyType";

            if (attributes != null)
            {

                if (attributes.getNamedItem(PROPERTY_READONLY_ATTRIBUTE_NAME) != null)
                {
                    readOnly = Boolean.valueOf(
                        attributes.getNamedItem(PROPERTY_READONLY_ATTRIBUTE_NAME).getNodeValue())
                        .booleanValue();
                }

                if ((attributes.getNamedItem(PROPERTY_TYPE_ATTRIBUTE_NAME) != null))
                {
                    type = attributes.getNamedItem(PROPERTY_TYPE_ATTRIBUTE_NAME)
                            .getNodeValue();
                }
            }
            selectedConferenceProperty = new Property(type, name, value,
                    readOnly);
        }
        return selectedConferenceProperty;
    }

    /***************************************************************************
     * Returns the required features declared in the conference.
     * 
     * @return List of required features
     ***************************************************************************
     */
    public List getRequiredFeatures()
    {
        List requiredFeaturesList = new ArrayList();

        Iterator conferenceFeatureNodes = getConferenceFeatureNodes();
        while (conferenceFeatureNodes.hasNext())
        {
            Node requiredFeatureNode = (Node)conferenceFeatureNodes.next();
            String featureName = requiredFeatureNode.getFirstChild()
                    .getNodeValue();
            // A feature counts as required only when its attribute reads true; missing means
            // false.
            if (getBooleanAttribute(requiredFeatureNode,
                FEATURE_REQUIRED_ATTRIBUTE_NAME, false))
            {
                requiredFeaturesList.add(featureName);
            }
        }
        return requiredFeaturesList;
    }

    /***************************************************************************
     * Returns the supported features declared in the conference.
     * 
     * @return List of supported features
     ***************************************************************************
     */
    public List getSupportedFeatures()
    {
        List supportedFeaturesList = new ArrayList();

        Iterator conferenceFeatureNodes = getConferenceFeatureNodes();
        while (conferenceFeatureNodes.hasNext())
        {
            Node supportedFeatureNode = (Node)conferenceFeatureNodes.next();
            String featureName = supportedFeatureNode.getFirstChild()
                    .getNodeValue();
            if (getBooleanAttribute(supportedFeatureNode,
                FEATURE_SUPPORTED_ATTRIBUTE_NAME, false))
            {
                supportedFeaturesList.add(featureName);
            }
        }
        return supportedFeaturesList;
    }

    /***************************************************************************
     * Returns a list of the features declared in the conference represented by
     * this document.
     * 
     * @return List of conference features
     ***************************************************************************
     */
    public List getFeatures()
    {
        List conferenceFeatures = new ArrayList();

        Iterator conferenceFeatureNodes = getConferenceFeatureNodes();
        while (conferenceFeatureNodes.hasNext())
        {
            Node conferenceFeatureNode = (Node)conferenceFeatureNodes.next();
            conferenceFeatures.add(conferenceFeatureNode.getFirstChild()
                    .getNodeValue());
        }
        return conferenceFeatures;
    }

    /***************************************************************************
     * Returns access restriction information declared in the conference
     * represented by this document.
     * 
     * @return boolean if the access to the conference is restricted to registered
     *         users.
     ***************************************************************************
     */
    public boolean isRestricted()
    {
        return getBooleanAttribute(getConferenceNode(),
            ACCESS_RESTRICTED_ATTRIBUTE_NAME, false);
    }

    /***************************************************************************
     * Sets access restriction information declared in the conference
     * represented by this document.
     * 
     * @param restricted
     *            Flag that indicates if the access to the conference is
     *            restricted to registered users.
     ***************************************************************************
     */
    public void setRestricted(boolean restricted)
    {
        // Get the attribute
        Node restrictedAttribute = getConferenceNode().getAttributes()
                .getNamedItem(ACCESS_RESTRICTED_ATTRIBUTE_NAME);
        // If the attribute is found then update its value
        // otherwise create the attribute
        if (restrictedAttribute != null)
        {
            restrictedAttribute.setNodeValue(Boolean.toString(restricted));
        } else
        {
            Node restrictedAttributeNode = getDocument().createAttribute(
                    ACCESS_RESTRICTED_ATTRIBUTE_NAME);
            // Concatenation gives the same "true" or "false" text as Boolean.toString.
            restrictedAttributeNode.setNodeValue("" + restricted);

            getConferenceNode().getAttributes().setNamedItem(
                restrictedAttributeNode);
        }
    }

    /***************************************************************************
     * Returns the expected number of users declared in the conference
     * represented by this document.
     * 
     * @return int The expected number of users of the conference.
     ***************************************************************************
     */
    public int getExpectedUsers()
    {
        // A missing attribute reads as 0 for both expected and maximum users.
        return getIntAttribute(getConferenceNode(),
            ACCESS_EXPECTED_USERS_ATTRIBUTE_NAME, 0);
    }

    /***************************************************************************
     * Sets the expected number of users expected on the conference declared in
     * the conference represented by this document.
     * 
     * @param expectedUsers
     *            int The expected number of users of the conference
     ***************************************************************************
     */
    public void setExpectedUsers(int expectedUsers)
    {
        // Get the attribute
        Node expectedUserAttribute = getConferenceNode().getAttributes()
                .getNamedItem(ACCESS_EXPECTED_USERS_ATTRIBUTE_NAME);
        // If the attribute is found then update its value
        // otherwise create the attribute
        if (expectedUserAttribute != null)
        {
            expectedUserAttribute.setNodeValue(Integer
                    .toString(expectedUsers));
        } else
        {
            Node expectedUserNode = getDocument().createAttribute(
                    ACCESS_EXPECTED_USERS_ATTRIBUTE_NAME);
            expectedUserNode.setNodeValue("" + expectedUsers);

            getConferenceNode().getAttributes().setNamedItem(expectedUserNode);
        }
    }

    /***************************************************************************
     * Returns the maximum number of users allowed on the conference declared in
     * the conference represented by this document.
     * 
     * @return int The maximum number of users allowed on the conference.
     ***************************************************************************
     */
    public int getMaximumUsers()
    {
        return getIntAttribute(getConferenceNode(),
            ACCESS_MAX_USERS_ATTRIBUTE_NAME, 0);
    }

    /***************************************************************************
     * Sets the maximum number of users allowed on the conference declared in
     * the conference represented by this document.
     * 
     * @param maximumUsers
     *            The maximum number of users allowed on the conference.
     ***************************************************************************
     */
    public void setMaximumUsers(int maximumUsers)
    {
        // Get the attribute
        Node maximumAttribute = getConferenceNode().getAttributes()
                .getNamedItem(ACCESS_MAX_USERS_ATTRIBUTE_NAME);
        // If the attribute is found then update its value
        // otherwise create the attribute
        if (maximumAttribute != null)
        {
            maximumAttribute.setNodeValue(Integer.toString(maximumUsers));
        } else
        {
            Node maximumNode = getDocument().createAttribute(
                    ACCESS_MAX_USERS_ATTRIBUTE_NAME);
            maximumNode.setNodeValue("" + maximumUsers);

            getConferenceNode().getAttributes().setNamedItem(maximumNode);
        }
    }

    /***************************************************************************
     * Sets the title of the conference represented by this document.
     * 
     * @param title
     *            New title for the conference
     ***************************************************************************
     */
    public void setTitle(String title)
    {
        Node titleNode = getFirstNamedChildNode(getConferenceNode(),
            TITLE_ELEMENT_NAME);
        // The title must already have a text child; an empty title element makes this throw.
        titleNode.getFirstChild().setNodeValue(title);
    }

    /***************************************************************************
     * Sets the owner of the conference represented by this document.
     * 
     * @param owner
     *            Owner of the conference
     ***************************************************************************
     */
    public void setOwner(String owner)
    {
        Node nameNode = getFirstNamedChildNode(getFirstNamedChildNode(
            getOwnerNode(), USER_ELEMENT_NAME), NAME_ELEMENT_NAME);
        // The owner path must exist as owner, user, name, with text in name.
        nameNode.getFirstChild().setNodeValue(owner);
    }

    /**
     * Returns the DOM document representation for this set of conference
     * documents.
     * 
     * @return DOM document object
     */
    public Document getDocument()
    {
        return document;
    }

    /**
     * Serialises this DOM document representation into a string.
     * 
     * @return The XML string representation for this set of conference
     *         documents.
     */
    public String toXmlString()
    {
        StringWriter xmlStringWriter = new StringWriter();
        try
        {
            serialize(xmlStringWriter);
        } catch (IOException ioException)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.log(Level.SEVERE, ioException.getMessage(), ioException);
            }
        }
        // When serialising fails, the error is logged and whatever was written so far is returned,
        // possibly an empty string.
        return xmlStringWriter.toString();
    }

    /**
     * Serialises this DOM document representation into a writer.
     * 
     * @param outputWriter
     *            The writer to serialise to (for example a StringWriter)
     */
    public void serialize(Writer outputWriter) throws IOException
    {
        try
        {

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(getDocument()), new StreamResult(
                outputWriter));

        } catch (Exception e)
        {
            // Only the localized message is kept; the original cause and its stack trace are
            // dropped.
            throw new IOException(e.getLocalizedMessage());
        }
    }
}
