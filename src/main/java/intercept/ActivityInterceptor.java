package intercept;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that may take over results meant for the current activity, e.g. a billing page that
 * receives the login-check result (LoginTask) or suppresses the tracking dialog (Tracking).
 */
public interface ActivityInterceptor {

    /**
     * @return true if the given (current) activity is the one this interceptor handles
     */
    boolean matchesActivity(AppCompatActivity activity);

    /**
     * @return the interceptor's name, used in logging
     */
    String getName();
}
