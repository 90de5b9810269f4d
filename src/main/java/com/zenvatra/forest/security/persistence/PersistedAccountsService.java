/*
 * Keeps user accounts as one map from username to Account, saved in PersistedConfig under a single
 * key. Each read reloads the whole map and each write saves the whole map back, so every change is
 * load, modify, save. At startup init rewrites stored authorities into the current form and
 * creates the default admin when no admin entry exists. addNewUser and editUserAccount encode
 * passwords with the injected PasswordEncoder before saving.
 */
package com.zenvatra.forest.security.persistence;

import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * AccountsService implementation that uses {@link PersistedConfig} as a datastore
 */

@Service
public class PersistedAccountsService implements AccountsService {

  /**
   * Config key under which the whole username-to-account map is stored.
   */
  public static final String PERSISTENCE_PROPERTY = "users";
  public static final String ADMIN_USERNAME = "admin";
  /**
   * Fallback admin password, used only when the graphdb.auth.admin.password property is not set.
   */
  public static final String ADMIN_PASSWORD = "root";

  @Autowired
  private PersistedConfig config;

  @Autowired
  private PasswordEncoder passwordEncoder;

  @PostConstruct
  public void init() {
    Map<String, Account> users = getUsers();
    Map<String, Account> modified = new HashMap<>();
    for (Map.Entry<String, Account> entry : users.entrySet()) {
      Account account = entry.getValue();
      // A LinkedHashSet keeps first-seen order and drops duplicates, for example when a migrated
      // authority equals one already present.
      Collection<String> modifiedAuthorities = new LinkedHashSet<>();
      for (String authority : account.getGrantedAuthorities()) {
        // A repository authority with three underscore parts gains a wildcard segment:
        // READ_REPO_myrepo splits into READ, REPO, myrepo and becomes READ_REPO_*_myrepo. Four or
        // more parts are kept as they are, and fewer than three stop startup with
        // IllegalStateException.
        if (authority.startsWith("READ_REPO") || authority.startsWith("WRITE_REPO")) {
          String[] parts = authority.split("_");
          if (parts.length == 3) {
            String modifiedAuthority = parts[0] + "_" + parts[1] + "_*_" + parts[2];
            modifiedAuthorities.add(modifiedAuthority);
          } else if (parts.length >= 4) {
            modifiedAuthorities.add(authority);
          } else {
            throw new IllegalStateException(authority);
          }
        } else {
          modifiedAuthorities.add(authority);
        }
      }
      // ROLE_ADMIN implies ROLE_REPO_ADMIN, and every stored account is given ROLE_REAL_USER.
      if (modifiedAuthorities.contains("ROLE_ADMIN")
          && !modifiedAuthorities.contains("ROLE_REPO_ADMIN")) {
        modifiedAuthorities.add("ROLE_REPO_ADMIN");
      }
      if (!modifiedAuthorities.contains("ROLE_REAL_USER")) {
        modifiedAuthorities.add("ROLE_REAL_USER");
      }
      // The account is changed in place, so the object in users already holds the new authorities
      // before the map is saved.
      account.setGrantedAuthorities(modifiedAuthorities);
      modified.put(entry.getKey(), entry.getValue());
    }
    users.putAll(modified);
    saveUsers(users);

    // The admin check runs after the migrated map is saved, because initAdminUser reloads and
    // saves the map again through addNewUser.
    Account user = users.get(ADMIN_USERNAME);
    if (user == null) {
      initAdminUser();
    }
  }

  private void initAdminUser() {
    Account adminUser = new Account();
    adminUser.setUsername(ADMIN_USERNAME);
    // The raw password is set here and encoded later in addNewUser.
    adminUser.setPassword(Config.getProperty("graphdb.auth.admin.password", ADMIN_PASSWORD));
    List<String> authorities = new ArrayList<>();
    authorities.add("ROLE_ADMIN");
    authorities.add("ROLE_USER");
    authorities.add("ROLE_REPO_ADMIN");
    adminUser.setGrantedAuthorities(authorities);

    addNewUser(adminUser);
  }

  private Map<String, Account> getUsers() {
    return config.getMap(PERSISTENCE_PROPERTY, Account.class);
  }

  private void saveUsers(Map<String, Account> users) {
    config.saveMap(PERSISTENCE_PROPERTY, users, Account.class);
  }

  @Override
  public boolean hasUser(String username) {
    return getUsers().get(username) != null;
  }

  /**
   * Throws instead of returning null, so callers never receive a missing account.
   */
  @Nonnull
  public Account getAccountByUsername(String username) {
    Account account = getUsers().get(username);
    if (account == null) {
      throw new UsernameNotFoundException("user not found");
    }
    return account;
  }

  @Override
  public void editUserAccount(Account user, boolean updatePassword) {
    // The username selects the stored record; an unknown name throws before anything is saved.
    Account userFromDB = getAccountByUsername(user.getUsername());
    // Null authorities leave the stored ones unchanged.
    if (user.getGrantedAuthorities() != null) {
      userFromDB.setGrantedAuthorities(user.getGrantedAuthorities());
    }
    // The password changes only when requested and non-empty.
    if (!StringUtils.isEmpty(user.getPassword()) && updatePassword) {
      userFromDB.setPassword(passwordEncoder.encode(user.getPassword()));
    }
    saveUser(userFromDB);
  }

  /**
   * Replaces the entry under that username, or adds it if absent.
   */
  private void saveUser(Account userFromDB) {
    Map<String, Account> users = getUsers();
    users.put(userFromDB.getUsername(), userFromDB);
    saveUsers(users);
  }

  @Override
  public void addNewUser(Account u) {
    // Encodes on the caller's object, so u holds the encoded password afterwards.
    u.setPassword(passwordEncoder.encode(u.getPassword()));
    saveUser(u);
  }

  @Override
  public void delete(String username) {
    // The default admin is refused before any lookup, so it can never be removed here.
    if (ADMIN_USERNAME.equals(username)) {
      throw new IllegalStateException("Deleting the default admin user is not allowed!");
    }
    Account user = getAccountByUsername(username);
    Map<String, Account> users = getUsers();
    users.remove(user.getUsername());
    saveUsers(users);
  }

  @Override
  public Collection<Account> getAll() {
    return getUsers().values();
  }

  @Override
  @Nullable
  public Account getAccountByUsernameIfExists(String username) {
    // Checks first so an unknown name yields null rather than the exception from
    // getAccountByUsername; each call reloads the map.
    if (hasUser(username)) {
      return getAccountByUsername(username);
    }
    return null;
  }

  private void patchUserWithRole(String userName, String role) {
    Account userFromDB = getUsers().get(userName);
    List<String> grantedAuthorities = new ArrayList<>();
    grantedAuthorities.addAll(userFromDB.getGrantedAuthorities());
    grantedAuthorities.add(role);
    userFromDB.setGrantedAuthorities(grantedAuthorities);
    saveUser(userFromDB);
  }

}
