/*
 * Builds the Apache HttpClient pieces used for API calls, each step consuming the previous one's
 * result. lordavoSslFactory decides how server certificates are checked, and
 * httpClientConnectionManager registers that factory for https beside plain http in a connection
 * pool. lordavoHttpClient or defaultHttpClient then wraps the pool and request config into a
 * client. lordavoHttpClient adds optional proxy routing, proxy credentials and a retry strategy,
 * while defaultHttpClient adds none of these. All members are static and the private constructor
 * throws, so the class is never instantiated.
 */
package com.elberen.blazesv.api.client.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * Class to prepare http client for requests to API.
 */
public class ApacheHttpClientUtils {
    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(ApacheHttpClientUtils.class);

    /**
     * Throws even if reached by reflection, keeping the class purely static.
     */
    private ApacheHttpClientUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Checked in order: verifySsl false wins even when a CA bundle is given. Otherwise a null
     * bundle uses the JVM's default trust store, and a non-null PEM bundle becomes the only set of
     * trusted CAs.
     */
    public static SSLConnectionSocketFactory lordavoSslFactory(boolean verifySsl, String requestCaBundle) throws IOException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        if (!verifySsl) {
            LOGGER.info("Lordavo client configured with trust all strategy");
            return trustAllSslFactory();
        }

        if (requestCaBundle == null) {
            LOGGER.info("Lordavo client configured with default truststore strategy");
            return new SSLConnectionSocketFactory(SSLContexts.createDefault());
        }

        LOGGER.info("Lordavo client configured with custom certificate");
        // The PEM text is loaded into a KeyStore so the default TrustManagerFactory algorithm can
        // build trust managers from it.
        KeyStore caBundleAsKeystore = KeyStoreUtils.buildTrustStoreFromPem(requestCaBundle);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caBundleAsKeystore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented; a null SecureRandom lets the
        // JDK pick its default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return new SSLConnectionSocketFactory(sslContext);
    }

    public static PoolingHttpClientConnectionManager httpClientConnectionManager(SSLConnectionSocketFactory sslConnectionSocketFactory) {
        // Passing 0 for both limits keeps the pool's own defaults, since only positive values are
        // applied below.
        return httpClientConnectionManager(sslConnectionSocketFactory, 0, 0);
    }

    public static PoolingHttpClientConnectionManager httpClientConnectionManager(SSLConnectionSocketFactory sslConnectionSocketFactory,
                                                                                 int maxPerRoute, int maxTotal) {
        // Connections are chosen by URL scheme: http gets plain sockets and https gets the given
        // SSL factory; no other scheme is registered.
        PoolingHttpClientConnectionManager result = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionSocketFactory)
                .build()
        );
        if (maxPerRoute > 0) {
            result.setDefaultMaxPerRoute(maxPerRoute);
        }
        if (maxTotal > 0) {
            result.setMaxTotal(maxTotal);
        }

        return result;
    }

    public static CloseableHttpClient lordavoHttpClient(PoolingHttpClientConnectionManager poolingHttpClientConnectionManager, RequestConfig requestConfig,
                                                           LordavoProxySettings proxySettings, BlazeSvRetryStrategy retryStrategy) {
        HttpClientBuilder builder = HttpClientBuilder.create();

        builder.setConnectionManager(poolingHttpClientConnectionManager);
        builder.setDefaultRequestConfig(requestConfig);

        // Proxy settings apply only when a proxy host exists; the route planner then lets hosts
        // matching nonProxyHosts bypass it.
        if (proxySettings != null && proxySettings.getProxy() != null) {
            builder.setRoutePlanner(new BlazeSvProxyRoutePlanner(
                    proxySettings.getProxy(),
                    proxySettings.getNonProxyHosts()
            ));

            builder.setProxy(proxySettings.getProxy());

            // Proxy authentication is enabled only when a credentials provider is present.
            if (proxySettings.getCredentialsProvider() != null) {
                builder.setDefaultCredentialsProvider(proxySettings.getCredentialsProvider());
                builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }

        if (retryStrategy != null) {
            builder.setServiceUnavailableRetryStrategy(retryStrategy);
        }

        // Cookies from one response are neither stored nor sent on later requests through this
        // client.
        builder.disableCookieManagement();

        return builder.build();
    }

    public static SSLConnectionSocketFactory trustAllSslFactory() throws KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        // Accepts every certificate chain, and NoopHostnameVerifier also skips hostname checks, so
        // any server certificate passes.
        TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, acceptingTrustStrategy).build();
        return new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
    }

    /**
     * Sets no proxy, retry strategy or cookie setting, so the builder's defaults apply to these.
     */
    public static CloseableHttpClient defaultHttpClient(PoolingHttpClientConnectionManager poolingHttpClientConnectionManager, RequestConfig requestConfig) {
        return HttpClientBuilder.create()
                .setConnectionManager(poolingHttpClientConnectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
