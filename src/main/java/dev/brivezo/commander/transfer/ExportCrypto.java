package dev.brivezo.commander.transfer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passphrase encryption of an export that holds secrets or key files: a key derived from the passphrase
 * with PBKDF2-HMAC-SHA256 and AES-256-GCM, which also detects a wrong passphrase or a changed file.
 *
 * <p>Layout: {@code "BRVZENC"}, format byte 1, 16 bytes salt, 12 bytes nonce, then the ciphertext with its
 * tag. The bytes before the ciphertext are authenticated too.
 */
final class ExportCrypto {

    private static final byte[] MAGIC = "BRVZENC".getBytes(StandardCharsets.US_ASCII);
    private static final byte FORMAT = 1;
    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int HEADER_LENGTH = MAGIC.length + 1 + SALT_LENGTH + NONCE_LENGTH;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 600_000;

    private ExportCrypto() {
    }

    /** Whether {@code bytes} start like a file this class wrote. */
    static boolean isEncrypted(byte[] bytes) {
        return bytes.length > MAGIC.length && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    static byte[] encrypt(byte[] json, char[] passphrase) throws GeneralSecurityException {
        byte[] header = new byte[HEADER_LENGTH];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[MAGIC.length] = FORMAT;
        byte[] random = new byte[SALT_LENGTH + NONCE_LENGTH];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, header, MAGIC.length + 1, random.length);

        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, header, passphrase);
        byte[] out = Arrays.copyOf(header, HEADER_LENGTH + cipher.getOutputSize(json.length));
        cipher.doFinal(json, 0, json.length, out, HEADER_LENGTH);
        return out;
    }

    static byte[] decrypt(byte[] bytes, char[] passphrase) throws TransferException {
        if (!isEncrypted(bytes) || bytes.length < HEADER_LENGTH + TAG_BITS / 8 || bytes[MAGIC.length] != FORMAT) {
            throw new TransferException(TransferException.ErrorKind.WRONG_PASSPHRASE_OR_DAMAGED,
                    "The encrypted export is cut short or of an unknown format");
        }
        try {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, HEADER_LENGTH), passphrase)
                    .doFinal(bytes, HEADER_LENGTH, bytes.length - HEADER_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new TransferException(TransferException.ErrorKind.WRONG_PASSPHRASE_OR_DAMAGED,
                    "The passphrase does not open the export, or the file was changed", e);
        }
    }

    private static Cipher cipher(int mode, byte[] header, char[] passphrase) throws GeneralSecurityException {
        byte[] salt = Arrays.copyOfRange(header, MAGIC.length + 1, MAGIC.length + 1 + SALT_LENGTH);
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, header, HEADER_LENGTH - NONCE_LENGTH, NONCE_LENGTH));
            cipher.updateAAD(header);
            return cipher;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
