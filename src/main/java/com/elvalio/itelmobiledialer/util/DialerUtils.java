/*
 * Static helpers for the dialer: random ids, IPv4 formatting and lookup, the device id, private
 * file I/O, contact-name joining, and the app's signing hash and APK checksum. Each one catches
 * its own failures and returns a fixed fallback ("", 0 or the loopback address) instead of
 * throwing.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Random;
import java.util.zip.CRC32;

public class DialerUtils {
    private static final String TAG = "DialerUtils";
    private static final Random RANDOM = new Random();

    public static int randomInt() {
        // nextInt's bound is exclusive, so the result is in [0, Integer.MAX_VALUE - 1] and is
        // never negative.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    // Big-endian IPv4: 0x01020304 -> "1.2.3.4"
    public static String intToIp(int ip) {
        // Each octet is masked with 0xFF, so a negative int, one whose first octet is 128 or more,
        // still prints correctly; e.g. 0xC0A80001 gives 192.168.0.1.
        return ((ip >>> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static String getLocalIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getLocalIp: " + e);
        }
        return "127.0.0.1";
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null, so callers can use the result directly.
        return id == null ? "" : id;
    }

    // Reads the app's private file into buf; returns the bytes read, 0 if it is missing.
    public static int readFile(Context context, String name, byte[] buf) {
        try (FileInputStream in = context.openFileInput(name)) {
            int total = 0;
            int n;
            // read may return fewer bytes than asked, so this loops until buf is full or the
            // stream ends; a longer file is cut at buf.length, and an empty file and a missing
            // file both give 0.
            while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
                total += n;
            }
            return total;
        } catch (IOException e) {
            return 0;
        }
    }

    public static void writeFile(Context context, String name, byte[] b, int off, int len) {
        // MODE_PRIVATE replaces any existing file; failures are only logged.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(b, off, len);
        } catch (IOException e) {
            Log.w(TAG, "writeFile " + name + ": " + e);
        }
    }

    public static String join(String sep, String[] items) {
        return String.join(sep, items);
    }

    public static String joinContactNames(Context context, String sep, String[] numbers) {
        String[] names = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            String name = ContactUtil.getContactName(context, numbers[i]);
            // Falls back to the number itself when no contact matches.
            names[i] = name == null ? numbers[i] : name;
        }
        return String.join(sep, names);
    }

    // Base64 of the SHA-1 of the first signing certificate, "" if there is none.
    public static String getClientSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return "";
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            // Base64 output is plain ASCII, so the platform charset used by new String reads it
            // unchanged.
            return new String(ByteEncoder.encode(sha1));
        } catch (Exception e) {
            return "";
        }
    }

    // CRC32 of the installed APK, 0 if it can't be read.
    public static long getChecksum(Context context) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(context.getApplicationInfo().sourceDir)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
        } catch (Exception e) {
            return 0;
        }
        // The CRC32 value is in [0, 2^32) and is held in a long; 0 also comes back when the APK
        // can't be opened or read.
        return crc.getValue();
    }
}
