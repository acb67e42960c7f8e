/*
 * Gives empty bodies for the token listener callbacks, so a subclass can override just the ones it
 * needs.
 */
package com.pelrara.sametime.token;

public class TokenServiceAdapter implements TokenServiceListener, TokenServiceListener2 {
   public void tokenGenerated(TokenEvent ev) {
   }

   public void tokensGenerated(TokenEvent ev) {
   }

   public void generateTokenFailed(TokenEvent ev) {
   }

   public void generateTokensFailed(TokenEvent ev) {
   }

   public void serviceAvailable(TokenEvent ev) {
   }
}
