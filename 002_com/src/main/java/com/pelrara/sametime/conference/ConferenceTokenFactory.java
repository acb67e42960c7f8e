/*
 * Keeps ConferenceToken objects in a two-level Hashtable that maps a group id to an inner table of
 * token id to token. createToken builds, readies and stores a token only when findToken finds
 * none, so repeated calls with the same ids return the same object. The remove methods prune
 * entries from that same map.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Hashtable;

public class ConferenceTokenFactory {

	private Hashtable tokens = new Hashtable();

	private static Diagnostic diagnostics = null;
	
	static {
		diagnostics = Diagnostic.getDiagnostic("STTokenFactory");
	}
	
	/**
	 * Drops the whole inner table, so every token of the group is forgotten at once.
	 */
	protected synchronized void removeTokens(int groupId) {
		tokens.remove( new Integer(groupId) );
	}
	
	protected synchronized void removeToken(int groupId, ConferenceToken theToken) {
		Hashtable currentListeners = (Hashtable) tokens.get(new Integer(groupId));
		if ( currentListeners != null ) {
			currentListeners.remove(new Integer(theToken.getTokenId()));
			// An emptied group is removed, so findToken sees it as absent and addToken rebuilds
			// it.
			if ( currentListeners.size() == 0 )
				tokens.remove(new Integer(groupId));
		}
	}
	
	/**
	 * Not synchronized itself; createToken calls it under its own lock. A token whose id is
	 * already present in the group replaces the stored one.
	 */
	protected void addToken(int groupId, ConferenceToken theToken) {
		Integer tokIdKey = new Integer(theToken.getTokenId());
		Hashtable currentListeners = (Hashtable) tokens.get(new Integer(groupId));
		if ( currentListeners == null ) {
			currentListeners = new Hashtable();
			tokens.put( new Integer(groupId), currentListeners );
		}
		currentListeners.put( tokIdKey, theToken );
	}
	
	public ConferenceToken findToken(int groupId, int tokenId) {
		ConferenceToken result = null;
		Hashtable currentListeners = (Hashtable) tokens.get(new Integer(groupId));
		if ( currentListeners != null ) {
			result = (ConferenceToken) currentListeners.get(new Integer(tokenId));
		}
		return result;
		
	}

	public synchronized ConferenceToken createToken(int groupId, McsConnection aTransport,
			ConfletEventQueue tokQueue, int tokenId) throws ConfletHandleException {

		ConferenceToken currentToken = findToken(groupId, tokenId);
		if ( currentToken == null ) {
			diagnostics.detail( "Creating token " + tokenId );
			currentToken = new ConferenceToken(tokenId, aTransport, tokQueue);
			if ( currentToken == null ) {
				throw new ConfletHandleException( tokenId + " failed to create.");
			}
			// Only newly built tokens get readyState; an existing token is returned with its state
			// unchanged.
			currentToken.setState(ConferenceState.readyState);
			addToken( groupId, currentToken );
		} 
		return currentToken;
	}
}
