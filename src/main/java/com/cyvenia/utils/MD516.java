/*
 * Shortens the MD5 hex digest of a string's UTF-8 bytes to 16 characters, using MD5Utill.
 */
package com.cyvenia.utils;

import java.nio.charset.Charset;

public final class MD516 {
    private MD516() {
    }

    /**
     * 16位的md5: the middle 16 characters of the 32-character digest
     */
    public static String Md5(String str) {
        return MD5Utill.md5Hex(str.getBytes(Charset.forName("UTF-8"))).substring(8, 24);
    }
}
