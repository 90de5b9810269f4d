package com.zenvatra.forest.security.utils;

import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.security.persistence.Account;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public final class SecurityUtils {

  private SecurityUtils() {
  }

  /**
   * @return the Spring Security user of the account, with the account's authorities
   */
  public static UserDetails buildUserFromAccount(Account account) {
    return new User(account.getUsername(), account.getPassword(),
        account.getGrantedAuthorities().stream().map(SimpleGrantedAuthority::new).toList());
  }

  /**
   * @return the repository of the location, when the current user has the access to it
   * @throws AccessDeniedException when the user lacks the access
   */
  public static SemanticRepository getRepositoryWithSecurityCheck(String repositoryId, SemanticLocation location,
      GraphDBRepositoryAccessChecker.AccessType accessType) {
    GraphDBRepositoryAccessChecker checker = location.getRepositoryAccessChecker();
    String checkedId = location.isSystem() ? repositoryId : repositoryId + "@" + location.getLocation();
    if (checker != null && !checker.hasAccess(checkedId, accessType)) {
      throw new AccessDeniedException("No " + accessType + " access to repository " + repositoryId);
    }
    return location.getRepository(repositoryId);
  }
}
