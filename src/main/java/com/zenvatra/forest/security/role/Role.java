/*
 * Models a role hierarchy in which each role inherits other roles, and each constant precomputes
 * its own authority plus every inherited one when it is built. contains walks the inheritance
 * recursively, matches parses role names and returns false for unknown ones, and shouldAuditRole
 * remaps the required role before deciding whether to audit.
 */
package com.zenvatra.forest.security.role;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public enum Role {
    ROLE_USER,
    /**
     * A role must be declared after the roles it inherits, because the constructor reads their
     * expanded authorities; ROLE_ADMIN ends up with five authorities.
     */
    ROLE_MONITORING(ROLE_USER),
    ROLE_REPO_MANAGER(ROLE_MONITORING),
    ROLE_CLUSTER,
    ROLE_ADMIN(ROLE_REPO_MANAGER, ROLE_CLUSTER);

    private Role[] inherits;
    private GrantedAuthority grantedAuthority;
    private Set<GrantedAuthority> allGrantedAuthorities;

    Role(Role... inherits) {
        this.inherits = inherits;
        this.grantedAuthority = new SimpleGrantedAuthority(this.name());
        this.allGrantedAuthorities = new HashSet<>();
        this.allGrantedAuthorities.add(grantedAuthority);
        for (Role inherited : inherits) {
            allGrantedAuthorities.addAll(inherited.expandGrantedAuthorities());
        }
    }

    public boolean contains(Role role) {
        if (role == this) {
            return true;
        }
        // Depth-first search, so ROLE_ADMIN contains ROLE_USER via ROLE_REPO_MANAGER and
        // ROLE_MONITORING, while ROLE_CLUSTER does not.
        for (Role inherited : inherits) {
            if (inherited.contains(role)) return true;
        }
        return false;
    }

    public GrantedAuthority toGrantedAuthority() {
        return grantedAuthority;
    }

    public Set<GrantedAuthority> expandGrantedAuthorities() {
        return Collections.unmodifiableSet(allGrantedAuthorities);
    }

    public static boolean matches(String userRole, String requiredRole) {
        try {
            return Role.valueOf(userRole).contains(Role.valueOf(requiredRole));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean matches(String userRole, Role requiredRole) {
        try {
            return Role.valueOf(userRole).contains(requiredRole);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean shouldAuditRole(String auditRole, String requiredRole) {
        // This lookup sits outside the try, so an unknown requiredRole throws instead of returning
        // false.
        Role mappedRequiredRole = mapForLogging(Role.valueOf(requiredRole));
        try {
            // Audits when auditRole equals the mapped role or does not satisfy it, e.g. ROLE_USER
            // with required ROLE_MONITORING is audited, and ROLE_ADMIN with required ROLE_USER is
            // not.
            return !auditRole.isEmpty() &&
                    (mappedRequiredRole.name().equals(auditRole)
                            || !matches(auditRole, mappedRequiredRole));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Cluster and monitoring requirements are audited as admin and user requirements respectively
    private static Role mapForLogging(Role requiredRole) {
        switch (requiredRole) {
            case ROLE_CLUSTER:
                return Role.ROLE_ADMIN;
            case ROLE_MONITORING:
                return Role.ROLE_USER;
        }
        // Every other role is audited as itself.
        return requiredRole;
    }
}
