package com.pelrara.sametime.cachedresolvemanager.batch;

import com.pelrara.sametime.cachedresolvemanager.CachedResolveComp;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveErrorEvent;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveListener;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This application works as a Batch mode for the CachedResolveManager component.
 *
 */

public class CachedResolveBatchMode implements LoginListener, CachedResolveListener {
    private static String s_className = CachedResolveBatchMode.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);


    private STSession _stSession;
    private String _serverName; // name
    private String _serverURL; // domain name
    /**
     * This default is overwritten by the constructor, which always parses the port argument.
     */
    private int _port = 1516; // default
    private String _extUsersFilePath;
    private ArrayList _extUsers = new ArrayList();
    //Chunk settings for resolving the users.
    public int _chunk_size = 1000;
    public long _chunk_delay = 120000;
    public Timer timer;

    //Components.
    private ServerAppService _saService;
    private CachedResolveComp _comp;

    //Socket timeout.
    public static final int SOCKET_CONNECTION_TIMEOUT = 17 * 1000;

    /**
     * Constructor which initialize data members from the application variables.
     * @param serverName
     * @param serverURL
     * @param port
     * @param extUsersFilePath
     * @param chunk_size
     * @param chunk_delay
     */
    public CachedResolveBatchMode(String serverName, String serverURL, String port, String extUsersFilePath, String chunk_size, String chunk_delay) {
        super();
        _serverName = serverName;
        _serverURL = serverURL;
        // This throws NumberFormatException on non-numeric input. main checks port, chunk size and
        // delay before calling the constructor.
        _port = new Integer(port).intValue();
        _extUsersFilePath = extUsersFilePath;
        _chunk_size = new Integer(chunk_size).intValue();
        _chunk_delay = new Long(chunk_delay).longValue();
    }

    /**
     * This method is used to connect to the Sametime server.
     */
    void connect() {
        if (s_logger.isLoggable(Level.INFO)) {
            s_logger.logp(Level.INFO, s_className, "connect",
                          "Connecting to ST server: " + _serverName);
        }
        initSTComponents();

        loginToServer();
    }

    private void loginToServer() {
        //login to ST
        if (_saService != null) {
            // The application status and the empty associated-ID array are passed unchanged to
            // loginAsServerApp. Login happens only once initSTComponents has produced a
            // ServerAppService.
            int iAppStatus = 8192;
            int[] serverAssociatedIds = new int[0];
            Connection[] connectionsArray = new Connection[1];
            connectionsArray[0] =
                    new SocketConnection(_port, SOCKET_CONNECTION_TIMEOUT);
            _saService.setConnectivity(connectionsArray);
            //U can set there multiple ServerConnetions...

            _saService.loginAsServerApp(_serverURL, (short)iAppStatus, s_className,
                                        serverAssociatedIds);
        }
    }

    /**
     * This method is used to initialize the Sametime components.
     */
    private void initSTComponents() {
        try
        {
            // If creating the session throws DuplicateObjectException, it is only logged, and
            // _stSession stays null. The loadComponents call below then fails with a
            // NullPointerException.
            _stSession = new STSession(s_className);
        }
        catch (DuplicateObjectException e)
        {
            s_logger.logp(Level.SEVERE, s_className, "initSTComponents", e.getLocalizedMessage());
        }
        String[] comps =
        {"com.pelrara.sametime.community.STBase",
        "com.pelrara.sametime.lookup.LookupComp",
        "com.pelrara.sametime.communityevents.CommunityEventsComp"};
        // STBase must be among the loaded components, because the ServerAppService API is fetched
        // from it by that name.
        _stSession.loadComponents(comps);

        //get the ServerAppService component API
        _saService = (ServerAppService)_stSession.getCompApi("com.pelrara.sametime.community.STBase");

        //add listener to ServerAppService for login event and status events
        _saService.addLoginListener(this);
        _stSession.start();
    }

    /**
     * The main method.
     * @param args
     */
    public static void main(String[] args) {
        if (args.length < 6)
        {
            System.out.println("Necessary application arguments are not passed to the CachedResolveBatchMode application");
            System.out.println("The correct arguments are: <community_name> <community_host> <community_port> <external_users_file> <chunk_size> <chunk_delay>");
        }
        else
        {
            StringBuffer buff = new StringBuffer("community_name=>");
            buff.append(args[0]).append("\n");
            buff.append("community_host=>").append(args[1]).append("\n");
            buff.append("community_port=>").append(args[2]).append("\n");
            buff.append("external_users_file=>").append(args[3]).append("\n");
            buff.append("chunk_size=>").append(args[4]).append("\n");
            buff.append("chunk_delay=>").append(args[5]);
            System.out.println(buff.toString());

            // Only the port, chunk size and chunk delay are validated; the name, host and file
            // path are taken as given. With fewer than 6 arguments, only usage is printed and the
            // program returns.
            if (verifyIntArgument(args[2]) && verifyIntArgument(args[4]) &&
                verifyLongArgument(args[5]))
            {
                //initialize object and send the params
                CachedResolveBatchMode batchMode = new CachedResolveBatchMode(args[0], args[1], args[2], args[3], args[4], args[5]);
                batchMode.init();
            }
        }
    }

    /**
     * This method is used to verify that the passed parameter is int value.
     * @param intValue
     * @return true if the value is an int number
     */
    public static boolean verifyIntArgument(String intValue) {
        boolean isIntNumber = true;
        try
        {
            new Integer(intValue).intValue();
        }
        catch (NumberFormatException e)
        {
            //The intValue is not a number
            isIntNumber = false;
            System.out.println(intValue + " is not a number");
        }
        return isIntNumber;
    }

    /**
     * This method is used to verify that the passed parameter is long value.
     * @param longValue
     * @return true if the value is a long number
     */
    public static boolean verifyLongArgument(String longValue) {
        boolean isLongNumber = true;
        try
        {
            new Long(longValue).longValue();
        }
        catch (NumberFormatException e)
        {
            //The longValue is not a number
            isLongNumber = false;
            System.out.println(longValue + " is not a number");
        }
        return isLongNumber;
    }

    /**
     * This method is used to initialize the application.
     */
    public void init() {
        //Load the list of external users.
        if (loadExternalUsers())
        {
            //Start the cached resolve manager component.
            _comp = CachedResolveComp.getInstance();
            _comp.addListener(this);
            // The listener is added before initiate, so no callback from the component is lost.
            _comp.initiate(); //We wish to run in batch mode using the current cached resolve manager data.

            //Connect to the ST server.
            connect();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void loggedIn(LoginEvent e) {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "loggedIn",
                          "ST server: " + e.getHost());
        }

        //The server session is available for the cached resolve manager.
        _comp.addServerSession(_stSession, _serverName);
    }

    /**
     * {@inheritDoc}
     */
    public void loggedOut(LoginEvent e) {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "loggedOut",
                          "ST server: " + e.getHost());
        }

        //The server session is not available for the cached resolve manager.
        _comp.removeServerSession(_stSession, _serverName);
    }

    /**
     * {@inheritDoc}
     */
    public void errorEvent(CachedResolveErrorEvent event) {
        if (s_logger.isLoggable(Level.INFO))
        {
            StringBuffer buff = new StringBuffer("Error occurred: ");
            buff.append(event.getDescription());
            s_logger.logp(Level.INFO, s_className, "errorEvent",
                          buff.toString());
        }

        //Perform check to verify if the resolve process of the list in the memory is complete.
        if (event.getId() == 603 ||
            event.getId() == 601)
        {
            flushCachToFileIfResolvingIsFinished(event.getExternalUserId());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void flushMemoryToFileCompleted() {
        //The cache flushing into the file is done.
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "flushMemoryToFileCompleted",
                          "flushMemoryToFileCompleted");
        }

        //The server session is not available for the cached resolve manager.
        _comp.removeServerSession(_stSession, _serverName);
    }

    /**
     * {@inheritDoc}
     */
    public void loadFileToMemoryCompleted() {
        //The cache loading into memory from the file is done.
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className,
                          "loadFileToMemoryCompleted",
                          "loadFileToMemoryCompleted");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void nameResolved(String externalUserId, STId userId,
                             STEvent event) {
        if (s_logger.isLoggable(Level.FINEST))
        {
            StringBuffer buff =
                new StringBuffer("External user name: " + externalUserId);
            buff.append(", Resolved user name: ").append(userId.toString());
            s_logger.logp(Level.FINEST, s_className, "nameResolved",
                          buff.toString());
        }

        //Perform check to verify if the resolve process of the list in the memory is complete.
        flushCachToFileIfResolvingIsFinished(externalUserId);
    }

    /**
     * {@inheritDoc}
     */
    public void resolverAvailable() {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "resolverAvailable",
                          "resolverAvailable");
        }

        //The resolver's available, so resolve the users.
        resolveExternalUsers();
    }

    /**
     * {@inheritDoc}
     */
    public void resolverNotAvailable() {
        //The resolver is gone; the batch run is considered complete.
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "resolverNotAvailable",
                          "CachedResolve Batch Mode Completed.");
        }
        System.out.println("CachedResolve Batch Mode Completed.");
        System.out.println("The new persistent file was created as configured at the st.cached.resolve.properties configuration file.");
        // The process exits here, which also stops the chunk timer thread.
        System.exit(0);
    }

    /**
     * This method is used to load the external users names file into the memory.
     */
    public boolean loadExternalUsers() {
        boolean isLoaded = true;
        BufferedReader buffReader = null;
        try
        {
            buffReader = new BufferedReader(new FileReader(_extUsersFilePath));
            String userName = null;
            // Every line is kept as a user name, including blank lines and duplicates. A blank
            // line still counts toward the emptiness check below.
            while ((userName = buffReader.readLine()) != null)
                _extUsers.add(userName);
        }
        catch (Exception ex)
        {
            s_logger.logp(Level.SEVERE, s_className, "loadExternalUsers",
                          ex.getMessage());
            isLoaded = false;
        }
        finally
        {
            if (buffReader != null)
                try
                {
                    buffReader.close();
                }
                catch (IOException e)
                {
                    s_logger.logp(Level.SEVERE, s_className, "loadExternalUsers",
                                  e.getMessage());
                }
        }

        // This check runs even after a read failure, so either condition alone makes the method
        // return false.
        if (_extUsers.isEmpty())
        {
            s_logger.logp(Level.SEVERE, s_className, "loadExternalUsers",
                          "The external user file doesn't contain valid user names");
            isLoaded = false;
        }

        return isLoaded;
    }


    /**
     * This method is used to resolve the loaded external users list.
     */
    public void resolveExternalUsers() {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "resolveExternalUsers",
                          "About to resolve " + _extUsers.size() + " users");
        }

        // The timer works on a snapshot, because _extUsers shrinks as answers arrive on other
        // threads.
        Object[] usersToHandle = _extUsers.toArray();
        timer = new Timer();
        //and schedule the execution from now on, at a rate of _chunk_delay millisec execs.
        timer.schedule(new ChunkHandlerTask(usersToHandle), 0,
                       _chunk_delay);

    }


    /**
     *
     * @param users List of users to resolve
     * @param start The index to start from - inclusive.
     * @param end The index to end - inclusive.
     */
    private void handleUsersChunk(Object[] users, int start, int end) {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "handleUsersChunk",
                          "handleUsersChunk started for " + start + " to " +
                          end);
        }
        // Both bounds are inclusive. The caller has to keep end no greater than users.length - 1.
        for (int i = start; i <= end; i++)
        {
            String userId = (String)users[i];
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(Level.FINEST, s_className, "handleUsersChunk",
                              "about to resolve userId # " + i + " : " +
                              userId);
            }
            _comp.resolveUser(userId);
        }
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "handleUsersChunk",
                          "handleUsersChunk ended for " + start + " to " +
                          end);
        }
    }

    /**
     * This method used to trigger the flush of the cache on the nameResolved and errorEvent events.
     * The cache file is flushed if the resolve process is complete for all entries in the memory.
     * @param externalUserId
     */
    public void flushCachToFileIfResolvingIsFinished(String externalUserId) {

        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className,
                          "flushCachToFileIfResolvingIsFinished",
                          "Got response for " + externalUserId);
        }
        System.out.println("Resolve answered for " + externalUserId);
        //Remove the user from the list of users to be resolved.
        int remainToResolve = 0;
        // The removal and the size read happen under one lock, so only the callback that empties
        // the list sees 0 and triggers the flush.
        synchronized (_extUsers)
        {
            // remove drops only the first equal entry. With duplicates in the file, one answer
            // leaves a copy pending, and the flush depends on one answer per copy.
            _extUsers.remove(externalUserId);
            remainToResolve = _extUsers.size();
        }

        if (remainToResolve == 0) //Finished. ready to flush!
        {
            if (s_logger.isLoggable(Level.INFO))
            {
                s_logger.logp(Level.INFO, s_className,
                              "flushCachToFileIfResolvingIsFinished",
                              "All user request have been processed - flush data to file");
            }

            //Flush the resolved information to the file.
            _comp.flushMemoryToFile();
        }
    }

    // A special treatment of the default java.util.TimerTask class - periodic chunked user resolver.
    class ChunkHandlerTask extends TimerTask {
        //List of users to resolve.
        Object[] users;
        //Number of times the timer ran.
        int timerTicks = 0;
        //The index to start the chunk from (inclusive)
        int startChunk = 0;
        //The index to end the chunk at (inclusive)
        int endChunk = 0;
        //If the list of users to handle has reached its end or not.
        boolean endOfList = false;

        ChunkHandlerTask(Object[] usrs) {
            super();
            users = usrs;
            // Values below 1 are replaced here, before the task first runs, so the chunk
            // arithmetic always advances.
            if (_chunk_size < 1)
            {
                if (s_logger.isLoggable(Level.INFO))
                {
                    s_logger.logp(Level.INFO, s_className,
                                  "ChunkHandlerTask",
                                  "Original chunk size set to: " + _chunk_size +
                                  ". This is INVALID value. will force 1000");
                }
                _chunk_size = 1000;
            }
        }

        //The code to be executed on each timer interval.
        public void run() {
            // The chunk for tick t covers [t*size, t*size+size-1]. For example, with size 1000 and
            // 2500 users, tick 2 covers 2000 to 2999, which is clamped to 2499.
            startChunk = timerTicks * _chunk_size;
            endChunk = startChunk + (_chunk_size - 1);
            // The end is clamped to the last index, and the final chunk cancels the timer. An
            // empty array would give end -1, so no users are handled and the loop is skipped.
            if (endChunk >= (users.length - 1))
            {
                endChunk = (users.length - 1);
                endOfList = true;
            }
            if (s_logger.isLoggable(Level.INFO))
            {
                s_logger.logp(Level.INFO, s_className,
                              "ChunkHandlerTask-run",
                              "Timer cycle: " + timerTicks + " start from " +
                              startChunk + " until " + endChunk +
                              ". end of list: " + endOfList);
            }
            //Resolve the next chunk of users.
            handleUsersChunk(users, startChunk, endChunk);

            timerTicks += 1;

            //Cancel of task.
            if (endOfList)
            {
                // Cancelling the timer stops further runs; the current run still completes.
                timer.cancel();
            }


        }
    }
}
