/*
 * Callback receiving a login outcome, a session flag and user ID.
 */
package com.evledor.client.account;

public interface LoginResultListener {

   void onLoginResult(LoginResult loginResult, boolean fromSession, String userID);
}
