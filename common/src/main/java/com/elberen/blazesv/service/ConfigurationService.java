/*
 * Exposes deployment settings read from Spring properties with defaults, and derives URLs from
 * them depending on the dev profile and on whether the current request is private-cloud. Some
 * derived URLs read the current BlazeUserPrincipal, so on those paths they need an authenticated
 * request context. The CSRF cookie domain comes from the host of the configured base URL.
 */
package com.elberen.blazesv.service;

import com.elberen.blazect.configurations.ApplicationConfiguration;
import com.elberen.blazect.logging.BlazeLogger;
import com.elberen.blazect.logging.BlazeLoggerFactory;
import com.elberen.blazect.security.BlazeUserPrincipal;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationService implements ApplicationConfiguration {

  @SuppressWarnings("WeakerAccess")
  private static BlazeLogger logger = BlazeLoggerFactory.getLogger(ConfigurationService.class);

  /**
   * The greedy prefix leaves the last two dot-separated labels in group 1, so app.example.com
   * yields example.com, while a host with a single dot, such as example.com, does not match at
   * all.
   */
  private static final Pattern DOMAIN_PATTERN = Pattern.compile("^.*\\.(.+\\..+)");

  @Autowired
  private Environment env;

  @Value("${MIXPANEL_TOKEN:MIXPANEL_TOKEN_PLACEHOLDER}")
  private String mixpanelToken;

  @Value("${BZA_URL:https://bzm-qa.example}")
  private String lordaVoBaseUrl;

  @Value("${blazesv.hostname:http://localhost}")
  private String assetCatalogHost;

  /**
   * Falls back to server.port, and then to 8080, when blazesv.port is unset.
   */
  @Value("${blazesv.port:${server.port:8080}}")
  private Integer assetCatalogPort;

  @Value("${server.port:8080}")
  private Integer serverPort;

  @Value("${blazesv.security.cors.additional.domains:''}")
  private String[] corsDomains;

  @Value("${blazesv.crane.ships[0].apiKey.id:''}")
  private String defaultCraneApiKeyId;

  @Value("${blazesv.crane.ships[0].apiKey.secret:''}")
  private String defaultCraneApiKeySecret;

  /**
   * SpEL splits the comma-separated property and Spring converts each piece to a Long, so a
   * non-numeric entry makes bean creation fail.
   */
  @Value("#{'${blazesv.account.whitelist:1}'.split(',')}")
  private List<Long> accountIdWhiteList;

  @Value("${blazesv.api.urls:/api/v1/**}")
  private String[] apiUrls;

  @Value("${blazesv.secured.urls:/api/v1/**}")
  private String[] securedUrls;

  private Profiles devProfile = Profiles.of("dev");

  private boolean isDevProfile() {
    return env.acceptsProfiles(devProfile);
  }

  /**
   * ArrayUtils.addAll returns a new array of the configured domains followed by the app host, the
   * base URL and localhost, leaving the injected array unchanged.
   */
  public String[] getCorsDomains() {
    return ArrayUtils.addAll(
        corsDomains, getAppHost(), getLordaVoBaseUrl(), "http://localhost");
  }

  public String getMixPanelToken() {
    return mixpanelToken;
  }

  public String[] getApiUrls() {
    return apiUrls;
  }

  public String[] getSecuredUrls() {
    return securedUrls;
  }

  public String getDefaultCraneApiKeyId() {
    return defaultCraneApiKeyId;
  }

  @Override
  public String getDefaultCraneApiKeySecret() {
    return defaultCraneApiKeySecret;
  }

  @Override
  public List<Long> getAccountIdWhiteList() {
    return accountIdWhiteList;
  }

  public Integer getAssetCatalogPort() {
    return assetCatalogPort;
  }

  public String getAssetCatalogUrl() {
    if (BlazeUserPrincipal.isPrivateCloudRequest()) {
      if (isDevProfile()) {
        return "http://localhost/mock/";
      }
      // This path needs an authenticated principal, because getLordaVoAppUrl uses
      // getCurrentOrFail.
      return getLordaVoAppUrl() + "/mock/";
    }
    if (isDevProfile()) {
      return "http://localhost:" + serverPort + '/';
    }
    return String.format("%s:%s/", getAppHost(), getAssetCatalogPort());
  }

  public int getRetryMaxAttempts() {
    return 0;
  }

  public String getLordaVoBaseUrl() {
    return lordaVoBaseUrl;
  }

  @Override
  public String getAppHost() {
    return sanitizeHostname(assetCatalogHost);
  }

  /**
   * @return the BzmAppUrl of the principal user. Only available once the user is in an
   * authenticated context, since the principal is obtained via getCurrentOrFail
   */
  public String getLordaVoAppUrl() {
    // This check runs before the principal lookup, so dev private-cloud calls return without
    // reaching getCurrentOrFail.
    if (isDevProfile() && BlazeUserPrincipal.isPrivateCloudRequest()) {
      return "http://localhost";
    }
    return sanitizeHostname(
        BlazeUserPrincipal.getCurrentOrFail().getDetails().getAccount().getBzmAppUrl());
  }

  public String sanitizeHostname(String url) {
    return StringUtils.removeEnd(url, "/");
  }

  public String getCsrfCookieTokenDomain() {
    // Only the host part of the base URL is matched, so scheme, port and path never reach the
    // cookie domain.
    String bzaHost = URI.create(getLordaVoBaseUrl()).getHost();
    Matcher domainMatcher = DOMAIN_PATTERN.matcher(bzaHost);

    if (isDevProfile()) {
      logger.info("Dev env detected - skip setting the CSRF cookie token domain");
      return null;
    }

    // Null is returned both in dev and when the host has fewer than two dots.
    if (!domainMatcher.matches()) {
      logger.error(
          "Unable to determine domain for CSRF cookie token - BZA host {} is not a valid domain name",
          bzaHost);
      return null;
    }

    String cookieDomain = domainMatcher.group(1);
    logger.info("CSRF cookie set to use domain - {}", cookieDomain);
    return cookieDomain;
  }
}
