/*
 * Holds a fixed debug switch that is off, so Duration.validate skips its checks, and four
 * ThreadLocals created at class load.
 */
package time;

public abstract class DebugFlags {
    private static final boolean enabled = false;

    private static final ThreadLocal[] threadLocals = new ThreadLocal[4];

    public static final boolean isEnabled() {
        return enabled;
    }

    static {
        int length = threadLocals.length;
        for (int i = 0; i < length; i++) {
            threadLocals[i] = new ThreadLocal<>();
        }
    }
}
