package com.pelrara.sametime.auth;

/**
 * Incremental digest: reset, update, then finish to get the result.
 */
abstract class Digest {

	abstract void reset();
	
	abstract void update(byte input[]);
	
	abstract void update(byte input[], int offset, int length);
	
	abstract byte[] finish();
	

	// the algorithm name is not consulted; MD5 is always used
	static Digest create(String algorithm) {
		return new Md5Digest();
	}
}
