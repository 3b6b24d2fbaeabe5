/*
 * Holds proxy, no-proxy, CA bundle and SSL-verification settings and turns them into HTTP client
 * configurations. init reads the HTTP_PROXY, HTTPS_PROXY, NO_PROXY, REQUESTS_CA_BUNDLE and
 * VERIFY_SSL environment variables into the fields and copies the proxy values into JVM-wide
 * system properties. getLordavoProxySettings builds an Apache HttpClient proxy host, route planner
 * and credentials for a target URL. getProxyTcpClient configures a Reactor Netty TcpClient for a
 * target URL. Both pick the HTTPS proxy for https URLs when one is set and otherwise use the HTTP
 * proxy. No-proxy lists are converted twice: to the JVM's wildcard form in init, then to a regex
 * for Netty.
 */
package com.elberen.blazesv.api.client.config;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.api.client.utils.BlazeSvProxyRoutePlanner;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.springframework.util.StringUtils;

import reactor.netty.tcp.TcpClient;
import reactor.netty.transport.ProxyProvider;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProxyConfig {

  private static final SimpleBlazeLogger log = SimpleBlazeLoggerFactory.getLogger(ProxyConfig.class);
  protected static final String HTTP = "http";
  protected static final String HTTPS = "https";

  /**
   * Shared by both proxies; when HTTP_PROXY and HTTPS_PROXY are both set, init leaves the HTTPS
   * URI's scheme here.
   */
  protected String proxyScheme;
  protected String httpProxyHost;
  protected Integer httpProxyPort = 80;

  protected String httpsProxyHost;
  protected Integer httpsProxyPort = 80;

  /**
   * One credential pair serves both proxies; init's second setAuth call, for HTTPS, overwrites
   * what the HTTP proxy URI supplied, and clears it to null if the HTTPS URI has no user info.
   */
  protected String proxyUser;
  protected String proxyPassword;

  /**
   * After init this holds the output of buildNonProxyHostsJvmPropValue, which getTcpClient
   * converts further into a regex.
   */
  protected String nonProxyHosts;

  protected String requestCaBundle;
  protected boolean verifySsl = true;

  private HttpHost proxyHost;

  /**
   * An https URL uses the HTTPS proxy if one is set; any other URL, or an https URL with no HTTPS
   * proxy, falls back to the HTTP proxy, and a malformed URL counts as http. With no proxy host at
   * all, only the SSL, CA bundle and no-proxy settings are filled.
   */
  public LordavoProxySettings getLordavoProxySettings(String url) {
    String protocol = HTTP;
    LordavoProxySettings lordavoProxySettings = new LordavoProxySettings();
    lordavoProxySettings.setVerifySsl(verifySsl);
    lordavoProxySettings.setRequestCaBundle(requestCaBundle);
    lordavoProxySettings.setNonProxyHosts(nonProxyHosts);
    try {
      URL endpointUrl = new URL(url);
      protocol = endpointUrl.getProtocol();
    } catch (MalformedURLException ignore) {
      log.error("Error finding protocol, defaulting it as HTTP");
    }

    HttpHost httpProxy = null;
    if (HTTPS.equalsIgnoreCase(protocol) && httpsProxyHost != null) {
      httpProxy = new HttpHost(httpsProxyHost, httpsProxyPort, proxyScheme);
    } else if (httpProxyHost != null) {
      httpProxy = new HttpHost(httpProxyHost, httpProxyPort, proxyScheme);
    }
    if (httpProxy != null) {
      lordavoProxySettings.setLordavoProxyRoutePlanner(new BlazeSvProxyRoutePlanner(httpProxy, nonProxyHosts));
      lordavoProxySettings.setProxy(httpProxy);
      // The password may be null here when the URI had a user but no password.
      if (proxyUser != null) {

        Credentials credentials = new UsernamePasswordCredentials(proxyUser, proxyPassword);
        // The credentials are bound to the chosen proxy's host and port only.
        AuthScope authscope = new AuthScope(httpProxy.getHostName(), httpProxy.getPort());
        CredentialsProvider credPro = new BasicCredentialsProvider();
        credPro.setCredentials(authscope, credentials);

        lordavoProxySettings.setCredentialsProvider(credPro);
      }
    }
    return lordavoProxySettings;

  }

  /**
   * Call this before the two builders if environment settings should apply. An entry that is not a
   * valid URI throws URISyntaxException, and the steps already done stay applied.
   */
  public void init() throws URISyntaxException {
    // An explicit setting of java.net.useSystemProxies, including false, is left alone.
    if (System.getProperty("java.net.useSystemProxies") == null) {
      System.setProperty("java.net.useSystemProxies", "true");
    }
    String HTTP_PROXY = System.getenv("HTTP_PROXY");
    if (!StringUtils.isEmpty(HTTP_PROXY)) {
      URI httpProxyUri = new URI(HTTP_PROXY);
      // A value with no host is ignored entirely, e.g. a bare proxy:8080, which parses with scheme
      // proxy and no host.
      if (httpProxyUri.getHost() != null) {
        System.setProperty("http.proxyHost", httpProxyUri.getHost());
        setHttpProxyHost(httpProxyUri.getHost());
        setProxyScheme(httpProxyUri.getScheme());
        System.setProperty("http.proxySet", "true");
        // getPort returns -1 when the URI has no port, so the default of 80 stays.
        if (httpProxyUri.getPort() != -1) {
          setHttpProxyPort(httpProxyUri.getPort());
          System.setProperty("http.proxyPort", String.valueOf(httpProxyUri.getPort()));
        }
        setAuth(httpProxyUri);
        // Logged without the user info so that proxy credentials stay out of the log
        log.info("Setting HTTP proxy to {}://{}:{}", httpProxyUri.getScheme(), httpProxyUri.getHost(),
            httpProxyUri.getPort());
      }
    }
    String HTTPS_PROXY = System.getenv("HTTPS_PROXY");
    if (!StringUtils.isEmpty(HTTPS_PROXY)) {
      URI httpsProxyUri = new URI(HTTPS_PROXY);
      if (httpsProxyUri.getHost() != null) {
        System.setProperty("https.proxyHost", httpsProxyUri.getHost());
        setHttpsProxyHost(httpsProxyUri.getHost());
        setProxyScheme(httpsProxyUri.getScheme());
        System.setProperty("http.proxySet", "true");
        if (httpsProxyUri.getPort() != -1) {
          setHttpsProxyPort(httpsProxyUri.getPort());
          System.setProperty("https.proxyPort", String.valueOf(httpsProxyUri.getPort()));
        }
        setAuth(httpsProxyUri);
        // Logged without the user info so that proxy credentials stay out of the log
        log.info("Setting HTTPS proxy to {}://{}:{}", httpsProxyUri.getScheme(), httpsProxyUri.getHost(),
            httpsProxyUri.getPort());
      }
    }

    String NO_PROXY = System.getenv("NO_PROXY");
    if (!StringUtils.isEmpty(NO_PROXY)) {
      NO_PROXY = buildNonProxyHostsJvmPropValue(NO_PROXY);

      System.setProperty("http.nonProxyHosts", NO_PROXY);
      setNonProxyHosts(NO_PROXY);
      log.info("Setting NO_PROXY hosts to {}", NO_PROXY);
    }

    String REQUESTS_CA_BUNDLE = System.getenv("REQUESTS_CA_BUNDLE");
    if (!StringUtils.isEmpty(REQUESTS_CA_BUNDLE)) {
      setRequestCaBundle(REQUESTS_CA_BUNDLE);
      log.info("Setting Resource CA Bundle to {}", REQUESTS_CA_BUNDLE);
    }

    String VERIFY_SSL = System.getenv("VERIFY_SSL");
    // Only the value false, in any letter case, turns verification off; any other value leaves the
    // current setting.
    if (!StringUtils.isEmpty(VERIFY_SSL) && "false".equalsIgnoreCase(VERIFY_SSL)) {
      setVerifySsl(false);
      log.info("Setting VERIFY_SSL to false");
    }
  }

  /**
   * Splits the user info at the first colon only: admin:pa:ss gives user admin and password pa:ss,
   * :pw gives no user and password pw, and a bare name gives no password.
   */
  private void setAuth(URI uri) {
    String userInfo = uri.getUserInfo();
    if (StringUtils.isEmpty(userInfo)) {
      this.proxyUser = null;
      this.proxyPassword = null;
      return;
    }
    String[] split = userInfo.split(":", 2);
    if (split[0].isEmpty()) {
      this.proxyUser = null;
    } else {
      this.proxyUser = split[0];
    }
    if (split.length > 1 && !split[1].isEmpty()) {
      this.proxyPassword = split[1];
    } else {
      this.proxyPassword = null;
    }
  }

  /**
   * TLS is applied first, then the same scheme-based proxy choice as getLordavoProxySettings. Last
   * come a 10000 ms connect timeout and read and write timeout handlers, added to each connection.
   */
  public TcpClient getProxyTcpClient(TcpClient tcpClient, SslContext sslContext, String url) {
    if (sslContext != null) {

      tcpClient = tcpClient.secure(sslContextSpec -> {
        sslContextSpec.sslContext(sslContext);
      });
    }
    String protocol = HTTP;
    try {
      URL endpointUrl = new URL(url);
      protocol = endpointUrl.getProtocol();
    } catch (MalformedURLException ignore) {
      log.error("Error finding protocol, defaulting it as HTTP");
    }

    if (HTTPS.equalsIgnoreCase(protocol) && httpsProxyHost != null) {
      tcpClient = getTcpClient(tcpClient, httpsProxyHost, httpsProxyPort);
    } else if (httpProxyHost != null) {
      tcpClient = getTcpClient(tcpClient, httpProxyHost, httpProxyPort);
    }

    tcpClient = tcpClient.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
        .doOnConnected(connection -> {
          connection.addHandlerLast(new ReadTimeoutHandler(30000)).addHandlerLast(new WriteTimeoutHandler(30000));
        });

    return tcpClient;
  }

  /**
   * The parameters shadow the fields so the caller can pass either the HTTP or the HTTPS proxy
   * values; the proxy type is always HTTP, whatever proxyScheme holds.
   */
  private TcpClient getTcpClient(TcpClient tcpClient, String httpProxyHost, Integer httpProxyPort) {
    tcpClient = tcpClient.proxy(typeSpec -> {
      ProxyProvider.Builder builder =
          typeSpec.type(ProxyProvider.Proxy.HTTP).host(httpProxyHost).port(httpProxyPort);
      if (nonProxyHosts != null) {
        builder = builder.nonProxyHosts(buildNonProxyHostsRegexPattern(nonProxyHosts));
      }
      if (proxyUser != null) {
        builder = builder.username(proxyUser);
      }
      if (proxyPassword != null) {
        // The function ignores its argument and returns the stored password.
        java.util.function.Function<String, String> reasonFunc = key -> proxyPassword;
        builder.password(reasonFunc);
      }
    });
    return tcpClient;
  }

  public static String buildNonProxyHostsJvmPropValue(String nonProxyHosts) {
    // Split into parts
    if (nonProxyHosts == null || nonProxyHosts.isEmpty()) {
      return null;
    }
    nonProxyHosts = StringUtils.replace(nonProxyHosts, ",", "|"); //Java accepts | as valid separator
    Set<String> parts = new HashSet<>(Arrays.asList(nonProxyHosts.split("\\|")));
    log.info("Split nonProxyHosts {} into {}", nonProxyHosts, parts);

    // Add localhost and 127.0.0.1 (if not already present)
    log.info("Adding localhost and 127.0.0.1 to nonProxyHosts (if not already present");
    parts.add("localhost");
    parts.add("127.0.0.1");

    // A part starting with '.' gets a leading '*', so '.example.com' becomes '*.example.com'
    StringBuilder uniqueRegex = new StringBuilder();
    // The HashSet's iteration order decides the output order, so it may differ from the input
    // order.
    for (String part : parts) {
      part = part.trim();
      log.info("Non-proxy host part - {}", part);
      if (part.isEmpty()) {
        continue;
      }
      if (part.startsWith(".")) {
        part = "*" + part.substring("".length());
      }
      log.info("Parsed non-proxy host part - {}", part);
      if (uniqueRegex.length() > 0) {
        uniqueRegex.append("|");
      }
      uniqueRegex.append(part);
    }
    String nonProxyHostRegex = uniqueRegex.toString();
    log.info("Generated nonProxyHost JVM prop value - {}", nonProxyHostRegex);

    return nonProxyHostRegex;
  }

  public static String buildNonProxyHostsRegexPattern(String nonProxyHosts) {
    // Split into parts
    if (nonProxyHosts == null || nonProxyHosts.isEmpty()) {
      return "";
    }
    Set<String> parts = new HashSet<>(Arrays.asList(nonProxyHosts.split("\\|")));
    log.info("Split nonProxyHosts {} into {}", nonProxyHosts, parts);

    // Add localhost and 127.0.0.1 (if not already present)
    log.info("Adding localhost and 127.0.0.1 to nonProxyHosts (if not already present)");
    parts.add("localhost");
    parts.add("127.0.0.1");

    // Parts starting with '.' or '*.' become '.*\.' followed by the rest of the domain
    StringBuilder uniqueRegex = new StringBuilder();
    for (String part : parts) {
      part = part.trim();
      log.info("Non-proxy host part - {}", part);
      if (part.isEmpty()) {
        continue;
      }
      if (part.startsWith(".")) {
        part = ".*\\" + part;
      } else if (part.startsWith("*.")) {
        part = ".*\\" + part.substring("*".length());
      }
      log.info("Parsed non-proxy host part - {}", part);
      if (uniqueRegex.length() > 0) {
        uniqueRegex.append("|");
      }
      uniqueRegex.append(part);
    }

    log.info("Generated nonProxyHost regex - {}", uniqueRegex);

    return uniqueRegex.toString();
  }
}
