package com.evledor.mobile.android.web;

import androidx.annotation.Keep;

/**
 * Description: Enum to define the state of a web view, each with an integer code.
 */
@Keep
public enum PWGWebViewState {

    UNKNOWN(0),

    INIT_STARTED(1),
    INIT_COMPLETE(2),
    READY(3),

    LOADED(4),
    FAILED(5),
    DESTROYED(6),
    ZOMBIE (7);

    //------------------------ PUBLIC PROPERTIES --------------------//

    public final int code;

    //------------------------ PUBLIC METHODS --------------------//

    private PWGWebViewState(int code) {
      this.code = code;
    }

    /**
     * @return Is this a stable state?
     */
    public boolean isStableState() {
      // Stable means a code above 2: READY, LOADED, FAILED, DESTROYED and ZOMBIE.
      return INIT_COMPLETE.code < this.code;
    }

    /**
     * @return Is this state where WebView can be used?
     */
    public boolean isUsable() {
      return (PWGWebViewState.READY.code == this.code || PWGWebViewState.LOADED.code == this.code);
    }

    /**
     * Converts an integer to a PWGWebViewState.
     *
     * @param code int value of state.
     * @return PWGWebViewState value
     */
    public static PWGWebViewState valueOf (int code) {

      PWGWebViewState[] states = PWGWebViewState.values();

      // Codes outside 0..7 become UNKNOWN.
      if (code < UNKNOWN.code || code > ZOMBIE.code) {
        code = UNKNOWN.code;
      }

      for (PWGWebViewState localCBState : states) {

        if (code == localCBState.code) {
          return localCBState;
        }
      }

      return UNKNOWN;// state value not found
    }
}
