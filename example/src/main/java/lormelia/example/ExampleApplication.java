/*
 * Boots a Spring application whose web security is built from the email sign-in beans found by
 * scanning the lormelia package. A filter placed ahead of the username-password filter handles the
 * address form and the secret link, unauthenticated requests are redirected to the form, and
 * denied ones go to the email access-denied handler. The form, the acknowledgment page and /error
 * are open to anyone, and every other request needs the USER role.
 */
package lormelia.example;

import lormelia.security.email.EmailSecurityAccessDeniedHandler;
import lormelia.security.email.EmailSecurityEmailSender;
import lormelia.security.email.EmailSecurityFilter;
import lormelia.security.email.configuration.EmailSecurityProperties;
import lormelia.security.email.rememberMe.EmailSecurityRememberMeServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * An application signing its users in by email address. Its email sender only logs the link: it stands in for a mail server.
 */
@SpringBootApplication(scanBasePackages = "lormelia")
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Autowired
    private EmailSecurityProperties properties;

    @Autowired
    private EmailSecurityFilter emailSecurityFilter;

    @Autowired
    private EmailSecurityAccessDeniedHandler accessDeniedHandler;

    @Autowired
    private EmailSecurityRememberMeServices rememberMeServices;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public static EmailSecurityEmailSender emailSender() {
        // Because the method is static, Spring can create this bean without first creating and
        // injecting this configuration class. The lambda receives the address and the full link,
        // and only logs them.
        return (emailAddress, url) -> log.info("Link for {}: {}", emailAddress, url);
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Paths come from the email-security.* properties. The form path is both the login entry
        // point and a permitted URL, so a redirected request can reach it.
        EmailSecurityProperties.Paths paths = properties.getPaths();

        // Placed before UsernamePasswordAuthenticationFilter, so the email filter sees the form
        // post and the secret link before any standard login processing.
        http.addFilterBefore(emailSecurityFilter, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling()
                .authenticationEntryPoint(new LoginUrlAuthenticationEntryPoint(paths.getForm()))
                .accessDeniedHandler(accessDeniedHandler)
                .and()
                .rememberMe()
                .rememberMeServices(rememberMeServices)
                .and()
                .authorizeRequests()
                .antMatchers(paths.getForm(), paths.getAcknowledgment(), "/error").permitAll()
                .anyRequest().hasRole("USER")
                .and()
                .csrf().disable();

        return http.build();
    }
}
