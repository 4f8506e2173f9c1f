package observer;

import androidx.annotation.NonNull;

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

    public ModifiedKey(String key, Long millis) {
        this(key, millis == null ? 0L : millis.longValue());
    }

    public String getKey() {
        return key;
    }

    public long getMillis() {
        return millis;
    }

    @NonNull
    @Override
    public String toString() {
        return key + "@" + millis;
    }
}
