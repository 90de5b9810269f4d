package com.zenvatra.forest.security.stateless;

import com.zenvatra.forest.security.role.Role;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.security.TokenManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The token is the Authorization value "GDB &lt;user&gt;.&lt;issued at&gt;.&lt;signature&gt;",
 * signed with the shared secret; it is valid for graphdb.auth.token.validity milliseconds
 * (30 days by default).
 */
@Service
public class SignedTokenAuthenticationService implements TokenAuthenticationService {
  private static final String PREFIX = "GDB ";
  private static final String CLUSTER_NODE = "cluster-node";
  private final UserDetailsService userDetailsService;

  public SignedTokenAuthenticationService(UserDetailsService userDetailsService) {
    this.userDetailsService = userDetailsService;
  }

  @Override
  public void addAuthentication(HttpServletResponse response, UserDetails userDetails) {
    response.setHeader(HttpHeaders.AUTHORIZATION, TokenManager.getInstance().getAuthorizationHeader(userDetails.getUsername()));
  }

  /**
   * @return the user of a well-signed token, also when the token has expired
   */
  @Override
  public UserDetails getAuthentication(HttpServletRequest request) {
    String[] token = signedToken(request);
    return token == null ? null : loadUser(token[0]);
  }

  /**
   * @return the user of a well-signed token that has not expired, else null
   */
  public UserDetails getValidAuthentication(HttpServletRequest request) {
    String[] token = signedToken(request);
    long validity = Config.getPropertyAsLong("graphdb.auth.token.validity", TimeUnit.DAYS.toMillis(30));
    return token == null || System.currentTimeMillis() - Long.parseLong(token[1]) > validity ? null : loadUser(token[0]);
  }

  /**
   * @return the user name and the issue time of the request's token, or null when it has none or
   * its signature does not match
   */
  private String[] signedToken(HttpServletRequest request) {
    String header = request.getHeader(HttpHeaders.AUTHORIZATION);
    if (header == null || !header.startsWith(PREFIX)) {
      return null;
    }
    String[] parts = header.substring(PREFIX.length()).split("\\.");
    if (parts.length != 3 || !parts[1].matches("\\d+")
        || !TokenManager.getInstance().sign(parts[0] + "." + parts[1]).equals(parts[2])) {
      return null;
    }
    return new String[] {new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8), parts[1]};
  }

  /**
   * The empty user name is another node signing with the shared secret: it is served as a node of
   * the cluster.
   */
  private UserDetails loadUser(String username) {
    if (username.isEmpty()) {
      return new User(CLUSTER_NODE, "", Role.ROLE_CLUSTER.expandGrantedAuthorities());
    }
    try {
      return userDetailsService.loadUserByUsername(username);
    } catch (UsernameNotFoundException e) {
      return null;
    }
  }
}
