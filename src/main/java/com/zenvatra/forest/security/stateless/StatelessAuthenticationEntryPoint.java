/*
 * Answers requests that Spring Security rejects for lack of authentication, picking the error by
 * whether TokenAuthenticationService can rebuild a user from the request. With no user it sends
 * 403; with a user it sends 409 asking the client to re-authenticate.
 */
package com.zenvatra.forest.security.stateless;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.AuthenticationEntryPoint;

public class StatelessAuthenticationEntryPoint implements AuthenticationEntryPoint {

  @Autowired
  private TokenAuthenticationService authenticationService;

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
    UserDetails auth = authenticationService.getAuthentication(request);
    // A user rebuilt from a request that was still refused is reported as an expired or
    // blacklisted token.
    if (auth == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied");
    } else {
      response.sendError(HttpServletResponse.SC_CONFLICT, "The provided authentication token is either expired or blacklisted. Please re-authenticate.");
    }

  }
}
