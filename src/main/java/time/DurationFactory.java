/*
 * Builds encoded Duration longs from a count and a unit. An int in a unit ordered at or before
 * SECONDS is stored directly as nanoseconds. Other values stay in nanoseconds while within the
 * nanosecond limit; otherwise they are converted to milliseconds and clamped to
 * ±4611686018427387903, which are the bounds Duration encodes as its infinities.
 */
package time;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

public abstract class DurationFactory {
    public static final long millisToDuration(long value) {
        // For example, 5 ms encodes as (5 << 1) + 1 = 11.
        return encodeMillis(value);
    }

    // Millisecond values carry a set lowest bit
    private static final long encodeMillis(long value) {
        return Duration.validate((value << 1) + 1L);
    }

    // Nanosecond values carry a cleared lowest bit
    private static final long encodeNanos(long value) {
        return Duration.validate(value << 1);
    }

    public static final long toDurationInt(int value, DurationUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        if (unit.compareTo(DurationUnit.SECONDS) <= 0) {
            return encodeNanos(UnitConversion.convertRaw(value, unit, DurationUnit.NANOSECONDS));
        }
        return toDurationLong(value, unit);
    }

    public static final long toDurationLong(long value, DurationUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        // The nanosecond limit expressed in the caller's unit. For MILLISECONDS, TimeUnit's
        // truncation gives 4611686018426.
        long maxNanos = UnitConversion.convertRaw(4611686018426999999L, DurationUnit.NANOSECONDS, unit);
        if (new LongRange(-maxNanos, maxNanos).contains(value)) {
            return encodeNanos(UnitConversion.convertRaw(value, unit, DurationUnit.NANOSECONDS));
        }
        // Values beyond the nanosecond limit lose sub-millisecond precision. Clamping maps huge
        // inputs onto the infinite encodings.
        return encodeMillis(RangesKt.coerceIn(UnitConversion.convert(value, unit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L));
    }
}
