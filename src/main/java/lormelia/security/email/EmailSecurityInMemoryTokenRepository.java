/*
 * Holds tokens in a synchronized map keyed by their secret, and a second token with the same
 * secret replaces the first. Checking an unknown secret yields null or false.
 */
package lormelia.security.email;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Keeps generated tokens in memory, by their secret.
 */
@Component
public class EmailSecurityInMemoryTokenRepository implements EmailSecurityTokenRepository {

    private final Map<String, EmailSecurityToken> tokens = Collections.synchronizedMap(new HashMap<>());

    public void store(EmailSecurityToken token) {
        tokens.put(token.getSecret(), token);
    }

    public EmailSecurityToken authenticate(String secret) {
        // computeIfPresent swaps in an authenticated copy under the map's lock and returns it. It
        // returns null when the secret is unknown.
        return tokens.computeIfPresent(secret, (key, token) -> new EmailSecurityToken(token.getEmailAddress(), key, true));
    }

    public boolean isAuthenticated(String secret) {
        EmailSecurityToken token = tokens.get(secret);

        return token != null && token.isAuthenticated();
    }
}
