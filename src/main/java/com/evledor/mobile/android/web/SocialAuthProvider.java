/*
 * Lets a login screen expose the AppAuth service and the result launcher that a sign-in flow
 * needs, so shared sign-in code can drive the flow without knowing the screen's class.
 */
package com.evledor.mobile.android.web;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import net.openid.appauth.AuthorizationService;

/**
 * A login screen that runs the AppAuth sign-in flow: it owns the authorization service and the
 * launcher whose result receives the authorization response.
 */
public interface SocialAuthProvider {
    ActivityResultLauncher<Intent> getAuthLauncher();

    /**
     * @param doCreate if true, a service is created when none exists yet
     */
    AuthorizationService getAuthService(boolean doCreate);

    AuthorizationService getAuthService();

    /**
     * This returns a boxed Boolean, so a caller that unboxes it must allow for a null value.
     */
    Boolean hasSecureBrowser();
}
