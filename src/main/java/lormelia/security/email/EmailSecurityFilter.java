/*
 * Runs the email-link login in three steps, choosing one per request. A posted email address
 * yields a secret that is stored and mailed as a link. Opening that link confirms the secret and
 * redirects to the acknowledgment page. A later request from the session that submitted the
 * address then becomes a user login. The request matcher both decides whether this filter runs and
 * picks the step. Failures are thrown as authentication exceptions, so they reach the inherited
 * failure handling.
 */
package lormelia.security.email;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.exceptions.InvalidEmailAddressException;
import lormelia.security.email.exceptions.UnknownSecretException;
import lormelia.security.email.principals.EmailSecurityEmailKnownPrincipal;
import lormelia.security.email.principals.EmailSecurityUserPrincipal;
import lormelia.security.email.rememberMe.EmailSecurityRememberMeServices;

import org.hibernate.validator.internal.constraintvalidators.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.RedirectUrlBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Handles URLs which have been claimed by {@code EmailSecurityRequestMatcher}.
 */
@Component
public class EmailSecurityFilter extends AbstractAuthenticationProcessingFilter {

    private final EmailValidator emailValidator = new EmailValidator();
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    private final EmailSecurityProperties properties;
    private final EmailSecurityRequestMatcher requestMatcher;
    private final EmailSecurityTokenRepository tokenRepository;
    private final EmailSecurityEmailSender emailSender;
    private final EmailSecurityRememberMeServices rememberMeServices;

    @Autowired
    protected EmailSecurityFilter(EmailSecurityProperties properties, EmailSecurityRequestMatcher requestMatcher, EmailSecurityTokenRepository tokenRepository, EmailSecurityEmailSender emailSender, EmailSecurityRememberMeServices rememberMeServices) {
        // Passing the matcher to the base class makes the filter process only the requests it
        // matches; all other requests continue down the chain.
        super(requestMatcher);

        this.properties = properties;
        this.requestMatcher = requestMatcher;
        this.tokenRepository = tokenRepository;
        this.emailSender = emailSender;
        this.rememberMeServices = rememberMeServices;
    }

    @Autowired
    public void setAuthenticationSuccessHandler(EmailSecuritySuccessHandler successHandler) {
        super.setAuthenticationSuccessHandler(successHandler);
    }

    /**
     * Overridden only so the manager is injected, because the base class requires one to be set.
     */
    @Override
    @Autowired
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        super.setAuthenticationManager(authenticationManager);
    }

    /**
     * The order matters. A fresh email submission takes precedence over an earlier pending
     * address. An authenticated secret for this session's pending address turns any matching
     * request, even one to the secret path, into a user login. Returning null tells the base class
     * that the response is already handled, so it neither stores an authentication nor continues
     * the chain.
     */
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (requestMatcher.isProvidingEmailAddress(request)) {
            return authenticateEmailAddress(request);
        }

        if (requestMatcher.secretHasBeenProvidedInAnotherSession()) {
            return authenticateUser(request, response);
        }

        if (requestMatcher.isProvidingSecret(request)) {
            return authenticateSecret(request, response);
        }

        return null;
    }

    private Authentication authenticateEmailAddress(HttpServletRequest request) {
        String emailAddress = getValidEmailAddress(request);
        // The remember-me choice is kept on the principal because the cookie is only written
        // later, in the user-login step.
        boolean rememberMe = Boolean.parseBoolean(request.getParameter("remember-me"));

        String secret = generateSecret(emailAddress);
        // The token is stored before the mail goes out, so the repository already knows the secret
        // when the link is followed.
        tokenRepository.store(new EmailSecurityToken(emailAddress, secret, false));

        emailSender.send(emailAddress, generateSecretUrl(request, secret));

        return new EmailSecurityEmailKnownPrincipal(emailAddress, secret, rememberMe);
    }

    private String getValidEmailAddress(HttpServletRequest request) {
        String emailAddress = request.getParameter("email");

        // A missing, empty or malformed address fails with InvalidEmailAddressException.
        if (!StringUtils.hasLength(emailAddress) || !emailValidator.isValid(emailAddress, null)) {
            throw new InvalidEmailAddressException();
        }

        return emailAddress;
    }

    private String generateSecret(String emailAddress) {
        // With predictable secrets enabled, the secret is the email address itself; otherwise it
        // is a random UUID string.
        return properties.getPredictableSecrets() ? emailAddress : UUID.randomUUID().toString();
    }

    /**
     * Scheme and context path come from the request, while host and port come from the properties.
     * For example, scheme https, context /app and secret path /secret give a URL ending in
     * /app/secret?secret= followed by the secret.
     */
    private String generateSecretUrl(HttpServletRequest request, String secret) {
        RedirectUrlBuilder urlBuilder = new RedirectUrlBuilder();

        urlBuilder.setScheme(request.getScheme());
        urlBuilder.setServerName(properties.getServerName());
        urlBuilder.setPort(properties.getServerPort());
        urlBuilder.setContextPath(request.getContextPath());
        urlBuilder.setPathInfo(properties.getPaths().getSecret());

        urlBuilder.setQuery("secret=" + secret);

        return urlBuilder.getUrl();
    }

    private Authentication authenticateUser(HttpServletRequest request, HttpServletResponse response) {
        // The principal of the pending email-known authentication is read as the email address.
        String emailAddress = (String) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

        EmailSecurityUserPrincipal authentication = new EmailSecurityUserPrincipal(emailAddress);

        // This call must run while the context still holds the email-known principal, because the
        // remember-me services read the remember-me flag and the address from it.
        rememberMeServices.loginSuccess(request, response, authentication);

        return authentication;
    }

    private Authentication authenticateSecret(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String secret = request.getParameter("secret");

        EmailSecurityToken token = tokenRepository.authenticate(secret);

        if (token == null) {
            throw new UnknownSecretException();
        }

        // The browser that opened the link is only sent to the acknowledgment page; the user login
        // happens in the session that submitted the address.
        redirectStrategy.sendRedirect(request, response, properties.getPaths().getAcknowledgment());

        return null;
    }
}
