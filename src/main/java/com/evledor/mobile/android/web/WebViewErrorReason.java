/*
 * Names the outcomes of a failed page load, each with an integer code, and maps a code reported by
 * the web view back to its constant. The codes 0–3 are the app's own. The ERROR_ constants reuse
 * WebViewClient's negative codes.
 */
package com.evledor.mobile.android.web;

import android.webkit.WebViewClient;

import androidx.annotation.Keep;

/**
 * Description: Enum of the reasons a page load in a {@link PWGWebView} failed, each with an
 * integer code. Negative codes are the {@code WebViewClient.ERROR_*} codes reported by the web view;
 * the others are raised by the app itself.
 */
@Keep
public enum WebViewErrorReason {

    UNKNOWN(0),
    INVALID(1),

    PAGE_TIMEOUT(2),
    WEBVIEW_INIT_FAILED(3),

    /**
     * WebViewClient.ERROR_UNKNOWN is a different code from this enum's UNKNOWN(0), so the two stay
     * distinct reasons.
     */
    ERROR_UNKNOWN(WebViewClient.ERROR_UNKNOWN),
    ERROR_HOST_LOOKUP(WebViewClient.ERROR_HOST_LOOKUP);

    public final int code;

    private WebViewErrorReason(int code) {
        this.code = code;
    }

    /**
     * Converts a {@code WebViewClient.ERROR_*} code to a WebViewErrorReason.
     *
     * @param code error code reported by the web view
     * @return the matching reason; UNKNOWN for a code without one
     */
    public static WebViewErrorReason valueOf(int code) {

        // The search is linear over the constants in declaration order. Any listed code matches,
        // the app's own included, so valueOf(2) gives PAGE_TIMEOUT.
        for (WebViewErrorReason reason : WebViewErrorReason.values()) {

            if (code == reason.code) {
                return reason;
            }
        }

        // A code with no constant falls back here, for example WebViewClient.ERROR_TIMEOUT.
        return UNKNOWN; // reason not found
    }
}
