/*
 * Checks that the pacer allows one request per server tick, keeping allowed times on a grid of
 * whole tick periods. The period is taken from observed ticks and from set tick rates, and all
 * times are in nanoseconds.
 */
package dev.telverix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ServerTickPacerTest {
    static final long MS = 1_000_000L;

    @Test
    void oneRequestPerTickOnWholePeriodGrid() {
        var p = new ServerTickPacer();
        assertTrue(p.ready(0));
        p.requested(0);
        assertFalse(p.ready(49 * MS));
        assertTrue(p.ready(120 * MS));
        p.requested(120 * MS);
        assertFalse(p.ready(149 * MS));
        // After a request at 120 ms, the next one waits for 150, the next multiple of 50, not for
        // 170.
        assertTrue(p.ready(150 * MS));
    }

    @Test
    void observedTicksAdjustThePeriod() {
        var p = new ServerTickPacer();
        p.requested(0);
        p.observe(100, 0);
        p.observe(119, 10_000 * MS);
        p.observe(120, 1200 * MS);
        assertFalse(p.ready(59 * MS));
        assertTrue(p.ready(60 * MS));
        p.requested(60 * MS);
        // 20 ms ticks count as nominal 50 ms: 60 -> 57.5
        p.observe(140, 1600 * MS);
        assertFalse(p.ready(117_500_000 - 1));
        // 60 + 57.5 gives the next allowed time, 117.5 ms.
        assertTrue(p.ready(117_500_000));
        p.requested(117_500_000);
        p.observe(5, 2000 * MS);
        p.observe(25, 3400 * MS);
        assertFalse(p.ready(187_500_000 - 1));
        // 117.5 + 70 = 187.5, and 70 ms matches ticks 5 to 25 over 1400 ms.
        assertTrue(p.ready(187_500_000));
    }

    @Test
    void tickRateChangeRebasesAndInvalidRatesAreIgnored() {
        var p = new ServerTickPacer();
        p.requested(0);
        p.setTickRate(Float.NaN);
        p.setTickRate(0.5f);
        p.setTickRate(Float.POSITIVE_INFINITY);
        assertFalse(p.ready(49 * MS));
        assertTrue(p.ready(120 * MS));
        p.requested(120 * MS);
        assertTrue(p.ready(170 * MS));
        p.setTickRate(10f);
        assertFalse(p.ready(219 * MS));
        // A rate of 10 gives a 100 ms period counted from the request at 120 ms, so the next time
        // is 220 rather than a 50 ms grid point.
        assertTrue(p.ready(220 * MS));
    }
}
