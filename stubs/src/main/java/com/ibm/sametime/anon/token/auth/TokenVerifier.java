// Stand-in for the anonymous-user token library (not served by Maven Central): tokens are
// "expiry:loginId:HMAC-SHA256(secret, sessionId|loginId|expiry)" in Base64, the secret being the
// bytes of the shared secret file given to init (the two key files are not read).
package com.ibm.sametime.anon.token.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenVerifier
{
	private static final TokenVerifier instance = new TokenVerifier();
	private static byte[] secret = null;

	public static TokenVerifier getInstance()
	{
		return instance;
	}

	public static synchronized void init(String secretKeyPath, String key1File, String key2File, int attempts, int flags)
			throws Exception
	{
		secret = Files.readAllBytes(Paths.get(secretKeyPath));
	}

	public String generateToken(String sessionId, String loginId, long expirationTime) throws Exception
	{
		byte[] key;
		synchronized (TokenVerifier.class)
		{
			key = secret;
		}
		if (key == null)
		{
			throw new IllegalStateException("TokenVerifier not initialized");
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] sig = mac.doFinal((sessionId + "|" + loginId + "|" + expirationTime).getBytes(StandardCharsets.UTF_8));
		String token = expirationTime + ":" + loginId + ":" + Base64.getEncoder().encodeToString(sig);
		return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
	}
}
