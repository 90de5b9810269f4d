/*
 * The operations on stored accounts: lookup by name, listing, adding, editing with an optional
 * password change, and deleting.
 */
package com.zenvatra.forest.security.persistence;

import java.util.Collection;

/**
 * The store of the workbench's user accounts.
 */
public interface AccountsService {
  boolean hasUser(String username);

  void editUserAccount(Account user, boolean updatePassword);

  void addNewUser(Account user);

  void delete(String username);

  Collection<Account> getAll();

  Account getAccountByUsernameIfExists(String username);
}
