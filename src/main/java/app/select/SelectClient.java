/*
 * Accepts a block under a DelayToken, or pairs a SelectCase with a two-argument block through
 * select.
 */
package app.select;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface SelectClient {
    void enqueue(DelayToken token, Function1 block);

    void select(SelectCase selectCase, Function2 block);
}
