/*
 * Holds the dialer's version string; as a compile-time constant it is inlined into callers.
 */
package com.elvalio.itelmobiledialer.util;

public class VersionInfo {
    // Same string as the native getVersion() of the dialerinfo stand-in.
    public static final String version = "1.0.0";
}
