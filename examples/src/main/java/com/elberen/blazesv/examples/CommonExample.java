/*
 * Exercises the shared components without a server, in a Spring context built from three classes.
 * It asks two converter beans, picked by qualifier, to convert the same WireMock mapping and
 * prints the host and path each one produces. It prints values read from ConfigurationService. It
 * then places a principal with one workspace in the security context and asks
 * BlazeAuthorizationImpl about two workspace ids.
 */
package com.elberen.blazesv.examples;

import com.elberen.blazect.security.BlazeUserPrincipal;
import com.elberen.blazesv.config.ConverterConfig;
import com.elberen.blazesv.dsl.converter.DslConverter;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.security.BlazeAuthorizationImpl;
import com.elberen.blazesv.service.ConfigurationService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts a Spring context with the common components, converts a WireMock mapping with both converter beans,
 * prints configuration values and runs an authorization check.
 */
public class CommonExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it its beans, when main leaves the
        // block.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                ConverterConfig.class, ConfigurationService.class, BlazeAuthorizationImpl.class)) {
            byte[] mapping = "{\"request\":{\"method\":\"GET\",\"url\":\"/ping\"},\"response\":{\"status\":200,\"body\":\"pong\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            for (String name : Arrays.asList("publicCloudConverter", "privateCloudConverter")) {
                // Looks the converter up by qualifier; a name with no matching DslConverter bean
                // makes Spring throw NoSuchBeanDefinitionException.
                DslConverter converter = BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getBeanFactory(), DslConverter.class, name);
                // One mapping yields a list, and only its first transaction is read.
                GenericDsl dsl = converter.convertDsl(mapping, "mapping.json", DslConverter.ConversionType.SIMPLE).get(0);
                // The same input goes through both converters, so differences in the printed host
                // or path come from the converter alone.
                System.out.println(name + ": host '" + dsl.getRequestDsl().getHost() + "', path '" + dsl.getRequestDsl().getPath() + "'");
            }

            ConfigurationService configuration = context.getBean(ConfigurationService.class);
            System.out.println("CORS domains: " + Arrays.toString(configuration.getCorsDomains()));
            System.out.println("Asset catalog URL: " + configuration.getAssetCatalogUrl());
            System.out.println("CSRF cookie domain: " + configuration.getCsrfCookieTokenDomain());
            System.out.println("Account whitelist: " + configuration.getAccountIdWhiteList());

            // The account is null and only workspace 10 is listed; the three flags are whitelist,
            // admin and private cloud, all false.
            BlazeUserPrincipal principal = new BlazeUserPrincipal(new BlazeUserPrincipal.Details(null,
                    new BlazeUserPrincipal.Workspaces(Map.of(10L, "main"))), false, false, false);
            Authentication authentication = new UsernamePasswordAuthenticationToken(principal, null, Collections.emptyList());
            // Places the authentication in the thread's security context, which is where
            // BlazeUserPrincipal.getCurrent reads it.
            SecurityContextHolder.getContext().setAuthentication(authentication);
            BlazeAuthorizationImpl authorization = context.getBean(BlazeAuthorizationImpl.class);
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/workspaces/10");
            System.out.println("Workspace 10 allowed: " + authorization.check(authentication, "10", request));
            // The only change from the previous call is the workspace id: 10 is in the principal's
            // map and 11 is not.
            System.out.println("Workspace 11 allowed: " + authorization.check(authentication, "11", request));
        }
    }
}
