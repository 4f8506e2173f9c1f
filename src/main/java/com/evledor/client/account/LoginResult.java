/*
 * Lists the possible outcomes of a login or session check.
 */
package com.evledor.client.account;

public enum LoginResult {
NO_RESULT,
LOGIN_SUCCESS,
LOGIN_FAILURE,
VALID_SESSION,
TIMEOUT,
AUTH_NEEDED,
}
