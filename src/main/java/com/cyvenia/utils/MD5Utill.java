/*
 * Hashes bytes with the platform's MD5 MessageDigest and returns the digest as hex text.
 */
package com.cyvenia.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utill {
    private MD5Utill() {
    }

    /**
     * 32位小写的md5
     */
    public static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps each byte in 0 to 255, so %02x gives exactly two digits:
                // byte -1 becomes ff and 5 becomes 05.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
