/*
 * Maps the status strings from the server's product list onto fixed constants, and sends anything
 * unrecognised, including null, to UNKNOWN so callers need no null checks.
 */
package billing;

import androidx.annotation.Keep;

import java.util.Locale;

/**
 * Status of one in-app product, as reported by the server in the "status" field of the
 * available-products list ("purchased", "available", "not_available").
 */
@Keep
public enum ProductStatus {
    UNKNOWN("unknown"),
    PURCHASED("purchased"),
    AVAILABLE("available"),
    NOT_AVAILABLE("not_available");

    /** The server's name for this status. */
    public final String serverName;

    ProductStatus(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Maps a server status to its constant; case, blanks and '-' are ignored ("Not Available",
     * "not-available" and "NOT_AVAILABLE" are the same). Anything else gives UNKNOWN.
     */
    public static ProductStatus fromString(String status) {
        if (status == null) {
            return UNKNOWN;
        }
        // Example: "  Not-Available " is trimmed to "Not-Available", lower-cased to
        // "not-available", then becomes "not_available", which matches NOT_AVAILABLE; Locale.US
        // keeps lower-casing the same on every device locale.
        String norm = status.trim().toLowerCase(Locale.US).replace(' ', '_').replace('-', '_');
        for (ProductStatus ps : values()) {
            if (ps.serverName.equals(norm)) {
                return ps;
            }
        }
        return UNKNOWN;
    }
}
