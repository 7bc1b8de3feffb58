package lormelia.security.email;

/**
 * Responsible for sending email messages to email addresses.
 */
public interface EmailSecurityEmailSender {

    void send(String emailAddress, String url);
}
