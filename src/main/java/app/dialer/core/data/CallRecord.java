/*
 * Mutable call-log row that GroupStore.addCall copies column by column into the calls table.
 */
package app.dialer.core.data;

// One call-log entry; type 0 outgoing, 1 incoming, 2 missed.
public class CallRecord {
    public String number;
    public long startTime;
    public long duration;
    public boolean answered;
    public int type;
    public int pulse = 60;
}
