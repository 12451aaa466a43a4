/*
 * Hashes text with SHA-256 and returns the digest as lowercase hex.
 */
package com.lanvatia.aiengine.inner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {
    /**
     * The SHA-256 of text in the given charset, as lowercase hex.
     */
    public static String encrypt(String text, String charsetName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(charsetName));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two digits, so byte -1 gives "ff"
                // and the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // An unknown charset name comes out as an unchecked IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }
}
