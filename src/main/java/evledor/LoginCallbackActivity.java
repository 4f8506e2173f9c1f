/*
 * Short-lived activity with no UI of its own. It forwards a login redirect to AppAuth only when a
 * social login has registered itself as waiting, then finishes.
 */
package evledor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import net.openid.appauth.AuthorizationManagementActivity;

/**
 * Receives the sign-in redirect (the app's evledor: scheme) at the end of a social login and hands
 * it to AppAuth, which returns the authorization response to the login screen that started the
 * flow (the login source).
 */
public class LoginCallbackActivity extends Activity {
    private static final String TAG = LoginCallbackActivity.class.getSimpleName();

    public enum LoginSource {
        SocialLogin
    }

    /**
     * Static so the value set by the screen that starts the login is seen by this separate
     * activity instance; volatile so a write on one thread is visible on the main thread.
     */
    private static volatile LoginSource loginSource;

    public static void setLoginSource(LoginSource source) {
        loginSource = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri redirect = getIntent().getData();
        // loginSource is not reset here, so it stays set for later redirects until setLoginSource
        // is called again.
        if (LoginSource.SocialLogin == loginSource && redirect != null) {
            startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, redirect));
        }
        else {
            CLogger.log(TAG, Log.WARN, "onCreate -- no social login is waiting for a redirect");
        }
        // finish runs on both paths, so this activity does not stay on the back stack.
        finish();
    }
}
