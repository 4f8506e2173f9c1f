/*
 * Forwards a raw Collection to ArrayListConverter.toArrayList and returns that ArrayList
 * unchanged.
 */
package app.savedstate;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ListConverter {

    public static final ArrayList toArrayList(
            final Collection collection
    ) {
        return ArrayListConverter.toArrayList(collection);
    }
}
