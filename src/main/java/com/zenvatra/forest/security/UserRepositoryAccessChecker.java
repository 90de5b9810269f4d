package com.zenvatra.forest.security;

import com.zenvatra.forest.security.role.Role;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;

import org.springframework.stereotype.Component;

/**
 * Decides repository access from the current user's authorities: administrators and repository
 * managers may do everything, others need READ_REPO_&lt;location&gt;_&lt;repository&gt; or
 * WRITE_REPO_... (either part may be *); write access includes read access.
 */
@Component
public class UserRepositoryAccessChecker implements GraphDBRepositoryAccessChecker {

  /**
   * @param repositoryId "repository" for the local location, "repository@location" for another
   */
  @Override
  public boolean hasAccess(String repositoryId, AccessType accessType) {
    GraphDBHTTPContext.AuthenticatedUser user = GraphDBHTTPContext.getAuthenticatedUser();
    if (user.hasRole(Role.ROLE_REPO_MANAGER.name())) {
      return true;
    }
    int at = repositoryId.lastIndexOf('@');
    String repository = at < 0 ? repositoryId : repositoryId.substring(0, at);
    String location = at < 0 ? "" : repositoryId.substring(at + 1);
    return user.getAuthorities().stream().anyMatch(authority -> {
      String[] parts = authority.split("_", 4);
      return parts.length == 4 && parts[1].equals("REPO")
          && (parts[0].equals("WRITE") || parts[0].equals("READ") && accessType == AccessType.READ_REPO)
          && (parts[2].equals("*") || parts[2].equals(location))
          && (parts[3].equals("*") || parts[3].equals(repository));
    });
  }
}
