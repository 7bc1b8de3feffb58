package lormelia.security.email;

/**
 * A secret sent to an email address, and whether it has been provided back.
 */
public class EmailSecurityToken {

    private final String emailAddress;
    private final String secret;
    private final boolean authenticated;

    public EmailSecurityToken(String emailAddress, String secret, boolean authenticated) {
        this.emailAddress = emailAddress;
        this.secret = secret;
        this.authenticated = authenticated;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
