// Stand-in for the database server's credentials of a remote location.
package com.zenvatra.graphdb.security;

public record LocationAuth(String username, String password, AuthType authType) {
}
