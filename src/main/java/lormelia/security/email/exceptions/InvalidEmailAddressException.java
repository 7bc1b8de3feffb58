package lormelia.security.email.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * A request was provided with an invalid email address.
 */
public class InvalidEmailAddressException extends AuthenticationException {

    public InvalidEmailAddressException() {
        super("Provided value is not a valid email address");
    }
}
