package com.renvivo.android.apps.authenticator;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread with the time left in the current TOTP step, and tells when a step ends.
 */
public class CountdownTimer {

    public interface Listener {
        void onTick(long millisRemaining);

        /** Called at the first tick and each time a new step starts. */
        void onFinished();
    }

    public final TotpCounter counter;
    public final TotpClock clock;
    public final long tickMillis;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Listener listener;
    /**
     * MIN_VALUE differs from any real step, so the first tick always calls onFinished.
     */
    public long lastValue = Long.MIN_VALUE;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = clock.currentTimeMillis();
            long value = counter.getValueAtTime(now / 1000);
            if (listener != null) {
                if (value != lastValue) {
                    lastValue = value;
                    listener.onFinished();
                }
                // This is the time left until the next step starts. At 65000 ms with 30 s steps,
                // step 2 ends at 90 s, giving 25000 ms.
                listener.onTick(Utilities.secondsToMillis(counter.getValueStartTime(value + 1)) - now);
            }
            // The tick reposts itself even without a listener. Only cancel stops the chain, and it
            // removes every pending post of tick.
            handler.postDelayed(this, tickMillis);
        }
    };

    public CountdownTimer(TotpCounter counter, TotpClock clock, long tickMillis) {
        this.counter = counter;
        this.clock = clock;
        this.tickMillis = tickMillis;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.post(tick);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
