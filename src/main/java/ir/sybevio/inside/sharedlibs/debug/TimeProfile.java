/*
 * Measures wall-clock time between start and endAndLog and writes it to the verbose log. start
 * returns the instance for chaining. endAndLog does nothing unless a start is pending, so each
 * start yields at most one log line.
 */
package ir.sybevio.inside.sharedlibs.debug;

import android.util.Log;

public class TimeProfile {

    private final String name;
    private long start;
    private boolean started;

    public TimeProfile(String name) {
        this.name = name;
        started = false;
    }

    public TimeProfile start() {
        this.start = System.currentTimeMillis();
        started = true;
        return this;
    }

    public void endAndLog() {
        if (!started) return;
        final long elapsed = System.currentTimeMillis() - this.start;
        Log.v("TimeProfile", "Time elapsed for " + this.name + " is " + elapsed + "ms");
        started = false;
    }
}
