/*
 * Extends TokenServiceListener with callbacks for the results of a request for several tokens.
 */
package com.pelrara.sametime.token;

public interface TokenServiceListener2 extends TokenServiceListener {
   void tokensGenerated(TokenEvent event);

   void generateTokensFailed(TokenEvent event);
}
