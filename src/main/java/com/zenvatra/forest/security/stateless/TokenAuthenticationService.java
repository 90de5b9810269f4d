package com.zenvatra.forest.security.stateless;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Service producing and parsing the authorization token.
 */

public interface TokenAuthenticationService {

  /**
   * Putting in the response the information we need to reconstruct the user object.
   */
  void addAuthentication(HttpServletResponse response, UserDetails userDetails);

  /**
   * Reconstructing the user object from the data in the request.
   */
  UserDetails getAuthentication(HttpServletRequest request);
}
