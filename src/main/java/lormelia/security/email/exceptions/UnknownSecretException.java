package lormelia.security.email.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * An unknown or invalid secret was provided.
 */
public class UnknownSecretException extends AuthenticationException {

    public UnknownSecretException() {
        super("Provided secret is not a known secret");
    }
}
