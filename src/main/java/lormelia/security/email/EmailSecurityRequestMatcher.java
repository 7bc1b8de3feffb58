/*
 * Sorts requests into the three email-login steps using the configured form and secret paths, and
 * uses the token repository for the pending-session case. The filter calls the same checks both to
 * decide whether to run and to choose which step to take.
 */
package lormelia.security.email;

import javax.servlet.http.HttpServletRequest;

import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.principals.EmailSecurityEmailKnownPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

/**
 * Matches all Email-security-related authentication requests.
 */
@Component
public class EmailSecurityRequestMatcher implements RequestMatcher {

    @Autowired
    private EmailSecurityProperties properties;

    @Autowired
    private EmailSecurityTokenRepository tokenRepository;

    public boolean matches(HttpServletRequest request) {
        return isProvidingEmailAddress(request) ||
                secretHasBeenProvidedInAnotherSession() ||
                isProvidingSecret(request);
    }

    public boolean isProvidingEmailAddress(HttpServletRequest request) {
        return getPath(request).equals(properties.getPaths().getForm()) &&
                request.getMethod().equals(HttpMethod.POST.toString());
    }

    /**
     * True only when the context holds an email-known principal whose credentials, read as the
     * secret, are now authenticated in the repository. This ignores the path, so any request from
     * that session is intercepted.
     */
    public boolean secretHasBeenProvidedInAnotherSession() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication instanceof EmailSecurityEmailKnownPrincipal) {
            String secret = (String) authentication.getCredentials();

            return tokenRepository.isAuthenticated(secret);
        }

        return false;
    }

    public boolean isProvidingSecret(HttpServletRequest request) {
        return getPath(request).equals(properties.getPaths().getSecret());
    }

    private static String getPath(HttpServletRequest request) {
        // Strips the context path, so URI /app/login with context /app gives /login.
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
