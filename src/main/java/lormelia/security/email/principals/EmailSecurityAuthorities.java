/*
 * Defines the pending-user and full-user authorities. Only USER carries the ROLE_ prefix, so
 * hasRole checks match it, while EMAIL_KNOWN needs a plain authority check.
 */
package lormelia.security.email.principals;

import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class EmailSecurityAuthorities {

    public static final String EMAIL_KNOWN_ROLE = "EMAIL_KNOWN";
    public static final String USER_ROLE = "ROLE_USER";

    public static final SimpleGrantedAuthority EMAIL_KNOWN = new SimpleGrantedAuthority(EMAIL_KNOWN_ROLE);
    public static final SimpleGrantedAuthority USER = new SimpleGrantedAuthority(USER_ROLE);
}
