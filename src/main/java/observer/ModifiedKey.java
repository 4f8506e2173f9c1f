/*
 * Immutable pair of a changed key and its change time, used to deliver timestamps through
 * DataObserver.updateTs.
 */
package observer;

/**
 * A changed key together with the time of its change (milliseconds).
 */
public class ModifiedKey {

    private final String key;
    private final long millis;

    public ModifiedKey(String key, long millis) {
        this.key = key;
        this.millis = millis;
    }

    public String getKey() {
        return key;
    }

    public long getMillis() {
        return millis;
    }
}
