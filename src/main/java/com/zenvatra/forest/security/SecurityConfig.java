/*
 * Builds the servlet security filter chain as a Spring bean and picks one of two setups from the
 * security switch. Both setups disable CSRF, sessions and the request cache, so nothing is kept
 * between requests. With security on, a token filter placed before HTTP Basic puts the user of a
 * valid signed token into the security context. A second filter placed after Basic writes a fresh
 * token into the response when Basic credentials authenticated a user. The password encoder and
 * entry point beans are injected back into this chain.
 */
package com.zenvatra.forest.security;

import com.zenvatra.forest.security.role.Role;
import com.zenvatra.forest.security.stateless.SignedTokenAuthenticationService;
import com.zenvatra.forest.security.stateless.StatelessAuthenticationEntryPoint;
import com.zenvatra.graphdb.Config;

import java.io.IOException;
import java.util.ArrayList;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stateless security, on when graphdb.auth.security.enabled (else security.enabled) is true: a
 * request is served for a user known by its HTTP Basic credentials, which also get a signed token
 * in the response, or by that token; every failure goes through the
 * {@link StatelessAuthenticationEntryPoint}. With security off every request is served as an
 * administrator.
 */
@Configuration
public class SecurityConfig {

  /**
   * Whenever graphdb.auth.security.enabled is set, it decides, even when its value parses as
   * false. Only when it is absent does security.enabled apply, and that defaults to off.
   */
  public static boolean isSecurityEnabled() {
    String securityEnabled = Config.getProperty("graphdb.auth.security.enabled");
    if (securityEnabled != null) {
      return Boolean.parseBoolean(securityEnabled);
    }
    return Config.getPropertyAsBoolean("security.enabled", false);
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    // The delegating encoder reads the {id} prefix of a stored hash to choose the algorithm, so
    // hashes of different kinds can sit side by side.
    return PasswordEncoderFactories.createDelegatingPasswordEncoder();
  }

  @Bean
  public StatelessAuthenticationEntryPoint statelessAuthenticationEntryPoint() {
    return new StatelessAuthenticationEntryPoint();
  }

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http, SignedTokenAuthenticationService tokens,
      StatelessAuthenticationEntryPoint entryPoint) throws Exception {
    http.csrf(csrf -> csrf.disable())
        .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .requestCache(cache -> cache.disable());
    // The switch is read once, while the chain bean is built; the chain does not read it again per
    // request.
    if (!isSecurityEnabled()) {
      // Every unauthenticated request gets the principal "admin" with all authorities that the
      // admin role expands to, so later authority checks pass.
      return http.authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
          .anonymous(anonymous -> anonymous.principal("admin")
              .authorities(new ArrayList<>(Role.ROLE_ADMIN.expandGrantedAuthorities())))
          .build();
    }
    // Requests on the ERROR dispatch are permitted so that an error forward is not rejected a
    // second time.
    return http.authorizeHttpRequests(requests -> requests.dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
            .anyRequest().authenticated())
        .httpBasic(basic -> basic.authenticationEntryPoint(entryPoint))
        .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(entryPoint))
        .addFilterBefore(new OncePerRequestFilter() {
          @Override
          protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
              throws ServletException, IOException {
            // Only a well-signed, unexpired token yields a user. Otherwise the context is left
            // untouched and Basic authentication can still apply.
            UserDetails user = tokens.getValidAuthentication(request);
            if (user != null) {
              SecurityContextHolder.getContext().setAuthentication(
                  new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
            }
            chain.doFilter(request, response);
          }
        }, BasicAuthenticationFilter.class)
        .addFilterAfter(new OncePerRequestFilter() {
          @Override
          protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
              throws ServletException, IOException {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            String header = request.getHeader(HttpHeaders.AUTHORIZATION);
            // A token header starts with "GDB ", not "Basic ", so a new token is issued only after
            // a Basic login. The anonymous and UserDetails checks ensure a real user principal is
            // signed.
            if (header != null && header.startsWith("Basic ") && authentication != null
                && !(authentication instanceof AnonymousAuthenticationToken)
                && authentication.getPrincipal() instanceof UserDetails user) {
              tokens.addAuthentication(response, user);
            }
            chain.doFilter(request, response);
          }
        }, BasicAuthenticationFilter.class)
        .build();
  }
}
