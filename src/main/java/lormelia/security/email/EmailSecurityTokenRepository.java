/*
 * Stores issued secrets and tracks which of them have been confirmed through their link.
 */
package lormelia.security.email;

/**
 * Repository for generated tokens.
 */
public interface EmailSecurityTokenRepository {

    void store(EmailSecurityToken token);

    EmailSecurityToken authenticate(String secret);

    boolean isAuthenticated(String secret);
}
