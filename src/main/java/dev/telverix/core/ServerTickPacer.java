/*
 * Lets at most one request through per tick period, where the period is the larger of a nominal
 * length set from the tick rate and a length measured from game-time samples. Callers poll ready,
 * call requested when they send, and feed observe with game time. A change to either period
 * restarts the count from the last request.
 */
package dev.telverix.core;

/** Allows at most one request per measured server tick. */
public final class ServerTickPacer {
    private long nominalNanos = 50_000_000L;
    private long observedNanos = 50_000_000L;
    private long boundaryNanos;
    private long lastRequestNanos;
    private long sampleNanos;
    private long sampleGameTime;
    private boolean started;
    private boolean usedTick;
    private boolean sampled;

    public boolean ready(long now) {
        if (!started) return true;
        long period = Math.max(nominalNanos, observedNanos);
        long elapsed = now - boundaryNanos;
        if (elapsed >= period) {
            // With a period of 50 ms, a boundary at 0 and now at 130 ms, the boundary moves to 100
            // ms, which keeps it on the period grid instead of jumping to now.
            boundaryNanos += elapsed / period * period;
            usedTick = false;
        }
        return !usedTick;
    }

    public void requested(long now) {
        ready(now);
        if (!started) {
            boundaryNanos = now;
            started = true;
        }
        usedTick = true;
        lastRequestNanos = now;
    }

    public void setTickRate(float rate) {
        if (!Float.isFinite(rate) || rate < 1f) return;
        // A rate of 20 gives 50,000,000 ns per tick.
        long period = Math.max(1L, (long) Math.ceil(1_000_000_000.0 / rate));
        if (period == nominalNanos) return;
        nominalNanos = period;
        observedNanos = period;
        sampled = false;
        rebase();
    }

    public void observe(long gameTime, long now) {
        if (!sampled || gameTime < sampleGameTime) {
            sampleGameTime = gameTime;
            sampleNanos = now;
            sampled = true;
            return;
        }
        long ticks = gameTime - sampleGameTime;
        long elapsed = now - sampleNanos;
        // The sample stays open until it spans at least 20 ticks, so each measurement averages
        // over that many ticks.
        if (ticks < 20 || elapsed <= 0) return;
        long measured = Math.max(nominalNanos, elapsed / ticks);
        // A slower tick is taken at once; a faster one only moves a quarter of the way.
        long adjusted = measured >= observedNanos
                ? measured
                : observedNanos - (observedNanos - measured) / 4;
        if (adjusted != observedNanos) {
            observedNanos = adjusted;
            rebase();
        }
        sampleGameTime = gameTime;
        sampleNanos = now;
    }

    private void rebase() {
        if (!started) return;
        // The last request is treated as the start of a used tick, so the next request waits one
        // full new period after it.
        boundaryNanos = lastRequestNanos;
        usedTick = true;
    }
}
