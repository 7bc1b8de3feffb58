/*
 * Marks a session that has posted an address. The address is the principal and the secret the
 * credentials, and the remember-me choice is kept until the link is opened.
 */
package lormelia.security.email.principals;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * A session which has provided an email address, but whose secret has not been provided yet.
 */
public class EmailSecurityEmailKnownPrincipal extends AbstractAuthenticationToken {

    private final String emailAddress;
    private final String secret;
    private final boolean rememberMe;

    public EmailSecurityEmailKnownPrincipal(String emailAddress, String secret, boolean rememberMe) {
        super(Collections.singletonList(EmailSecurityAuthorities.EMAIL_KNOWN));

        this.emailAddress = emailAddress;
        this.secret = secret;
        this.rememberMe = rememberMe;
        // It is authenticated but holds only the email-known authority, so protected pages are
        // denied instead of sent to the form.
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return emailAddress;
    }

    @Override
    public Object getCredentials() {
        return secret;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }
}
