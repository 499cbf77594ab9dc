/*
 * Checks long-encoded durations: counts converted in and read back in other units, a millisecond
 * encoding flagged by the lowest bit once nanoseconds no longer fit, clamping to an infinite
 * value, and the error for a null unit.
 */
package time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DurationTest {

    @Test
    public void aCountReadsBackInAnyUnit() {
        long duration = DurationFactory.toDurationInt(90, DurationUnit.SECONDS);
        assertEquals(90, Duration.inSeconds(duration));
        assertEquals(90000, Duration.getValueIn(duration, DurationUnit.MILLISECONDS));
        // 90 minutes read in hours gives 1, so reading truncates 1.5 toward zero.
        assertEquals(1, Duration.getValueIn(DurationFactory.toDurationLong(90, DurationUnit.MINUTES), DurationUnit.HOURS));
    }

    @Test
    public void daysBeyondTheNanosecondRangeAreKeptInMilliseconds() {
        // 100000 days are 8.64e18 ns, more than 2^62 (about 4.6e18), the most that fits beside the
        // flag bit, so they go to milliseconds; 1000 days, 8.64e16 ns, stay in nanoseconds.
        long duration = DurationFactory.toDurationLong(100000, DurationUnit.DAYS);
        // the lowest bit marks milliseconds
        assertEquals(1, duration & 1);
        assertEquals(100000, Duration.getValueIn(duration, DurationUnit.DAYS));
        assertEquals(8640000000000L, Duration.getValueIn(duration, DurationUnit.MILLISECONDS));
        assertEquals(0, DurationFactory.toDurationLong(1000, DurationUnit.DAYS) & 1);
    }

    @Test
    public void tooLargeCountsAreClampedToTheInfiniteDuration() {
        // 4611686018427387903 is Long.MAX_VALUE / 2, that is 2^62 − 1; readings of it in any unit
        // saturate at Long.MAX_VALUE, and a negative overflow reads as Long.MIN_VALUE.
        long infinite = DurationFactory.millisToDuration(4611686018427387903L);
        assertEquals(infinite, DurationFactory.toDurationLong(Long.MAX_VALUE, DurationUnit.DAYS));
        assertEquals(Long.MAX_VALUE, Duration.getValueIn(infinite, DurationUnit.SECONDS));
        assertEquals(Long.MAX_VALUE, Duration.getValueIn(infinite, DurationUnit.NANOSECONDS));
        assertEquals(Long.MIN_VALUE, Duration.getValueIn(DurationFactory.toDurationLong(-Long.MAX_VALUE, DurationUnit.HOURS), DurationUnit.DAYS));
    }

    @Test
    public void aMissingUnitIsNamed() {
        try {
            Duration.getValueIn(0, null);
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().endsWith("unit"));
            return;
        }
        throw new AssertionError("no exception");
    }
}
