/*
 * Hex MD5 helper for digest authentication values.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // Appends the MD5 of in's content to out as 32 lower-case hex characters (RFC 2617).
    public static void md5(ByteArray out, ByteArray in) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        md.update(in.arr, in.offset, in.length);
        for (byte b : md.digest()) {
            // The masks undo sign extension; e.g. byte 0xA7 appends 'a' then '7'.
            out.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
    }
}
