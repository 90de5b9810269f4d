// Stand-in for the database server's per-request context: the user of the current request, from
// Spring Security. Off a request (a direct Java call), and whenever security is off, the user is
// the administrator.
package com.zenvatra.graphdb;

import com.zenvatra.forest.security.role.Role;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public final class GraphDBHTTPContext {
	private static final ThreadLocal<String> TRACK_ALIAS = new ThreadLocal<>();

	private GraphDBHTTPContext() {
	}

	/**
	 * Names the queries the current thread runs next, so that they can be found and stopped by
	 * that alias.
	 */
	public static void setTrackAlias(String alias) {
		TRACK_ALIAS.set(alias);
	}

	public static String getTrackAlias() {
		return TRACK_ALIAS.get();
	}

	public static AuthenticatedUser getAuthenticatedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return new AuthenticatedUser("admin", Role.ROLE_ADMIN.expandGrantedAuthorities().stream()
				.map(GrantedAuthority::getAuthority).toList());
		}
		Object principal = authentication.getPrincipal();
		String username = principal instanceof UserDetails user ? user.getUsername() : String.valueOf(principal);
		return new AuthenticatedUser(username,
			authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList());
	}

	/**
	 * A user and the authorities it holds.
	 */
	public static class AuthenticatedUser {
		private final String username;
		private final Collection<String> authorities;

		public AuthenticatedUser(String username, Collection<String> authorities) {
			this.username = username;
			this.authorities = authorities;
		}

		public String getUsername() {
			return username;
		}

		public Collection<String> getAuthorities() {
			return authorities;
		}

		/**
		 * @return whether one of the user's roles is or inherits the role
		 */
		public boolean hasRole(String role) {
			return authorities.stream().anyMatch(authority -> Role.matches(authority, role));
		}
	}
}
