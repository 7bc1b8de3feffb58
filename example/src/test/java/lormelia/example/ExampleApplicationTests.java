/*
 * Drives the example application through MockMvc to check the whole email sign-in flow. A test
 * posts an address, captures the link the mocked sender receives, opens that link from another
 * session, and then checks that the first session has become a user. The mocked Clock lets a test
 * move time forward so a remember-me cookie expires. The shared properties bean is changed and
 * restored within one test. The helpers must get the session that posted the address, since only
 * that session becomes a user when the link is opened.
 */
package lormelia.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;

import javax.servlet.http.Cookie;

import lormelia.security.email.EmailSecurityAccessDeniedHandler;
import lormelia.security.email.EmailSecurityEmailSender;
import lormelia.security.email.configuration.EmailSecurityProperties;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Each job of Email-based security, through the example application.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTests {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private EmailSecurityAccessDeniedHandler accessDeniedHandler;

    @Autowired
    private EmailSecurityProperties properties;

    /**
     * Replaces the logging sender so each test can capture its link. The mock is reset after each
     * test, so verify counts never carry over.
     */
    @MockBean
    private EmailSecurityEmailSender emailSender;

    /**
     * Mocked, so millis() returns 0 unless a test stubs it. One test moves it fifteen days on to
     * see a cookie refused.
     */
    @MockBean
    private Clock clock;

    /**
     * Posts the address with the remember-me choice and expects the redirect to the acknowledgment
     * page. It returns the link passed to the sender, and verify fails if that address was sent
     * more than one link in the same test.
     */
    private String postAddress(MockHttpSession session, String emailAddress, boolean rememberMe) throws Exception {
        mvc.perform(post("/login.html").session(session).param("email", emailAddress).param("remember-me", String.valueOf(rememberMe)))
                .andExpect(redirectedUrl("/acknowledgment.html"));

        ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
        verify(emailSender).send(eq(emailAddress), url.capture());

        return url.getValue();
    }

    /**
     * Opens the link in a brand-new session, which shows that only the secret matters. It then
     * revisits the acknowledgment page with the posting session, and that response shows whether
     * the session became a user.
     */
    private MvcResult becomeUser(MockHttpSession session, String emailAddress, boolean rememberMe) throws Exception {
        String url = postAddress(session, emailAddress, rememberMe);

        mvc.perform(get(url).session(new MockHttpSession())).andExpect(redirectedUrl("/acknowledgment.html"));

        return mvc.perform(get("/acknowledgment.html").session(session)).andReturn();
    }

    @Test
    void signingInWithAnAddressSendsALink() throws Exception {
        // A value not shaped like an email address and a post with no address are both refused
        // with 401, and no link is sent.
        mvc.perform(post("/login.html").param("email", "not-an-email")).andExpect(status().isUnauthorized());
        mvc.perform(post("/login.html")).andExpect(status().isUnauthorized());
        verifyNoInteractions(emailSender);

        // The link joins the configured server name and port with the secret path. The secret has
        // the shape of a UUID: 8 hex digits, then 27 hex digits and dashes, 36 characters in all.
        assertThat(postAddress(new MockHttpSession(), "ann@example.org", false))
                .matches("http://localhost:8080/secret\\?secret=[0-9a-f]{8}-[0-9a-f-]{27}");
    }

    @Test
    void openingTheLinkAcceptsOnlyAKnownSecret() throws Exception {
        String url = postAddress(new MockHttpSession(), "ann@example.org", false);

        // An unknown secret is refused, while the real one is accepted even from a request with no
        // session.
        mvc.perform(get("/secret").param("secret", "nope")).andExpect(status().isUnauthorized());
        mvc.perform(get(url)).andExpect(redirectedUrl("/acknowledgment.html"));
    }

    @Test
    void sessionBecomesUserOnceItsLinkIsOpenedElsewhere() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Before any address is posted, a protected page sends the session to the form.
        mvc.perform(get("/index.html").session(session)).andExpect(redirectedUrl("http://localhost/login.html"));

        MvcResult result = becomeUser(session, "ann@example.org", true);

        // Once the link has been opened, the acknowledgment page forwards the session to the page
        // it first asked for. A remember-me cookie is set only when remember-me was true, so bob,
        // who posted false, gets none.
        assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("http://localhost/index.html");
        assertThat(result.getResponse().getCookie("remember-me")).isNotNull();
        mvc.perform(get("/index.html").session(session)).andExpect(status().isOk());
        assertThat(becomeUser(new MockHttpSession(), "bob@example.org", false).getResponse().getCookie("remember-me")).isNull();
    }

    @Test
    void rememberMeCookieSignsInOnlyWhileValid() throws Exception {
        Cookie cookie = becomeUser(new MockHttpSession(), "ann@example.org", true).getResponse().getCookie("remember-me");
        String value = new String(Base64.getDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8);
        // Flips the last character of the decoded value so the forged cookie differs by one
        // character. For example, a value ending in 0 ends in 1, and one ending in 5 ends in 0.
        String changed = value.substring(0, value.length() - 1) + (value.endsWith("0") ? "1" : "0");
        Cookie forged = new Cookie("remember-me", Base64.getEncoder().encodeToString(changed.getBytes(StandardCharsets.UTF_8)));

        mvc.perform(get("/index.html").cookie(cookie)).andExpect(status().isOk());
        MvcResult refused = mvc.perform(get("/index.html").cookie(forged)).andExpect(redirectedUrl("http://localhost/login.html")).andReturn();
        // The refused cookie is cleared in the response with a max age of zero.
        assertThat(refused.getResponse().getCookie("remember-me").getMaxAge()).isZero();

        // Fifteen days after the epoch, the real cookie no longer signs in, so its lifetime is
        // shorter than that.
        given(clock.millis()).willReturn(Duration.ofDays(15).toMillis());
        mvc.perform(get("/index.html").cookie(cookie)).andExpect(redirectedUrl("http://localhost/login.html"));
    }

    @Test
    void accessDeniedSendsOnlyEmailKnownSessionsToAcknowledgment() throws Exception {
        MockHttpSession session = new MockHttpSession();
        postAddress(session, "ann@example.org", false);

        // A session that has only posted its address lacks USER, so the handler sends it to the
        // acknowledgment page rather than to the form.
        mvc.perform(get("/index.html").session(session)).andExpect(redirectedUrl("/acknowledgment.html"));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // A request with no email-known session gets a plain 403 from the same handler.
        accessDeniedHandler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("denied"));
        assertThat(response.getStatus()).isEqualTo(403);
    }

    @Test
    void predictableSecretIsTheAddress() throws Exception {
        // The properties bean is one shared instance, so the finally block restores the setting
        // for the other tests.
        properties.setPredictableSecrets(true);

        try {
            // With predictable secrets, the secret in the link is the address itself.
            assertThat(postAddress(new MockHttpSession(), "ann@example.org", false)).isEqualTo("http://localhost:8080/secret?secret=ann@example.org");
        } finally {
            properties.setPredictableSecrets(false);
        }
    }
}
