package dev.brivezo.commander.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks detached signatures against a PEM-encoded X.509 certificate, with the signature
 * algorithm the certificate itself is signed with (for example SHA256withRSA).
 */
@Slf4j
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    /** True when {@code signature} is a valid signature of {@code payload}; false on any failure. */
    public static boolean verify(byte[] payload, byte[] signature, byte[] certificatePem) {
        try {
            Signature verifier = verifierFor(certificatePem);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            log.warn("Signature check failed: {}", e.toString());
            return false;
        }
    }

    /** True when {@code signature} is a valid signature of the file's content. */
    public static boolean verify(Path file, byte[] signature, byte[] certificatePem)
            throws IOException, GeneralSecurityException {
        // Unlike the byte-array overload, this one throws on failure; only a signature that checks
        // but does not match returns false.
        Signature verifier = verifierFor(certificatePem);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                verifier.update(buffer, 0, read);
            }
        }
        return verifier.verify(signature);
    }

    private static Signature verifierFor(byte[] certificatePem) throws GeneralSecurityException {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificatePem));
        // The algorithm comes from the certificate's own signature, so the certificate must be
        // signed with an algorithm that fits its key. A SHA256withRSA certificate means RSA with
        // SHA-256.
        Signature verifier = Signature.getInstance(certificate.getSigAlgName());
        verifier.initVerify(certificate.getPublicKey());
        return verifier;
    }
}
