/*
 * Row of the sms table, keyed there by number and time.
 */
package app.dialer.core.data;

// One sent SMS; status 0 sent, 1 failed.
public class SmsRecord {
    public String number;
    public long time;
    public String text;
    public int status;
}
