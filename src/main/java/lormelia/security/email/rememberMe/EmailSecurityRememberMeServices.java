/*
 * Issues and verifies remember-me cookies for the email login without any user store. A cookie
 * holds the email address, an expiry time in milliseconds and a SHA-256 signature over both plus
 * the configured key. Verification recomputes that signature and rebuilds the user from the
 * address alone. Whether a cookie is written depends on the flag on the email-known principal in
 * the context, so loginSuccess must be called before that principal is replaced.
 */
package lormelia.security.email.rememberMe;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.principals.EmailSecurityEmailKnownPrincipal;
import lormelia.security.email.principals.EmailSecurityUserPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Remember me services to be used with Email-based security.
 */
@Component
public class EmailSecurityRememberMeServices extends AbstractRememberMeServices {

    private final Charset utf8 = Charset.forName("UTF-8");

    @Autowired
    private Clock clock;

    @Autowired
    public EmailSecurityRememberMeServices(EmailSecurityProperties properties) {
        // The remember-me secret becomes the key that is mixed into every signature.
        super(properties.getRememberMeSecret(), unusedUserDetailsService());

        setCookieName("remember-me");
    }

    /**
     * An empty in-memory store satisfies the base constructor, because processAutoLoginCookie
     * builds its User directly instead of looking one up.
     */
    private static InMemoryUserDetailsManager unusedUserDetailsService() {
        return new InMemoryUserDetailsManager(new ArrayList<>());
    }

    @Override
    protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) throws RememberMeAuthenticationException, UsernameNotFoundException {
        // The base class has already decoded the cookie and split it on colons, so exactly three
        // tokens are expected: the address, the expiry and the signature.
        if (cookieTokens.length != 3) {
            throw new InvalidCookieException("Cookie did not contain 3 tokens");
        }

        String emailAddress = cookieTokens[0];
        long expiryTime = parseExpiryTime(cookieTokens[1]);
        String signature = cookieTokens[2];

        // Expiry is checked before the signature. Either failure throws InvalidCookieException,
        // and the base class then rejects and cancels the cookie.
        assertCookieHasNotExpired(expiryTime);
        assertCookieHasValidSignature(emailAddress, expiryTime, signature);

        // The User has an empty password and no authorities; createSuccessfulAuthentication uses
        // only its username to build the user principal.
        return new User(emailAddress, "", new ArrayList<>());
    }

    private long parseExpiryTime(String expiryTime) {
        try {
            return Long.parseLong(expiryTime);
        } catch (NumberFormatException e) {
            throw new InvalidCookieException("Cookie contained expiry time '" + expiryTime + "' which is not a number");
        }
    }

    private void assertCookieHasNotExpired(long expiryTime) {
        // A cookie whose expiry equals the current millisecond is still accepted.
        if (expiryTime < clock.millis()) {
            String message = "Cookie has expired (expired on '" + new Date(expiryTime) + "'; current time is '" + ZonedDateTime.now() + "')";

            throw new InvalidCookieException(message);
        }
    }

    private void assertCookieHasValidSignature(String emailAddress, long expiryTime, String signature) {
        String expectedSignature = generateSignature(emailAddress, expiryTime);

        if (!signature.equals(expectedSignature)) {
            String message = "Cookie contained signature '" + signature + "' which does not match the expected signature";

            throw new InvalidCookieException(message);
        }
    }

    private String generateSignature(String emailAddress, long expiryTime) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] data = (emailAddress + ":" + expiryTime + ":" + getKey()).getBytes(utf8);

            return new String(Hex.encode(sha256.digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No SHA-256 algorithm available!");
        }
    }

    @Override
    protected Authentication createSuccessfulAuthentication(HttpServletRequest request, UserDetails user) {
        return new EmailSecurityUserPrincipal(user.getUsername());
    }

    @Override
    protected boolean rememberMeRequested(HttpServletRequest request, String parameter) {
        EmailSecurityEmailKnownPrincipal emailKnownPrincipal = getEmailKnownPrincipal();

        return emailKnownPrincipal != null && emailKnownPrincipal.getRememberMe();
    }

    private EmailSecurityEmailKnownPrincipal getEmailKnownPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        return authentication instanceof EmailSecurityEmailKnownPrincipal ? (EmailSecurityEmailKnownPrincipal) authentication : null;
    }

    @Override
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        EmailSecurityEmailKnownPrincipal emailKnownPrincipal = getEmailKnownPrincipal();

        if (emailKnownPrincipal == null) {
            return;
        }

        setCookie(request, response, emailKnownPrincipal);
    }

    private void setCookie(HttpServletRequest request, HttpServletResponse response, EmailSecurityEmailKnownPrincipal emailKnownPrincipal) {
        String emailAddress = (String) emailKnownPrincipal.getPrincipal();
        long expiryTime = calculateExpiryTime();
        String signature = generateSignature(emailAddress, expiryTime);

        // The base setCookie encodes the three tokens into one cookie value and uses the token
        // validity as the cookie's max age.
        setCookie(new String[] {emailAddress, String.valueOf(expiryTime), signature}, getTokenValiditySeconds(), request, response);
    }

    private long calculateExpiryTime() {
        // The 1000L keeps the product in long arithmetic: a 30-day validity of 2592000 seconds
        // gives 2592000000 ms, which is beyond the int range. With the clock at 1000000 ms and a
        // 60-second validity, the expiry is 1060000.
        return clock.millis() + (getTokenValiditySeconds() * 1000L);
    }
}
