package com.elberen.blazesv.api.client.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Contains a series of utility methods to manage objects used to secure access to secrets
 */
public final class KeyStoreUtils {
    static final String PUBLIC_CERT_ALIAS_PREFIX = "cert-";
    static final String PRIVATE_KEY_ALIAS = "private_key";

    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(KeyStoreUtils.class);

    private KeyStoreUtils() {
    }

    /**
     * Convenience method to generate a trust store containing public certificates only,
     * using the default trust store's format.
     *
     * @param pemFilePath The path to a pem file containing one or more trusted certificates
     * @return The trust store containing the trusted certificates
     * @throws CertificateException     If any of the certificates could not be processed
     * @throws NoSuchAlgorithmException If the cryptographic algorithm used by the certificates is not supported
     * @throws KeyStoreException        If the trust store could not be loaded
     * @throws IOException              If an error occurred reading the input stream
     */
    public static KeyStore buildTrustStoreFromPem(final String pemFilePath)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        return KeyStoreUtils.buildKeystoreFromPublicAndPrivatePems(pemFilePath, null, null);
    }

    /**
     * Builds a keystore from a list of public certificates and, optionally, a private key
     *
     * @param publicCertPem    The path to a pem file containing one or more trusted certificates
     * @param privateKeyPem    The path to a pem file containing a private key
     * @param keystorePassword The password to enable write access into the newly created keystore.
     * @return A new keystore containing the provided public certificates (and optional private key).
     * @throws CertificateException     If any of the certificates could not be processed
     * @throws NoSuchAlgorithmException If the cryptographic algorithm used by the certificates is not supported
     * @throws KeyStoreException        If the trust store could not be loaded
     * @throws IOException              If an error occurred reading the input stream
     */
    public static KeyStore buildKeystoreFromPublicAndPrivatePems(final String publicCertPem,
                                                                 final String privateKeyPem,
                                                                 final String keystorePassword)
            throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        // Only key entries need a password to protect them. A store holding certificates alone may
        // have a null password.
        if (privateKeyPem != null && org.apache.commons.lang3.StringUtils.isEmpty(keystorePassword)) {
            throw new IllegalArgumentException("A password is required to store private key information " +
                    "into a keystore");
        }

        LOGGER.info("Creating keystore from the following trust materials:");
        LOGGER.info("Public certs: {}", publicCertPem);
        LOGGER.info("Private key: {}", privateKeyPem);
        LOGGER.info("Keystore will {} be password protected", keystorePassword != null ? "" : "NOT");
        final Certificate[] certificateArray = KeyStoreUtils.extractCertificatesFromPem(publicCertPem);

        final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream creates an empty keystore. A keystore must be loaded before
        // any entry is set.
        keystore.load(null, keystorePassword != null ? keystorePassword.toCharArray() : null);
        LOGGER.info("Storing {} public certificates into newly created keystore", certificateArray.length);
        for (int i = 0; i < certificateArray.length; i++) {
            // Aliases follow the order of the file. Three certificates become "cert-0", "cert-1"
            // and "cert-2". A file with no certificates adds no entries.
            final String alias = String.format("%s%d", PUBLIC_CERT_ALIAS_PREFIX, i);
            keystore.setCertificateEntry(alias, certificateArray[i]);
        }

        if (privateKeyPem != null) {
            // The whole certificate array becomes the key's chain, so the key's own certificate
            // must come first in the file. The chain must not be empty.
            final KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(
                    KeyStoreUtils.extractPrivateKeyFromPem(privateKeyPem),
                    certificateArray);
            final KeyStore.ProtectionParameter protectionParameter =
                    new KeyStore.PasswordProtection(keystorePassword.toCharArray());
            LOGGER.info("Storing private key info into keystore as alias {}", PRIVATE_KEY_ALIAS);
            keystore.setEntry(PRIVATE_KEY_ALIAS, privateKeyEntry, protectionParameter);
        }

        return keystore;
    }

    /**
     * Returns the first object the parser yields as PrivateKeyInfo. Other PEM objects are skipped,
     * and the result is null if there is none.
     */
    private static PrivateKey extractPrivateKeyFromPem(final String pemFile) throws IOException {
        final PEMParser parser = KeyStoreUtils.getPemParser(pemFile);
        Object o;
        PrivateKey certKey = null;
        while ((o = parser.readObject()) != null) {
            if (o instanceof PrivateKeyInfo) {
                final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                certKey = converter.getPrivateKey((PrivateKeyInfo) o);
                break;
            }
        }

        return certKey;
    }

    /**
     * Keeps only X.509 certificate blocks, in file order, and ignores every other object in the
     * file.
     */
    private static Certificate[] extractCertificatesFromPem(final String pemFile) throws IOException, CertificateException {
        final PEMParser parser = KeyStoreUtils.getPemParser(pemFile);
        Object o;
        final List<Certificate> certList = new ArrayList<>();
        while ((o = parser.readObject()) != null) {
            if (o instanceof X509CertificateHolder) {
                certList.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
            }
        }
        return certList.toArray(new Certificate[0]);
    }

    private static PEMParser getPemParser(final String pemFile) throws IOException {
        // A null path fails here with this message before any file is opened.
        Objects.requireNonNull(pemFile, "PEM file path cannot be null!");
        final FileInputStream certStream = FileUtils.openInputStream(Paths.get(pemFile).toFile());
        return new PEMParser(new InputStreamReader(certStream, StandardCharsets.UTF_8));
    }
}
