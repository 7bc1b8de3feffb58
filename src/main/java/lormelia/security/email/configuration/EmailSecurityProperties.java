/*
 * Holds the email-security.* settings that Spring binds through the setters: the three paths,
 * whether secrets are predictable, the remember-me secret, and the server name and port used in
 * emailed links. Unset values stay null, false or 0. The bean is a single shared instance, so a
 * change made through a setter is seen by every later reader, as the tests rely on.
 */
package lormelia.security.email.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of Email-based security, bound from the {@code email-security.*} properties.
 */
@Component
@ConfigurationProperties(prefix = "email-security")
public class EmailSecurityProperties {

    /**
     * The field is final and created here, so binding fills it through the setters of Paths
     * instead of replacing it, and getPaths never returns null.
     */
    private final Paths paths = new Paths();
    private boolean predictableSecrets;
    private String rememberMeSecret;
    private String serverName;
    private int serverPort;

    public Paths getPaths() {
        return paths;
    }

    public boolean getPredictableSecrets() {
        return predictableSecrets;
    }

    public void setPredictableSecrets(boolean predictableSecrets) {
        this.predictableSecrets = predictableSecrets;
    }

    public String getRememberMeSecret() {
        return rememberMeSecret;
    }

    public void setRememberMeSecret(String rememberMeSecret) {
        this.rememberMeSecret = rememberMeSecret;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Paths of the address form, the emailed secret link and the acknowledgment page.
     */
    public static class Paths {

        /**
         * Bound from email-security.paths.form, .secret and .acknowledgment, and null when a
         * property is absent.
         */
        private String form;
        private String secret;
        private String acknowledgment;

        public String getForm() {
            return form;
        }

        public void setForm(String form) {
            this.form = form;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getAcknowledgment() {
            return acknowledgment;
        }

        public void setAcknowledgment(String acknowledgment) {
            this.acknowledgment = acknowledgment;
        }
    }
}
