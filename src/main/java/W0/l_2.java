package W0;

/**
 * Receives NetworkMonitor's "is online" value on each connectivity change.
 */
public interface l_2 {
    void c(boolean online);
}
