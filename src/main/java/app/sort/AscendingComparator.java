/*
 * Orders objects by the Comparable key that selector returns, smallest first. compareValues puts a
 * null key before any non-null key, and a key that is not Comparable fails the cast.
 */
package app.sort;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class AscendingComparator implements Comparator {
    final Function1 selector;

    public AscendingComparator(Function1 selector) {
        this.selector = selector;
    }

    @Override
    public final int compare(Object first, Object second) {
        Function1 selector = this.selector;
        return ComparisonsKt.compareValues((Comparable) selector.invoke(first), (Comparable) selector.invoke(second));
    }
}
