/*
 * Read-only view of one select case: its payload and three-argument callbacks for selection,
 * cancellation and registration.
 */
package app.select;

import kotlin.jvm.functions.Function3;

public interface SelectCaseSpec {
    Function3 getOnSelected();

    Function3 getOnCancelled();

    Function3 getOnRegistered();

    Object getPayload();
}
