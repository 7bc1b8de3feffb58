package lormelia.security.email;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Performs "authentication" by accepting the given authentication as it is.
 * The general flow:
 * 1) Email address is provided, Email Known principal is generated, and added to security context.
 * 2) Secret is provided, possibly from another browser, and its token is authenticated.
 * 3) The session holding the Email Known principal sees the authenticated secret and becomes a user.
 * Authentication itself happens in {@code EmailSecurityFilter#attemptAuthentication}.
 */
@Component
public class EmailSecurityAuthenticationManager implements AuthenticationManager {

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return authentication;
    }
}
