package com.elberen.blazesv.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.config.ProxyConfig;
import com.elberen.blazesv.api.client.config.TelemetryClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.service.ServiceMockRestService;
import com.elberen.blazesv.api.client.utils.KeyStoreUtils;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;
import com.elberen.blazesv.stubs.server.StandInServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHttpRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.netty.tcp.TcpClient;
import reactor.netty.transport.ProxyProvider;

/** Error paths, retries, proxies and TLS of the API clients. */
class ConnectionTest {

    static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandInServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static BlazeSvClientConfig.BlazeSvClientConfigBuilder<?, ?> config(String url) {
        return BlazeSvClientConfig.builder().hostUrl(url).apiKey("key").secretKey("secret").verifySsl(true)
                .retryIntervalMilliseconds(1).socketTimeout(10000);
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void apiErrorsBecomeExceptionsWithStatusMessageAndResult() {
        BlazeSvClient client = new BlazeSvClient(config(server.url()).build());

        BlazeSvApiClientException unauthorized = assertThrows(BlazeSvApiClientException.class,
                () -> client.getAllServices(1L, Map.of("Accept", "application/json")));
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals("Full authentication is required to access this resource", unauthorized.getMessage());

        BlazeSvApiClientException notFound = assertThrows(BlazeSvApiClientException.class, () -> client.getService(1L, 987654L));
        assertEquals(404, notFound.getStatusCode());
        assertEquals("Not found: services/987654", notFound.getMessage());

        ServiceMockRestService mocks = new ServiceMockRestService(new BlazeSvRestApiClient(config(server.url()).build()));
        BlazeSvApiClientException invalid = assertThrows(BlazeSvApiClientException.class,
                () -> mocks.validateDependencies(1L, "{oops", null));
        assertEquals(400, invalid.getStatusCode());
        assertEquals("Dependencies are not valid", invalid.getMessage());
        assertEquals(false, ((Map<?, ?>) invalid.getResult()).get("valid"));
    }

    @Test
    void unavailableAnswersAreRetriedAndThenReportedWithoutBody() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unavailable.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        String url = "http://127.0.0.1:" + unavailable.getAddress().getPort();
        try {
            BlazeSvApiClientException retried = assertThrows(BlazeSvApiClientException.class,
                    () -> new BlazeSvClient(config(url).retryCount(2).build()).getUserInformation());
            assertEquals(3, calls.get());
            assertEquals(503, retried.getStatusCode());
            assertEquals("Call to " + url + "/api/v1/user failed with status 503 Service Unavailable", retried.getMessage());

            calls.set(0);
            assertThrows(BlazeSvApiClientException.class, () -> new BlazeSvClient(config(url).build()).getUserInformation());
            assertEquals(1, calls.get());
        } finally {
            unavailable.stop(0);
        }
    }

    @Test
    void connectionFailuresAreRetriedUntilTheCountRunsOut() throws IOException {
        String url = "http://127.0.0.1:" + closedPort();
        assertEquals("Failed to connect to Blaze SV after 2 retries.", assertThrows(BlazeSvApiClientException.class,
                () -> new BlazeSvClient(config(url).retryCount(2).build()).getUserInformation()).getMessage());
        BlazeSvApiClientException deployer = assertThrows(BlazeSvApiClientException.class,
                () -> new ServiceMockRestService(new DeployerServiceRestApiClient(config(url).retryCount(1).build()))
                        .deployServiceMock(1L, 1L, null, null, null, null));
        assertEquals(500, deployer.getStatusCode());
    }

    @Test
    void configIsValidated() {
        assertEquals("Api client config must be provided.", assertThrows(BlazeSvApiClientException.class, () -> new BlazeSvClient(null)).getMessage());
        assertEquals("Blaze SV url must be specified.",
                assertThrows(BlazeSvApiClientException.class, () -> new BlazeSvClient(config(null).build())).getMessage());
        assertEquals("Blaze SV API Key must be specified.",
                assertThrows(BlazeSvApiClientException.class, () -> new BzmApiClient(config("http://h").apiKey(null).build())).getMessage());
        assertEquals("Blaze SV API Secret Key must be specified.",
                assertThrows(BlazeSvApiClientException.class, () -> new BlazeSvClient(config("http://h").secretKey(null).build())).getMessage());
        assertNotNull(new BlazeSvClient(config("http://h").apiKey(null).secretKey(null).authWithHeaders(true).build()));
        assertEquals(400, assertThrows(BlazeSvApiClientException.class, () -> new DeployerServiceClient(null)).getStatusCode());
        assertEquals(400, assertThrows(BlazeSvApiClientException.class,
                () -> new TelemetryServiceClient(TelemetryClientConfig.builder().build())).getStatusCode());
        BlazeSvApiClientException proxy = assertThrows(BlazeSvApiClientException.class,
                () -> new BlazeSvClient(config("http://h").proxyHost("p").proxyProtocol("gopher2").proxyPort(1).build()));
        assertEquals(400, proxy.getStatusCode());
    }

    @Test
    void callsGoThroughTheConfiguredProxyExceptForNonProxyHosts() {
        int proxyPort = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        BlazeSvClient proxied = new BlazeSvClient(config("http://upstream.invalid").proxyProtocol("http").proxyHost("127.0.0.1")
                .proxyPort(proxyPort).proxyUser("u").proxyPassword("p").build());
        assertEquals("user@example.com", proxied.getUserInformation().getResult().getUser().getEmail());

        BlazeSvClient direct = new BlazeSvClient(config("http://upstream.invalid").proxyProtocol("http").proxyHost("127.0.0.1")
                .proxyPort(proxyPort).nonProxyHosts("upstream.invalid").build());
        assertThrows(BlazeSvApiClientException.class, direct::getUserInformation);
    }

    @Test
    void proxyConfigFeedsTheRoutePlannerAndTheTcpClient() throws Exception {
        ProxyConfig config = new ProxyConfig();
        config.setProxyScheme("http");
        config.setHttpProxyHost("proxy.example");
        config.setHttpProxyPort(3128);
        config.setProxyUser("user");
        config.setProxyPassword("pass");
        config.setNonProxyHosts(ProxyConfig.buildNonProxyHostsJvmPropValue(".internal.example, build"));
        assertTrue(config.getNonProxyHosts().contains("*.internal.example"));
        assertTrue(config.getNonProxyHosts().contains("localhost"));

        LordavoProxySettings settings = config.getLordavoProxySettings("https://api.example.com");
        assertEquals(new HttpHost("proxy.example", 3128, "http"), settings.getProxy());
        assertEquals("pass", settings.getCredentialsProvider().getCredentials(new AuthScope("proxy.example", 3128)).getPassword());
        BasicHttpRequest request = new BasicHttpRequest("GET", "/");
        assertTrue(settings.getLordavoProxyRoutePlanner().determineRoute(new HttpHost("api.example.com"), request, HttpClientContext.create()).getProxyHost() != null);
        assertNull(settings.getLordavoProxyRoutePlanner().determineRoute(new HttpHost("svc.internal.example"), request, HttpClientContext.create()).getProxyHost());

        config.setHttpsProxyHost("secure-proxy.example");
        config.setHttpsProxyPort(8443);
        assertEquals("secure-proxy.example", config.getLordavoProxySettings("https://api.example.com").getProxy().getHostName());
        assertEquals("proxy.example", config.getLordavoProxySettings("not a url").getProxy().getHostName());
        assertNull(new ProxyConfig().getLordavoProxySettings("http://api.example.com").getProxy());

        ProxyProvider provider = config.getProxyTcpClient(TcpClient.create(), null, "https://api.example.com").configuration().proxyProvider();
        assertEquals(ProxyProvider.Proxy.HTTP, provider.getType());
        assertEquals(8443, provider.getAddress().get().getPort());
        assertFalse(provider.shouldProxy(InetSocketAddress.createUnresolved("svc.internal.example", 80)));
        assertTrue(provider.shouldProxy(InetSocketAddress.createUnresolved("api.example.com", 80)));
        assertFalse(new ProxyConfig().getProxyTcpClient(TcpClient.create(), null, "http://a").configuration().hasProxy());
    }

    /** Run in a child JVM by the test below, with the proxy variables in its environment. */
    public static class ProxyFromEnvironment {
        public static void main(String[] args) throws Exception {
            ProxyConfig config = new ProxyConfig();
            config.init();
            LordavoProxySettings settings = config.getLordavoProxySettings("https://api.example.com");
            System.out.println(settings.getProxy() + " " + config.getProxyUser() + " " + config.getNonProxyHosts().contains("*.corp")
                    + " " + config.getProxyTcpClient(TcpClient.create(), null, "http://api.example.com").configuration().proxyProvider()
                            .getAddress().get().getPort());
        }
    }

    @Test
    void proxyConfigReadsTheProxyEnvironmentVariables() throws Exception {
        ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProxyFromEnvironment.class.getName()).redirectErrorStream(true);
        child.environment().put("HTTP_PROXY", "http://plain.example:3128");
        child.environment().put("HTTPS_PROXY", "http://bob:secret@secure.example:8443");
        child.environment().put("NO_PROXY", ".corp,build");
        Process process = child.start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.trim().endsWith("http://secure.example:8443 bob true 3128"), output);
    }

    @Test
    void tlsWithoutVerificationAndWithACaBundle(@TempDir Path dir) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), new X500Name("CN=127.0.0.1"),
                keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        Object certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        String certPem = write(dir.resolve("ca.pem"), w -> w.writeObject(certificate));
        String keyPem = write(dir.resolve("key.pem"), w -> w.writeObject(new JcaPKCS8Generator(keys.getPrivate(), null)));

        KeyStore keyStore = KeyStoreUtils.buildKeystoreFromPublicAndPrivatePems(certPem, keyPem, "changeit");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer secure = new StandInServer(https);
        try {
            assertTrue(secure.url().startsWith("https://"));
            assertEquals(1, KeyStoreUtils.buildTrustStoreFromPem(certPem).size());
            assertNotNull(new BlazeSvClient(config(secure.url()).caBundle(certPem).build()).getUserInformation().getResult());
            assertNotNull(new BlazeSvClient(config(secure.url()).verifySsl(false).build()).getUserInformation().getResult());
            assertThrows(BlazeSvApiClientException.class, () -> new BlazeSvClient(config(secure.url()).build()).getUserInformation());
        } finally {
            secure.stop();
        }
    }

    private interface PemWrite {
        void to(JcaPEMWriter writer) throws IOException;
    }

    private static String write(Path file, PemWrite content) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            content.to(writer);
        }
        return file.toString();
    }
}
