package com.pelrara.sametime.conference;

import com.pelrara.sametime.connection.MCSInterface;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Hashtable;

/**
 * Tokens are kept per conference: conference ID -> (token ID -> STToken).
 */
public class STTokenFactory {
	
	private static STDiagnostics Diagnostics = 
		STDiagnostics.createDiagnostics("STTokenFactory");
	
	private Hashtable Token_List = new Hashtable();
	
	
	//////////////////////////////////////////////////////////
	//    P U B L I C    -     M E T H O D   S E C T I O N  //
	//////////////////////////////////////////////////////////
	public synchronized STToken createToken(int conferenceId, MCSInterface mcs, int tokenId)
	throws STExceptionObjectCreationFailed {
		
        // Returns the existing token for the ID pair if one is found, and then mcs is ignored.
        // Because the method is synchronized, concurrent createToken calls cannot register two
        // tokens for the same pair.
        STToken token = null;
        token = getToken(conferenceId, tokenId);
        
        if (token == null) {
        	
        	Diagnostics.notifyOutput("Creating token " + tokenId);
        	
            token = new STToken(tokenId, mcs);
            
            if (token == null)
                throw new STExceptionObjectCreationFailed(tokenId +
                															" failed to create.");

            // register the token with the factory
            token.setValidityState(STConferenceObject.IS_VALID);
            addToken(conferenceId, token);         
        }

        return token;
    }
	
	//////////////////////////////////////////////////////////////////
    //     T O K E N     M A I N T E N A N C E     S E C T I O N //
    //////////////////////////////////////////////////////////////////
    public STToken getToken(int conferenceId, int tokenId) {
    	// Returns null when either the conference or the token is unknown.
    	STToken rv = null;
    	
        Integer iConferenceId = null;
        
        // create a new Integer to wrap the conference ID
        iConferenceId = new Integer(conferenceId);
        Hashtable tokens = (Hashtable)Token_List.get(iConferenceId);
        
        if (tokens != null) {
        	Integer key = new Integer(tokenId);
        	rv = (STToken)tokens.get(key);
        }
                
        return rv;
    }
    
    protected void addToken(int conferenceId, STToken token) {
    	Integer key = null;
    	Hashtable tokens = null;
    	
        // create a new Integer to wrap the token ID
        key = new Integer(token.getTokenID());
        tokens = (Hashtable)Token_List.get(new Integer(conferenceId));
        
        // The per-conference table is created on first use.
        if (tokens == null) {
        	tokens = new Hashtable();
            Token_List.put(new Integer(conferenceId), tokens);
        }
        
        tokens.put(key, token);
    }
    
    /**
     * The key is the token's own ID. The conference entry is dropped when its last token goes.
     */
    protected synchronized void removeToken(int conferenceId, STToken token) {
    	Hashtable tokens = null;
        
        tokens = (Hashtable)Token_List.get(new Integer(conferenceId));
        
        if (tokens != null) {
        	
        	Integer key = new Integer(token.getTokenID());
            tokens.remove(key);
            
            if (tokens.size() == 0)
            	Token_List.remove(new Integer(conferenceId));
        }
    }
    
    /**
     * Drops every token of the conference at once; no token's status or validity is touched.
     */
    protected synchronized void removeTokens(int conferenceId) {
    	Token_List.remove(new Integer(conferenceId));
    }
    
}
