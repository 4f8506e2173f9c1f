/*
 * Immutable holder that pairs a payload with three Function3 callbacks, for the selected,
 * registered and cancelled outcomes. The constructor stores each reference as given, and each
 * getter returns it unchanged. Nothing is checked for null, so a case built with a null callback
 * yields null from that getter.
 */
package app.select;

import kotlin.jvm.functions.Function3;

/**
 * Implementation of {@link SelectCaseSpec}.
 */
public final class SelectCaseImpl implements SelectCaseSpec {
    private final Object payload;
    private final Function3 onSelected;
    private final Function3 onRegistered;
    private final Function3 onCancelled;

    public SelectCaseImpl(Object payload, Function3 onSelected, Function3 onRegistered, Function3 onCancelled) {
        this.payload = payload;
        this.onSelected = onSelected;
        this.onRegistered = onRegistered;
        this.onCancelled = onCancelled;
    }

    @Override
    public Function3 getOnSelected() {
        return this.onSelected;
    }

    @Override
    public Function3 getOnCancelled() {
        return this.onCancelled;
    }

    @Override
    public Function3 getOnRegistered() {
        return this.onRegistered;
    }

    @Override
    public Object getPayload() {
        return this.payload;
    }
}
