/*
 * Builds a small Spring context from an in-memory property map and optional profiles, then checks
 * the converter, configuration, authorization, entry-point and principal beans it yields. Tests
 * sign in by putting a token carrying a BlazeUserPrincipal into SecurityContextHolder, and several
 * ConfigurationService getters answer differently once a private-cloud principal is signed in.
 * Because that holder keeps the authentication per thread by default, the @AfterEach hook wipes it
 * so one test's sign-in never reaches the next. Every test builds its own fresh context.
 */
package com.elberen.blazesv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazect.security.BlazeUserPrincipal;
import com.elberen.blazect.security.SecurityUtils;
import com.elberen.blazesv.config.ConverterConfig;
import com.elberen.blazesv.dsl.converter.DslConverter;
import com.elberen.blazesv.dsl.converter.DslConverter.ConversionType;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.security.BlazeAuthenticationEntryPoint;
import com.elberen.blazesv.security.BlazeAuthorizationImpl;
import com.elberen.blazesv.service.BlazeUserPrincipalService;
import com.elberen.blazesv.service.ConfigurationService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/** The common components as a Spring context builds them. */
class SpringComponentsTest {

    /**
     * Shared property map whose values the assertions below are derived from, so changing one
     * entry means updating the matching expectation; Map.of rejects duplicate keys and null
     * values.
     */
    private static final Map<String, Object> PROPERTIES = Map.of(
            "blazesv.hostname", "https://sv.example.com/",
            "blazesv.port", "8443",
            "server.port", "9000",
            "BZA_URL", "https://app.bzm.example.com",
            "blazesv.security.cors.additional.domains", "https://a.example,https://b.example",
            "blazesv.account.whitelist", "3,4",
            "blazesv.crane.ships[0].apiKey.id", "key-id",
            "blazesv.crane.ships[0].apiKey.secret", "key-secret",
            "blazesv.api.urls", "/api/v1/**,/api/v2/**");

    @AfterEach
    void clearSecurityContext() {
        // Without this, a principal signed in by one test would still be current in the next test
        // run on the same thread, and getters that read the security context would change their
        // answers.
        SecurityContextHolder.clearContext();
    }

    /**
     * Registers the four component classes and refreshes; the property source and profiles must be
     * in place before refresh, because beans are created and their properties resolved during it.
     */
    private static AnnotationConfigApplicationContext context(Map<String, Object> properties, String... profiles) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives the map top precedence, so a system property or environment variable of
        // the same name, such as BZA_URL, on the test machine cannot change the results.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        // With no profiles passed, this sets an empty active set and Spring falls back to its
        // default profile.
        context.getEnvironment().setActiveProfiles(profiles);
        context.register(ConverterConfig.class, ConfigurationService.class, BlazeAuthorizationImpl.class,
                BlazeUserPrincipalService.class);
        context.refresh();
        return context;
    }

    private static ConfigurationService configuration(Map<String, Object> properties, String... profiles) {
        return context(properties, profiles).getBean(ConfigurationService.class);
    }

    /**
     * The helper's parameter order differs from the constructor's, which takes whiteListed, admin
     * and then privateCloud. A null workspaces map gives details with no Workspaces object at all,
     * which the last authorization case relies on.
     */
    private static BlazeUserPrincipal principal(boolean privateCloud, boolean whiteListed, boolean admin, Map<Long, String> workspaces) {
        BlazeUserPrincipal.Details details = new BlazeUserPrincipal.Details(
                new BlazeUserPrincipal.Account(3L, "https://app.bzm.example.com/"),
                workspaces == null ? null : new BlazeUserPrincipal.Workspaces(workspaces));
        return new BlazeUserPrincipal(details, whiteListed, admin, privateCloud);
    }

    private static Authentication signIn(BlazeUserPrincipal principal) {
        // The three-argument token is created already authenticated, with null credentials and no
        // authorities; it is returned so a test can later mark it unauthenticated.
        Authentication authentication = new UsernamePasswordAuthenticationToken(principal, null, Collections.emptyList());
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }

    @Test
    void converterBeansConvertWithTheirOwnTarget() {
        AnnotationConfigApplicationContext context = context(PROPERTIES);
        byte[] mapping = "{\"request\":{\"method\":\"GET\",\"url\":\"/ping\"},\"response\":{\"status\":200,\"body\":\"pong\"}}"
                .getBytes(StandardCharsets.UTF_8);

        // Several DslConverter beans exist, so each is picked by its qualifier name rather than by
        // type alone.
        GenericDsl fromPublic = BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getBeanFactory(), DslConverter.class,
                "publicCloudConverter").convertDsl(mapping, "m.json", ConversionType.SIMPLE).get(0);
        GenericDsl fromPrivate = BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getBeanFactory(), DslConverter.class,
                "privateCloudConverter").convertDsl(mapping, "m.json", ConversionType.SIMPLE).get(0);

        // The same mapping gives the public-cloud converter a localhost host, while the
        // private-cloud one leaves the host empty; the path is taken from the mapping's url in
        // both.
        assertEquals("http://localhost", fromPublic.getRequestDsl().getHost());
        assertEquals("/ping", fromPublic.getRequestDsl().getPath());
        assertEquals("", fromPrivate.getRequestDsl().getHost());
    }

    @Test
    void configurationValuesComeFromProperties() {
        ConfigurationService configuration = configuration(PROPERTIES);

        // Expected order: the additional CORS domains, then the hostname with its trailing slash
        // removed, then BZA_URL, then localhost.
        assertArrayEquals(new String[] {"https://a.example", "https://b.example", "https://sv.example.com",
                "https://app.bzm.example.com", "http://localhost"}, configuration.getCorsDomains());
        assertArrayEquals(new String[] {"/api/v1/**", "/api/v2/**"}, configuration.getApiUrls());
        // Only the first of the two API URL patterns is expected among the secured ones.
        assertArrayEquals(new String[] {"/api/v1/**"}, configuration.getSecuredUrls());
        assertEquals(List.of(3L, 4L), configuration.getAccountIdWhiteList());
        assertEquals("key-id", configuration.getDefaultCraneApiKeyId());
        assertEquals("key-secret", configuration.getDefaultCraneApiKeySecret());
        // Built from the hostname without its trailing slash, a colon, blazesv.port (8443) and a
        // closing slash, while no principal is signed in.
        assertEquals("https://sv.example.com:8443/", configuration.getAssetCatalogUrl());
        // The hostname's domain with its first label and the scheme dropped.
        assertEquals("example.com", configuration.getCsrfCookieTokenDomain());

        // Once a private-cloud principal is current, the asset catalog URL becomes BZA_URL plus
        // "/mock/" and the app URL is BZA_URL, so these getters read the security context on each
        // call.
        signIn(principal(true, false, false, Map.of()));
        assertEquals("https://app.bzm.example.com/mock/", configuration.getAssetCatalogUrl());
        assertEquals("https://app.bzm.example.com", configuration.getLordaVoAppUrl());
    }

    @Test
    void configurationInTheDevProfileAndWithDefaults() {
        ConfigurationService dev = configuration(PROPERTIES, "dev");
        // In the dev profile the asset catalog points at localhost on server.port (9000) instead
        // of the hostname and blazesv.port, and no CSRF cookie domain is set.
        assertEquals("http://localhost:9000/", dev.getAssetCatalogUrl());
        assertNull(dev.getCsrfCookieTokenDomain());
        signIn(principal(true, false, false, Map.of()));
        assertEquals("http://localhost/mock/", dev.getAssetCatalogUrl());
        assertEquals("http://localhost", dev.getLordaVoAppUrl());
        // Signs out so the defaults context below starts with no principal.
        SecurityContextHolder.clearContext();

        // Only BZA_URL is given, so the values below are the components' own defaults: whitelist
        // of account 1, port 8080, a localhost app host and no cookie domain.
        ConfigurationService defaults = configuration(Map.of("BZA_URL", "https://bzm.example"));
        assertEquals(List.of(1L), defaults.getAccountIdWhiteList());
        assertEquals(8080, defaults.getAssetCatalogPort());
        assertEquals("http://localhost", defaults.getAppHost());
        assertNull(defaults.getCsrfCookieTokenDomain());
        // With nobody signed in, the app URL getter throws instead of returning a value.
        assertThrows(AuthenticationCredentialsNotFoundException.class, defaults::getLordaVoAppUrl);
    }

    @Test
    void authorizationChecksTheWorkspace() {
        BlazeAuthorizationImpl authorization = context(PROPERTIES).getBean(BlazeAuthorizationImpl.class);
        // The request is built but the assertions turn only on the authentication and the
        // workspace id argument.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/workspaces/10");

        Authentication user = signIn(principal(false, false, false, Map.of(10L, "main")));
        assertTrue(authorization.check(user, "10", request));
        assertFalse(authorization.check(user, "11", request));
        // The id text is compared as given, so a leading space is enough to fail.
        assertFalse(authorization.check(user, " 10", request));
        assertFalse(authorization.check(user, null, request));
        assertFalse(authorization.check(null, "10", request));

        // A token marked unauthenticated is refused even for a workspace its principal belongs to.
        user.setAuthenticated(false);
        assertFalse(authorization.check(user, "10", request));

        // A whitelisted principal, and below an admin one, passes for workspace 11, which it is
        // not a member of.
        assertTrue(authorization.check(signIn(principal(false, true, false, Map.of(10L, "main"))), "11", request));
        assertTrue(authorization.check(signIn(principal(false, false, true, Map.of(10L, "main"))), "11", request));
        // With no workspace details, a principal that is both whitelisted and admin is still
        // refused.
        assertFalse(authorization.check(signIn(principal(false, true, true, null)), "10", request));
    }

    @Test
    void entryPointWritesAJson401ForApiUrlsOnly() throws Exception {
        ConfigurationService configuration = configuration(PROPERTIES);
        // The boolean passed to SecurityUtils decides what happens for non-API requests, compared
        // in the two halves of this test.
        BlazeAuthenticationEntryPoint redirecting = new BlazeAuthenticationEntryPoint(new SecurityUtils(configuration, true));
        // The entry point is built by hand rather than by the context, so its initialisation check
        // must be called explicitly; a null SecurityUtils makes it throw IllegalArgumentException.
        redirecting.afterPropertiesSet();

        MockHttpServletRequest api = new MockHttpServletRequest("GET", "/api/v2/services");
        // The mock constructor sets only the request URI, so the servlet path is set to the same
        // value for the API URL match.
        api.setServletPath("/api/v2/services");
        MockHttpServletResponse apiResponse = new MockHttpServletResponse();
        // This path matches the second API pattern, which is not among the secured URLs, so the
        // 401 JSON answer follows the API URL list.
        redirecting.commence(api, apiResponse, new BadCredentialsException("wrong key"));

        assertEquals(401, apiResponse.getStatus());
        assertEquals("Basic realm=\"API\"", apiResponse.getHeader("WWW-Authenticate"));
        // JSON envelope: apiVersion 1, null result, and an error made of the status code, its
        // reason phrase, " - " and the exception message.
        assertEquals("{\"apiVersion\":1,\"result\":null,\"error\":\"401 Bad credentials - wrong key\"}",
                apiResponse.getContentAsString());

        MockHttpServletRequest page = new MockHttpServletRequest("GET", "/app/home");
        page.setServletPath("/app/home");
        MockHttpServletResponse pageResponse = new MockHttpServletResponse();
        redirecting.commence(page, pageResponse, new BadCredentialsException("wrong key"));
        // The response is left untouched: 200 is the mock's default status and the body stays
        // empty.
        assertEquals(200, pageResponse.getStatus());
        assertEquals("", pageResponse.getContentAsString());

        BlazeAuthenticationEntryPoint notRedirecting = new BlazeAuthenticationEntryPoint(new SecurityUtils(configuration, false));
        notRedirecting.afterPropertiesSet();
        MockHttpServletResponse notRedirected = new MockHttpServletResponse();
        notRedirecting.commence(page, notRedirected, new BadCredentialsException("wrong key"));
        // With the flag false, the same non-API page receives a 401.
        assertEquals(401, notRedirected.getStatus());

        assertThrows(IllegalArgumentException.class, () -> new BlazeAuthenticationEntryPoint(null).afterPropertiesSet());
    }

    @Test
    void principalServiceFindsTheCurrentPrincipal() {
        BlazeUserPrincipalService service = context(PROPERTIES).getBean(BlazeUserPrincipalService.class);
        // With no authentication present, getCurrent is empty and getCurrentOrFail throws.
        assertTrue(service.getCurrent().isEmpty());
        assertThrows(AuthenticationCredentialsNotFoundException.class, service::getCurrentOrFail);

        BlazeUserPrincipal principal = principal(false, false, false, Map.of(1L, "one"));
        signIn(principal);
        // The principal returned is the one inside the current token.
        assertEquals(principal, service.getCurrent().get());
        assertEquals(principal, service.getCurrentOrFail());
    }
}
