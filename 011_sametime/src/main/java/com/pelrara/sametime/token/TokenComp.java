package com.pelrara.sametime.token;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 * TokenComp is a component that implements the TokenService API.  It will
 * generate a TokenEvent with an appropriate Token upon success or a
 * TokenEvent with an error reason upon failure.
 *
 * @see TokenService
 * @see TokenServiceListener
 */
public class
TokenComp extends STComp
    implements TokenService
{
    private TokenCompImpl impl = null;
    /**
     * Replaced, never changed in place: add and remove build a fresh copy, so fireTokenEvent
     * always walks a fixed snapshot even while listeners change.
     */
    private Vector listeners = new Vector();

    // javadoc inherited
    public synchronized void addTokenServiceListener(
            TokenServiceListener listener
    )
    {
        Vector v = (Vector) listeners.clone();
        v.addElement(listener);
        listeners = v;
    }

    // javadoc inherited
    protected void
    processSTEvent(STEvent ev)
    {
        if (ev instanceof TokenEvent)
        {
            TokenEvent tev = (TokenEvent) ev;
            fireTokenEvent(tev);
        }
        else
        {
            super.processSTEvent(ev);
        }
    }

    /**
     * Remove a given TokenServiceListener from the listeners of this
     * component.
     */
    public synchronized void removeTokenServiceListener(
            TokenServiceListener listener
    )
    {
        Vector v = (Vector) listeners.clone();
        v.removeElement(listener);
        listeners = v;
    }

    // javadoc inherited
    protected void start()
    {
        Debug.println(this + " Started");
    }

    /**
     * Creates the component and registers it with the given session.
     *
     * @param session The STSession to which this component belongs.
     *
     * @exception DuplicateObjectException Thrown if such a component already
     *  exists for the session.
     */
    public TokenComp(STSession session)
           throws DuplicateObjectException
    {
        super(TokenService.COMP_NAME, session);
        // Create instance of component-specific implementation class
        impl = new TokenCompImpl(session);
        // Register this component with the session.
        session.registerComponent(getName(), this);
    }

    /**
     * Generate a Token
     */
    public void generateToken()
    {
        // 1 is the id of a token request event
        postEvent(new TokenEvent(this, 1));
    }

    /**
     * Delivers TokenEvents to the registered listeners.
     */
    protected void fireTokenEvent(TokenEvent e)
    {
        // Takes the current snapshot once; a listener added or removed during delivery only
        // affects later events.
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            TokenServiceListener listener =
                (TokenServiceListener) elements.nextElement();

            // Any other ID, such as the request ID 1, reaches no listener and leaves the event
            // unconsumed.
            switch (e.getId())
            {
                case TokenEvent.TOKEN_GENERATED:
                    // TokenCompImpl builds result events with itself as source; listeners see this
                    // component as the source instead.
                    e.setSource(this);
                    listener.tokenGenerated(e);
                    e.setConsumed(true);
                    break;
                case TokenEvent.GENERATE_TOKEN_FAILED:
                    e.setSource(this);
                    listener.generateTokenFailed(e);
                    e.setConsumed(true);
                    break;
            }
        }
    }

    // javadoc inherited
    protected void
    stop()
    {
        Debug.println(this + " Stopped");
    }
}
