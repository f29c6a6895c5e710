package com.renvivo.android.apps.authenticator;

/**
 * Counts time steps from the Unix epoch (RFC 6238).
 */
public class TotpCounter {
    public static final long DEFAULT_TIME_STEP = 30;

    public final long timeStep;

    /**
     * @param timeStep length of one step in seconds
     */
    public TotpCounter(long timeStep) {
        this.timeStep = timeStep;
    }

    public long getTimeStep() {
        return timeStep;
    }

    /**
     * @param time seconds since the epoch
     * @return the step that the time falls in
     */
    public long getValueAtTime(long time) {
        // floorDiv rounds down for times before the epoch, so -1 s is step -1, not 0. A zero step
        // throws.
        return Math.floorDiv(time, timeStep);
    }

    /**
     * @return the first second of the step
     */
    public long getValueStartTime(long value) {
        // For example, step 2 with 30 s steps starts at 60 s.
        return value * timeStep;
    }
}
