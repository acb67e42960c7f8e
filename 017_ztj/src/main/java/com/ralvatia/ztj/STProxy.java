/*
 * Bridges a native library and a collaboration client session so native code can log in, watch
 * users' presence and open chats. A native caller first loads the library through cSetDllPath,
 * then calls the static c* wrappers, which forward to one shared STProxy. Results reach native
 * code in two ways: as integer return codes, and through the native callback methods, which run
 * when login, resolve and status events arrive. Subscriptions are names kept in arrSubscriptions;
 * a name is watched only after the lookup resolver resolves it and the awareness watch list
 * exists, so either service may become available first. Removing a name resolves it again, and the
 * resolved event adds it to or drops it from the watch list depending on whether it is still
 * subscribed.
 */
package com.ralvatia.ztj;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.lookup.LookupEvent;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.LookupServiceListener;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;

import java.util.ArrayList;

public final class STProxy implements LoginListener, 
                                      AwarenessServiceListener,
                                      StatusListener,
                                      LookupServiceListener,
                                      ResolveListener
{


    /**
     * Created by start() and set back to null by stop(); null means "not started", and login,
     * logout and setState report -100 while communityService is null.
     */
    private STSession session = null;
    
    private CommunityService communityService = null;
    
    private AwarenessService awarenessService = null;
    
    /**
     * Created only in serviceAvailable(AwarenessServiceEvent); until then resolved() cannot add
     * names to it.
     */
    private WatchList watchList = null;
    
    private LookupService lookupService = null;
    
    /**
     * Created only when the lookup service becomes available after login; while null, subscription
     * changes are only recorded in arrSubscriptions.
     */
    private Resolver resolver = null;
    
    /**
     * Cached chat component; may stay null if the lookup in start() fails, in which case startChat
     * fetches it again on each call.
     */
    private ChatUI chatwindow = null;
    
    /**
     * Public and compared case-insensitively in SetDllPath; it starts as an empty string, so the
     * -100 branch there is taken only if something assigns null to it.
     */
    public String dllPath = "";

    /**
     * Names exactly as passed by the caller; contains and remove use String.equals, so "Bob" and
     * "bob" are separate subscriptions. This list is the source of truth that resolved() checks to
     * decide between adding and removing.
     */
    private ArrayList arrSubscriptions = new ArrayList();
    
    /**
     * Tracks this proxy's own view of the login events, separate from
     * communityService.isLoggedIn(); loggedOut() uses it to tell a failed login from a real
     * logout.
     */
    private boolean isLoggedIn = false;    
    
    /**
     * Created eagerly when the class is initialised, so every static wrapper works on the same
     * instance and its state.
     */
    private static STProxy stproxy = new STProxy();
    
    public static STProxy getSTProxy()
    {
        return stproxy;
    }
        
    /**
     * Implemented in the library loaded by SetDllPath; calling any native method before that load
     * succeeds throws UnsatisfiedLinkError.
     */
    private native void JavaException(String method, String descr, String msg);


    /**
     * Called once for each watched user in a status event; status is the status type, with 0 for
     * offline.
     */
    private native void StatusUpdate(String userid, String displayname, String groupname, int status, String statusdescr, boolean isExternal);

    /**
     * Sent from resolved() when a subscribed name has been resolved and added to the watch list.
     */
    private native void SubscriptionAdded(String name, String resolvedName, String userid);

    private native void SubscriptionRemoved(String name, String resolvedName, String userid);

    private native void ResolveFailed(String name, int reason);

    /**
     * Reports the logged-in user's id, display name and status right after the login event.
     */
    private native void LoggedIn(String id, String displayName, int StatusId, String StatusDescr);

    private native void LogInFailed(int reason);

    private native void LoggedOut();


    /** Sets the path to the DLL and loads it.
      *  
      * @param pathToCDll The absolute path to the DLL. 
      * @return
      *   0 if the DLL was loaded. 
      *   1 if already set to the specified value. 
      *   
      *   -100  <- dllPath was null. 
      *   -101  <- Failed to load the DLL into memory. 
      *  
      */    
    public static int cSetDllPath( String pathToCDll)
    {
         // Return codes are listed in the comment above; 1 means the same path was already set,
         // compared case-insensitively, and no new load is attempted.
         return SetDllPath(pathToCDll);
    }

    /* --------------------------------------------------------------------------------
     The following methods are static methods. they forward the rest of the operations 
     to getSTProxy(), which will forward it to the corresponding member method
    */

    public static int cStart()
    {
       // 0 = session started, 1 = already started, -100..-103 = start failed (see start()).
       return getSTProxy().start();
    }

    public static void cStop()
    {
        getSTProxy().stop();
    }

    /**
     * A 0 only means the login request was sent; success or failure arrives later as LoggedIn or
     * LogInFailed.
     */
    public static int cLogin(String host, String username, String password)
    {
        return getSTProxy().login(host, username, password);
    }
    
    public static int cLoginAnon(String host,String username)
    {
        return getSTProxy().loginAnon(host,username);
    }

    public static int cLogout()
    {
        return getSTProxy().logout();
    }

    public static int cAddSubscription(String name)
    {
        return getSTProxy().addSubscription(name);
    }
    
    public static int cRemoveSubscription(String name)
    {
        return getSTProxy().removeSubscription(name);
    }

    public static int cClearSubscriptions()
    {
        return getSTProxy().clearSubscriptions();
    }
    
    public static String[] cGetSubscriptions()
    {
        return getSTProxy().getSubscriptions();
    }
    
    public static int cStartChat(String displayName)
    {
        return getSTProxy().startChat(displayName);
    }

    /**
     * Parameters arrive as (message, state) and are passed to setState in the opposite order.
     */
    public static int cSetState(String str, int state) {
        return getSTProxy().setState(state, str);
    }

    /**
     * Any exception raised while reporting is only printed, so reporting an error can never throw
     * into the caller's error path.
     */
    private static void JavaExceptionStatic(String method, String descr, Exception exc)
    {
        try {
            getSTProxy().JavaExceptionMember(method, descr, exc);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Passes an empty string instead of null when the exception or its message is missing, so
     * native code always gets a non-null message.
     */
    private void JavaExceptionMember(String method, String descr, Exception exc)
    {
        try {
            String msg = "";
            if (exc != null) {
                try {
                    msg = exc.getMessage();
                    if (msg == null) {
                        msg = "";
                    }
                } catch (Exception ex2) {
                    msg = "";
                }
            }
            JavaException(method, descr, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int SetDllPath(String pathToCDll) {
        System.out.println("Setting DllPath to " + pathToCDll);

        // Reached only if the public dllPath field has been set to null from outside.
        if (getSTProxy().dllPath == null) {
            System.out.println("SetDllPath: getSTProxy().dllPath was NULL. Tried to set DllPath to " + pathToCDll + "");
            JavaExceptionStatic("SetDllPath", "getSTProxy().dllPath was NULL. returning -100", null);
            return -100;
        }

        // If pathToCDll is null, the comparison throws; the failure is reported and execution
        // continues, so the load below uses whatever path was already stored.
        try {
            if (getSTProxy().dllPath.toLowerCase().equals(pathToCDll.toLowerCase())) {
                System.out.println("Path already set. returning 1");
                return 1;
            } else {
                getSTProxy().dllPath = pathToCDll;
            }
        } catch (Exception ex1) {
            System.out.println("EXCEPTION: " + ex1.toString());
            ex1.printStackTrace();
            JavaExceptionStatic("SetDllPathmethod", "Attempted methods: \n"
                    + "    getSTProxy().dllPath.toLowerCase() == pathToCDll.toLowerCase();\n"
                    + "     getSTProxy().dllPath = pathToCDll;", ex1);
        }

        try {
            // Loads by absolute path, so a relative path or a missing file fails here instead of
            // being looked up on the library path.
            System.load(getSTProxy().dllPath);
        } catch (Exception ex2) {
            System.out.println("EXCEPTION: " + ex2.toString());
            ex2.printStackTrace();
            JavaExceptionStatic("SetDllPath", "Failed to load \"" + pathToCDll + "\". returning -101", ex2);
            return -101;
        } catch (UnsatisfiedLinkError ex3) {
            System.out.println("EXCEPTION: " + ex3.toString());
            ex3.printStackTrace();
            return -101;
        }


        return 0;
    }
    
    private int start()
    {
        // Only one session at a time; calling start again after stop() works because stop sets
        // session to null.
        if(session != null)
        {
            System.out.println("start() called, but " +
                               " session was already initialized. " +
                               "returning 1");
            return 1;
        }

        try
        {
            session = new STSession(); 
        
            session.loadAllComponents();
            
            //Disable login popups
            CommUI ui = (CommUI)session.getCompApi("com.pelrara.sametime.commui.CommUIComp");

            if(ui != null)
            {
                System.out.println("Disabling popups");
                ui.enableLoginPopups(false);
            }
            else
            {
                System.out.println("ui was NULL. Can't disable popups");
            }

            session.start();

            communityService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        
            // From here on, login outcomes arrive as loggedIn/loggedOut callbacks on this object.
            communityService.addLoginListener(this);


            try
            {
                // A failure here is not fatal: start still returns 0 and startChat looks the
                // component up again later.
                chatwindow = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
                chatwindow =null;
            }

            return 0;
        }
        catch (DuplicateObjectException exc)
        {
            JavaExceptionMember("start", "DuplicateObjectException", exc);
            exc.printStackTrace();

            // stop() tears down the half-built session so a later start() can retry; -100 means
            // cleanup worked, -101 means cleanup also threw.
            try
            {
                stop();
                return -100;
            }
            catch(Exception failure)
            {
                JavaExceptionMember("start", "DuplicateObjectException => Stop() => Exception", failure);
                failure.printStackTrace();
                return -101;
            }
        }
        catch (Exception exc)
        {
            JavaExceptionMember("start", "Exception", exc);
            exc.printStackTrace();
            // Same cleanup as above for any other failure: -102 when stop succeeds, -103 when it
            // throws.
            try
            {
                stop();
                return -102;
            }
            catch(Exception failure)
            {
                JavaExceptionMember("start", "Exception => Stop() => Exception", failure);
                failure.printStackTrace();
                return -103;
            }
        }
    }

    private void stop()
    {
        
        if(session == null)
        {
            System.out.println("Stop Called, but session was already closed. returning");
            return;
        }
            
        // The listener is removed before the session stops, so no login events reach this object
        // during teardown.
        if(communityService != null)
        {
            try
            {
                communityService.removeLoginListener(this);    
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
            communityService = null;
        }
        
        // Each teardown step has its own try, so a failure in session.stop() still lets
        // unloadSession run and session be cleared.
        try
        {
            session.stop();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        try
        {
            session.unloadSession();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }    

        // Only session and communityService are reset here; the awareness, lookup, resolver and
        // watch list fields keep their old values.
        session = null;    
    }
    
    private int login(String host, String username, String password)
    {
        if(communityService == null)
        {
            System.out.println("login() called, but communityService is NULL. returning -100");
            JavaExceptionMember("login", "login() called, but communityService is NULL. returning -100", null);
            return -100;
        }
        
        try
        {
            // Returns 1 without sending a new request when the service already reports a login;
            // -101 covers any exception thrown by the check or by the login call.
            if(communityService.isLoggedIn())
            {
                System.out.println("login() called, but we're already logged in. returning 1");
                return 1;
            }
            
            communityService.loginByPassword(host, username, password); 
        }
        catch (Exception exc)
        {
            JavaExceptionMember("login", "Exception while trying to log in. Returning -101", exc);
            exc.printStackTrace();
            return -101;
        }
        
        return 0;
    }

    private int loginAnon(String host , String username)
    {
        if(communityService == null)
        {
            System.out.println("loginAnon() called, but communityService is NULL. returning -100");
            JavaExceptionMember("loginAnon", "loginAnon() called, but communityService is NULL. returning -100", null);
            return -100;
        }

        try
        {
            if(communityService.isLoggedIn())
            {
                System.out.println("loginAnon() called, but we're already logged in. returning 1");
                return 1;
            }

            // Same return codes as login(): -100 not started, 1 already logged in, -101 exception,
            // 0 request sent.
            communityService.loginAsAnon(host, username);
        }
        catch (Exception exc)
        {
            JavaExceptionMember("loginAnon", "Exception while trying to log in as Anon. Returning -101", exc);
            exc.printStackTrace();
            return -101;
        }

        return 0;
    }
    
    private int logout()
    {
        if(communityService == null)
        {
            System.out.println("logout() called, but communityService is NULL. returning -100");
            JavaExceptionMember("logout", "logout() called, but communityService is NULL. returning -100", null);
            return -100;
        }

        try
        {
            // Returns 1 when not logged in, so logging out twice is harmless; the logout itself is
            // finished by the loggedOut callback.
            if(!communityService.isLoggedIn())
            {
                System.out.println("logout() called, but we're not logged in. returning 1");
                return 1;
            }

            communityService.logout();
        }
        catch (Exception exc)
        {
            JavaExceptionMember("logout", "Exception while trying to logout. Returning -101", exc);
            exc.printStackTrace();
            return -101;
        }

        return 0;
    }
    
    private int addSubscription(String name)
    {
        // Adding the same name twice returns 1 and leaves the list unchanged.
        if(arrSubscriptions.contains(name))
        {
            System.out.println("addSubscription() called, but " + name + " is already observed. returning 1");
            return 1;
        }
        
        // The name is stored before resolving, so it stays subscribed even if resolve throws
        // (-100) and is resolved again when the lookup or awareness service next becomes
        // available.
        arrSubscriptions.add(name);

        if(resolver != null)
        {
            try
            {
                resolver.resolve(name);
            }
            catch (Exception exc)
            {
                JavaExceptionMember("addSubscriptions", "Failed to add \"" + name + "\" to resolver. Name is added to arrayList", exc);
                exc.printStackTrace();
                return -100;
            }
        } 
        else
        {
            System.out.println("addSubscriptions: resolver not initialized yet. Subscription \"" + name + "\"  is added to arrayList");
        }

        return 0;
    }
    
    private int removeSubscription(String name)
    {
        // Removing first and then resolving makes resolved() find the name missing from
        // arrSubscriptions, so it sends SubscriptionRemoved and removes the user from the watch
        // list.
        if(arrSubscriptions.remove(name)) {
            if(resolver != null)
            {
                try
                {
                    resolver.resolve(name);
                }
                catch (Exception exc)
                {
                    JavaExceptionMember("removeSubscriptions", "Failed to add \"" + name + "\" to resolver. Name is removed from arrayList", exc);
                    exc.printStackTrace();
                    return -100;
                }
            } else
            {
                // The name has already left the list, but with no resolver there is no resolve
                // event to take it off the watch list; the caller still gets 1.
                System.out.println("removeSubscription(" + name + ") called, but resolver is null. returning 1");
                return 1;
            }
        } else
        {
            if(resolver != null)
                System.out.println("removeSubscription() called, but " + name + " is not observed. returning 1");
            else
                System.out.println("removeSubscription(" + name + ") called, but resolver is null. returning 1");
            return 1;
        }

        return 0;
        
    }
    
    /**
     * Returns 1 if nothing is subscribed, -100 if there is no resolver (the list is left
     * untouched), 0 when the list ends up empty.
     */
    private int clearSubscriptions()
    {
        if(arrSubscriptions.isEmpty())
        {
            return 1;
        }

        if(resolver == null)
        {
            //no exceptions. we need them to be able to call this function even
            //if resolver not created. ex.: before login.
            return -100;   
        }

        // Walks from the end so remove(i) never shifts an entry not yet visited; with 3 names it
        // removes indexes 2, 1, then 0.
        for (int i=arrSubscriptions.size()-1; i>=0; i--) 
        {
            try
            {
                // The name is removed before resolve, so a resolve failure for one name is only
                // printed and the loop goes on; that name leaves the list but may stay on the
                // watch list.
                String name = (String)arrSubscriptions.remove(i);
                resolver.resolve(name);
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }

        if(arrSubscriptions.isEmpty())
        {
            return 0;
        }
        
        System.out.println("clearSubscriptions() proccessed, but arrSubscriptions is not empty???? returning -100");
        return -100;
        
    }
    
    private String[] getSubscriptions()
    {
        try
        {
            // Returns a separate array, so the caller cannot change arrSubscriptions through it;
            // an empty list gives an empty array, and null is returned only on an exception.
            String[] arr = new String[arrSubscriptions.size()];
            System.arraycopy(arrSubscriptions.toArray(), 0, arr, 0, arrSubscriptions.size());

            return arr;
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("getSubscriptions()", "Exceptions caught while converting ArrayList to Array. returning NULL", exc);
        }
            
        return null;
    }
    
    private int startChat(String displayName)
    {
        // Uses the component cached by start() when there is one; otherwise looks it up now,
        // returning -100 if that fails (including when no session exists) and -101 if opening the
        // chat fails.
        if (chatwindow!= null)
        try
        {
            //we simply fail silently if session stops, while command is ongoing. 
            //it's not predictable when in the execution the session stops, so
            //this (or any like function) could be cancelled at any point.
            chatwindow.create1On1Chat(displayName);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            return -101;
        }
        else
        {
            ChatUI chat = null;
            try
            {
                chat = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
                return -100;
            }
            
            try
            {
                chat.create1On1Chat(displayName);
            }   
            catch (Exception exc)
            {
                exc.printStackTrace();    
                return -101;
            }
        }
        return 0;

    }
    
    /**
     * Returns -100 if not started, -101 if not logged in, -102 if building or applying the status
     * throws, -103 for any other exception.
     */
    private int setState(int state, String msg)
    {
        try
        {
        if(communityService == null)
        {
            return -100;
        }

        if(!communityService.isLoggedIn())
        {
            return -101;
        }
        
        
        try
        {
            // The int is cast to short, so values outside the short range wrap: 65536 becomes 0
            // and 32768 becomes -32768.
            STUserStatus newStatus = new STUserStatus((short)state, 0, msg);
            communityService.getLogin().changeMyStatus(newStatus);    
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("setState", "Exception while building UserStatus object. Probably invalid state", exc);
            return -102;   
        }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("SetState", "", exc);
            return -103;
        }
        return 0;
    }

    public void loggedIn(LoginEvent loginEvent)
    {
        // Set before anything else, so a later loggedOut event is treated as a logout and not as a
        // failed login.
        isLoggedIn = true;
        
        String ID = communityService.getLogin().getMyUserInstance().getId().getId();
        String DisplayName = communityService.getLogin().getMyUserInstance().getDisplayName();
        String StatusDescr = communityService.getLogin().getMyStatus().getStatusDescription();
        int StatusID = -1;
        if (communityService.getLogin().getMyStatus().getStatusType() == 0)
            StatusID = 0; //We never check for other "offline" (psuedo offline). we just set 0/offline.
        else
            StatusID = communityService.getLogin().getMyStatus().getStatusType();

        // Native code is told about the login before the awareness and lookup listeners are added,
        // so subscriptions are not watched yet when this callback runs.
        LoggedIn(ID, DisplayName, StatusID, StatusDescr);

        try
        {
            // The awareness listener must be added after login; if this fails, the return also
            // skips the lookup registration, so no resolver is ever created for this login.
            awarenessService = (AwarenessService)session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
            awarenessService.addAwarenessServiceListener(this);
        }
        catch (Exception exc)
        {
            JavaExceptionMember("loggedIn", "Exception while trying to add AwarenessServiceListener", exc);
            exc.printStackTrace();
            return;
        }
        
        try
        {
            // The lookup listener leads to serviceAvailable(LookupEvent), which creates the
            // resolver used by every subscription call.
            lookupService = (LookupService)session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
            lookupService.addLookupServiceListener(this);
        }
        catch (Exception exc)
        {
            JavaExceptionMember("loggedIn", "Exception while trying to add LookupServiceListener", exc);
            exc.printStackTrace();
            return;
        }

        return;
    }

    public void loggedOut(LoginEvent loginEvent)
    {
        // A loggedOut event that arrives before any loggedIn is how a failed login is reported;
        // the reason code is passed to LogInFailed unchanged.
        if(!isLoggedIn)
        {
            //logInError
            int reason = loginEvent.getReason();
            System.out.println("Event LoggedOut = Login failed. reason: " + reason + ". HexReason: " + Integer.toHexString(reason));

            LogInFailed(reason);        
        }
        else
        {
            // The flag is cleared first so the next failed login is again reported as LogInFailed.
            isLoggedIn = false;

            LoggedOut();

            try
            {
                // Each removal has its own try so a failure in one still lets the other run;
                // resolver and watchList are not cleared, so their old objects remain in the
                // fields until the services become available again and replace them.
                awarenessService.removeAwarenessServiceListener(this);
            }
            catch (Exception exc)
            {
                JavaExceptionMember("loggedOut", "Exception while trying to remove AwarenessServiceListener", exc);
                exc.printStackTrace();
            }
            
            try 
            {
                lookupService.removeLookupServiceListener(this);
            }
            catch (Exception exc)
            {
                JavaExceptionMember("loggedOut", "Exception while trying to remove LookupServiceListener", exc);
                exc.printStackTrace();
            }
            
            return;
        }
    }

    public void serviceAvailable(AwarenessServiceEvent awarenessServiceEvent)
    {
        System.out.println("serviceAvailable(awarenessService)");

        try
        {
            // Each time this event fires, a new watch list replaces the old one, and this object
            // is registered as its status listener.
            watchList = awarenessService.createWatchList();

            watchList.addStatusListener(this);

            // Names resolved before the watch list existed are resolved again so they get watched.
            if (resolver != null) {
                for (int i=0; i<arrSubscriptions.size(); i++) {
                    resolver.resolve((String)arrSubscriptions.get(i));
                }
            }

        }
        catch (Exception exc)
        {
            JavaExceptionMember("serviceAvailable", "Exception while trying to create WatchList", exc);
            // Unlike the other handlers, this failure is only passed to JavaException; no stack
            // trace is printed.
            return;
        }

        return;
    }

    public void serviceUnavailable(AwarenessServiceEvent awarenessServiceEvent)
    {
        System.out.println("serviceUnavailable(awarenessService)  " + awarenessServiceEvent);
        return;
    }

    public void groupCleared(StatusEvent statusEvent)
    {
        System.out.println("groupCleared: " + statusEvent);
        return;
    }

    public void userStatusChanged(StatusEvent statusEvent)
    {

        // One event can carry several users; each one produces its own StatusUpdate call.
        STWatchedUser[] users = statusEvent.getWatchedUsers();

        System.out.println("userStatusChanged: " + users.length + " users");


        for (int i=0; i<users.length; i++) 
        {
            String ID = users[i].getId().getId();
            String DisplayName = users[i].getDisplayName();
            // Users outside any group are reported with an empty group name rather than null.
            String GroupName = "";
            if(users[i].getGroup() != null)
                GroupName = users[i].getGroup().getName();
            int StatusID = -1;
            if (users[i].getStatus().getStatusType() == 0)
                StatusID = 0; //We never check for other "offline" (psuedo offline). we just set 0/offline.
            else
                StatusID = users[i].getStatus().getStatusType();
            String StatusDescr = users[i].getStatus().getStatusDescription();
            boolean IsExternal = users[i].isExternalUser();
            StatusUpdate(ID, DisplayName, GroupName, StatusID, StatusDescr, IsExternal);
        }

        return;
    }


    public void serviceAvailable(LookupEvent lookupEvent )
    {
        System.out.println("serviceAvailable(LookupEvent)");

        try
        {
            // Called each time the lookup service becomes available; every subscription added
            // while there was no resolver is resolved here.
            resolver = lookupService.createResolver(true, true, true, true);
            resolver.addResolveListener(this);

            for (int i=0; i<arrSubscriptions.size(); i++) {
                String name = (String)arrSubscriptions.get(i);
                resolver.resolve(name);
            }
        }
        catch (Exception exc)
        {
            JavaExceptionMember("ServiceAvailable(LookupEvent)", "Error creating resolver", exc);
        }
        return;

    }

    public void resolveConflict(ResolveEvent resolveEvent )
    {

        System.out.println("RESOLVE_CONFLICT");

        // One reason code applies to all names in the event.
        int reason = resolveEvent.getReason();

        if( resolveEvent.getFailedNames() != null )
        {
            for( int i = 0; i < resolveEvent.getFailedNames().length; i++ )
            {
                String name2 = resolveEvent.getFailedNames()[i];

                ResolveFailed(name2, reason);
            
            System.out.println("resolveFailed: " + name2 +
                               ". reason: 0x" + Integer.toHexString(reason ));
            // Dropping the name means it is never resolved again on later service availability;
            // the caller must add it again after ResolveFailed.
            arrSubscriptions.remove(name2);
            }
        }

        return;

    }

    public void resolveFailed(ResolveEvent resolveEvent)
    {
        int reason = resolveEvent.getReason();
        // Handled like resolveConflict: each failed name is reported with the shared reason and
        // then removed from the subscription list.
        if( resolveEvent.getFailedNames() != null)
        {
            for( int i = 0; i < resolveEvent.getFailedNames().length; i++)
            {
                String name1 = resolveEvent.getFailedNames()[i];

                ResolveFailed(name1, reason);

                System.out.println("resolveFailed: " + name1 +
                                   ". Reason: 0x" + Integer.toHexString(reason));

                arrSubscriptions.remove(name1);
            }
        }
            return;
    }

    public void resolved(ResolveEvent resolveEvent)
    {
        // Each field starts as an empty string so that a failed lookup sends "" to native code
        // instead of null.
        String name = "";
        try
        {
            name = resolveEvent.getName();    
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("Event. Resolved", "Exception while trying to retrieve the name", exc);
        }

        String resolvedName = "";
        String resolvedID = "";
        try
        {
            resolvedID = resolveEvent.getResolved().getId().getId().toString();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("Event. Resolved", "Exception while trying to retrieve the resolved ID", exc);
        }

        try
        {
            resolvedName = resolveEvent.getResolved().getName();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            JavaExceptionMember("Event. Resolved", "Exception while trying to retrieve the reoslved name", exc);
        }

        // The decision uses the name as requested, so the same event means "add" after
        // addSubscription and "remove" after removeSubscription.
        if (arrSubscriptions.contains(resolveEvent.getName()))
        {
            // watchList is only set in serviceAvailable(AwarenessServiceEvent); if the lookup
            // service answers before the awareness service is available, the name is skipped here
            // and resolved again once the watch list is created.
            if (watchList != null)
            {
                SubscriptionAdded(name, resolvedName, resolvedID);
                watchList.addItem(resolveEvent.getResolved());
            }
        }
        else
        {
            // SubscriptionRemoved is sent even when no watch list exists yet; in that case there
            // is nothing to remove from.
            SubscriptionRemoved(name, resolvedName, resolvedID);
            if (watchList != null)
                watchList.removeItem(resolveEvent.getResolved());               
        }            
                    
        return;
        
    }

}
