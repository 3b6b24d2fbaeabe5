package com.elberen.blazesv.api.client.config;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Connection settings of an API client: the host and its credentials, retries, TLS, pool, timeouts
 * and proxy. A retry count of -1 retries without limit.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class BlazeSvClientConfig {
  private String hostUrl;
  private String apiKey;
  private String secretKey;
  private boolean authWithHeaders;
  private int retryCount;
  private int retryIntervalMilliseconds;
  private boolean verifySsl;
  private String caBundle;
  private int poolMaxPerRoute;
  private int poolMaxTotal;
  private int connectionRequestTimeout;
  private int connectTimeout;
  private int socketTimeout;
  private String customOriginHeaderValue;
  private String proxyProtocol;
  private String proxyHost;
  private int proxyPort;
  private String proxyUser;
  private String proxyPassword;
  private String nonProxyHosts;
}
