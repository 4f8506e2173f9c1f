/*
 * Callback interface for change notifications, keyed by observer name. A subject calls setSubject
 * on registration and then update or updateTs with the changed keys.
 */
package observer;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.obs.SourceType;

import java.util.ArrayList;

/**
 * Receives change notifications from a {@link DataSubject} (the settings manager or the data manager).
 * Observers are identified by name: a subject keeps one observer per name.
 */
public interface DataObserver {

    /**
     * @return the unique name of this observer.
     */
    String getName();

    /**
     * Called when the observer is registered with a subject.
     */
    void setSubject(@NonNull DataSubject subject, @NonNull SourceType type);

    /**
     * Delivers the keys that changed. Setting keys may carry a notifier, as "key^notifier".
     */
    void update(@NonNull SourceType type, ArrayList<String> list);

    /**
     * Delivers the changed keys with their modification times. Observers that only want the keys
     * need not implement this.
     */
    default void updateTs(@NonNull SourceType type, ArrayList<ModifiedKey> list) {
        // The default drops timestamps and null entries and forwards the keys to update. A null
        // list arrives as an empty list. Example: [ModifiedKey("a", 5), null] reaches update as
        // ["a"].
        ArrayList<String> keys = new ArrayList<>();
        if (list != null) {
            for (ModifiedKey mk : list) {
                if (mk != null) {
                    keys.add(mk.getKey());
                }
            }
        }
        update(type, keys);
    }
}
