/*
 * Provides the RFC 4648 base32 alphabet and a SHA-256 helper over a string's UTF-8 bytes.
 */
package app.mdm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Base32Encoder {
    /**
     * The RFC 4648 base32 alphabet.
     */
    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    /**
     * SHA-256 of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(exception);
        }
    }
}
