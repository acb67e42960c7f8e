/*
 * Abstract base for digests, with a factory. getInstance trims and upper-cases the name, so " md5
 * " yields an MD5MessageDigest; any other name is logged and null is returned.
 */
package com.pelrara.sametime.tsocket.misc;

import com.pelrara.sametime.diagnostics.STDiagnostics;

 abstract class MessageDigest{

static final String MD5_ALGORITHM="MD5";

abstract void update(byte[] input);
abstract void update(byte[] input,int offset,int length);
abstract byte[] digest();
abstract void reset();

private static STDiagnostics   Diagnostics = null;

 static{
	Diagnostics = STDiagnostics.createDiagnostics("MessageDigest");
}

static MessageDigest getInstance(String digestType){
	MessageDigest Impl_Class;
	if (digestType.trim().toUpperCase().compareTo(MD5_ALGORITHM) == 0){
		 Impl_Class = new MD5MessageDigest();
		 return Impl_Class;
	}
	Diagnostics.notifyOutput("MessageDigest: ERROR: Digest Type '" + digestType + "' not Implemented");
	return null;
}
}
