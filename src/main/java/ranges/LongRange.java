package ranges;

public final class LongRange {
    private final long first;
    private final long last;

    public LongRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    public boolean contains(long value) {
        return first <= value && value <= last;
    }
}
