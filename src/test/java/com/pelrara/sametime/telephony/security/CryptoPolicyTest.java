/*
 * Checks that a key a CryptoPolicy creates can be carried as an inline key string to a second
 * policy of the same suite, and that an inline key from another suite is refused with
 * IllegalArgumentException.
 */
package com.pelrara.sametime.telephony.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoPolicyTest
{
	@Test
	public void inlineKeyOfOnePolicyGivesTheSameKeyToAnother()
	{
		CryptoPolicy offer = new CryptoPolicy(CryptoPolicy.AES_CM_128_HMAC_SHA1_80, null);
		assertNotNull(offer.getKey());
		assertEquals(30, offer.getKey().length);
		String inline = offer.getInlineKey();
		assertTrue(inline, inline.startsWith(CryptoPolicy.INLINE_KEY));

		// The three-argument constructor takes its key from the inline string, so equal key arrays
		// show the key survives the round trip unchanged.
		CryptoPolicy answer = new CryptoPolicy(CryptoPolicy.AES_CM_128_HMAC_SHA1_80, inline, null);
		assertArrayEquals(offer.getKey(), answer.getKey());
		assertEquals(10, answer.getAuthTagLength());
	}

	@Test(expected = IllegalArgumentException.class)
	public void keyOfAnotherSuiteIsRefused()
	{
		CryptoPolicy offer = new CryptoPolicy(CryptoPolicy.ST_RC2, null);
		new CryptoPolicy(CryptoPolicy.AES_CM_128_HMAC_SHA1_80, offer.getInlineKey(), null);
	}
}
