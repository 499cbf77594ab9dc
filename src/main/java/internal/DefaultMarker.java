package internal;

public final class DefaultMarker {
    private DefaultMarker() {
    }
}
