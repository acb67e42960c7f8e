package com.pelrara.sametime.sharedobject;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.stream.ChunkBoundaryException;
import com.pelrara.sametime.stream.ChunkedDataInput;
import com.pelrara.sametime.stream.ChunkedDataOutput;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * String properties of one shared object plus a header (type, name, ids, attribute key,
 * timestamps), encoded as two chunks. Each changed property is reported to PropertyChangeListeners
 * with its key as the property name.
 */
public class SharedObjectProperties {
    private Properties properties;
    private PropertyChangeSupport changeSupport;
    private String modifierId = null;
    private String objectId = "";
    private String type = null;
    private String creatorId = "";

    private long creationTimestamp = 0;

    private long modificationTimestamp = 0;

    private int attributeKey = 0;
    private SharedObject session = null;
    private String name = null;
    private static Diagnostic log = null;
    private boolean waiting = false;
    /**
     * True until the first commit, so the first commit never waits for the attribute key.
     */
    private boolean committing = true;

    public static final String COUNTER_SUFFIX = new String(":counter");
    
    public static final String COUNT_KEY = new String("count");
    
    static {
        log = Diagnostic.getDiagnostic("SharedObject");
        log.setEnabledIfUnfiltered(false);
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Hook; does nothing by default.
     */
    public void onLoad() {
    }
    
    /**
     * Hook; does nothing by default.
     */
    public void onUnload() {
    }
        
    /**
     * protected proxy for putting object properties...
     */
     protected void putProperty(String key, String newValue) {
        // newValue must not be null. Listeners hear only real changes; a new key is reported with
        // null as the old value.
        String old = getProperty(key);
        
        if(!newValue.equals(old)){
            properties.put(key, newValue);
            changeSupport.firePropertyChange(key, old, newValue);
        }
        
    }

    protected int getAttributeKey() {
        log.detail("getAttributeKey(" + attributeKey + ")");
        return attributeKey;
    }

    protected void setAttributeKey(int key) {
        log.detail("setAttributeKey(" + key +  ")");
        attributeKey  = key;
        synchronized (this) {
            // a non-zero key releases a commit() waiting for it
            if ((attributeKey != 0) && (waiting)) {
                waiting = false;
                this.notifyAll();                
            }
        }
    }
    
    /**
     * set private objectId
     */
    protected void setObjectId(String id) {
        objectId = id;
    }
    
    public String toString() {
        return "SO ID: "+getObjectId() + "Type:"+getType() + "\n" + properties;
    }

    // writes the header chunk and the properties chunk
    public void writeObject(ChunkedDataOutput data) throws IOException {
        Enumeration  keys = null;
        
        log.trace("writeObject() TOP");
        
        log.detail("writeObject() type:" + type);
        log.detail("writeObject() name:" + name);
        log.detail("writeObject() id:" + objectId);
        log.detail("writeObject() attributeKey:" + attributeKey);
        log.detail("writeObject() creationTimestamp:" + creationTimestamp);
        log.detail("writeObject() modificationTimestamp:" + modificationTimestamp);
        log.detail("writeObject() creatorId:" + creatorId);
        log.detail("writeObject() modifierId:" + modifierId);
        
        
            // write attr info
            data.startChunk();
            // Field order must match readObject exactly. Header and properties are separate
            // chunks, so a reader can fail on one and still read the other.
            data.writeUTF(type);
            data.writeUTF(name);
            data.writeUTF(objectId);
            data.writeInt(attributeKey);
            data.writeLong(creationTimestamp);
            data.writeLong(modificationTimestamp);
            data.writeUTF(creatorId);
            data.writeUTF(modifierId);
            data.endChunk();
            
            // write props
            data.startChunk();
            // Count first, then key/value pairs; readObject reads exactly that many pairs.
            data.writeInt(properties.size());
            for (keys=properties.keys(); keys.hasMoreElements() == true;) {
                    String key = null;
                    String value = null;
                    
                    key = (String)keys.nextElement();
                    value = getProperty(key);
                    
                    data.writeUTF(key);
                    data.writeUTF(value);
                }
            data.endChunk();
            
        log.trace("writeObject() BOTTOM");
        }

    // read the object
     public void readObject(ChunkedDataInput data) throws IOException {
        // A ChunkBoundaryException is logged and swallowed per chunk. Fields read before it keep
        // their new values, the rest keep their old ones, and the properties chunk is still
        // attempted.
        try {
            data.startChunk();
            type = data.readUTF();
            name = data.readUTF();
            objectId = data.readUTF();
            attributeKey = data.readInt();
            synchronized (this) {
                // a non-zero key releases a commit() waiting for it
                if ((attributeKey != 0) && (waiting)) {
                    waiting = false;
                    this.notifyAll();
                }
            }
            creationTimestamp = data.readLong();
            modificationTimestamp = data.readLong();
            creatorId = data.readUTF();
            modifierId = data.readUTF();
            data.endChunk();
          
        } catch (ChunkBoundaryException e) {
            log.debug("readObject header" + e.getLocalizedMessage());
        }

        
        try {
            data.startChunk();
            int size = data.readInt();
            String key = null;
            String value = null;
            // Runs size times; zero or a negative count reads nothing. Keys absent from the stream
            // are kept, and changed values fire listeners.
            while (--size >= 0) {
                key = data.readUTF();
                value = data.readUTF();
                putProperty(key,value);
                }
            data.endChunk();
        }  catch (ChunkBoundaryException e) {
            log.debug("readObject properties" + e.getLocalizedMessage());            
        }
    }

    // reconstruct shared object info from stored
    public void decode(byte[] data) throws IOException {
        // Counterpart of encode.
        readObject(new ChunkedDataInput(new ByteArrayInputStream(data)));

    }

    public byte[] encode() throws IOException {
        log.trace("encode() TOP");
        
        
        ChunkedDataOutput data = new ChunkedDataOutput();
        // write the data
        writeObject(data);
        
        log.trace("encode() BOTTOM");
                
        return data.toByteArray();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        log.trace("removePropertyChangeListener() TOP");
        changeSupport.removePropertyChangeListener(listener);
        log.trace("removePropertyChangeListener() BOTTOM");
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        log.trace("addPropertyChangeListener() TOP");
        changeSupport.addPropertyChangeListener(listener);
        log.trace("addPropertyChangeListener() BOTTOM");
    }

    /**
     * Constructs an empty shared object.
     */
    public SharedObjectProperties() {
        // init
        name = null;
        objectId = "";
        creatorId = "";
        // Set to "" here although the field initialiser is null; name and type stay null.
        modifierId = "";
        creationTimestamp = 0;
        modificationTimestamp = 0;
        attributeKey = 0;
        session = null;
        // inits
        changeSupport = null;
        properties = new Properties();
        waiting = false;
        committing = true;
        
        log.trace("SharedObject() TOP");
        changeSupport = new PropertyChangeSupport(this);
        log.trace("SharedObject() BOTTOM");
    }

    public SharedObjectProperties(String text, String name){
        this();
        log.trace("SharedObject() TOP");
       
        this.type = text;
        this.name = name;
               
        log.trace("SharedObject() BOTTOM");
    }
  
    
     public SharedObjectProperties(SharedObject session, String text, String name) {
        this(text,name);
        log.trace("SharedObject() TOP");
            
        this.session = session;
                      
        log.trace("SharedObject() BOTTOM");
    }

      /**
         * Creates the object from its encoded form.
         */
        public SharedObjectProperties(SharedObject session, ChunkedDataInput data) throws IOException {
            this();
            log.trace("SharedObject() TOP");
            
            this.session = session;
            
            readObject(data);
            
            log.trace("SharedObject() BOTTOM");
        }


    public boolean getBooleanProperty(String key, boolean defValue) {
        boolean value = defValue;

        try {
            // new Boolean(String) never throws: a missing key leaves defValue, and any text other
            // than "true", ignoring case, gives false.
            String text = getProperty(key);
            if (text != null) {
                value = (new Boolean(text)).booleanValue();
            }
        } catch (Exception e) {
            System.out.println("SharedObject.getBooleanProperty() " + e);
            log.error("getBooleanProperty", e);
        }

        return value;
    }

    /**
     * @param key the property key
     * @param defValue default value, returned if the property is no integer
     */
    public int getIntProperty(String key, int defValue) {
        int value = defValue;

        try {
            // A missing key or non-numeric text throws and leaves defValue; "42" gives 42, "4x"
            // gives defValue.
            value = (new Integer(getProperty(key))).intValue();
        } catch (Exception e) {
        }

        return value;
    }

    public String getProperty(String key) {
        return (String)properties.get(key);
    }

    
   
    public void setBooleanProperty(String key, boolean value) {
        putProperty(key, (new Boolean(value)).toString());
    }

    public void setIntProperty(String key, int value) {
        putProperty(key, (new Integer(value)).toString());
    }

    public void setProperty(String key, String value) {
        putProperty(key, value);        
    }

    public void setSession(SharedObject server) {
        session = server;
    }

    public SharedObject getSession() {
        return session;
    }

    public void commit(){
        // The first call passes straight through. Later calls block while attributeKey is 0, until
        // setAttributeKey or readObject stores a non-zero key and notifies. session must be set,
        // and the server call happens outside the lock.
        synchronized (this) {
            if (!committing) {
                // wait until the attribute key has been received
                if (attributeKey == 0) {
                    try {
                        waiting = true;
                        this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait, and the commit still goes ahead.
                        waiting = false;
                        System.out.println("commit() InterruptedException");
                    }
                }
            }
                committing = false;                    
        }
        // commit to server
        session.commit(this);
    }
    
    /**
     * Get the identifier of the entity that made the last change
     * of this instance.
     * @return the user who made the last modification.
     */
    public String getModifierId() {
        return modifierId;
    }

    /**
     * Get the identifier of the entity that created the object.
     *
     * @return  The creator of this instance.
     */
    public String  getCreatorId() {
        return  this.creatorId;
    }

    /**
     * Dump the properties for this shared object to the given stream.
     */

    public void dump(PrintStream out) {
        // Properties.list truncates values longer than 40 characters.
        properties.list(out);
    }
    
    /**
     * @return  all properties names for this instance.
     */

    public Enumeration getPropertyNames() {
        return properties.propertyNames();
    }

    
     /**
     *  Override the current modification time stamp.
     */

    public void setModificationTimestamp(long timestamp) {
        modificationTimestamp =  timestamp;
    }

    /**
     * get the last modification stamp of this instance.
     * @return  the time when the changes were done;
     */
    public long getModificationTimestamp() {
        return  modificationTimestamp;
    }

    public void setCreationTimestamp(long timestamp) {
        creationTimestamp = timestamp;
    }

    /**
     * Get the creation stamp of this instance.
     * @return The creation time of this instance.
     */

    public long getCreationTimestamp() {
        return  creationTimestamp;
    }

    /**
     * Get the object identifier for this instance.
     * 
     * @return  the object id for this instance. 
     */

    public String getObjectId() {
        return  objectId;
    }

    
    /**
     * Return the name of this instance.
     * @return the name for this instance.
     */
    public String getName() {
        return  name;
    }


    /**
     * get the type of this instance.
     * @return the type which the Object was created with.
     */
    public String getType() {
        return  type;
    }

   
    /**
     * @param modifierId the user id of the modifier of the Object.
     */
    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }
    /**
     * Set the creator ID of this instance.
     */
    public void setCreatorId(String creatorId) {
        this.creatorId  = creatorId;
    }
}
