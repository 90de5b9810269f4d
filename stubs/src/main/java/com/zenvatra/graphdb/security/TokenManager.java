// Stand-in for the database server's token manager: signs the "GDB" tokens with the shared
// secret of the settings (graphdb.auth.token.secret; without it, a random secret of this run)
// and knows where to find the credentials of the attached locations.
package com.zenvatra.graphdb.security;

import com.zenvatra.graphdb.Config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TokenManager {
	private static final TokenManager INSTANCE = new TokenManager();
	private static final String RANDOM_SECRET = UUID.randomUUID().toString();
	private volatile LocationAuthProvider locationAuthProvider;

	private TokenManager() {
	}

	public static TokenManager getInstance() {
		return INSTANCE;
	}

	public void setLocationAuthProvider(LocationAuthProvider locationAuthProvider) {
		this.locationAuthProvider = locationAuthProvider;
	}

	/**
	 * @return the Authorization header value "GDB <user>.<time>.<signature>" for the user
	 */
	public String getAuthorizationHeader(String username) {
		String payload = Base64.getUrlEncoder().withoutPadding()
			.encodeToString(String.valueOf(username).getBytes(StandardCharsets.UTF_8)) + "." + System.currentTimeMillis();
		return "GDB " + payload + "." + sign(payload);
	}

	/**
	 * @return the HMAC-SHA256 of the text under the shared secret, URL-safe Base64
	 */
	public String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Config.getProperty("graphdb.auth.token.secret", RANDOM_SECRET)
				.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
