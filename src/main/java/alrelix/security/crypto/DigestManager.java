package alrelix.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of text, as lowercase hex.
 */
public class DigestManager {

    /**
     * Digests the UTF-8 bytes of the text with the named algorithm (SHA-256 and the like).
     * An unknown algorithm raises IllegalArgumentException.
     */
    public static String digest(String text, String algorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes an unchecked one, with the cause kept, so callers need
            // not declare it.
            throw new IllegalArgumentException("Unknown digest algorithm : " + algorithm, e);
        }
        // UTF-8 is fixed so that a digest does not depend on the platform charset.
        byte[] digest = messageDigest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking turns the signed byte into 0-255, so -1 prints as ff. %02x pads 10 to 0a,
            // giving two characters per byte.
            builder.append(String.format("%02x", digest[i] & 0xff));
        }
        return builder.toString();
    }
}
