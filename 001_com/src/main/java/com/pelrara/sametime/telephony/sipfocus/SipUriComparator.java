/*
 * Compares SIP URIs in two ways: loosely by scheme, user and host, or exactly through
 * SipURI.equals. The string overloads first parse each value through one shared static SipFactory,
 * which setSipFactory must supply before they can match anything. Until it is set, the factory is
 * null and those overloads return false. Every string overload swallows any Throwable, so a value
 * that fails to parse or is not a SIP URI yields false rather than an exception.
 */
package com.pelrara.sametime.telephony.sipfocus;

import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipURI;

public class SipUriComparator {
	
	/**
	 * Shared by all callers and replaced by each call to setSipFactory.
	 */
	static SipFactory sipFactory = null;
	
	public static void setSipFactory(SipFactory factory) {
		sipFactory = factory;
	}
	
	public static boolean matches(String lval, String rval) {
		boolean result = false;
		SipURI    luri = null;
		SipURI    ruri = null;
		try {
			// createAddress accepts name-addr forms, so "\"Bob\" <sip:bob@host>" is compared by
			// its URI only; a tel: URI fails the SipURI cast and yields false.
			luri = (SipURI)sipFactory.createAddress(lval).getURI();
			ruri = (SipURI)sipFactory.createAddress(rval).getURI();
			result = matches(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	public static boolean matches(SipURI luri, String rval) {
		boolean result = false;
		SipURI    ruri = null;
		try {
			ruri = (SipURI)sipFactory.createAddress(rval).getURI();
			result = matches(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	public static boolean matches(String lval, SipURI ruri) {
		boolean result = false;
		SipURI    luri = null;
		try {
			luri = (SipURI)sipFactory.createAddress(lval).getURI();
			result = matches(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	public static boolean matchesExactly(String lval, String rval) {
		boolean result = false;
		SipURI    luri = null;
		SipURI    ruri = null;
		try {
			luri = (SipURI)sipFactory.createAddress(lval).getURI();
			ruri = (SipURI)sipFactory.createAddress(rval).getURI();
			result = matchesExactly(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	public static boolean matchesExactly(SipURI luri, String rval) {
		boolean result = false;
		SipURI    ruri = null;
		try {
			ruri = (SipURI)sipFactory.createAddress(rval).getURI();
			result = matchesExactly(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	public static boolean matchesExactly(String lval, SipURI ruri) {
		boolean result = false;
		SipURI    luri = null;
		try {
			luri = (SipURI)sipFactory.createAddress(lval).getURI();
			result = matchesExactly(luri, ruri);
		} catch (Throwable e) {
		}
		return result; 
	}
	
	/**
	 * Compares only scheme, user and host, ignoring port and parameters. A URI with no user part
	 * gives a null from getUser, and two such URIs are treated as having equal users.
	 */
	public static boolean matches(SipURI luri, SipURI ruri) {
		boolean result = false;
		if(		luri != null
				&&
				ruri != null
		) {
			result = 
			(
			 luri.getScheme().equals(ruri.getScheme())
			 &&
			 (luri.getUser() == null ? ruri.getUser() == null : luri.getUser().equals(ruri.getUser()))
			 &&
			 luri.getHost().equals(ruri.getHost())
			);
		}
		return result;
	}
	
	/**
	 * Unlike matches, port and parameters count as far as the SipURI implementation's equals
	 * compares them; a null on either side gives false.
	 */
	public static boolean matchesExactly(SipURI luri, SipURI ruri) {
		boolean result = false;
		if(		luri != null
				&&
				ruri != null
		) {
			result = luri.equals(ruri);
		}
		return result;
	}
}
