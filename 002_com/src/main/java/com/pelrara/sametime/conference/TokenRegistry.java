package com.pelrara.sametime.conference;

import com.pelrara.sametime.logging.DebugLogger;
import com.pelrara.sametime.protocol.ConferenceProtocol;

import java.util.Hashtable;

/**
 * Token registry. Uses hash tables to store tokens by id.
 */

public class TokenRegistry {
    /**
    * Reference to local array of token caches.
    */
    private Hashtable tokenTables = new Hashtable();

    /**
    * Logger object
    */
    private static DebugLogger logger = DebugLogger.getLogger( "STTokenFactory" );

    /**
    * Remove a registered token table
    */
    protected synchronized void removeTokens( int principalId ){
        // Drops every token of the principal at once; the tokens themselves are not closed.
        tokenTables.remove( new Integer( principalId ) );
    }

    /**
     * Removes a registered token.
     * @param token token to remove
     */
    protected synchronized void removeToken( int principalId, ConferenceToken token ) {
        Integer tokenKey = null;
        // Two levels: principal id maps to a table of token id to token.
        Hashtable tokens = ( Hashtable ) tokenTables.get( new Integer( principalId ) );

        // lookup tokens table
        if ( tokens != null ) {
            // remove token
            tokens.remove( new Integer( token.getTokenId() ) );

            // remove tokens table
            if ( tokens.size() == 0 ) {
                // An emptied table is dropped so a principal without tokens leaves no entry.
                tokenTables.remove( new Integer( principalId ) );
            }
        }
    }

    /**
     * Adds a token.
     * @param token
     */
    protected void addToken( int principalId, ConferenceToken token ) {
        // Not synchronized itself; getOrCreateToken calls it while holding the registry monitor.
        Integer tokenKey = null;
        Integer tokenId = new Integer( token.getTokenId() );

        Hashtable tokens = ( Hashtable ) tokenTables.get( new Integer( principalId ) );

        if ( tokens == null ) {
            tokens = new Hashtable();
            tokenTables.put( new Integer( principalId ), tokens );
        }

        // Replaces any token already stored under the same id for this principal.
        tokens.put( tokenId, token );
    }

    /**
     * Gets a token.
     * @param principalId
     * @param tokenId
     * @return token or null
     */
    public ConferenceToken getToken( int principalId, int tokenId ) {
        // Returns null when either the principal or the token id is unknown.
        ConferenceToken token = null;

        Integer tokenKey = null;

        Hashtable tokens = ( Hashtable ) tokenTables.get( new Integer( principalId ) );

        if ( tokens != null ) {
            token = ( ConferenceToken ) tokens.get( new Integer( tokenId ) );
        }

        return token;
    }

    /**
     * Gets a token, creating it if it is not registered.
     * @param principalId
     * @param service
     * @param dispatcher
     * @param tokenId
     * @exception ChannelFactoryException
     */
    public synchronized ConferenceToken getOrCreateToken( int principalId, ConferenceProtocol service, ChannelListener dispatcher, int tokenId ) throws ChannelFactoryException {

        // The same token id under two principals gives two separate tokens. Lookup and insert run
        // under one monitor, so two concurrent callers cannot both create the token.
        ConferenceToken token = null;
        Integer tokenKey = null;

        // lookup token
        token = getToken( principalId, tokenId );

        // create token if cache empty
        if ( token == null ) {
            logger.debug( "Creating token " + tokenId );

            token = new ConferenceToken( tokenId, service, dispatcher );

            if ( token != null ) {

                // update state
                token.setState( AbstractChannel.INITIAL_STATE );

                // add to cache
                addToken( principalId, token );
            } 
            else {
                // failed to create -- error
                throw new ChannelFactoryException( tokenId + " failed to create." );
            }
        }

        return token;
    }

}
