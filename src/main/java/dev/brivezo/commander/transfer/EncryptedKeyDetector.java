package dev.brivezo.commander.transfer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether a private-key file is itself protected by a passphrase (PEM, OpenSSH and PuTTY formats).
 */
public final class EncryptedKeyDetector {

    private static final Pattern OPENSSH = Pattern.compile(
            "-----BEGIN OPENSSH PRIVATE KEY-----(.*?)-----END OPENSSH PRIVATE KEY-----", Pattern.DOTALL);
    private static final Pattern PUTTY_ENCRYPTION = Pattern.compile("(?m)^Encryption:\\s*(\\S+)");
    private static final byte[] OPENSSH_MAGIC = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII);

    private EncryptedKeyDetector() {
    }

    public static boolean isEncryptedKey(String fileName, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.contains("Proc-Type: 4,ENCRYPTED") || text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----")) {
            return true;
        }
        Matcher openssh = OPENSSH.matcher(text);
        if (openssh.find()) {
            String cipher = openSshCipher(openssh.group(1));
            return cipher != null && !"none".equals(cipher);
        }
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".ppk") || text.startsWith("PuTTY-User-Key-File-")) {
            Matcher encryption = PUTTY_ENCRYPTION.matcher(text);
            return encryption.find() && !"none".equals(encryption.group(1));
        }
        return false;
    }

    /** The cipher name in an OpenSSH key body, or {@code null} when the body cannot be read. */
    private static String openSshCipher(String body) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getMimeDecoder().decode(body.strip()));
            byte[] magic = new byte[OPENSSH_MAGIC.length];
            buffer.get(magic);
            if (!Arrays.equals(magic, OPENSSH_MAGIC)) {
                return null;
            }
            byte[] cipher = new byte[buffer.getInt()];
            buffer.get(cipher);
            return new String(cipher, StandardCharsets.US_ASCII);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
