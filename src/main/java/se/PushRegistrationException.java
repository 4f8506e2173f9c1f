/*
 * Checked exception for a push registration that cannot proceed; its message is the error
 * reported.
 */
package se;

/**
 * A push-device registration with the EvleDor server cannot go ahead (for example an invalid
 * device id or user token); the message says why and is reported as the registration error.
 */
public class PushRegistrationException extends Exception {

    public PushRegistrationException(String message) {
        super(message);
    }
}
