/*
 * Computes a qop=auth digest response: the MD5 hex of user:realm:password, then of method:uri
 * (read from offset 2, past "xx"), then of HA1:nonce:nc:cnonce:qop:HA2, and compares it with the
 * expected lowercase hex.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {
    @Test
    public void rfc2617DigestResponse() {
        ByteArray ha1 = new ByteArray(35);
        ByteArray ha2 = new ByteArray(35);
        ByteArray response = new ByteArray(35);
        DigestUtil.md5(ha1, new ByteArray("Mufasa:testrealm@host.com:Circle Of Life"));
        ByteArray method = new ByteArray("xxGET:/dir/index.html");
        method.forward(2);
        DigestUtil.md5(ha2, method);
        ByteArray in = new ByteArray(100).append(ha1).append(":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:0a4f113b:auth:")
                .append(ha2);
        DigestUtil.md5(response, in);
        assertEquals("6629fae49393a05397450978507c4ef1", response.toString());
    }
}
