package dev.brivezo.commander.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Detached signatures checked against a certificate. */
class SignatureVerifierTest {

    @TempDir
    static Path dir;

    private static PrivateKey key;
    private static byte[] certificatePem;
    private static String algorithm;

    /** A self-signed key pair made by the JDK's keytool. */
    @BeforeAll
    static void createKeyPair() throws Exception {
        Path store = dir.resolve("signer.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "2")
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        key = (PrivateKey) keyStore.getKey("signer", "secret".toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("signer");
        algorithm = certificate.getSigAlgName();
        certificatePem = ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] sign(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(payload);
        return signer.sign();
    }

    @Test
    void acceptsOnlyTheSignedContent() throws Exception {
        byte[] payload = "[\"bad.plugin\"]".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(payload);

        assertTrue(SignatureVerifier.verify(payload, signature, certificatePem));
        assertFalse(SignatureVerifier.verify("[]".getBytes(StandardCharsets.UTF_8), signature, certificatePem));
        assertFalse(SignatureVerifier.verify(payload, signature, "not a certificate".getBytes(StandardCharsets.UTF_8)));

        Path file = Files.write(dir.resolve("bundle.zip"), payload);
        assertTrue(SignatureVerifier.verify(file, signature, certificatePem));
        Files.write(file, new byte[] {1, 2, 3});
        assertFalse(SignatureVerifier.verify(file, signature, certificatePem));
    }
}
