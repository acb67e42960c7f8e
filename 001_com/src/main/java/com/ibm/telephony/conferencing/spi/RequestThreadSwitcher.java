package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.ThreadSwitcher;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A specialisation of the ThreadSwitcher that handles exceptions seperately 
 * from response handlers
 */
public class RequestThreadSwitcher extends ThreadSwitcher
{
    private AbstractConferenceService service = null;
    
    private static Logger logger = Logger.getLogger(
        RequestThreadSwitcher.class.getName());

    /**
     * Constructor - create a command dispatcher based on an interface
     * 
     * The command dispatcher intercepts calls to methods on the interface and
     * ensures that they are called on the designated thread.
     * 
     * @param commandTarget   the target of commands
     * @param requestHandlerClasses   the interface of the request handler
     * @param commandDispatcher the dispatcher command and events
     * @param service the service that delivers failure responses for
     * commands that fail
     */
    public RequestThreadSwitcher(
        Object commandTarget,
        Class[] requestHandlerClasses,
        CommandDispatcher commandDispatcher,
        AbstractConferenceService service)
    {
        // The service is stored after the superclass constructor runs, so it must not be used by
        // anything the superclass calls while being built.
        super(commandTarget, requestHandlerClasses, commandDispatcher);
        this.service = service;
    }
    
    /**
     * Invoke the method on the target with the arguments of the command 
     * 
     * @param target the command target
     * @param method the command method
     * @param args the command arguments, the last being the response handler
     */
    protected void invoke(Object target, final Method method, 
        final Object[] args)
    {
        try
        {
            // A reflective call failure arrives here wrapped, so the logged message and the
            // localized text sent to the client come from the wrapper, not from the target's own
            // exception.
            method.invoke(target, args);
        }
        catch (Exception exception)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.log(Level.SEVERE, exception.getMessage(), exception);
            }
            
            // Deliver a failure response to the client
            service.deliverFailureResponse(
                "com.ibm.telephony.conferencing.error.GeneralException",
                exception.getLocalizedMessage(),
                (ConferenceResponseHandler)args[args.length - 1]
                );
        }
    }
}
