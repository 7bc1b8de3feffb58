/*
 * Sends users who have entered an email address but not yet confirmed it to the acknowledgment
 * page when access is denied, instead of giving them the default denial response. The decision
 * reads the current security context, so it depends on the authentication that the email filter
 * stored there in the first login step.
 */
package lormelia.security.email;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.principals.EmailSecurityAuthorities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.stereotype.Component;

/**
 * Handle known users trying to access content they cannot. Redirect them to acknowledgement page.
 */
@Component
public class EmailSecurityAccessDeniedHandler extends AccessDeniedHandlerImpl {

    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    @Autowired
    private EmailSecurityProperties properties;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Only an authentication holding the EMAIL_KNOWN authority is redirected. Anonymous and
        // other users get the inherited behaviour, which forwards to a configured error page or
        // sends 403.
        if (emailIsKnown()) {
            redirectToAcknowledgmentPage(request, response);
        } else {
            super.handle(request, response, accessDeniedException);
        }
    }

    private boolean emailIsKnown() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // The null check is needed because the context may hold no authentication at all.
        return authentication != null && authentication.getAuthorities().contains(EmailSecurityAuthorities.EMAIL_KNOWN);
    }

    private void redirectToAcknowledgmentPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String acknowledgmentPath = properties.getPaths().getAcknowledgment();

        redirectStrategy.sendRedirect(request, response, acknowledgmentPath);
    }
}
