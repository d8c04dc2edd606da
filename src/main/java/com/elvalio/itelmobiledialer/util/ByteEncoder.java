/*
 * Base64-encodes bytes with Android's Base64, using NO_WRAP so no line breaks appear.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Base64;

public class ByteEncoder {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
