/*
 * A session registers itself under a unique id in the process-wide SessionTable, owns one
 * MessageDispatcher, and holds components by name plus free-form properties. loadComponents builds
 * components by reflection, passing the session to a public one-argument constructor, and
 * registerComponent stores a component API under a name and tells dispatcher listeners and
 * ComponentListeners. start turns the dispatcher on and posts an STCompEvent with id 0; stop posts
 * id 1 and then turns it off.
 */
package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.core.util.Debug;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class STSession {
    /**
     * Cached Class for STSession, used as the component constructor parameter type.
     */
    private static Class sessionClass;

    /**
     * Names loaded by both loadAllComponents and loadSemanticComponents; a name whose class is
     * absent is skipped.
     */
    private final String coreComponents[] = {
     "com.pelrara.sametime.community.STBase",
     "com.pelrara.sametime.conf.ConfComp",
     "com.pelrara.sametime.im.ImComp",
     "com.pelrara.sametime.places.PlacesComp",
     "com.pelrara.sametime.post.PostComp",
     "com.pelrara.sametime.storage.StorageComp",
     "com.pelrara.sametime.wih.WihComp",
     "com.pelrara.sametime.awareness.AwarenessComp",
     "com.pelrara.sametime.directory.DirectoryComp",
     "com.pelrara.sametime.lookup.LookupComp",
     "com.pelrara.sametime.token.TokenComp",
     "com.pelrara.sametime.names.NamesComp",
    };
    
    
    /**
     * Loaded after the core list, and only by loadAllComponents.
     */
    private final String uiComponents[] = {
     "com.pelrara.sametime.resourceloader.ResourceLoaderComp",
     "com.pelrara.sametime.commui.CommUIComp",
     "com.pelrara.sametime.chatui.ChatUIComp",
    };
    
    private MessageDispatcher dispatcher;
    private Hashtable components;
    private String sessionId;
    private boolean active;

    private Hashtable properties = new Hashtable();
    private Vector componentListeners = new Vector();
    private static int sessionCount = 0;

    /**
     * Builds a session under a generated id, unique among the sessions of this process.
     */
    public STSession()
        throws DuplicateObjectException
    {
        this(nextSessionId());
    }

    /**
     * Skips ids already taken: if a session was registered by hand as STSession1, a call with the
     * counter at 0 returns STSession2.
     */
    private static synchronized String nextSessionId() {
        String id;
        do {
            id = "STSession" + (++sessionCount);
        } while (SessionTable.getSessionTable().getSession(id) != null);
        return id;
    }

    /**
     * Builds a session whose events are dispatched by a thread of the given pool instead of a
     * thread of its own.
     */
    public STSession(String sessionId, DispatchingThreadPool pool)
        throws DuplicateObjectException
    {
        this(sessionId);
        // Must run before start(), since startThread picks thread or pool mode from whether a pool
        // is set.
        dispatcher.setThreadPool(pool);
    }

    public STSession(String sessionId)
        throws DuplicateObjectException
    {
        components = new Hashtable();
        this.dispatcher = new MessageDispatcher();
        this.sessionId = null;
        active = false;

        this.sessionId = sessionId;

        // Throws DuplicateObjectException if the id is already registered, after the fields are
        // set.
        SessionTable.getSessionTable().registerSession(sessionId, this);
    }

    public String toString() {
        return "STSession {" + sessionId + "}";
    }

    public String getName() {
        return sessionId;
    }

    public Object getSessionProperty(String key) {
        // Returns null for a key never set.
        return properties.get(key);
    }

    public void setSessionProperty(String key, Object value) {
        // Hashtable rejects a null key or value with NullPointerException.
        properties.put(key, value);
    }

    public void addComponentListener(ComponentListener listener) {
        if (!componentListeners.contains(listener))
            componentListeners.addElement(listener);
    }

    public boolean isActive() {
        return active;
    }

    public void unloadSession() {
        components.clear();
        SessionTable.getSessionTable().unregisterSession(sessionId);
    }

    public void registerComponent(String componentName, STCompApi compApi)
        throws DuplicateObjectException
    {
        Debug.println((new StringBuffer()).append("STSession: Registering component ").append(componentName).toString());
        // A repeated name throws and leaves the existing component and all listeners untouched.
        if(components.get(componentName) != null) {
            throw new DuplicateObjectException((new StringBuffer()).append("Session ").append(this).append("Already contains component ").append(componentName).toString());
        } else {
            components.put(componentName, compApi);
            getDispatcher().notifyComponentLoaded(compApi);
            // Iterates a copy so a listener that adds another listener does not disturb this loop.
            for (Enumeration e = ((Vector)componentListeners.clone()).elements(); e.hasMoreElements(); )
                ((ComponentListener)e.nextElement()).componentLoaded(compApi);
            return;
        }
    }

    public MessageDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Returns null when no component is registered under the name.
     */
    public STCompApi getCompApi(String componentName) {
        return (STCompApi)components.get(componentName);
    }

    public void loadComponents(String componentNames[])
    {
        Debug.println("loadComponents called");
        Object constructorParams[] = new Object[1];
        constructorParams[0] = this;
        // The Class object is resolved once and shared by all sessions through the static field.
        if ( sessionClass == null )
            sessionClass = loadClass("com.pelrara.sametime.core.comparch.STSession");
        Debug.println((new StringBuffer()).append("Session class = ").append(sessionClass).toString());
        Class constructorParamTypes[] = new Class[1];
        constructorParamTypes[0] = sessionClass;
        for(int i = 0; i < componentNames.length; i++)
        {
            try {
                Class componentClass = Class.forName(componentNames[i]);
                // Only a public constructor taking exactly an STSession is found; a missing one
                // throws NoSuchMethodException, handled below.
                Constructor constructor = componentClass.getConstructor(constructorParamTypes);
                constructor.newInstance(constructorParams);
         
            } catch(ClassNotFoundException classnotfoundexception) {
                // A class absent from the class path is logged and skipped, and loading goes on
                // with the next name.
                Debug.println(2, (new StringBuffer()).append("Failed to load component Class not found: ").append(componentNames[i]).toString());
            } catch(Exception exception) {
                String msg = (new StringBuffer()).append("Exception during component '").append(componentNames[i]).append("' instantiation").toString();
                Debug.println((new StringBuffer()).append(msg).append(": ").append(exception).toString());
                // Any other failure, including an exception thrown by the constructor itself,
                // stops the loop, so later names are not loaded.
                throw new ComponentInstantiationException(msg);
            }
        }

    }

    /**
     * Loads the given class and returns the Class object. 
     * This method is a shortcut for:
     * <pre>
     * try {
     *   return Class.forName( name );
     * } catch ( ClassNotFoundException e ) {
     *  throw new NoClassDefFoundError( e.getMessage() );
     * }
     * </pre>
     * @return The Class instance.
     */
    private static Class loadClass( final String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch( final ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    
    public synchronized void start() {
        active = true;
        dispatcher.startThread();
        dispatcher.sendEvent(new STCompEvent(this, 0));
    }

    public void loadAllComponents() {
        loadComponents(coreComponents);
        loadComponents(uiComponents);
    }

    public void loadSemanticComponents() {
        loadComponents(coreComponents);
    }

    public synchronized void stop() {
        // The stop event is queued before the dispatcher stops, so the final flush that a stop
        // triggers can still deliver it.
        dispatcher.sendEvent(new STCompEvent(this, 1));
        dispatcher.stopThread();
        active = false;
    }

}
