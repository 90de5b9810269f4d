package com.zenvatra.forest.security.persistence;

import java.util.Collection;

/**
 * A user account: the name, the encoded password and the granted authorities (roles and
 * repository rights), stored as JSON.
 */
public class Account {
  private String username;
  private String password;
  private Collection<String> grantedAuthorities;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Collection<String> getGrantedAuthorities() {
    return grantedAuthorities;
  }

  public void setGrantedAuthorities(Collection<String> grantedAuthorities) {
    this.grantedAuthorities = grantedAuthorities;
  }
}
