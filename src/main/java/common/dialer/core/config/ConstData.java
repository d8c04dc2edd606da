/*
 * Global video and H.264/H.263 switches, all off unless code sets them at run time.
 */
package common.dialer.core.config;

public class ConstData {
    public static boolean videoEnabled = false;
    public static boolean h264Enabled = false;
    public static boolean h263Enabled = false;
}
