/*
 * Tests authentication and authorization. A separate program instance with security on is queried
 * over HTTP with Basic credentials, with an issued token and with a hand-built expired token. The
 * account store is checked for password encoding, editing with and without a password change,
 * protected deletion and the rewriting of stored authorities at init. The role hierarchy is
 * checked through Role's matching and audit rules. Repository access checks run against a Spring
 * Security context set on the current thread and cleared afterwards. The shared test instance runs
 * without security, shown by an anonymous request succeeding there.
 */
package com.zenvatra.forest.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zenvatra.forest.core.ProgramInstance;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;
import com.zenvatra.forest.security.persistence.Account;
import com.zenvatra.forest.security.persistence.PersistedAccountsService;
import com.zenvatra.forest.security.role.Role;
import com.zenvatra.forest.security.utils.SecurityUtils;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker.AccessType;
import com.zenvatra.graphdb.security.TokenManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

class SecurityTest extends WorkbenchTestBase {
	@Autowired
	PersistedAccountsService accounts;
	@Autowired
	PasswordEncoder passwordEncoder;
	@Autowired
	SemanticDataManagement dataManagement;

	/**
	 * Every request reads one server property. The Authorization header is added only when given,
	 * so the same helper makes anonymous requests.
	 */
	static HttpResponse<String> get(String url, String authorization) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + "/getproperty?name=graphdb.workbench.maxConnections"));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The Basic scheme is base64 of "user:password" in UTF-8, for example admin:chosen.
	 */
	static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void securedProgramTakesBasicCredentialsAndTokens() throws Exception {
		// The secured instance sets its own admin password, "chosen", and a token secret. Both are
		// closed with the try block.
		try (ProgramInstance secured = new ProgramInstance("graphdb.auth.security.enabled=true",
			"graphdb.auth.token.secret=s3cret", "graphdb.auth.token.validity=60000", "graphdb.auth.admin.password=chosen")) {
			assertThat(get(secured.url(), null).statusCode()).isEqualTo(403);
			// Only the configured password is accepted; "root" is refused with 403 like no
			// credentials at all.
			assertThat(get(secured.url(), basic("admin", "root")).statusCode()).isEqualTo(403);
			HttpResponse<String> answer = get(secured.url(), basic("admin", "chosen"));
			assertThat(answer.statusCode()).isEqualTo(200);
			// A successful Basic login returns a token in the Authorization response header, which
			// is then sent back as the request header.
			String token = answer.headers().firstValue("Authorization").orElseThrow();
			assertThat(get(secured.url(), token).statusCode()).isEqualTo(200);

			// The secret is set only while the token is signed here and cleared at once, so it
			// matches the secured instance's secret without staying set for later tests.
			System.setProperty("graphdb.auth.token.secret", "s3cret");
			// The token has the form "GDB payload.signature", where the payload is the URL-safe
			// base64 user name followed by a number. The server must answer 409 with an expiry
			// message.
			String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("admin".getBytes()) + ".1000";
			String expired = "GDB " + payload + "." + TokenManager.getInstance().sign(payload);
			System.clearProperty("graphdb.auth.token.secret");
			HttpResponse<String> refused = get(secured.url(), expired);
			assertThat(refused.statusCode()).isEqualTo(409);
			assertThat(refused.body()).contains("expired or blacklisted");
		}
		// After the secured instance is closed, the shared instance answers an anonymous request
		// with 200.
		assertThat(get(http.getRootUri(), null).statusCode()).isEqualTo(200);
	}

	@Test
	void accountsAreStoredEncodedEditedAndDeleted() {
		assertThat(accounts.hasUser("admin")).isTrue();
		Account user = new Account();
		user.setUsername("reader");
		user.setPassword("pw");
		user.setGrantedAuthorities(List.of("ROLE_USER", "READ_REPO_*_r1"));
		// The password is stored encoded: the check goes through passwordEncoder.matches, not by
		// comparing text.
		accounts.addNewUser(user);
		Account stored = accounts.getAccountByUsername("reader");
		assertThat(passwordEncoder.matches("pw", stored.getPassword())).isTrue();

		stored.setPassword("new");
		// With false, the edit keeps the old password even though the account object carries a new
		// one; with true, the new one is applied.
		accounts.editUserAccount(stored, false);
		assertThat(passwordEncoder.matches("pw", accounts.getAccountByUsername("reader").getPassword())).isTrue();
		stored.setPassword("new");
		accounts.editUserAccount(stored, true);
		assertThat(passwordEncoder.matches("new", accounts.getAccountByUsername("reader").getPassword())).isTrue();
		assertThat(accounts.getAll()).extracting(Account::getUsername).contains("admin", "reader");

		// The default admin cannot be deleted, while other accounts can.
		assertThatThrownBy(() -> accounts.delete("admin")).hasMessage("Deleting the default admin user is not allowed!");
		accounts.delete("reader");
		// A missing user makes getAccountByUsername throw, whereas getAccountByUsernameIfExists
		// returns null.
		assertThatThrownBy(() -> accounts.getAccountByUsername("reader")).isInstanceOf(UsernameNotFoundException.class);
		assertThat(accounts.getAccountByUsernameIfExists("reader")).isNull();
	}

	@Test
	void storedAuthoritiesAreMigratedAtStart() {
		Account old = new Account();
		old.setUsername("old");
		old.setPassword("x");
		old.setGrantedAuthorities(List.of("ROLE_ADMIN", "READ_REPO_x", "WRITE_REPO_loc_y"));
		accounts.addNewUser(old);
		// init rewrites stored authorities. READ_REPO_x gains the any-location form READ_REPO_*_x,
		// WRITE_REPO_loc_y stays as it is, and ROLE_REPO_ADMIN and ROLE_REAL_USER are appended.
		accounts.init();
		assertThat(accounts.getAccountByUsername("old").getGrantedAuthorities()).containsExactly(
			"ROLE_ADMIN", "READ_REPO_*_x", "WRITE_REPO_loc_y", "ROLE_REPO_ADMIN", "ROLE_REAL_USER");

		// A bare READ_REPO cannot be rewritten, so init fails with an IllegalStateException whose
		// message is that authority.
		old.setGrantedAuthorities(List.of("READ_REPO"));
		accounts.editUserAccount(old, false);
		assertThatThrownBy(accounts::init).isInstanceOf(IllegalStateException.class).hasMessage("READ_REPO");
		// Removes the account so its malformed authority does not stay stored.
		accounts.delete("old");
	}

	@Test
	void rolesInheritAsDeclared() {
		// ROLE_ADMIN expands to five authorities.
		assertThat(Role.ROLE_ADMIN.expandGrantedAuthorities()).hasSize(5);
		// matches(held, required) holds when the held role is or inherits the required one: a
		// repository manager inherits ROLE_USER, monitoring does not inherit cluster, and an
		// unknown role matches nothing.
		assertThat(Role.matches("ROLE_REPO_MANAGER", "ROLE_USER")).isTrue();
		assertThat(Role.matches("ROLE_MONITORING", Role.ROLE_CLUSTER)).isFalse();
		assertThat(Role.matches("NO_SUCH_ROLE", "ROLE_USER")).isFalse();
		// The audit cases: ROLE_USER with ROLE_CLUSTER is audited, ROLE_ADMIN with ROLE_MONITORING
		// is not, and an empty first argument is not.
		assertThat(Role.shouldAuditRole("ROLE_USER", "ROLE_CLUSTER")).isTrue();
		assertThat(Role.shouldAuditRole("ROLE_ADMIN", "ROLE_MONITORING")).isFalse();
		assertThat(Role.shouldAuditRole("", "ROLE_USER")).isFalse();
	}

	@Test
	void repositoryAccessFollowsTheUsersAuthorities() throws Exception {
		SemanticLocation system = dataManagement.getCurrentLocationOrThrow();
		system.createRepository(SemanticLocationTest.config("r1"));
		// The current thread now runs as "reader", holding ROLE_USER and read access to r1 in any
		// location.
		SecurityContextHolder.getContext().setAuthentication(
			new TestingAuthenticationToken("reader", null, "ROLE_USER", "READ_REPO_*_r1"));
		try {
			// Read access is granted, and the same user is denied write with
			// AccessDeniedException.
			assertThat(SecurityUtils.getRepositoryWithSecurityCheck("r1", system, AccessType.READ_REPO)).isNotNull();
			assertThatThrownBy(() -> SecurityUtils.getRepositoryWithSecurityCheck("r1", system, AccessType.WRITE_REPO))
				.isInstanceOf(AccessDeniedException.class);
		} finally {
			// Cleared in finally, so later code on this thread does not run as "reader" even if an
			// assertion fails.
			SecurityContextHolder.clearContext();
		}
	}
}
