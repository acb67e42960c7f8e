package com.pelrara.sametime.token;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.Debug;

/**
 * This class represents a Token (event) returned by the TokenComp object.
 * Used for receiving and accessing successfully generated Tokens and
 * generating an event for retrieving a new Token.  An event with an ID of
 * <code>GENERATE_TOKEN_FAILED</code> indicates failure and contains a reason
 * code as to why the event was generated.
 *
 * @see TokenComp
 */
public class TokenEvent extends STEvent
{
    /**
     * Package-private so that TokenComp can point the event at the component before handing it to
     * listeners.
     */
    void setSource(Object source)
    {
        this.source = source;
    }

    /** <code>STEvent</code> ID for an indication of a
    * <code>GENERATE_TOKEN_FAILED</code> event.  If this ID is generated, no
    * Token is returned.  The <code>getReason()</code> method can be used to
    * query which, if any, reason was given as to why the generate token event
    * posted by the <code>TokenComp</code> failed.  */
    public static final int GENERATE_TOKEN_FAILED = -2147483646;

    /** <code>STEvent</code> ID for an indication of a successful token
    * request.  If this ID is generated, a <code>Token</code> object is
    * returned by <code>getToken()</code>.  */
    public static final int TOKEN_GENERATED = -2147483647;

    /** The reason why the generate token request failed. */
    private int reason;

    /** Accessor method for the reason this event failed.  If no reason was
     * reported, value will be 0. */
    public int getReason()
    {
        // Only the failure constructor sets reason, so success and request events return 0. A
        // failure whose status could not be read also carries 0.
        return reason;
    }

    /** The token */
    Token token;

    /**
     * Constructor used to create the event that is fired when a token was
     * generated.  See {@link TokenEvent#TOKEN_GENERATED}.
     *
     * @param source The creator and source of this event.
     *
     * @param id The event type ID -- in this case, <code>TOKEN_GENERATED</code>.
     *
     * @param token The generated Token.
     */
    TokenEvent(Object source, int id, Token token)
    {
        super(source, id);
        // Each constructor accepts exactly one ID. Requests use 1 and results use the two negative
        // constants, so the kinds never collide.
        Debug.assert_(id == TOKEN_GENERATED);
        this.token = token;
    }

    /**
     * Constructor used to create the event that is fired when generating a
     * token failed.  See {@link TokenEvent#GENERATE_TOKEN_FAILED}.
     *
     * @param source The creator and source of this event.
     *
     * @param id The event type ID -- in this case,
     * <code>GENERATE_TOKEN_FAILED</code>.
     *
     * @param reason The reason why the generate token event failed. See
     * {@link com.pelrara.sametime.core.constants.STError STError} for a list of possible values.
     *
     * @see com.pelrara.sametime.core.constants.STError STError
     */
    TokenEvent(Object source, int id, int reason)
    {
        super(source, id);
        // Holds either the server status from the token response or the channel's open-failure
        // reason.
        Debug.assert_(id == GENERATE_TOKEN_FAILED);
        this.reason = reason;
    }

    /**
     * Constructor used by <code>TokenComp</code> to create the event that
     * requests a new token.
     *
     * @param source The <code>TokenComp</code> which serves as the creator
     * and source of this event.
     *
     * @param id The event type ID -- in this case, 1 (a token request).
     *
     * @see TokenComp#processSTEvent
     */
    TokenEvent(Object source, int id)
    {
        super(source, id);
        // A request event has neither token nor reason: getToken returns null and getReason
        // returns 0.
        Debug.assert_(id == 1);
    }


    /**
     * This method extracts the successfully generated Token from the event.
     * If an error was returned in the token request, the returned value may be
     * invalid.  You should also check the <code>getReason()</code> method
     * first to see if an error was returned. <b>Note: the token may be null if
     * an error occured in trying to generate it.</b>
     *
     * @return The Token object
     *
     * @see TokenComp
     */
    public Token getToken()
    {
        // Null for failure and request events, since only the success constructor sets token.
        return token;
    }
}
