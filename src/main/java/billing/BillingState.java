/*
 * Lists the stages of in-app billing, each tied to a fixed int code that is what gets stored;
 * fromCode turns a stored int back into a state.
 */
package billing;

import androidx.annotation.Keep;

/**
 * State of the in-app billing process; stored by its code (SettingsStore "billing_state").
 * The states match the options of the "Billing_CurrentState" setting.
 */
@Keep
public enum BillingState {
    UNKNOWN(0),
    SELECTING(1),
    LOADING(2),
    PENDING(3),
    RESTORING(4),
    RETRYING(5);

    /** The stored form of this state. */
    public final int code;

    BillingState(int code) {
        this.code = code;
    }

    /**
     * @return the state with the given code; UNKNOWN for a code no state has.
     */
    public static BillingState fromCode(int code) {
        // Scans values() in order; a code no state has, including negative ones, falls through to
        // UNKNOWN, whose own code is 0.
        for (BillingState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
