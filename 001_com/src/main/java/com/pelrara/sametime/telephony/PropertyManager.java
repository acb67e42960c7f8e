package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.PropertyContainer;
import com.ibm.telephony.conferencing.event.PropertyContainerAdapter;
import com.ibm.telephony.conferencing.event.PropertyContainerEvent;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.placessa.PlaceMember;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the properties on a conference.
 *
 * This class will synchronize properties on the conference with
 * attributes set on the place.
 */
public class PropertyManager {

    /**
     * Shared by every instance; used only to log encoding failures.
     */
    private static Logger diagnostics = Logger.getLogger(PropertyManager.class.getName());

    // used to create unique ids for the places attributes
    private int nextAttributeId = PlacesIds.START_PROPERTIES_ATTRIBUTE_ID;

    // the place being manage
    private PlaceMember placeMember = null;
    // the conference we are to synchronize with
    private PropertyContainer propertyContainer = null;

    // a table that maps the name of the the property
    // to the place attribute id that uniquely identifies
    // the attribute
    private Map propertyIdTable = null;

    // a helper that handles call backs from the property container
    private PropertyContainerHandler propertyContainerHandler = new PropertyContainerHandler();

    //The command dispatcher we should use.
    private CommandDispatcher commandDispatcher = null;

    //
    // CONSTRUCTORS //
    //

    public PropertyManager(CommandDispatcher commandDispatcher) {
        // Every property change callback is posted to this dispatcher rather than handled on the
        // caller's thread.
        this.commandDispatcher = commandDispatcher;
    }

    //
    // PUBLICS //
    //

    /**
     * Sets the conference whose properties are to be
     * synchronized with the place
     *
     * @param propertyContainer PropertyContainer
     */
    public void setPropertyContainer(PropertyContainer propertyContainer) {
      // The old container must be detached first, or it would keep posting its changes after being
      // replaced.
      if (this.propertyContainer != null) {
          this.propertyContainer.removePropertyContainerListener(propertyContainerHandler);
      }
      this.propertyContainer = propertyContainer;
      checkForCompleteBinding();
    }


    /**
     * Sets the place whose attributes are to synchronized
     * with the conference
     *
     * @param placeMember PlaceMember
     */
    public void setPlaceMember(PlaceMember placeMember) {
        this.placeMember = placeMember;
        checkForCompleteBinding();
    }


    //
    // PROTECTEDS //
    //

    /**
     * This method ensures that we have a conference and
     * place to work with
     */
    protected void checkForCompleteBinding() {
        // Removing before adding ensures the handler is registered at most once, however often
        // this runs. It stays registered only while both a container and a place are set.
        if (propertyContainer != null) {
            propertyContainer.removePropertyContainerListener(propertyContainerHandler);
            if (placeMember != null) {
                propertyContainer.addPropertyContainerListener(propertyContainerHandler);
            }
        }
    }

    /**
     * Creates unique place attribute ids
     *
     * @return int
     */
    protected int getNextAttributeId() {
        // Ids are never reused. Each new name takes the next id, so after 0xFF00 and 0xFF01 the
        // third name gets 0xFF02. Not synchronized, so it must run on one thread.
        int nextId = nextAttributeId;
        nextAttributeId++;
        return nextId;
    }

    /**
     * Posts the property to the place
     *
     * @param property Property
     * @throws IOException
     */
    public void setProperty(Property property) throws IOException {
        if (placeMember != null) {
            //encode this as an attribute
            STAttribute attribute = encodePropertyAsAttribute(property);
            //send the attribute to the place
            placeMember.putAttribute(attribute);
        }

    }

    /**
     * Processes a property change from the conference by
     * posting the property to the place.
     *
     * @param property Property
     */
    protected void processPropertyChanged(Property property) {
        try {
            setProperty(property);
        }
        catch (IOException ex) {
           diagnostics.log(Level.SEVERE, "processPropertyChanged", ex);
        }
    }

    /**
     * This method synchronizes the id used to put the property
     * attribute on the place.  The method uses the table to
     * make sure that a unique id maps to a unique name
     *
     * @param property Property
     * @return int
     */
    protected int getPropertyId(Property property) {
        // The property name is the key, so the same name always maps to the same attribute id, and
        // later updates replace the earlier attribute on the place.
        Integer id = (Integer)getPropertyIdTable().get(property.getName());
        if (id == null) {
            id = new Integer(getNextAttributeId());
            getPropertyIdTable().put(property.getName(), id);
        }
        return id.intValue();
    }

    /**
     * Created on first use.
     */
    protected Map getPropertyIdTable() {
        if (propertyIdTable == null) {
            propertyIdTable = new HashMap();
        }
        return propertyIdTable;
    }

    /**
     * Given the specified property, this method will create
     * an attribute of the property.
     *
     * @param property Property
     * @return STAttribute
     * @throws IOException
     */
    protected STAttribute encodePropertyAsAttribute(Property property) throws IOException {
        // get the id to use for this property
        int attributeId = getPropertyId(property);

        // setup the output stream
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        // add the property to the stream
        encodePropertyToStream(property, dataOutputStream);

        // create an attribute for the property
        STAttribute attribute = new STAttribute(attributeId, byteOutputStream.toByteArray());
        // return the attribute
        return attribute;
    }

    /**
     * Given the output stream, this method will write the
     * property out to the stream
     *
     * @param property Property
     * @param outputStream DataOutputStream
     * @throws IOException
     */
    public static void encodePropertyToStream(Property property, DataOutputStream outputStream) throws IOException {
        // Field order is name, value, type, persist flag, read-only flag; decodeProprtyFromStream
        // must read in exactly this order. writeUTF throws if a string is null.
        outputStream.writeUTF(property.getName());
        outputStream.writeUTF(property.getValue());
        outputStream.writeUTF(property.getType());
        // by default we are not persisting properties
        outputStream.writeBoolean(false);
        outputStream.writeBoolean(property.isReadOnly());
    }

    /**
     * Given the input stream, this method will read out
     * the property that is found on the stream
     *
     * @param inputStream DataInputStream
     * @return Property
     * @throws IOException
     */
    public static Property decodeProprtyFromStream(DataInputStream inputStream) throws IOException {
        // read the name
        String name = inputStream.readUTF();
        // read the value
        String value = inputStream.readUTF();
        // read the type
        String type = inputStream.readUTF();
        // read whether the property should be persisted
        boolean persistent = inputStream.readBoolean();
        // the read only flag is read but not used
        inputStream.readBoolean();
        // create a Property that matches the data
        Property property = new Property(type, name, value, persistent);

        // The read-only flag from the stream is dropped, so a decoded property keeps whatever
        // read-only state the Property constructor gives it.
        return property;
    }

    //
    // INNER CLASSES //
    //

    /**
     * This class is used to get call backs from
     * the conference.  The callbacks are then queue
     * up for execution on the CommandDispatcher assigned
     * to this service
     */
    class PropertyContainerHandler extends PropertyContainerAdapter {


        /**
         * Runs on the conference's thread; only the command is queued here, and the real work runs
         * later on the dispatcher.
         */
        public void propertyChanged(PropertyContainerEvent event) {
            commandDispatcher.postCommand(new PropertyChangedCommand(event.getProperty()));
        }

    }


    /**
     * This class represents the work to perform when a
     * property of the conference has changed
     */
    class PropertyChangedCommand implements Runnable {

        //The property to process.
        private Property property = null;

        public PropertyChangedCommand(Property property) {
            this.property = property;
        }

        /**
         * IOException is logged inside processPropertyChanged, so it does not escape the
         * dispatcher.
         */
        public void run() {
            processPropertyChanged(property);
        }
    }
}
