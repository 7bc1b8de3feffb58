/*
 * Signs a user in with the USER authority and the address as principal. It holds no credentials,
 * so getCredentials returns null, and it is marked authenticated as soon as it is made.
 */
package lormelia.security.email.principals;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * A user, signed in by the secret sent to its email address.
 */
public class EmailSecurityUserPrincipal extends AbstractAuthenticationToken {

    private final String emailAddress;

    public EmailSecurityUserPrincipal(String emailAddress) {
        super(Collections.singletonList(EmailSecurityAuthorities.USER));

        this.emailAddress = emailAddress;
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return emailAddress;
    }

    @Override
    public Object getCredentials() {
        return null;
    }
}
