package time;

import internal.Checks;

abstract class UnitConversion {
    public static final long convert(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        Checks.checkNotNullParam(sourceUnit, "sourceUnit");
        Checks.checkNotNullParam(targetUnit, "targetUnit");
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }

    public static final long convertRaw(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        Checks.checkNotNullParam(sourceUnit, "sourceUnit");
        Checks.checkNotNullParam(targetUnit, "targetUnit");
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }
}
