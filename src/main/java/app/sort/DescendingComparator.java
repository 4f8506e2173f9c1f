/*
 * Orders objects by the Comparable key that selector returns, largest first, by passing the second
 * key to compareValues before the first. As a result, null keys sort last.
 */
package app.sort;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class DescendingComparator implements Comparator {
    final Function1 selector;

    public DescendingComparator(Function1 selector) {
        this.selector = selector;
    }

    @Override
    public final int compare(Object first, Object second) {
        Function1 selector = this.selector;
        return ComparisonsKt.compareValues((Comparable) selector.invoke(second), (Comparable) selector.invoke(first));
    }
}
