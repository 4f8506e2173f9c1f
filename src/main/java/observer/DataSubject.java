/*
 * Registration interface for observers; notifyObservers asks the subject to deliver its changes to
 * them.
 */
package observer;

import androidx.annotation.NonNull;

/**
 * A source of change notifications that {@link DataObserver}s register with.
 */
public interface DataSubject {

    void addObserver(@NonNull DataObserver observer);

    void removeObserver(@NonNull DataObserver observer);

    void notifyObservers();

    /**
     * Removes every registered observer. Subjects that keep no removable list may leave this as is.
     */
    default void removeObservers() {
    }
}
