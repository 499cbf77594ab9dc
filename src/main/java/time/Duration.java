/*
 * Packs a duration into one long: the magnitude shifted left by one bit, with the lowest bit
 * marking nanoseconds (0) or milliseconds (1). validate only checks ranges when DebugFlags is on;
 * otherwise it returns its input. getValueIn turns the two infinite encodings into Long.MAX_VALUE
 * and Long.MIN_VALUE and converts anything else from its stored unit through UnitConversion.
 */
package time;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;

public abstract class Duration implements Comparable {

    public static final Companion Companion = new Companion(null);
    private static final long ZERO = validate(0L);
    /**
     * INFINITE and NEG_INFINITE are the largest millisecond magnitudes. getValueIn matches them by
     * exact encoded value.
     */
    private static final long INFINITE = DurationFactory.millisToDuration(4611686018427387903L);
    private static final long NEG_INFINITE = DurationFactory.millisToDuration(-4611686018427387903L);


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

    }

    public static long validate(long value) {
        if (DebugFlags.isEnabled()) {
            if (isInNanos(value)) {
                // Nanosecond values must stay within ±4611686018426999999.
                if (!new LongRange(-4611686018426999999L, 4611686018426999999L).contains(rawValue(value))) {
                    throw new AssertionError(rawValue(value) + " ns is out of nanoseconds range");
                }
            } else {
                if (!new LongRange(-4611686018427387903L, 4611686018427387903L).contains(rawValue(value))) {
                    throw new AssertionError(rawValue(value) + " ms is out of milliseconds range");
                } else if (new LongRange(-4611686018426L, 4611686018426L).contains(rawValue(value))) {
                    throw new AssertionError(rawValue(value) + " ms is denormalized");
                }
            }
        }
        return value;
    }

    /**
     * For example, an encoded 2001 has its low bit set, so it is read as raw 1000 ms, which is 1
     * second.
     */
    public static final long inSeconds(long value) {
        return getValueIn(value, DurationUnit.SECONDS);
    }

    private static final DurationUnit unitOf(long value) {
        return isInNanos(value) ? DurationUnit.NANOSECONDS : DurationUnit.MILLISECONDS;
    }

    // Drops the unit flag kept in the lowest bit
    private static final long rawValue(long value) {
        // The arithmetic shift keeps the sign. For example, encodeMillis(-1) gives -1, and -1 >> 1
        // is still -1.
        return value >> 1;
    }

    // A cleared lowest bit marks a nanosecond value, a set one a millisecond value
    private static final boolean isInNanos(long value) {
        return (value & 1) == 0;
    }

    public static final long getValueIn(long value, DurationUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        if (value == INFINITE) {
            return Long.MAX_VALUE;
        }
        if (value == NEG_INFINITE) {
            return Long.MIN_VALUE;
        }
        return UnitConversion.convert(rawValue(value), unitOf(value), unit);
    }
}
