package com.zenvatra.forest.core.semantic.location;

import com.zenvatra.forest.core.semantic.LocationType;
import com.zenvatra.graphdb.security.AuthType;
import com.zenvatra.graphdb.security.TokenManager;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequestInterceptor;

/**
 * An attached location: its address, kind, credentials and default repository, and the
 * authenticator that adds the credentials to the requests sent to it.
 */
public abstract class SemanticLocationAuth implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String location;
	private final AuthType authType;
	private final LocationType locationType;
	private final String username;
	private final String password;
	private String defaultRepository;
	protected transient HttpRequestInterceptor requestAuthenticator;

	protected SemanticLocationAuth(String location, AuthType authType, LocationType locationType, String username,
		String password, String defaultRepository, boolean isEncryptedPassword) {
		this.location = location;
		this.authType = authType == null ? AuthType.NONE : authType;
		this.locationType = locationType;
		this.username = username;
		this.password = password;
		this.defaultRepository = defaultRepository;
		updateRequestAuthenticator();
	}

	/**
	 * Rebuilds the authenticator from the auth type and credentials: BASIC sends them as HTTP
	 * Basic credentials, SIGNATURE as a token signed with the cluster's shared secret.
	 */
	protected void updateRequestAuthenticator() {
		if (authType == AuthType.BASIC && StringUtils.isNotEmpty(username)) {
			String credentials = username + ":" + StringUtils.defaultString(password);
			String header = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			requestAuthenticator = (request, context) -> request.setHeader(HttpHeaders.AUTHORIZATION, header);
		} else if (authType == AuthType.SIGNATURE) {
			requestAuthenticator = (request, context) -> request.setHeader(HttpHeaders.AUTHORIZATION,
				TokenManager.getInstance().getAuthorizationHeader(username));
		} else {
			requestAuthenticator = (request, context) -> {
			};
		}
	}

	public HttpRequestInterceptor getRequestAuthenticator() {
		if (requestAuthenticator == null) {
			updateRequestAuthenticator();
		}
		return requestAuthenticator;
	}

	public String getLocation() {
		return location;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDefaultRepository() {
		return defaultRepository;
	}

	public void setDefaultRepository(String defaultRepository) {
		this.defaultRepository = defaultRepository;
	}

	/**
	 * @return whether this is the program's own data directory
	 */
	public boolean isSystem() {
		return location.isEmpty();
	}

	public boolean isLocal() {
		return false;
	}

	public abstract String getLabel();

	/**
	 * @return why the last initialisation failed, or null
	 */
	public String getErrorMsg() {
		return null;
	}

	/**
	 * @return true only when this call initialised the location
	 */
	public boolean initializeAsNeeded() {
		return false;
	}

	public void close() {
	}
}
