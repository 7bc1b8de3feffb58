/*
 * Chooses the redirect after a successful authentication by the type of the Authentication. A
 * session that has only given its address goes to the configured acknowledgment path. Anything
 * else falls through to the parent's saved-request handling, which returns the user to the page
 * that first needed sign-in.
 */
package lormelia.security.email;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.principals.EmailSecurityEmailKnownPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Sends a session whose email address is known to the acknowledgment page, and a user on to the page it asked for.
 */
@Component
public class EmailSecuritySuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    @Autowired
    private EmailSecurityProperties properties;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        if (authentication instanceof EmailSecurityEmailKnownPrincipal) {
            // The parent method is skipped here, so the saved request stays in the session until
            // the later user sign-in reaches the branch below.
            getRedirectStrategy().sendRedirect(request, response, properties.getPaths().getAcknowledgment());
        } else {
            super.onAuthenticationSuccess(request, response, authentication);
        }
    }
}
