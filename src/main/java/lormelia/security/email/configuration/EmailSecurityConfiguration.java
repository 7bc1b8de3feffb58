package lormelia.security.email.configuration;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans of Email-based security that are not components of their own.
 */
@Configuration
public class EmailSecurityConfiguration {

    @Bean
    public Clock clock() {
        return Clock.systemDefaultZone();
    }
}
