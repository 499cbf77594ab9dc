/*
 * Converts counts between DurationUnit values through their TimeUnit. TimeUnit.convert truncates
 * toward zero and saturates at Long.MIN_VALUE or Long.MAX_VALUE on overflow. Both methods have
 * identical bodies.
 */
package time;

import kotlin.jvm.internal.Intrinsics;

abstract class UnitConversion {
    public static final long convert(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
        Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }

    public static final long convertRaw(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
        Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }
}
