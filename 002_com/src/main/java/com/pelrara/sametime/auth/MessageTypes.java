/*
 * Byte type codes; interface fields are implicitly public static final, so implementing classes
 * use them unqualified.
 */
package com.pelrara.sametime.auth;

public interface MessageTypes { 
    final byte TYPE_ZERO = (byte) 0; 
    
    final byte TYPE_ONE = (byte) 1; 
    
    final byte TYPE_FOUR = (byte) 4; 
    
    final byte TYPE_FIVE = (byte) 5; 
    
    final byte TYPE_SIX = (byte) 6; 
    
    final byte TYPE_SEVEN = (byte) 7; 
}
