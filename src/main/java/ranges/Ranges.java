package ranges;

public abstract class Ranges {
    public static long coerceIn(long value, long min, long max) {
        return value < min ? min : Math.min(value, max);
    }
}
