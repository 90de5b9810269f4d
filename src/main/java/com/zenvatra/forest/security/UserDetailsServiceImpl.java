/*
 * Adapts the account store to Spring Security's user lookup: loadUserByUsername fetches an account
 * by name through AccountsService and turns it into a UserDetails with SecurityUtils, reporting an
 * unknown name as UsernameNotFoundException.
 */
package com.zenvatra.forest.security;

import com.zenvatra.forest.security.persistence.Account;
import com.zenvatra.forest.security.persistence.AccountsService;
import com.zenvatra.forest.security.utils.SecurityUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service("userDetailsService")
public class UserDetailsServiceImpl implements UserDetailsService {

  @Autowired
  private AccountsService accountsService;

  @Override
  public UserDetails loadUserByUsername(String username) {
    Account account = accountsService.getAccountByUsernameIfExists(username);
    // The IfExists lookup returns null for an unknown name, and this exception is the one Spring
    // Security's user lookup contract uses for that case.
    if (account == null) {
      throw new UsernameNotFoundException("User could not be found");
    }
    return SecurityUtils.buildUserFromAccount(account);
  }

}
