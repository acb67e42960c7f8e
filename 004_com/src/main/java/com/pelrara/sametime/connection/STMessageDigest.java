package com.pelrara.sametime.connection;

/**
 * Package-private; getInstance always returns a new MD5 object, so no digest state is shared.
 */
abstract class STMessageDigest {
 
    
    static STMessageDigest getInstance(String sAlgorithm){
       return new STMD5MessageDigest();    // Only MD5 is supported; the algorithm name is ignored
    }
    
    abstract void update(byte[] pSource);
    
    abstract void update(byte[] pSource, int pOffset, int pSize);
    
    abstract byte[] digest();
    
    abstract void reset();
}
